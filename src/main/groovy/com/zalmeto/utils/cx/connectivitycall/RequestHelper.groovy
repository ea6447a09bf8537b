package com.zalmeto.utils.cx.connectivitycall

import com.zalmeto.eda.connectivity.service.api.ConnectivityRequest
import com.zalmeto.eda.enterprise.connectivity.service.ServiceConstant
import com.zalmeto.utils.FileHelper

import java.sql.Timestamp
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import groovy.transform.CompileDynamic
import groovy.transform.CompileStatic
import groovy.xml.StreamingMarkupBuilder

/**
 * This class contains helper methods to deal with Connectivity Call Request and Response BPE Mappings
 */
@CompileStatic
public class RequestHelper {
    /**
     * The logger to use in this class
     */
    protected static final Logger logger = LoggerFactory.getLogger(RequestHelper.class)

    /**
     * The BPE date format to be used within this class
     */
    protected static final String BPE_DATE_FORMAT = 'ddMMyyyy'

    /**
     * Use this SimpleDateFormat for conversion
     */
    protected static SimpleDateFormat dateConverter = new SimpleDateFormat(BPE_DATE_FORMAT)
    
   /**
    * Converts a Date to a String using BPE Format
    * 
    * @param date The Java Util Date to be converted
    * @return The converted date string
    * 
    * @throws Exceptions during date conversion
    */
    static synchronized String utilDateToString(Date date) {
        // A null date yields null rather than an exception, so optional Date values can be passed
        // straight through without a check by the caller.
        if (date == null) {
            return null
        }

        String dateString = null

        try {
            // dateConverter is one static SimpleDateFormat shared by every caller, and
            // SimpleDateFormat keeps mutable state while it formats or parses. That is why this
            // method and dateStringToUtilDate are synchronized on the class. The pattern ddMMyyyy
            // gives eight characters: two-digit day, two-digit month and four-digit year, with no
            // separators.
            dateString = dateConverter.format(date)
        } catch (Exception e) {
            // Any formatting failure is rethrown as a plain Exception whose message holds only the
            // date text and the pattern; the original exception is not attached as its cause.
            throw new Exception("Unable to convert date \"${date != null ? date.toString() : null}\" using format \"${BPE_DATE_FORMAT}\"")
        }

        return dateString
    }

    /**
     * Parse a formatted date string using BPE Format
     * 
     * @param dateString The date to be converted
     * @return The Converted Date
     * 
     * @throws Exception during date parsing
     */
    static synchronized Date dateStringToUtilDate(String dateString) {
        // Groovy truth sends both null and the empty string to this early return, so neither one
        // reaches the parser.
        if (!dateString) {
            return null
        }

        Date date = null

        try {
            // The shared format keeps SimpleDateFormat's default lenient setting, because nothing
            // here changes it. Out-of-range day or month values therefore roll over into the next
            // month or year instead of failing. Any text left after the eight pattern characters
            // is also ignored.
            date = dateConverter.parse(dateString)
        } catch (Exception e) {
            // An unparseable string, such as one that does not start with digits, surfaces here as
            // a generic Exception that names the input and the pattern.
            throw new Exception("Unable to parse date \"${dateString}\" using format \"${BPE_DATE_FORMAT}\"")
        }

        return date
    }

    /**
     * Parse a formatted date string using BPE Format
     * 
     * @param dateString The date to be converted
     * @return The Converted Date
     * 
     * @throws Exception during date parsing
     */
    static java.sql.Date dateStringToSqlDate(String dateString) {
        // This null or empty check guarantees that dateStringToUtilDate returns a non-null Date
        // below, so the getTime() call cannot be made on null.
        if (!dateString) {
            return null
        }

        java.sql.Date date = null

        // The conversion goes through epoch milliseconds. The resulting java.sql.Date therefore
        // keeps the midnight instant that the parse produced in the JVM default time zone.
        date = new java.sql.Date(dateStringToUtilDate(dateString).getTime())

        return date
    }

    /**
     * Creates an XML Mapping Definition using Request and Response MetaData Map objects
     * This method builds the whole XML document
     * Characteristic definitions for input and output will be separated
     * 
     * @param outputEncoding : The encoding of the XML Document
     * @param bpeRequest : The Map Object containing Request payload sent by BPE
     * @param bpeResponse : The Map Object modified by this plugin in order to build the payload to send back
     * @param inputMT : The Map Object containing the request mapping data
     * @param outputMT : The Map Object containing the response mapping data
     */
    @CompileDynamic
    public static String bpeMappingToXml(String outputEncoding, Map<String, Object> bpeRequest, Map<String, Object> bpeResponse, Map<String, Map<String, Object>> inputMT, Map<String, Map<String, Object>> outputMT) {
        // The closure is builder markup whose element names are resolved at run time, which is why
        // the method is @CompileDynamic. It runs only when the bound Writable is rendered by
        // toString() below, so the map contents are read at that moment.
        def bpeMappingDefinition = {
            mkp.xmlDeclaration()

            ConnectivityRequest {
                // When inputMT is null, no input characteristics are written. outputMappingToXml
                // relies on this to produce a document that holds only the output characteristics.
                if (inputMT != null) {
                    // Characteristic elements appear in the map's iteration order, so a
                    // LinkedHashMap keeps the order that BPE sent.
                    inputMT.each { inIt ->
                        Map properties = (Map) inIt.value

                        // The mapping attribute holds the input metadata key constant, which tells
                        // input elements apart from output elements that share the same
                        // ConnectivityRequest root.
                        Characteristic(mapping: ConnectivityRequest.INPUT_CHARACTERISTIC_METADATA_MAP_KEY,
                                name: inIt.key, type: properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY],
                                length: properties[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY], scale: properties[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY]) {
                                    // A characteristic whose declared type is 'Date' is written in
                                    // ddMMyyyy form, for example eight digits with no separators.
                                    // Every other value, and a null date, is yielded as is, and
                                    // the builder escapes markup characters in it.
                                    if (properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY] == 'Date' && bpeRequest[inIt.key] != null) {
                                        mkp.yield RequestHelper.utilDateToString(bpeRequest[inIt.key])
                                    } else {
                                        mkp.yield bpeRequest[inIt.key]
                                    }
                                }
                    }
                }

                if (outputMT != null) {
                    outputMT.each { outIt ->
                        Map properties = (Map) outIt.value

                        Characteristic(mapping: ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY,
                                name: outIt.key, type: properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY],
                                length: properties[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY], scale: properties[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY]) {
                                    // Output values are read from bpeResponse, not bpeRequest.
                                    // Dates get the same ddMMyyyy formatting as input dates.
                                    if (properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY] == 'Date' && bpeResponse[outIt.key] != null) {
                                        mkp.yield RequestHelper.utilDateToString(bpeResponse[outIt.key])
                                    } else {
                                        mkp.yield bpeResponse[outIt.key]
                                    }
                                }
                    }
                }
            }
        }

        // The encoding argument sets the encoding named in the XML declaration. The text itself
        // comes back as a Java String, and bytes are produced only when FileHelper writes it.
        Writable xmlMappingBuilder = new StreamingMarkupBuilder(encoding: outputEncoding).bind(bpeMappingDefinition)
        return xmlMappingBuilder.toString()
    }

    /**
     * Generates the XML Document representing the BPE Mapping definitions of LDS
     * Creates the XML document a write it into the file represented by the File object passed in parameter
     * 
     * @param outputFile : The output file
     * @param outputEncoding : The encoding used for writting
     * @param bpeRequest : The Map Object containing Request payload sent by BPE
     * @param bpeResponse : The Map Object modified by this plugin in order to build the payload to send back
     */
    public static void generateBPEMappingDefinition(File outputFile, String outputEncoding, Map<String, Object> bpeRequest, Map<String, Object> bpeResponse) {
        // The mapping metadata sits inside the request map under a constant key. A null request is
        // treated the same way as missing metadata.
        Map requestMedataData = (bpeRequest == null ? null : ((Map) bpeRequest[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]))

        if (requestMedataData == null) {
            throw new Exception('No Connectivity Call mapping definition received from BPE')
        }

        Map inputMT = (Map) requestMedataData[ConnectivityRequest.INPUT_CHARACTERISTIC_METADATA_MAP_KEY]
        Map outputMT = (Map) requestMedataData[ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY]

        // Unlike outputMappingToXml, this path requires both the input and the output metadata
        // maps to be present.
        if (inputMT == null || outputMT == null) {
            throw new Exception('No Connectivity Call input or output mapping definition received from BPE')
        }

        String xmlMappingResult = bpeMappingToXml(outputEncoding, bpeRequest, bpeResponse, inputMT, outputMT)

        try {            
            // The write is the only step guarded here. Missing-metadata exceptions thrown above
            // propagate unchanged to the caller.
            FileHelper.writeToFile(outputFile, xmlMappingResult, outputEncoding)
        } catch (Exception e) {
            // The failure is logged and rethrown with the file's short name. Only the message text
            // of the underlying exception is kept.
            logger.error("Unable to write to file \"${outputFile.getName()}\", error : ${e.getMessage()}")
            throw new Exception("Unable to write to file \"${outputFile.getName()}\", error : ${e.getMessage()}")
        }
    }
    
   /**
    * Generates the XML Document representing the BPE Mapping definitions of LDS
    * Creates the XML document a write it into the file represented by the File object passed in parameter
    * 
    * @param outputFileName : The output file Name (relative or full path supported)
    * @param bpeRequest : The Map Object containing Request payload sent by BPE
    * @param bpeResponse : The Map Object modified by this plugin in order to build the payload to send back
    */
    public static void generateBPEMappingDefinition(String outputFileName, String outputEncoding, Map<String, Object> bpeRequest, Map<String, Object> bpeResponse) {
        File outputFile = null

        try {
            // new File does no I/O, so in practice only a null name throws here
            // (NullPointerException); a missing directory surfaces later, during the write.
            outputFile = new File(outputFileName)
        } catch (Exception e) {
            logger.error("Unable to create file \"${outputFileName}\", error : ${e.getMessage()}")
            throw new Exception("Unable to create file \"${outputFileName}\", error : ${e.getMessage()}")
        }

        try {
            // Every failure from the File overload is wrapped here, including missing-mapping
            // errors. The final message therefore nests them, for example "Unable to write to file
            // "x", error : No Connectivity Call mapping definition received from BPE".
            RequestHelper.generateBPEMappingDefinition(outputFile, outputEncoding, bpeRequest, bpeResponse)
        } catch (Exception e) {
            logger.error("Unable to write to file \"${outputFileName}\", error : ${e.getMessage()}")
            throw new Exception("Unable to write to file \"${outputFileName}\", error : ${e.getMessage()}")
        }
    }

    /**
     * Dumps the mapping on current connector instance log as debug records
     * Info was sent with debug() method.
     * This can be enabled by setting the log level to DEBUG for this class
     * 
     * @param dir : The mapping direction : This should be "Input", or "Output"
     * @param bpeRequest : The Map Object containing Request payload sent by BPE
     * @param bpeResponse : The Map Object modified by this plugin in order to build the payload to send back
     * @param metaData : The mapping to be dumped
     * 
     * @throws An exception in case of error
     */
    public static void dumpRequestMapping(String dir, Map<String, Object> bpeRequest, Map<String, Object> bpeResponse, Map<String, Map<String, Object>> metaData, int startingPos = 0) {
        // Check that all the parameters are in their place
        // Throw an exception if not
        if (bpeRequest == null) {
            // All three maps are checked up front, because the loop below reads from both the
            // request and the response whatever the direction.
            throw new Exception("No Connectivity Call Request definition received from BPE")
        }

        if (bpeResponse == null) {
            throw new Exception("No Connectivity Call Response definition received from BPE")
        }

        if (metaData == null) {
            throw new Exception("No Connectivity Call Mapping definition received from BPE")
        }

        // The header column widths of 50, 10, 10, 5 and 7 match the padding applied to each data
        // row below, so the debug output lines up as a table.
        logger.debug("${'LDS'.padRight(50)} ${'Mapping'.padLeft(10)} ${'Type'.padLeft(10)} ${'Scale'.padLeft(5)} ${'Length'.padLeft(7)} Value")

        // eachWithIndex on a Map supplies each entry with a zero-based position in iteration
        // order. The return inside the closure acts like continue, so with startingPos 2 the first
        // two entries are left out.
        metaData.eachWithIndex { it, index ->
            // Skip the records placed before the starting position
            if (index < startingPos) {
                return
            }

            // The entry's properties map is coerced to a HashMap so that the data type, scale and
            // length can be looked up by their ConnectivityRequest keys.
            HashMap properties = it.value as HashMap
            StringBuilder sb = new StringBuilder()
            String dataType = properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY]

            sb.append("${it.key.padRight(50)} ")
            sb.append("${dir.padLeft(10)} ")
            sb.append("${dataType.padLeft(10)} ")
            sb.append("${(properties[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY] as String).padLeft(5)} ")
            sb.append("${(properties[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY] as String).padLeft(7)} ")

            // Date characteristics are formatted from bpeRequest whichever direction is being
            // dumped. Only non-Date values switch between the request and the response.
            if (properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY] == 'Date' && bpeRequest[it.key] != null) {
                sb.append("${RequestHelper.utilDateToString(bpeRequest[it.key] as Date)}")
            } else {
                String ldsValue = ''

                // Mapping based on Input / Output
                if ('input'.equalsIgnoreCase(dir)) {
                    ldsValue = ((String) bpeRequest[it.key])
                } else if ('output'.equalsIgnoreCase(dir)) {
                    ldsValue = ((String) bpeResponse[it.key])
                } else {
                    throw new Exception("Invalid mapping direction \"${dir}\"")
                }

                // Empty String values are shown as null
                if (dataType == 'String' && !ldsValue) {
                    sb.append('null')
                } else {
                    sb.append(ldsValue)
                }
            }

            logger.debug(sb.toString())
        }
    }

    /**
     * Dumps the mapping on current connector instance log as debug records
     * Info was sent with debug() method.
     * This can be enabled by setting the log level to DEBUG for this class
     * 
     * @param bpeRequest : The Map Object containing Request payload sent by BPE
     * @param bpeResponse : The Map Object modified by this plugin in order to build the payload to send back
     * 
     * @throws An exception in case of error
     */
    protected static void dumpBPEMapping(Map<String, Object> bpeRequest, Map<String, Object> bpeResponse) {
        // 1- Mapping => Should not be null (except Metadata Map not retrieved from BPE interface, which should never occur) :
        Map requestMedataData = (bpeRequest == null ? null : ((Map) bpeRequest[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]))

        // These checks repeat the ones in generateBPEMappingDefinition, so a dump fails with the
        // same messages as file generation when the metadata is absent.
        if (requestMedataData == null) {
            throw new Exception('No Connectivity Call mapping definition received from BPE')
        }

        Map inputMT = (Map) requestMedataData[ConnectivityRequest.INPUT_CHARACTERISTIC_METADATA_MAP_KEY]
        Map outputMT = (Map) requestMedataData[ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY]

        if (inputMT == null || outputMT == null) {
            throw new Exception('No Connectivity Call input or output mapping definition received from BPE')
        }

        // The input mapping is dumped before the output mapping, and each starts from position 0
        // because the default startingPos is used.
        dumpRequestMapping('Input', bpeRequest, bpeResponse, inputMT)
        dumpRequestMapping('Output', bpeRequest, bpeResponse, outputMT)
    }

    /**
     * Get the MetaData at the position INDEXED by "pos"
     * NB: As we are using Map, metadata are indexed from 0
     * 
     * @param metaDataMap : The Map of MetaData
     * @param pos : The requested MetaData row
     * 
     * @throws Exception
     */
    @CompileDynamic
    public static Map.Entry<String, Map<String, Object>> getMetaDataAt(Map<String, Map<String, Object>> metaDataMap, int pos) {
        // Input Mapping Entries at this pos
        LinkedHashSet entrySet = metaDataMap.entrySet() as LinkedHashSet
        // Copying the entries into a LinkedHashSet keeps the map's iteration order. Groovy's
        // subscript on the set then walks the entries to reach the requested position.

        // A position equal to or above the size is rejected. With three entries, pos 2 returns the
        // third entry and pos 3 throws.
        if (pos + 1 > entrySet.size()) {
            throw new Exception("Position \"${pos}\" exceeds number of MetaData Entries which is ${entrySet.size()}")
        }

        return entrySet[pos]
    }

    /**
     * Get the Value of the LDS given its Name
     * 
     * @param bpeRequest : The Map representing the Request sent by BPE
     * @param ldsName : The LDS Name
     * 
     * @throws An exception during LDS extraction or if the LDS value can't be found with the Name passed in argument
     */
    public static Object getLdsValueByName(Map<String, Object> bpeRequest, String ldsName) {
        // containsKey separates a key that is absent, which throws, from a key that is present
        // with a null value, which returns null.
        if (!bpeRequest.containsKey(ldsName)) {
            throw new Exception("LDS \"${ldsName}\" doesn't exist in Connectivity Call Request mapping")
        }

        return bpeRequest[ldsName]
    }

    /**
     * The passed map is modified in place and the same instance is returned. The keys are first
     * copied to an array so that removing entries does not disturb the iteration. For example,
     * keys a, b, c with nbKeysToRemove 2 leave only c. A count equal to the size empties the map,
     * and a count larger than the size throws before anything is removed.
     */
    public static Map<String, Map<String, Object>> removeFirstMetaNKeys(Map<String, Map<String, Object>> metaData, int nbKeysToRemove) {
        // Removes the first N keys from metaData
        // 1- Get all the keys as Set
        Set sKeys = metaData.keySet()

        // 2- Use this set to create a Simple Array able to return the key for a given index
        Object[] aKeys = sKeys.toArray()

        if (aKeys.size() >= nbKeysToRemove) {
            nbKeysToRemove.times {
                metaData.remove(aKeys[it])
            }

            return metaData
        }

        throw new Exception("Unable to remove first ${nbKeysToRemove} keys of a metadata definition containing only ${aKeys.size()} entries")
    }

    /**
     * Only the output metadata is required and exported, so the returned XML has no input
     * Characteristic elements. The error message still mentions input, even though only output is
     * checked.
     */
    public static String outputMappingToXml(Map<String, Object> bpeRequest, Map<String, Object> bpeResponse, String outputEncoding) {
        // 1- Mapping => Should not be null (except Metadata Map not retrieved from BPE interface, which should never occur) :
        Map requestMedataData = (bpeRequest == null ? null : ((Map) bpeRequest[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]))

        if (requestMedataData == null) {
            throw new Exception('No Connectivity Call mapping definition received from BPE')
        }

        // Only the output mapping is exported
        Map inputMT = null
        Map outputMT = (Map) requestMedataData[ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY]

        if (outputMT == null) {
            throw new Exception('No Connectivity Call input or output mapping definition received from BPE')
        }

        return bpeMappingToXml(outputEncoding, bpeRequest, bpeResponse, inputMT, outputMT)
    }

    /**
     * Set an LDS Value (in the response BPE Map) given the LDS Name
     * 
     * @param bpeResponse : The Map representing the Response to send to BPE
     * @param responseMT : The current Response MetaData as HashMap
     * @param ldsName : The LDS Name
     * @param value : The LDS Value
     * 
     * @throws An exception if LDS type doesn't match with the value passed as parameter or if the value can't be written
     */
    public static void setLdsValueByName(Map<String, Object> bpeResponse, Map<String, Map<String, Object>> responseMT, String ldsName, Object value) {
        // The name must exist in the response metadata; a value cannot be written for a
        // characteristic that BPE did not declare.
        if (!responseMT.containsKey(ldsName)) {
            throw new Exception("LDS \"${ldsName}\" doesn't exist in output mapping")
        }

        // Get Data Type
        String ldsType = responseMT[ldsName][ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY]

        // Get Length - Useless ...
        int ldsLength = responseMT[ldsName][ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY] as int

        // Get Scale - Usefull only for Numeric LDS
        int ldsScale = responseMT[ldsName][ConnectivityRequest.CHARACTERISTIC_SCALE_KEY] as int

        // Do nothing if the value is NULL
        // "We don't write NULL values in the Map" : We just do nothing !!!
        if (value != null) {
            // Value is not NULL
            // Check that LDS Type supports the value to write
            switch (ldsType) {
                case 'String':
                    // The class is compared exactly, so a GString is rejected even though it
                    // renders as text; callers must pass a real String, for example by calling
                    // toString() first.
                    if (value.getClass() != String) {
                        throw new Exception("Can't write a value of type \"${value.getClass().getSimpleName()}\" into an LDS of type \"${ldsType}\"")
                    }

                    break
                case 'Date':
                    // Each branch accepts only the listed exact classes. 'Integer' does not accept
                    // Long, 'Float' does not accept Double, and 'Decimal' does not accept Long.
                    if (value.getClass() !in [Date, java.sql.Date, Timestamp]) {
                        throw new Exception("Can't write a value of type \"${value.getClass().getSimpleName()}\" into an LDS of type \"${ldsType}\"")
                    }

                    break
                case 'Integer':
                    if (value.getClass() !in [Short, Integer, BigInteger]) {
                        throw new Exception("Can't write a value of type \"${value.getClass().getSimpleName()}\" into an LDS of type \"${ldsType}\"")
                    }

                    break
                case 'Float':
                    if (value.getClass() !in [Short, Integer, BigInteger, Float]) {
                        throw new Exception("Can't write a value of type \"${value.getClass().getSimpleName()}\" into an LDS of type \"${ldsType}\"")
                    }

                    break
                case 'Decimal':
                    if (value.getClass() !in [Short, Integer, BigInteger, BigDecimal, Float, Double]) {
                        throw new Exception("Can't write a value of type \"${value.getClass().getSimpleName()}\" into an LDS of type \"${ldsType}\"")
                    }

                    break
                // An unknown data type is reported only when a non-null value is written; a null
                // value bypasses the switch.
                default:
                    throw new Exception("LDS Data Type \"${ldsType}\" is unknown. Can't write a value of type \"${value.getClass().getSimpleName()}\" into it")
            }

            try {
                // Write the value to the LDS
                bpeResponse[ldsName] = value
            } catch (Exception e) {
                throw new Exception("Unable to write value \"${value}\" into output mapping LDS \"${ldsName}\", Error : ${e.getMessage()}")
            }
        }
    }

    /**
     * Saves an XML mapping file containing the input and the output mapping definitions
     * 
     * @param destinationPath The output path
     * @param fileNamePrefix Used in the xml filename
     * @param bpeCCall Input Mapping sent by BPE to CX
     * @param bpeResponse Response Mapping sent by BPE to CX
     */
    public static void saveXMLMappings(String destinationPath, String fileNamePrefix, Map<String, Object> bpeCCall, Map<String, Object> bpeResponse) {
        File mappingsXMLFile = null

        // 1- Create a temporary XML file prefixed with fileNamePrefix in destinationPath
        try {
            // createTempFile adds generated characters between the prefix and .xml, so repeated
            // saves never overwrite one another. The prefix must be at least three characters long
            // and destinationPath must be an existing directory. A prefix that is too short throws
            // IllegalArgumentException, which this IOException catch does not wrap.
            mappingsXMLFile = File.createTempFile("${fileNamePrefix}", '.xml', new File(destinationPath))
        } catch (IOException e) {
            throw new Exception("Error creating Mappings XML file, Error : ${e.getMessage()}")
        }

        try {
            // The file already exists but is empty at this point. It is filled with the full input
            // and output mapping document, always encoded as UTF-8.
            RequestHelper.generateBPEMappingDefinition(mappingsXMLFile, 'UTF-8', bpeCCall, bpeResponse)
        } catch (Exception e) {
            throw new Exception("Error writing Mappings XML file \"${mappingsXMLFile.getName()}\", Error : ${e.getMessage()}")
        }

        // The file name is logged only at debug level, which lets the saved mapping be matched to
        // this call.
        logger.debug("Mappings saved to \"${mappingsXMLFile.getName()}\"")
    }
}
