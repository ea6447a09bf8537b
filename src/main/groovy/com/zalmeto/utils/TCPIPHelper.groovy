package com.zalmeto.utils

import java.nio.channels.IllegalBlockingModeException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TCPIPHelper {
	// Logger
	protected static final Logger logger = LoggerFactory.getLogger(TCPIPHelper.class)

	TCPIPHelper() {}

	/**
	 * Used to write to a socket
	 * @param		clientSocket		Socket connected to server
	 * @param		outputString		String to send to server
	 * @throws		SocketException				In case of socket exception
	 * @throws		SocketTimeoutException		In case sending the message exceeds the socket timeout
	 */
	void socketWrite(Socket clientSocket, String outputString) throws SocketException, SocketTimeoutException {
		logger.debug("Sending request to remote server")
		Writer writer = new OutputStreamWriter(clientSocket.getOutputStream())
		try {
			writer.write(outputString)
			writer.flush()
		} catch (SocketTimeoutException e) {
			logger.warn("Timeout reached sending the request")
			throw e
		} catch (SocketException e) {
			logger.error("Socket Exception during write : " + e.getMessage())
			throw new SocketException("Unable to send request to server, error : " + e.getMessage())
		} catch (Exception e) {
			logger.error("Exception during write : " + e.getMessage())
			throw new SocketException("Unable to send request to server, error : " + e.getMessage())
		}
		logger.debug("Request to remote server sent")
	}

	/**
	 * Used to read from a Socket
	 * @param		clientSocket		Socket connected to server
	 * @param		endingFrame			String containing the ending frame (usually '\n' or '\r' or can be empty)
	 * @return		Answer received from server
	 * @throws		SocketException				In case of socket exception
	 * @throws		SocketTimeoutException		In case of timeout while reading message from socket
	 */
	String socketRead(Socket clientSocket, String endingFrame = "") throws SocketTimeoutException, SocketException {
		logger.debug("Waiting answer from remote server")
		BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()))
		Character endingChar = null
		if (endingFrame.size() != 0) {
			endingChar = endingFrame[0] as Character
		}
		int aChar
		StringBuffer answerBuffer = new StringBuffer("")
		try {
			while ((aChar = reader.read()) != -1) {
				answerBuffer.append(aChar as char)
				if (endingChar != null && aChar == endingChar) {
					break
				}
			}
		} catch (SocketTimeoutException e) {
			logger.warn("Timeout reached receiving answer")
			throw e
		} catch (SocketException e) {
			logger.error("Socket Exception during read : " + e.getMessage())
			throw new SocketException("Unable to receive answer from server, error : " + e.getMessage())
		} catch (Exception e) {
			logger.error("Exception during read : " + e.getMessage())
			throw new SocketException("Unable to receive answer from server, error : " + e.getMessage())
		}
		String answer = answerBuffer.toString()
		logger.debug("Answer from remote server received")
		return answer
	}

	/**
	 * Used to send a message and to read back the answer from a Socket
	 * @param		clientSocket		Socket connected to server
	 * @param		serverTimeout		Timeout in milliseconds (0 being infinite)
	 * @param		request				Request to be sent to server
	 * @param		endingFrame			String containing the frame ending answer from server
	 * @param		disableNaggle		Set to true to disable TCP naggle algorithm (slows down performances but data is sent even if no buffer is full)
	 * @throws		SocketException				In case of socket exception
	 * @throws		SocketTimeoutException		In case sending the message or receiving the answer exceeds the socket timeout
	 */
	String socketSendAndReceive(Socket clientSocket, int serverTimeout, String request, String endingFrame = "", boolean disableNaggle = true) throws SocketException, SocketTimeoutException {
		clientSocket.setSoTimeout(serverTimeout)
		clientSocket.setTcpNoDelay(disableNaggle)
		socketWrite(clientSocket, request)
		return socketRead(clientSocket, endingFrame)
	}

	/**
	 * Used to connect to server
	 * @param		socketAddress	Address of the server to connect to
	 * @param		connectionTimeout	Timeout for connecting to server (0 or less is infinite timeout)
	 * @return		Socket connected to server
	 * @throws		SocketException	if an error occurs in creating the socket
	 * @throws		SocketTimeoutException if connection exceeds the connection timeout
	 * @throws		IllegalBlockingModeException if socket channel is non-blocking
	 * @throws		IOException	if connection fails for another reason
	 * @throws		IllegalArgumentException if endpoint is null or doesn't support
	 */
	Socket ipCreateClientSocket(InetSocketAddress socketAddress, int connectionTimeout) throws SocketException, SocketTimeoutException, IllegalBlockingModeException, IOException, IllegalArgumentException {
		Socket clientSocket = new Socket()
		try {
			clientSocket.connect(socketAddress, connectionTimeout)
			return clientSocket
		} catch (SocketException e) {
			logger.error("Socket exception on " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		} catch (IllegalBlockingModeException e) {
			logger.error("Associate channel doesn't support non-blocking mode on " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		} catch (SocketTimeoutException e) {
			logger.error("Connection Timeout on " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		} catch (IOException e) {
			logger.error("Input/Output error during connection to " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		} catch (IllegalArgumentException e) {
			logger.error("Unsupported address " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		} catch (Exception e) {
			logger.error("Unable to connect to " + socketAddress.toString() + ", error : " + e.getMessage())
			throw(e)
		}
	}

	/**
	 * Excutes a request to a remote server via IP protocol and return the answer
	 * @param		serverHostname		Remote server hostname
	 * @param		serverIpPort		Remote server IP port to connect to
	 * @param		connectionTimeout	Timeout for connecting to server (0 or less is infinite timeout)
	 * @param		communicationTimeout Timeout for communicating (sending/receiving message) with server (0 being infinite)
	 * @param		request				Request to be sent to server
	 * @param		endingFrame			String containing the frame ending answer from server (Emptystring ending will wait till the serverTimeOut to receive the answer)
	 * @param		disableNaggle		Set to true to disable TCP naggle algorithm (slows down performances but data is sent even if no buffer is full)
	 * @throws		SocketException				In case of general socket exception (Unable to connect, write to socket...)
	 * @throws		SocketTimeoutException		In case of socket timeout (connecting, writing or reading)
	 */
	String executeRequest(String serverHostname, int serverIpPort, int connectionTimeout, int communicationTimeout, String request, String endingFrame = "", boolean disableNaggle = true) throws SocketException, SocketTimeoutException {
		Socket clientSocket
		InetSocketAddress socketAddress = new InetSocketAddress(serverHostname, serverIpPort)
		logger.info("Trying to connect to " + socketAddress.toString() + ", Connection Timeout = " + connectionTimeout + " ms"		\
			+ ", Communication Timeout = " + communicationTimeout + " ms, DisableNaggle = " + disableNaggle)
		try {
			clientSocket = ipCreateClientSocket(socketAddress, connectionTimeout)
		} catch (Exception e) {
			logger.error("Unable to establish connection to " + socketAddress.toString() + ", error : " + e.getMessage())
			throw new SocketException("Unable to establish connection to " + socketAddress.toString() + ", error : " + e.getMessage())
		}
		logger.info("Connected to " + socketAddress.toString())
		String answer = ""
		try {
			answer = socketSendAndReceive(clientSocket, communicationTimeout, request, endingFrame, disableNaggle)
		} catch (Exception e) {
			clientSocket.close()
			throw(e)
		}
		try {
			clientSocket.close()
		} catch (IOException e) {
			throw new SocketException("Unable to close client socket, error : " + e.getMessage())
		}
		logger.info("Disconnected from " + socketAddress.toString())
		return answer
	}
}
