/*
 * Compiles an XSLT stylesheet file into a reusable JAXP Transformer and runs XML strings through
 * it, returning the output as a string. Callers first get a transformer from createTransformer,
 * then pass it to either applying method. Both applying methods encode the input in the given
 * charset, write the result into an in-memory writer, and log then rethrow transformation errors
 * as plain Exceptions.
 */
package com.zalmeto.utils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.StringWriter

import javax.xml.XMLConstants

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.TransformerFactoryConfigurationError
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class XSLHelper {
	protected static final Logger logger = LoggerFactory.getLogger(XSLHelper)

	// Shared lock serialising the synchronized transformations
	private static final Object lock = new Object[0]

	/**
	 * Builds a new TransformerFactory on each call and wraps every failure in a plain Exception
	 * whose message names the cause, so callers cannot catch the specific JAXP exception types.
	 */
	static Transformer createTransformer(String fullPathName) {
		Transformer trans = null
		FileInputStream isXSLT = null
		try {
			File xsltFile = new File(fullPathName)
			isXSLT = new FileInputStream(xsltFile)
			TransformerFactory factory = TransformerFactory.newInstance()
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
			trans = factory.newTransformer(new StreamSource(isXSLT))
			return trans
		} catch (TransformerConfigurationException e) {
			throw new Exception("Transformer configuration error : ${e.message}")
		} catch (TransformerFactoryConfigurationError e) {
			throw new Exception("Transformer factory configuration error : ${e.message}")
		} catch (FileNotFoundException e) {
			throw new Exception("File \"${fullPathName}\" not found : ${e.message}")
		} catch (Exception e) {
			throw new Exception("Error while creating XSL Transformer : ${e.message}")
		} finally {
			isXSLT?.close()
		}
	}

	/**
	 * If the encoding name is unknown or the input is null, the error is raised outside the
	 * TransformerException handler, so it propagates without being logged.
	 */
	static String applyTransformer(Transformer xslTransformer, String inputXML, String encoding="UTF-8") {
		// A Transformer must not be used by two threads at once. This single static lock makes
		// every call wait for the others, even when they use different transformers.
		synchronized (lock) {
			StringWriter writer = new StringWriter()
			try {
				ByteArrayInputStream xml = new ByteArrayInputStream(inputXML.getBytes(encoding))
				StreamSource src = new StreamSource(xml)
				StreamResult transformed = new StreamResult(writer)
				xslTransformer.transform(src, transformed)
			} catch (TransformerException e) {
				logger.error("Error during the XSL transformation : ${e.message}")
				throw new Exception("Error during the XSL transformation : ${e.message}")
			}
			return writer.toString()
		}
	}

	/**
	 * Runs the same steps without the lock, so the caller must keep each transformer to one thread
	 * at a time.
	 */
	static String applyTransformerUnSynchronized(Transformer xslTransformer, String inputXML, String encoding="UTF-8") {
		StringWriter writer = new StringWriter()
		try {
			ByteArrayInputStream xml = new ByteArrayInputStream(inputXML.getBytes(encoding))
			StreamSource src = new StreamSource(xml)
			StreamResult transformed = new StreamResult(writer)
			xslTransformer.transform(src, transformed)
		} catch (TransformerException e) {
			logger.error("Error during the XSL transformation : ${e.message}")
			throw new Exception("Error during the XSL transformation : ${e.message}")
		}
		return writer.toString()
	}
}
