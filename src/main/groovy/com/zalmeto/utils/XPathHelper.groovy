/*
 * Turns XML text into a DOM Document and wraps such a Document in a JXPath context for XPath
 * queries. buildDoc decodes the string with the given encoding and parses it with external
 * entities, external DTD loading and XInclude turned off; its result is the intended input of
 * buildJXPathContext, which sets leniency and registers namespace prefixes. Both methods rethrow
 * any failure as a new Exception holding the original message.
 */
package com.zalmeto.utils

import javax.xml.parsers.DocumentBuilderFactory

import org.apache.commons.io.IOUtils
import org.apache.commons.jxpath.JXPathContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document

class XPathHelper {
	// Logger
	protected static final Logger logger = LoggerFactory.getLogger(XPathHelper.class)

	/**
	 * Used to get an xml document out of a string
	 * @param		xmlDocument		string containg XML data
	 * @param		docEncoding		encoding to use for XML document string (can be UTF-8 for example)
	 * @param		nameSpaceAware	Is name space sware or not
	 */
	static Document buildDoc(String xmlDocument, String docEncoding, boolean nameSpaceAware = true) {
		Document doc = null
		try {
			// The string is turned into bytes with docEncoding, so an unknown encoding name fails
			// here and is reported through the catch below.
			InputStream is = IOUtils.toInputStream(xmlDocument, docEncoding)
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance()
			factory.setNamespaceAware(nameSpaceAware)
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
			factory.setXIncludeAware(false)
			factory.setExpandEntityReferences(false)
			doc = factory.newDocumentBuilder().parse(is)
			return doc
		} catch (Exception e) {
			throw new Exception("Unable to parse XML content, Error : \"" + e.getMessage() + "\"")
		}
	}

	/**
	 * Used to get a JXPath evaluation context out of an xml document
	 * @param		doc				Document to use for XPath evaluation
	 * @param		nameSpaces		namespaces to use for XPath evaluation
	 * @param		lenient			True if XPath evaluation is lenient else false for strict XPath evaluation
	 */
	static JXPathContext buildJXPathContext(Document doc, Map<String, String> nameSpaces, boolean lenient = false) {
		JXPathContext jxPathContext = null
		try {
			jxPathContext = JXPathContext.newContext(doc)
			// When strict, a path that matches nothing throws on evaluation instead of yielding
			// null.
			jxPathContext.setLenient(lenient)
			// Each key is registered as a prefix bound to its value as namespace URI; a null or
			// empty map registers none.
			if (nameSpaces != null && nameSpaces.size() != 0) {
				nameSpaces.each { namespace, binding ->
					jxPathContext.registerNamespace(namespace, binding)
				}
			}
		} catch (Exception e) {
			throw new Exception("Unable to create JXPathContext, Error : \"" + e.getMessage() + "\"")
		}
		return jxPathContext
	}
}
