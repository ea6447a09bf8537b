package com.zalmeto.utils

import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory
import javax.xml.validation.Validator

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

class XSDHelper {
	// Logger
	protected static final Logger logger = LoggerFactory.getLogger(XSDHelper.class)

	/**
	 * Builds a schema for data validation based on a XSD file
	 * @param		xsdFilePath		Path to XSD file
	 */
	static Schema getSchema(String xsdFilePath) {
		Schema schema = null
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
			File schemaLocation = new File(xsdFilePath)
			schema = factory.newSchema(schemaLocation)
			return schema
		} catch (Exception e) {
			throw new Exception("Unable to build schema for XSD \"" + xsdFilePath + "\", Error : \"" + e.getMessage() + "\"")
		}
	}

	/**
	 * Used to validate a XML string against a XSD shema.
	 * IMPORTANT : This function is NOT re-entrant
	 * @param		xsdFilePath		Path to the XSD file
	 * @param		schema			Schema generated from XSD file
	 * @param		xmlContent		XML content to validate
	 */
	synchronized static void validate(String xsdFilePath, Schema schema, String xmlContent) {
		try {
			// Validate
			Validator validator = schema.newValidator()
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
			validator.validate(new StreamSource(new StringReader(xmlContent)))
		}
		// Error with a known position in the XML content
		catch (SAXParseException e) {
			throw new Exception("XML Content is not compliant with XSD \"" + xsdFilePath + "\", Line : \"" + e.getLineNumber()		\
					+ "\", Column : \"" + e.getColumnNumber() + "\", Error : \"" + e.getMessage() + "\"")
		}
		// Other validation error
		catch (SAXException  e) {
			throw new Exception("XML Content is not compliant with XSD \"" + xsdFilePath + "\", Error : \"" + e.getMessage() + "\"")
		}
		// Raised by other Exception
		catch (Exception e) {
			throw new Exception("Error applying XSD validation \"" + xsdFilePath + "\", Error : \"" + e.getMessage() + "\"")
		}
	}
}
