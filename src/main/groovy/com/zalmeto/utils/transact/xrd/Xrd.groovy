/*
 * Reads, writes and exports field values in an XML tree of exchange, applicant, type, block and
 * field elements, using a names definition object for field ids, table ids, displacements and
 * lengths. Every access walks the same chain, getExchNode, getAppNode, getTableNode, getBlockNode
 * and then getFieldNode, each finding a child by attribute and, in create mode, appending it when
 * it is missing. Request exchanges hold type elements directly, while answer exchanges put an
 * applicant element between exchange and type. Above that chain sit getters and setters,
 * fixed-width export and import of whole blocks, block copying between types, bulk creation of
 * empty fields and XML serialisation.
 */
package com.zalmeto.utils.transact.xrd

import groovy.xml.StreamingMarkupBuilder
import groovy.xml.XmlUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.SAXException

class Xrd {

    protected static final Logger logger = LoggerFactory.getLogger(Xrd)

    /**
     * Direction codes are 0 for request and 1 for answer, and the create flags are 1 for create
     * and 0 for query, so NODE_CREATE and EXCH_DIR_ANSWER share the value 1; an int passed in the
     * wrong position is still accepted and changes the meaning.
     */
    public static final int EXCH_DIR_REQUEST = 0
    public static final int EXCH_DIR_ANSWER = 1
    public static final int NODE_CREATE = 1
    public static final int NODE_QUERY = 0
    /**
     * Names definitions used by nearly every lookup; the no-arg and string-only constructors leave
     * it null, so field-id, table and length lookups need it assigned first.
     */
    public XrdNames NamesXml
    /**
     * Parser used only by the string constructors to build xrdRootNode.
     */
    public XmlParser XrdXmlParser = new XmlParser()
    /**
     * Root of the parsed XRD tree; only the string constructors set it, so the navigation methods
     * need it assigned before use.
     */
    public Node xrdRootNode

    public Xrd() {
    }

    public Xrd(XrdNames xrdNamesObject) {
        NamesXml = xrdNamesObject
    }

    public Xrd(String xrdString) {
        try {
            // A parse failure is logged with its message and rethrown, so no half-built object is
            // returned.
            xrdRootNode = XrdXmlParser.parseText(xrdString)
        } catch (SAXException saxE) {
            logger.error("Error parsing XRD xml, Error : \"" + saxE.getMessage() + "\"")
            throw saxE
        }
    }

    public Xrd(String xrdString, XrdNames xrdNamesObject) {
        // The names object is stored before parsing, so it stays assigned even when the parse
        // throws.
        NamesXml = xrdNamesObject
        try {
            xrdRootNode = XrdXmlParser.parseText(xrdString)
        } catch (SAXException saxE) {
            logger.error("Error parsing XRD xml, Error : \"" + saxE.getMessage() + "\"")
            throw saxE
        }
    }

    // Method overloading to use both the (table id / field name) and Field ID to get the field value
    // Method overloading for #1
    public String getFieldValue(Long fieldId, int blockId = 1, int dir = EXCH_DIR_REQUEST, int appId = 1) {
        String returnValue = ''
        // The table id is taken from the names definitions, which lets callers give only a field
        // id.
        Long TableId = NamesXml.getTableIdByField( fieldId)
        // Uses query mode, so missing applicant, type, block or field levels give null instead of
        // new nodes, and the result is then ''.
        Node FieldNode = getFieldNode(fieldId, blockId, TableId, appId, dir, NODE_QUERY)
        if( FieldNode != null && FieldNode.value()) {
            // value() gives the node's children; the first is the text set by setFieldValue, and
            // an empty child list is falsy, so such a field reads as ''.
            NodeList fieldNodeList = FieldNode.value() as NodeList
            String fieldString = fieldNodeList[0] as String
            returnValue = fieldString?.trim()
        }
        logger.trace('getFieldValue : [' + fieldId + ',' + blockId + ',' + dir + ',' + appId + '] = <' + returnValue + '>')
        return returnValue
    }

    // Method overloading for #2
    public String getFieldValue(Long tableId, String fieldTag, int blockId = 1, int dir = EXCH_DIR_REQUEST, int appId = 1) {
        String returnValue = ''
        // The tag is turned into a field id within the given type; an unknown tag logs an error
        // and returns '' without touching the tree.
        Long fieldId = NamesXml.getFieldId(tableId, fieldTag)
        if( fieldId == null ){
            logger.error("getFieldValue called with an unknown field tag \"" + fieldTag + "\" for type_id = ${tableId}")
            return returnValue
        }
        returnValue = getFieldValue(tableId, fieldId, blockId, dir, appId)
        logger.trace('getFieldValue : [' + fieldTag + ',' + blockId + ',' + dir + ',' + appId + '] = <' + returnValue + '>')
        return returnValue
    }

    // Method overloading for #3
    public String getFieldValue(Long tableId, Long fieldId, int blockId = 1, int dir = EXCH_DIR_REQUEST, int appId = 1) {
        String returnValue = ''
        // Same read path as the field-id form, but the caller's table id is used instead of one
        // looked up from the field.
        Node fieldNode = getFieldNode(fieldId, blockId, tableId, appId, dir, NODE_QUERY)
        if( fieldNode != null && fieldNode.value()) {
            NodeList fieldNodeList = fieldNode.value() as NodeList
            String fieldString = fieldNodeList[0] as String
            returnValue = fieldString?.trim()
        }
        logger.trace('getFieldValue : [' + fieldId + ',' + blockId + ',' + dir + ',' + appId + '] = <' + returnValue + '>')
        return returnValue
    }

    // getting and setting field values with the [] array operator.
     public String getAt(Long fieldId) {
        // Supports xrd[fieldId] reads, using block 1, request direction and applicant 1.
        return getFieldValue(fieldId)
    }

    // getting and setting field values with the [] array operator.
    public String putAt(Long fieldId, String value) {
        // Supports xrd[fieldId] = value. The sixth argument of setFieldValue is its dir, so the 1
        // passed here writes block 1 of applicant 1 in the answer exchange, creating missing
        // levels.
        Long tableId = NamesXml.getTableIdByField( fieldId)
        return setFieldValue(value, fieldId, 1, tableId, 1, NODE_CREATE)
    }

    /**
     * Get the highest applicant index
     *--------------------------------------------------
     * int dir           : The direction of the block , default is "answer"
     *--------------------------------------------------
     * return :
     *		number where :
     * 			number >  0  => highest applicant index found
     * 			number == 0  => no exchange node found
     * 			number <  0  => no index found or an error occurred
     */
    public int getApplicantNumber(int dir = EXCH_DIR_ANSWER) {
        try {
            // Starts at -1, so an exchange with no children gives -1, matching the documented "no
            // index found" result.
            int currentApplicantNumber = -1
            Node exchNode = getExchNode(dir, NODE_QUERY)
            if (exchNode == null) {
                return 0
            } else {
                // The closure returns a non-empty string, so every child is kept and the spread
                // then collects each child's index attribute.
                List AllAppIds = exchNode.findAll { "@index" }."@index"
                logger.trace('exchNode  : ' + exchNode )
                logger.trace('AllAppIds : ' + AllAppIds )
                if (AllAppIds == null) {
                    return 0
                } else {
                    for (int i = 0; i < AllAppIds.size(); i++) {
                        // Takes the largest parsed index; for example indexes "1", "3" and "2"
                        // give 3. A value that cannot be parsed throws and ends in the catch,
                        // which returns -1.
                        int currentAppNumber = Integer.parseInt(AllAppIds[i] as String)
                        if (currentAppNumber > currentApplicantNumber) {
                            currentApplicantNumber = currentAppNumber
                        }
                    }
                }
                logger.debug('HighestAppNumber = ' + currentApplicantNumber )
                return currentApplicantNumber
            }
        } catch (Exception e) {
            logger.error("Unable to determine number of Applicants, Error : \"" + e.getMessage() + "\"")
            return -1
        }
    }

    // Misnamed alias of getHighestBlockNumber
    public int getHigherBlockNumber(Long tableID) {
        return getHighestBlockNumber(tableID)
    }

    /**
     * Get the highest block number of a table
     *--------------------------------------------------
     * Long tableID      : The table ID to get the higher block ID from
     * int appIdTL       : The index of the applicant , default is 1
     * int dir           : The direction of the block , default is "answer"
     *--------------------------------------------------
     * return :
     *		number where :
     * 			number >  0  => highest block number found
     * 			number == 0  => no table found
     * 			number <  0  => no block found or an error occurred
     */
    public int getHighestBlockNumber(Long tableID, int appIdTL = 1, int dir = EXCH_DIR_ANSWER) {
        try {
            // Starts at -1, so a type node with no blocks gives -1.
            int currentHigherBlockNumber = -1
            // Query mode, so a missing type gives 0 without creating nodes.
            Node tableNode = getTableNode(tableID, appIdTL, dir, NODE_QUERY)
            if (tableNode == null) {
                return 0
            } else {
                // The closure always returns a truthy string, so every child's nb attribute is
                // collected; for example nb values "1" and "4" give 4.
                List AllBlocksIds = tableNode.findAll { "@nb" }."@nb"
                if (AllBlocksIds == null) {
                    return 0
                } else {
                    for (int i = 0; i < AllBlocksIds.size(); i++) {
                        int currentBlockNumber = Integer.parseInt(AllBlocksIds[i] as String)
                        if (currentBlockNumber > currentHigherBlockNumber) {
                            currentHigherBlockNumber = currentBlockNumber
                        }
                    }
                }
                logger.trace("HighestBlockNumber of TableId " + tableID + " = " + currentHigherBlockNumber)
                return currentHigherBlockNumber
            }
        } catch (Exception e) {
            logger.error("Unable to determine highest block number of Type \"" + tableID + "\", Applicant \"" + appIdTL + "\", Direction \"" + dir + "\", Error : \"" + e.getMessage() + "\"")
            return -1
        }
    }

    /**
     * To use only if fields are only in this Xrd lib
     *
     * Long tableID      : The table ID to export the block from
     * int blockID       : The block ID to export
     *
     *int dir           : The direction of the block , default is "request"
     * int appId         : The index of the applicant , default is 1
     *--------------------------------------------------
     * return :
     *		a string containing the fixed width block
     *      or an empty string if any error occured
     */
    public String ExportBlock(Long tableID, int blockID = 1, int dir = EXCH_DIR_REQUEST, int appId = 1) {
        // The output length comes from the type definition, and every position starts as a space,
        // so fields with no value stay blank.
        int tableLen = NamesXml.getTableLen(tableID)
        String stringTableID = tableID.toString()
        char[] data = new char[tableLen]
        for (int i = 0; i < tableLen; i++) {
            data[i] = ' '
        }

        Node targetBlock = getBlockNode(blockID, tableID, appId, dir, NODE_QUERY)
        if (!targetBlock) {
            logger.error("ExportBlock can't find the requested BlockId \"" + blockID + "\" for TypeId \"" + tableID + "\", Direction \"" + dir + "\", Applicant \"" + appId + "\"")
            return ''
        }

        // The type definition is looked up in the names XML by matching type_id as a string,
        // because attributes compare as strings.
        Node targetTable = (Node) (NamesXml.m_namesXmlRootNode).find { it."@type_id" == stringTableID }
        if (!targetTable) {
            logger.error("ExportBlock cant find the TableID \"" + tableID + "\" provided for BlockId \"" + blockID + "\", Direction \"" + dir + "\", Applicant \"" + appId + "\"")
            return ''
        }
        // The closure returns each child itself, so every child of the type definition is kept,
        // one per characteristic.
        Collection targetTableFields = targetTable.findAll { it }
        for (int i = 0; i < targetTableFields.size(); i++) {
            Long currentFieldId = 0
            try {
                // One non-numeric charac_id stops the whole export and returns '' instead of a
                // partly filled block.
                currentFieldId = Long.parseLong(targetTableFields[i]."@charac_id" as String)
            }
            catch (Exception e) {
                logger.error("ExportBlock has found a non numeric characteristic ID for TypeId \"" + tableID + "\", Direction \"" + dir + "\", Applicant \"" + appId + "\"")
                return ''
            }

            int currentDispl = NamesXml.getFieldDispl(currentFieldId)
            // Each value is read through the field-id form of getFieldValue, which takes the table
            // id from the names definitions rather than from tableID.
            String currentValue = getFieldValue(currentFieldId, blockID, dir, appId)
            int currentLen = currentValue.size()
            // Fields with a negative displacement or an empty value are skipped. For example, with
            // length 10, value "AB" at displacement 3 gives "   AB     ". A value longer than the
            // room left after its displacement makes getChars throw, and that is not caught here.
            if (currentDispl >= 0 && currentLen > 0) {
                currentValue.getChars(0, currentLen, data, currentDispl)
            }
        }
        return new String(data)
    }

    /**
     * To use only if fields are only in this Xrd lib
     *--------------------------------------------------
     * Long tableIdTLOrigin      : The table ID to extract from
     * int blockIdTLOrigin       : The blocks ID to extract from
     * int blockId       : The block ID to export  the block into
     * Long tableId      : The table ID to export the block into
     * int appId         : The index of the applicant , default is 1
     *--------------------------------------------------
     * int dir           : The direction of the block , default is "request"
     *--------------------------------------------------
     */

    public void copyBlockInXRD(Long tableIdTLOrigin, int blockIdTLOrigin, int blockId, Long tableId, int appId = 1, int dir = EXCH_DIR_REQUEST) {

        String stringTableID = tableId.toString()
        String stringTableIDOrigin = tableIdTLOrigin.toString()

        getBlockNode(blockIdTLOrigin, tableIdTLOrigin, appId, dir, NODE_QUERY)

        // Source and target type definitions both have to exist in the names XML, or the copy logs
        // an error and stops before writing anything.
        Node originTable = (Node) (NamesXml.m_namesXmlRootNode).find { it."@type_id" == stringTableIDOrigin }
        if (!originTable) {
            logger.error("copyBlockInXRD can't find the Source Type \"" + stringTableIDOrigin + "\"")
            return
        }
        Node targetTable = (Node) (NamesXml.m_namesXmlRootNode).find { it."@type_id" == stringTableID }
        if (!targetTable) {
            logger.error("copyBlockInXRD can't find the Target Type \"" + stringTableID + "\"")
            return
        }
        // Fields are paired by position: the i-th characteristic of the source type feeds the i-th
        // of the target, so both definitions must list matching fields in the same order.
        Collection originTableFields = originTable.findAll { it }
        Collection targetTableFields = targetTable.findAll { it }
        for (int i = 0; i < originTableFields.size(); i++) {
            Long originCurrentFieldId = 0
            try {
                originCurrentFieldId = Long.parseLong(originTableFields[i]."@charac_id" as String)
            } catch (Exception e) {
                logger.error("copyBlockInXRD has found a non numeric Characteristic ID \"" + originTableFields[i]."@charac_id" + "\" in source Table")
                // Stopping here keeps whatever fields were already written earlier in the loop.
                return
            }
            // The source value is read in the given direction through the field-id lookup of its
            // table.
            String originCurrentValue = getFieldValue(originCurrentFieldId, blockIdTLOrigin, dir, appId)
            Long currentTargetFieldId = 0
            try {
                currentTargetFieldId = Long.parseLong(targetTableFields[i]."@charac_id" as String)
            } catch (Exception e) {
                logger.error("copyBlockInXRD has found a non numeric Characteristic ID \"" + targetTableFields[i]."@charac_id" + "\" in target Table")
                return
            }
            // Empty source values are skipped, so existing target values are not overwritten with
            // blanks. The sixth argument lands in setFieldValue's dir slot, so values are written
            // to the answer exchange and missing nodes are created.
            if (originCurrentValue.size() > 0) {
                setFieldValue(originCurrentValue, currentTargetFieldId, blockId, tableId, appId, NODE_CREATE)
            }
        }
    }

    /**
     * To use only if fields are only in this Xrd lib
     *--------------------------------------------------
     * Long tableIdTLOrigin      : The table ID to extract from
     * int blockIdTLOrigin       : The blocks ID to extract from
     * Long tableId      : The table ID to export the block into

     */

    public void copyBlockInXRD(Long tableIdTLOrigin, int blockIdTLOrigin, Long tableId) {
        // Copies into block 1 for applicant 1, reading from the request exchange.
        copyBlockInXRD(tableIdTLOrigin, blockIdTLOrigin, 1, tableId, 1, EXCH_DIR_REQUEST)
    }

    /**
     * To use only if fields are only in this Xrd lib
     *--------------------------------------------------
     * Long tableIdTLOrigin      : The table ID to extract from
     * Long tableId      : The table ID to export the block into

     */

    public void copyBlockInXRD(Long tableIdTLOrigin, Long tableId) {
        // Copies block 1 to block 1 for applicant 1, reading from the request exchange.
        copyBlockInXRD(tableIdTLOrigin, 1, 1, tableId, 1, EXCH_DIR_REQUEST)
    }


    /**
     *--------------------------------------------------
     * String strBlock   : The fixed width block to extract the fields from
     * int blockId       : The block ID to write the fields into
     * Long tableId      : The table ID to write the fields into
     * int appId         : The index of the applicant , default is 1

     */

    public void ExtractBlock(String strBlock, int blockId, Long tableId, int appId = 1) {
        int tableLen = NamesXml.getTableLen(tableId)
        // Padding to the table length keeps each field's substring in range when the input block
        // is shorter than the definition.
        String strBlockTMP = strBlock.padRight(tableLen)
        // The closure iterates the type's tag-to-id map and uses only the field ids.
        NamesXml.v_tableToFieldList[tableId.toString()].each() { Map.Entry<String, Long> typeFields ->
            Long fieldId = typeFields.value
            int displ = NamesXml.v_fieldToDispl[fieldId.toString()]
            int len = NamesXml.v_fieldToLen[fieldId.toString()]
            // Slices length characters starting at the displacement and trims them; for example,
            // with block "AB  CD", a field at displacement 4 with length 2 gives "CD".
            String value = strBlockTMP[displ..displ + len - 1].trim()
            if (value.size() > 0) {
                // Only non-empty values are written, and NODE_CREATE fills the dir parameter, so
                // they go to the answer exchange, creating missing levels.
                setFieldValue(value, fieldId, blockId, tableId, appId, NODE_CREATE)
            }
        }
    }

    /**
     *--------------------------------------------------
     * int dir           : The direction of the block
     * int create        : If we create the node , default is 1
     *--------------------------------------------------
     * Return
     *      the node associated
     *--------------------------------------------------
     */

    public Node getExchNode(int dir, int create = NODE_CREATE) {
        // Any dir other than EXCH_DIR_REQUEST is treated as the answer exchange.
        String stringDir = "answer"
        if (dir == EXCH_DIR_REQUEST) {
            stringDir = "request"
        }

        // Searches the root's children for the element whose dir attribute matches.
        Node exchNode = (Node) xrdRootNode.find { it."@dir" == stringDir }
        if (exchNode == null && create == NODE_CREATE) {
            TreeMap exchMap = new TreeMap()
            exchMap.put("dir", stringDir)
            // The new element is found again after appending, so the returned node is the one now
            // in the tree.
            xrdRootNode.appendNode("exch", exchMap)
            exchNode = (Node) xrdRootNode.find { it."@dir" == stringDir }
        }
        return exchNode
    }

    /**
     * --------------------------------------------------
     * int applicant     : The index of the applicant
     * int dir           : The direction of the block
     * int Create        : If we create the node , default is 1
     *--------------------------------------------------
     * Return
     *      the node associated, the exchange node itself for requests
     */
    public Node getAppNode(int applicant, int dir, int Create = NODE_CREATE) {
        // Create is passed on, so a query does not add a missing exchange element.
        Node exchNode = getExchNode(dir, Create)
        // Requests have no applicant level: type nodes sit directly under the exchange.
        if (dir == EXCH_DIR_REQUEST) {
            return exchNode
        }

        if (exchNode == null) {
            return null
        }
        String stringApplicant = applicant.toString()
        Node appNode = (Node) exchNode.find { it."@index" == stringApplicant }
        if (appNode == null && Create == NODE_CREATE) {
            // nbApp keeps the highest applicant index created. For example, with nbApp "2",
            // creating applicant 3 sets "3", but creating applicant 1 leaves "2".
            String nbApp = exchNode."@nbApp"
            if (nbApp == null) {
                exchNode.attributes().put("nbApp", stringApplicant)
            } else {
                Integer highestApplicant = nbApp.toInteger()
                if (highestApplicant < applicant) {
                    exchNode.attributes().put("nbApp", stringApplicant)
                }
            }
            HashMap appMap = new HashMap()
            appMap.put("index", stringApplicant)
            exchNode.appendNode("applicant", appMap)
            appNode = (Node) exchNode.find { it."@index" == stringApplicant }
        }
        return appNode
    }

    /*--------------------------------------------------
     * Long tableId     : The type ID
     * int applicant     : The applicant number
     * int dir           : The direction of the block
     * int Create        : If we create the block , default is 1
     *--------------------------------------------------
     *Return
     *      the node associated
     *--------------------------------------------------*/
    public Node getTableNode(Long tableId, int applicant, int dir, int create = NODE_CREATE) {
        // Passes create on down, so in query mode the first missing level returns null through the
        // whole chain.
        Node appNode = getAppNode(applicant, dir, create)
        if (appNode == null) {
            return null
        }
        String stringTableId = tableId.toString()
        // Type elements are matched on the type_id attribute, compared as a string.
        Node tableNode = (Node) appNode.find { it."@type_id" == stringTableId }
        if (tableNode == null && create == NODE_CREATE) {
            HashMap tableMap = new HashMap()
            tableMap.put("type_id", stringTableId)
            appNode.appendNode("type", tableMap)
            tableNode = (Node) appNode.find { it."@type_id" == stringTableId }
        }
        return tableNode
    }

    /**
     *--------------------------------------------------
     * int blockId       : The index of the block
     * Long tableId      : The type ID
     * int applicant     : The applicant number
     * int dir           : The direction of the block
     * int Create        : If we create the block , default is 1
     *--------------------------------------------------
     * Return
     *      the node associated
     */
    public Node getBlockNode(int blockId, Long tableId, int applicant, int dir, int create = NODE_CREATE) {
        Node tableNode = getTableNode(tableId, applicant, dir, create)
        if (tableNode == null) {
            return null
        }
        String stringBlockId = blockId.toString()
        // Blocks are matched on the nb attribute, so block numbers must be unique within a type.
        Node blockNode = (Node) tableNode.find { it."@nb" == stringBlockId }
        if (blockNode == null && create == NODE_CREATE) {
            HashMap blockMap = new HashMap()
            blockMap.put("nb", stringBlockId)
            tableNode.appendNode("block", blockMap)
            blockNode = (Node) tableNode.find { it."@nb" == stringBlockId }
        }
        return blockNode
    }

    /**
     *--------------------------------------------------
     * Long fieldId          : The Long field reference
     * int blockId           : The index of the block
     * Long tableId          : The table of the block
     * int applicant         : The index of the applicant
     * int dir               : The direction of the field
     * int Create            : If we create the block , default is 1
     *--------------------------------------------------
     * Return
     *      the field node or a newly created field node
     */
    public Node getFieldNode(Long fieldId, int blockId, Long tableId, int applicant, int dir, int create = NODE_CREATE) {
        Node blockNode = getBlockNode(blockId, tableId, applicant, dir, create)
        if (blockNode == null) {
            return null
        }
        String stringFieldId = fieldId.toString()
        // Fields are matched on the charac_id attribute; the first match wins if duplicates exist.
        Node fieldNode = (Node) blockNode.find { it."@charac_id" == stringFieldId }
        if (fieldNode == null && create == NODE_CREATE) {
            HashMap fieldMap = new HashMap()
            fieldMap.put("charac_id", stringFieldId)
            blockNode.appendNode("field", fieldMap)
            fieldNode = (Node) blockNode.find { it."@charac_id" == stringFieldId }
        }
        logger.trace('getFieldNode : [' + fieldId + ',' + blockId + ',' + tableId + ',' + applicant + ',' + dir + ',' + create + '] = <' + fieldNode + '>')
        return fieldNode
    }

    /**
     *--------------------------------------------------
     * String value          : the string value
     * Long fieldId          : The Long field reference
     * int blockId           : The index of the block
     * Long tableId          : The type reference
     * int applicant         : The index of the applicant
     * int dir               : The direction of the block
     * int Create            : If we create the block , default is 1
     *--------------------------------------------------
     * return :
     *		the node associated
     */

    public Node setFieldValue(String value, Long fieldId, int blockId, Long tableId, int applicant, int dir, int create = NODE_CREATE) {
        Node fieldNode = getFieldNode(fieldId, blockId, tableId, applicant, dir, create)
        if (fieldNode != null && value != null) {
            // Replaces all children with a single value, so any earlier text is dropped. A null
            // value leaves the node unchanged, although in create mode the node is still created.
            fieldNode.setValue([value])
            getFieldValue(tableId, fieldId, blockId, dir, applicant)
        }
        return fieldNode
    }

    /**
     *--------------------------------------------------
     * String value          : the string value
     * String fieldName      : The String field reference
     * int blockId           : The index of the block
     * Long tableId          : The type reference
     * int applicant         : The index of the applicant
     * int dir               : The direction of the block , default is "answer"
     * int Create            : If we create the block , default is 1
     *--------------------------------------------------
     * return :
     *		the node associated
     */

    public Node setFieldValue(String value, String fieldName, int blockId, Long tableId, int applicant, int dir = EXCH_DIR_ANSWER, int create = NODE_CREATE ) {
        // Resolves the field name within the type through the names definitions before delegating;
        // this form writes to the answer exchange by default.
        Long fieldId = NamesXml.getFieldId(tableId, fieldName)
        Node fieldNode = setFieldValue(value, fieldId, blockId, tableId, applicant, dir, create)
        return fieldNode
    }

    /**
     *--------------------------------------------------
     * return :
     *		an XML string of the dir="answers"
     */
    @Override
    public String toString() {
        // Serialises only the answer exchange, which getExchNode creates when it is missing.
        return dumpNode(getExchNode(EXCH_DIR_ANSWER))
    }

    /**
     *--------------------------------------------------
     * int d : dir
     *--------------------------------------------------
     * return :
     *		an XML string of the dir = d
     */
    public String toString(int d) {
        // Any value other than EXCH_DIR_REQUEST selects the answer exchange.
        int dir = EXCH_DIR_ANSWER
        if (d == EXCH_DIR_REQUEST) {
            dir = EXCH_DIR_REQUEST
        }
        return dumpNode(getExchNode(dir))
    }

    /**
     *--------------------------------------------------
     * return :
     *		an XML string of the whole xrd
     */

    public String dumpXrd()
    {
        return dumpNode(xrdRootNode)
    }

    /**
     * Wraps the answer exchange XML in a CB_Document element
     *
     * @return the XML document as a string
     */
    String toCbDocumentString(String documentEncoding = 'UTF-8') {
        String xmlXrdWithXmlDec = toString()
        // The answer XML is serialised with its own XML declaration, so the first declaration is
        // removed before the fragment is nested.
        String xmlXrd = xmlXrdWithXmlDec?.replaceFirst( '\\<\\?xml(.+?)\\?\\>', "" )?.trim()

        String xmlXrdDocument = ""
        try {
            Writable soapRequestBuilder = new StreamingMarkupBuilder( encoding: documentEncoding ).bind {
                mkp.xmlDeclaration()
                 "CB_Document" {
                    // The XML is inserted without escaping, so the answer elements become real
                    // children of CB_Document.
                    mkp.yieldUnescaped( xmlXrd )
                }
            }
            xmlXrdDocument = soapRequestBuilder.toString()
        } catch( Exception e ) {
            // Builder errors are rethrown as a plain Exception carrying the original message.
            throw new Exception( "Unable to generate XRD XML document, Error : \"" + e.getMessage() + "\"" )
        }
        return xmlXrdDocument
    }

    /**
     *--------------------------------------------------
     * Node currentNode : The node to dump to string
     *--------------------------------------------------
     * return :
     *		A XML string of the Node
     */
    private String dumpNode(Node currentNode) {
        // Uses Groovy's XmlUtil serialisation, which writes an XML declaration ahead of the
        // element.
        return XmlUtil.serialize(currentNode)
    }

    /**
     * Writes an empty string for every field of the type, so each field node exists. The sixth
     * argument lands in setFieldValue's dir slot, so the nodes are made in the answer exchange
     * under the given applicant.
     */
    public void createAllTypeBlockFields(Long tableId, int blockId, int applicationId)
    {
        String StringTableId = tableId.toString()
        (NamesXml.v_tableToFieldList[StringTableId]).each() { String position, Long fieldId ->
            String value = ""
            setFieldValue(value, fieldId, blockId, tableId, applicationId, NODE_CREATE)
        }
    }

    void createAllTypesStartingBetween(String startTag, String endTag, int applicationId)
    {
        // The names definitions choose the type ids between the two tags; each type gets its empty
        // fields in block 1.
        List tableIdList = NamesXml.getTableIdListStartingBetween(startTag, endTag)
        (tableIdList).each() { tableId ->
            int blockId = 1
            createAllTypeBlockFields(tableId, blockId, applicationId)
        }
    }

    void createEmptyTypeCharacteristics(Long tableId, int blockId, int applicationId)
    {
        // Same as createAllTypeBlockFields, so it also creates nodes in the answer exchange.
        createAllTypeBlockFields(tableId, blockId, applicationId)
    }

}
