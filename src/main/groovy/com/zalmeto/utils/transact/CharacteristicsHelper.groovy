/*
 * Writes Characteristic objects to the debug log, either as labelled blocks or as a padded table,
 * and renders input and output mapping lists as XML. getMappingsXmlClosure builds a markup
 * closure, and the two ToXml methods bind it to a StreamingMarkupBuilder with the chosen encoding
 * and return the result as a string. safeGetValue and safeSetValue read and write one
 * characteristic's value by list index. When the list is null or the index is too large, they log
 * an error and return null or false instead of throwing.
 */
package com.zalmeto.utils.transact

import com.zalmeto.eda.enterprise.transact.ws.Characteristic
import groovy.xml.StreamingMarkupBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class CharacteristicsHelper {
	private final static Logger logger = LoggerFactory.getLogger(CharacteristicsHelper.class)
	
	/**
	 * Prints each field on its own debug line, and throws on a null characteristic instead of
	 * logging it.
	 */
	static void dump(String MappingDirection, Characteristic pCharac) {
		if (null == pCharac)
			throw new Exception("Can't log content of a null characteristic")
		logger.debug "Id\t\t\t\t: ${pCharac.getTrsCritId()}"
		logger.debug "Name   \t\t: ${pCharac.getName()}"
		logger.debug "Mapping\t\t: ${MappingDirection}"
		logger.debug "Type   \t\t: ${pCharac.getType()}"
		logger.debug "Format \t\t: ${pCharac.getFormat()}"
		logger.debug "Length \t\t: ${pCharac.getLength()}"
		logger.debug "Value\t\t\t: ${pCharac.getValue()}"
		logger.debug "\n"
	}

	static void arrayDump(String MappingDirection, Characteristic pCharac) {
		if (null == pCharac)
			throw new Exception("Can't log content of a null characteristic")
		// Each column is right-aligned to the same width as the header printed by the list
		// overload (5, 30, 10, 10, 10, 7). The value is wrapped in quotes so empty or blank values
		// stay visible.
		logger.debug(
				pCharac.getTrsCritId().padLeft(5) + " " +
				pCharac.getName().padLeft(30) + " " +
				MappingDirection.padLeft(10) + " "  +
				pCharac.getType().padLeft(10) + " " +
				pCharac.getFormat().padLeft(10) + " " +
				pCharac.getLength().padLeft(7) + " " +
				"\"" + pCharac.getValue() + "\""
		)
	}

	static void arrayDump(String MappingDirection, List<Characteristic> pCharacList) {
		// A null list and an empty list are handled the same way, so the header is only logged
		// when at least one row follows.
		if (null == pCharacList || 0 == pCharacList.size())
		{
			logger.debug("No output parameter for this mapping")
			return
		}
		logger.debug(
					"Id".padLeft(5) + " " +
					"Name".padLeft(30) + " " +
					"Mapping".padLeft(10) + " " +
					"Type".padLeft(10) + " " +
					"Format".padLeft(10) + " " +
					"Length".padLeft(7) +
					" Value"
				)
		// Each row goes to the single-item overload, so a null element in the list throws.
		pCharacList.each {
			arrayDump(MappingDirection, it)
		}
	}

	// Builds a markup closure writing the given mappings as Characteristic elements under hookcxcall
	static Closure getMappingsXmlClosure(
					List<Characteristic> inCharacList,
					List<Characteristic> outCharacList) {
		// At least one list is required. A null list leaves out its section, while an empty list
		// still produces an empty hookcxcall root.
		if (null == inCharacList && null == outCharacList)
			throw new Exception("No Input and Output Mapping")
			
		// The closure body runs only when the bound Writable is rendered, so the list contents are
		// read at that time, not here.
		Closure mappingsClosure = null
		
		if (null != inCharacList && null == outCharacList) {
			mappingsClosure = {
				mkp.xmlDeclaration()
				hookcxcall() {
					// Attribute values are GStrings, so a null field is written as the text
					// "null".
					inCharacList.each { charac ->
						Characteristic(
								mapping: "input",
								TrsCritId: "${charac.getTrsCritId()}",
								name: "${charac.getName()}",
								type: "${charac.getType()}", format: "${charac.getFormat()}",
								length: "${charac.getLength()}",
								"${charac.getValue()}")
					}
				}
			}
		}
		else if (null == inCharacList && null != outCharacList) {
			mappingsClosure = {
				mkp.xmlDeclaration()
				hookcxcall() {
					outCharacList.each { charac ->
						Characteristic(
								mapping: "output",
								TrsCritId: "${charac.getTrsCritId()}",
								name: "${charac.getName()}",
								type: "${charac.getType()}", format: "${charac.getFormat()}",
								length: "${charac.getLength()}",
								"${charac.getValue()}")
					}
				}
			}
		}
		else if (null != inCharacList && null != outCharacList) {
			// All input elements are written before any output element, as siblings under the same
			// root.
			mappingsClosure = {
				mkp.xmlDeclaration()
				hookcxcall() {
					inCharacList.each { charac ->
						Characteristic(
							mapping: "input",
							TrsCritId: "${charac.getTrsCritId()}",
							name: "${charac.getName()}",
							type: "${charac.getType()}", format: "${charac.getFormat()}",
							length: "${charac.getLength()}",
							"${charac.getValue()}")
					}				
					outCharacList.each { charac ->
						Characteristic(
							mapping: "output",
							TrsCritId: "${charac.getTrsCritId()}",
							name: "${charac.getName()}",
							type: "${charac.getType()}", format: "${charac.getFormat()}",
							length: "${charac.getLength()}",
							"${charac.getValue()}")
					}
				}
			}
		}
		
		
		return mappingsClosure
	}

	static String outputMappingToXml(String outputEncoding, List<Characteristic> outputMapping) {
		if (null == outputMapping)
			throw new Exception("Missing Output Mapping")
		// A null input list selects the output-only branch of getMappingsXmlClosure.
		List inputMapping = null
		
		Closure mappingClosure = CharacteristicsHelper.getMappingsXmlClosure(inputMapping, outputMapping)
		// The encoding is also used in the declaration written by mkp.xmlDeclaration().
		Writable xmlBuilder = new StreamingMarkupBuilder(encoding: outputEncoding).bind(mappingClosure)
		
		return xmlBuilder.toString()
	}
	
	/**
	 * Both lists must be non-null here, so the combined input-then-output branch is always used.
	 */
	static String mappingsToXml(String outputEncoding, List<Characteristic> inputMapping, List<Characteristic> outputMapping) {
		if (null == inputMapping)
			throw new Exception("Missing Input Mapping")
		
		if (null == outputMapping)
			throw new Exception("Missing Output Mapping")
		
		Closure mappingClosure = CharacteristicsHelper.getMappingsXmlClosure(inputMapping, outputMapping)
		Writable xmlBuilder = new StreamingMarkupBuilder(encoding: outputEncoding).bind(mappingClosure)
		
		return xmlBuilder.toString()
	}
	
	static String safeGetValue(List<Characteristic> inputMapping, int srcIndex) {
		if (null == inputMapping) {
			logger.error "Input mapping is null, can't read value at position \"${srcIndex}\""
			return null
		}
		// An index equal to the size is already out of range; for example, size 3 allows 0 to 2.
		// This failure returns null, the same as a characteristic whose stored value is null.
		if (inputMapping.size() <= srcIndex) {
			logger.error "Input mapping size " + inputMapping.size() + " exceeded, can't read value at position \"${srcIndex}\""
			return null
		}
		return inputMapping[srcIndex].getValue()
	}

	static boolean safeSetValue(List<Characteristic> outputMapping, int targetIndex, String targetValue) {
		if (null == outputMapping) {
			logger.error "Output mapping is null, can't write value \"${targetValue}\" at position \"${targetIndex}\""
			return false
		}
		if (outputMapping.size() <= targetIndex) {
			logger.error "Output mapping size " + outputMapping.size() + " exceeded, can't write value \"${targetValue}\" at position \"${targetIndex}\""
			return false
		}
		// Changes the existing Characteristic in place, so anyone holding the list sees the new
		// value.
		outputMapping[targetIndex].setValue(targetValue)
		return true
	}
}
