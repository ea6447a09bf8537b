/*
 * Sends a connectivity request, built from an XML document, to a remote service over HTTP as a
 * Java-serialized Spring RemoteInvocation, then writes the request and response maps to a mappings
 * XML file. callByFileName reads the XML from a file and hands it to callbyXml. callbyXml
 * validates the encoding, builds the request, wraps it as a call to "execute", opens a POST
 * connection, runs the call and saves the result. Every failure surfaces as a plain Exception
 * carrying a message, and nothing is returned to the caller.
 */
package com.zalmeto.utils.cx.connectivitycall

import com.zalmeto.eda.connectivity.service.api.ConnectivityRequest
import com.zalmeto.eda.connectivity.service.api.ConnectivityResponse
import com.zalmeto.utils.FileHelper

import java.nio.charset.Charset

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.remoting.support.RemoteInvocation
import org.springframework.remoting.support.RemoteInvocationResult

class CXCaller {
    
    protected final static Logger logger = LoggerFactory.getLogger(CXCaller.class)
    
    static void callByFileName(
                        String serviceUrl, String processFlowId, String tenantId, String userId, 
                        String serviceId,  String requestXmlFileName, String requestEncoding = 'utf-8') {
        String sFolderName = null

		// Handle the case of an unrecognizable encoding as user input
		try {
			// The Charset is discarded. The lookup only makes a bad encoding name fail before the
			// file is read, and the original cause is replaced by a shorter message.
			Charset.forName(requestEncoding)
		} catch (Exception e) {
			throw new Exception("Unrecognizable encoding \"$requestEncoding\"")
		}
        String sRequestXml = FileHelper.readFromFile(sFolderName, requestXmlFileName, requestEncoding)
        callbyXml(serviceUrl, processFlowId, tenantId, userId, serviceId, sRequestXml, requestEncoding)
        
    }
    
    static void saveCXCallMappings(String processFlowId, String tenantId, 
                                 ConnectivityRequest cxReq, ConnectivityResponse cxResp, String requestEncoding) {

		if (cxReq == null) {
			throw new Exception("Connectivity Call Request is empty, can't save results file")
		}
		if (cxResp == null) {
			throw new Exception("Connectivity Call Response is empty, can't save results file")
		}
		// Saving request map and response map to a BPE mappings definition file
		File cxCallResultsFile = null
		try {
			// The file goes in the working directory with a random middle part, so repeated calls
			// never overwrite each other. For example, flow "PF1" and tenant "T2" give a name like
			// PF1_T2_123.xml, and null ids appear as the text "null".
			cxCallResultsFile = File.createTempFile(processFlowId + "_" + tenantId + "_", ".xml", new File("./"))
		} catch (IOException e1) {
			throw new Exception("Error creating Connectivity Call result file, \"${e1.getMessage()}\"")
		}
		try {
			RequestHelper.generateBPEMappingDefinition(cxCallResultsFile, requestEncoding,
			cxReq.getRequestMap(), cxResp.getResponseMap())
		} catch (Exception e) {
			// The temporary file already exists at this point, so it stays on disk even when
			// writing the mappings fails.
			throw new Exception("Error writing Mappings XML file \"${cxCallResultsFile.getCanonicalPath()}\", \"${e.getMessage()}\"")
		}
	
		logger.info("Results save into \"" + cxCallResultsFile.getCanonicalPath() + "\"")
	}
	
	static HttpURLConnection createServiceConnection(String sServiceUrl) {
	
		URL uServiceUrl = new URL(sServiceUrl)
		HttpURLConnection conn = uServiceUrl.openConnection() as HttpURLConnection
		// The content type tells the server that the body is a serialized Java object. setDoOutput
		// must be set before getOutputStream is called, or no request body can be written.
		conn.setRequestProperty("Content-Type", "application/x-java-serialized-object")
		conn.setDoOutput(true)
		conn.setRequestMethod("POST")
		return conn
	}

	static ConnectivityResponse executeServiceCall(HttpURLConnection conn, RemoteInvocation ri) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream())
			try {
				oos.writeObject(ri)
				conn.getOutputStream().flush()
			} catch (Exception e) {
				throw new Exception("Failed to send request, " + '"' + e.getMessage() + "\"")
			} finally {
				// Closing the object stream also closes the connection's output stream, which
				// completes the request body.
				oos.close()
			}
		} catch (Exception e) {
			throw new Exception("Failed to send request, " + '"' + e.getMessage() + "\"")
		}
		logger.debug("Request sent")
		
		// Any status other than 200, such as a 500 from the server, skips deserialization and ends
		// in the exception below.
		int iHttpStatus = conn.getResponseCode()
		ConnectivityResponse cxResp = null
		if (iHttpStatus == HttpURLConnection.HTTP_OK) {
			ObjectInputStream ois = new ObjectInputStream(conn.getInputStream())
			RemoteInvocationResult riResp = null
			try {
				riResp = ois.readObject() as RemoteInvocationResult
			} catch (Exception e) {
				throw new Exception("Failed to receive response, " + '"' + e.getMessage() + "\"")
			} finally {
				ois.close()
			}
			logger.debug("Response received")
			
			// The Groovy property access calls getValue(). When the remote method threw, the
			// result holds an exception and no value, so this becomes null and is rejected below.
			cxResp = riResp["value"] as ConnectivityResponse
			if (cxResp == null) {
				throw new Exception("Connectivity Call response is null")
			}
			
			return cxResp
		
		} else {
			throw new Exception("Connectivity Call failed with response code = \"$iHttpStatus\"")
		}
	}
	
	static void callbyXml(String serviceUrl, String processFlowId, String tenantId, String userId, 
                        String serviceId, String sRequestXml, String requestEncoding = 'utf-8') {
		// Handle the case of an unrecognizable encoding as user input
		try {
			Charset.forName(requestEncoding)
		} catch (Exception e) {
			throw new Exception("Unrecognizable encoding \"$requestEncoding\"")
		}

		ConnectivityRequest cxReq = ConnectivityRequestProcessor.buildRequest(sRequestXml, processFlowId, serviceId, userId, tenantId)
		logger.debug("Request built")

		// The single parameter type must match the argument so the server can resolve
		// execute(ConnectivityRequest).
		Class[] paramTypes = new Class[1]
		paramTypes[0] = ConnectivityRequest.class
		Object[] arguments = new Object[1]
		arguments[0] = cxReq
		RemoteInvocation ri = new RemoteInvocation("execute", paramTypes, arguments)
		logger.debug("RMI instanciated")

        HttpURLConnection conn = createServiceConnection(serviceUrl)
		logger.debug("Service Connection created")

        ConnectivityResponse cxResp = executeServiceCall(conn, ri)
		logger.debug("Service Call completed")

		// This step is only reached after a 200 response with a non-null ConnectivityResponse.
		saveCXCallMappings(processFlowId, tenantId, cxReq, cxResp, requestEncoding)

	}
}
