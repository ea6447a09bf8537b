/*
 * Runs a named process flow on a message through one static ClientApiExecutor shared by every
 * call, and returns the message the flow produces. Any failure is logged with the flow name and
 * rethrown.
 */
package com.zalmeto.utils.cx

import com.zalmeto.eda.enterprise.core.api.Message
import com.zalmeto.eda.enterprise.ipf.ClientApiExecutor
import groovy.transform.CompileStatic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@CompileStatic
class ProcessFlowHelper {

    protected final static Logger logger = LoggerFactory.getLogger(ProcessFlowHelper.class)
    protected final static ClientApiExecutor _ApiExecutor = new ClientApiExecutor()

    public static Message execProcessFlow(def String processFlowName, def Message message) {

        Message newMessage = null

        try {
            newMessage =  _ApiExecutor.callProcessFlow (processFlowName, message)
            return newMessage
        }
        catch (Exception e) {
            logger.error("Execution of flow \"$processFlowName\" failed, Error : \"${e.message}\"")
            // The original exception is kept as the cause, but callers receive a plain Exception
            // type.
            throw new Exception(e)
        }
    }
}
