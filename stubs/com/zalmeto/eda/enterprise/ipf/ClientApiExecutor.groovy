/*
 * Stand-in for the maker's process flow engine client, which no registry serves and which is not
 * rebuilt here. It runs no flow: it checks that a flow name and a message are given and returns a
 * new message holding the same entries, as a flow that changes nothing would.
 */
package com.zalmeto.eda.enterprise.ipf

import com.zalmeto.eda.enterprise.core.api.Message

class ClientApiExecutor {

    Message callProcessFlow(String processFlowName, Message message) {
        if (!processFlowName) {
            throw new IllegalArgumentException("No process flow name given")
        }
        if (message == null) {
            throw new IllegalArgumentException("No message given to process flow \"${processFlowName}\"")
        }
        Message result = new Message()
        message.entries.each { String key, Object value -> result.put(key, value) }
        return result
    }
}
