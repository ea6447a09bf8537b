/*
 * Turns an XML mapping of characteristics into a connectivity request and stores that request in a
 * message. A mapping string is parsed into a DOM. Each Characteristic element is then routed to
 * the input or output metadata builder by its mapping attribute, and its text is converted to a
 * typed value using that metadata. The populateBpeData methods build the request with fixed flow,
 * service, user and tenant ids and put it into the message. No state is shared between calls,
 * since each build creates its own builders, converter and value map.
 */
package com.zalmeto.utils.cx.connectivitycall

import com.zalmeto.eda.connectivity.service.api.CharMetadataBuilder
import com.zalmeto.eda.connectivity.service.api.ConnectivityRequest
import com.zalmeto.eda.connectivity.service.api.ConnectivityRequestFacade
import com.zalmeto.eda.connectivity.service.api.DefaultConnectivityRequest
import com.zalmeto.eda.enterprise.connectivity.converter.CharacteristicMetadata
import com.zalmeto.eda.enterprise.connectivity.converter.ConnectivityDataTypeConverter
import com.zalmeto.eda.enterprise.connectivity.converter.DefaultCharacteristicMetadata
import com.zalmeto.eda.enterprise.connectivity.service.ServiceConstant
import com.zalmeto.eda.enterprise.core.api.Message
import com.zalmeto.utils.XMLHelper

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class ConnectivityRequestProcessor {	
	protected final static Logger logger = LoggerFactory.getLogger(ConnectivityRequestProcessor.class)
	
	/**
	 * Fixed identifiers that populateBpeData passes to buildRequest in place of caller-supplied
	 * ones.
	 */
	protected final static String _CX_PROCESS_FLOW_ID = "Test"
	protected final static String _BPS_SERVICE_ID = "HOOKCXSQL"
	protected final static String _BPS_USER_ID = "admin"
	protected final static String _BPS_TENANT_ID = "TENANT1"
	
	public static ConnectivityRequest buildRequest(String xmlMappings, String processFlowId, String bpsServiceId, String bpsUserId, String bpsTenantId) {
		Document document = null
		try {
			document = XMLHelper.stringToDom(xmlMappings)
		} catch (Exception e) {
			// Any parse failure is rethrown as a generic Exception that carries only the original
			// message text.
			throw new Exception("Unable to parse XML mappings content, Error : \"${e.message}\"")
		}
		return buildRequest(document, processFlowId, bpsServiceId, bpsUserId, bpsTenantId)
	}

	
	public static ConnectivityRequest buildRequest(Document doc, String processFlowId, String bpsServiceId, String bpsUserId, String bpsTenantId) {
		
		DefaultConnectivityRequest request = new DefaultConnectivityRequest(processFlowId)
		ConnectivityRequestFacade reqFacade = new ConnectivityRequestFacade(request)
		ConnectivityDataTypeConverter converter = new ConnectivityDataTypeConverter()
		
		reqFacade.serviceId = bpsServiceId
		reqFacade.userId = bpsUserId
		reqFacade.tenantId = bpsTenantId
		
		// Matches Characteristic elements at any depth, in document order. If none are found, the
		// request gets empty metadata maps and no values.
		NodeList characteristics = doc.getElementsByTagName('Characteristic')
		
		if (characteristics == null) {
			throw new Exception("Incorrect Connectivity Call Mapping received")
		}
		
		CharMetadataBuilder inputBuilder = CharMetadataBuilder.newBuilder()
		CharMetadataBuilder outputBuilder = CharMetadataBuilder.newBuilder()
		// Keeps document order. A later characteristic with the same name overwrites the earlier
		// value.
		LinkedHashMap inputValues = [:]
			  
		characteristics.each { Element characNode ->
			
			String name = characNode.getAttribute('name')
			String mapping = characNode.getAttribute('mapping')
			String textContent = characNode.textContent
			// An element with no text yields a null value. Whitespace-only text is not empty, so
			// it is still passed to the converter.
			String value = textContent == "" ? null : textContent
			
			CharacteristicMetadata metaDataDef = null
			// The mapping attribute must equal one of the two request map keys exactly, otherwise
			// the whole build fails.
			switch(mapping) {
				case ConnectivityRequest.INPUT_CHARACTERISTIC_METADATA_MAP_KEY:
					metaDataDef = addMetaDataDefinition(inputBuilder, characNode)
					break
				case ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY:
					metaDataDef = addMetaDataDefinition(outputBuilder, characNode)
					break
				default:
					throw new Exception("LDS \"${name}\" has an invalid mapping value \"${mapping}\" in BPS Connectivity Call mapping")
			}
			
			if (value) {
				// Converts using the metadata just registered for this element, so the type,
				// length and scale drive the conversion. Values of output characteristics also
				// land in this single map.
				inputValues[name] = converter.convertToType(value, metaDataDef)
			} else {
				inputValues[name] = null
			}
		}
		reqFacade.inputCharacteristicMetadataMap = inputBuilder.build()
		reqFacade.outputCharacteristicMetadataMap = outputBuilder.build()
		reqFacade.putAllCharacteristicValue(inputValues)

		return request
	}
	
	protected static CharacteristicMetadata addMetaDataDefinition(CharMetadataBuilder builder, Element characNode) {
	  
		String name = characNode.getAttribute('name')
		String type = characNode.getAttribute('type')
		String sLength = characNode.getAttribute('length')
		// Length and scale stay null when the attribute is absent. For example, length="10" gives
		// 10, while length="ten" raises the error below.
		Integer length = null
		try {
			// DOM returns an empty string for a missing attribute
			length = sLength ? sLength.toInteger() : null
		} catch (Exception e) {
			throw new Exception("LDS \"${name}\" has a non numeric length value \"${sLength}\" in BPS Connectivity Call mapping")
		}
		
		String sScale = characNode.getAttribute('scale')
		Integer scale = null
		try {
			scale = sScale ? sScale.toInteger() : null
		} catch (Exception e) {
			throw new Exception("LDS \"${name}\" has a non numeric scale value \"${sScale}\" in BPS Connectivity Call mapping")
		}
		
		// Type names are case-sensitive. Date ignores length and scale, and String and Integer
		// ignore scale.
		switch (type) {
			case "String":
				builder.addStringType(name, length)
				break
			case "Date":
				builder.addDateType(name)
				break
			case "Integer":
				builder.addIntegerType(name, length)
				break
			case "Float":
				builder.addFloatType(name, length, scale)
				break
			case "Decimal":
				builder.addDecimalType(name, length, scale)
				break
			default:
				throw new Exception("Unknown LDS type \"${type}\" in BPS Connectivity Call mapping")
		}
		// Records the raw type string together with length and scale, keeping nulls, for
		// buildRequest's converter.
		HashMap metaDataDef = new HashMap()
		metaDataDef[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY] = type
		metaDataDef[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY] = length
		metaDataDef[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY] = scale
		
		return new DefaultCharacteristicMetadata(name, metaDataDef)
	}
	
	public static void populateBpeData(Message message, String xmlMappings) {
		Document document = null
		try {
			document = XMLHelper.stringToDom(xmlMappings)
		} catch (Exception e) {
			throw new Exception("Unable to parse XML mappings content, Error : \"${e.message}\"")
		}
		populateBpeData(message, document)
	}
	
	public static void populateBpeData(Message message, Document xmlMappingsDoc) {
		// Builds the request from the fixed ids, then stores it under three keys: the request
		// itself, its flow id, and its request data map.
		ConnectivityRequest connectivityRequest = buildRequest(xmlMappingsDoc, _CX_PROCESS_FLOW_ID, _BPS_SERVICE_ID, _BPS_USER_ID, _BPS_TENANT_ID)
		message.put(ServiceConstant.CONNECTIVITY_REQUEST_KEY, connectivityRequest)
		message.put(ServiceConstant.WORKFLOW_ID_KEY, connectivityRequest.connectivityFlowId)
		message.put(ServiceConstant.DEFAULT_REQUEST_DATA_MAP_KEY, connectivityRequest.requestMap)
	}
}
