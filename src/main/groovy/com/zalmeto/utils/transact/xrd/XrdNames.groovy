/*
 * Loads an XML names file that describes record layouts, where each child of the root is a table
 * with a numeric type_id and each child of a table is a field with charac_id, displ, len, format,
 * date-in and name/tag children. Both constructors parse the file and then call
 * populateFieldStructures, which fills every lookup map in one pass. The public getters then read
 * those maps, keyed by the decimal string of an id, except getFirstTableTag, which searches the
 * parsed tree directly. Tag-keyed maps let callers turn table or field tags back into numeric ids.
 */
package com.zalmeto.utils.transact.xrd

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class XrdNames {

	protected static final Logger logger = LoggerFactory.getLogger(XrdNames.class)
	
	public XmlParser m_namesXmlParser
	/**
	 * Root of the parsed names file; populateFieldStructures and getTableLenInit treat its direct
	 * children as tables.
	 */
	public groovy.util.Node m_namesXmlRootNode

	protected Hashtable v_fieldToTag
	protected Hashtable v_fieldToName
	public Hashtable v_fieldToLen
	public Hashtable v_fieldToDispl
	protected Hashtable  v_fieldToFormat
	protected Hashtable  v_fieldToDateIn
	protected Hashtable v_fieldToTableId
	/**
	 * Keys combine the table id and field tag as tableId + '_' + tag, for example "12_AB", so the
	 * same field tag can appear in different tables.
	 */
	protected Hashtable v_fieldTagToFieldId		// only for Tag/Id resolution at Field Level, cannot be used for Field Level Tag/Name resultion
	protected Hashtable v_tableToTag
	protected Hashtable v_tableToName
	protected Hashtable v_tableToLen
	/**
	 * Per table, maps the field's position among the table's children, as a string "0", "1", ...,
	 * to its field id, which keeps document order for the list getters.
	 */
	public Hashtable v_tableToFieldList
	/**
	 * Insertion order follows the file, and getTableIdListStartingBetween depends on that order to
	 * walk a range of tables.
	 */
	protected LinkedHashMap v_tableTagToTableId		// only for Tag/Id resolution at Table Level, cannot be used for Table Level Tag/Name resultion

	/**
	 * Parsing runs before population, so a missing or malformed file fails here and leaves no maps
	 * built.
	 */
	XrdNames(String NamesPath) {
		this.m_namesXmlParser = new XmlParser()
		this.m_namesXmlRootNode = this.m_namesXmlParser.parse(new File(NamesPath))
		this.populateFieldStructures()
	}



	XrdNames(File NamesFile) {
		this.m_namesXmlParser = new XmlParser()
		this.m_namesXmlRootNode = this.m_namesXmlParser.parse(NamesFile)
		this.populateFieldStructures()
	}



	/**
	 * Searches every "type" node's "field" children for the charac_id, so if an id appears in
	 * several tables, the first match supplies the value. Returns -1 when the field is missing or
	 * len is not numeric.
	 */
	private int getFieldLenInit(Long FieldId) {
		String stringFieldId = FieldId.toString()

		Node targetField = m_namesXmlRootNode.type.field.find { it.'@charac_id' == stringFieldId }

		if (targetField == null) {
			logger.error( "Unknown FieldId \"" + FieldId + "\"")
			return -1
		}
		
		Integer fieldLen=-1
		try {
			fieldLen = Integer.parseInt(targetField.'@len')
		} catch(Exception E) {
			logger.error( "Non numeric Length \"" + targetField.'@len' + "\"")
			return -1
		}
		return fieldLen
	}



	/**
	 * Yields '' both for an unknown id and for a field without a date-in attribute, so callers
	 * cannot tell the two apart.
	 */
	private String getFieldDateInInit(Long FieldId) {
		String stringFieldId = FieldId.toString()

		Node targetField = m_namesXmlRootNode.type.field.find { it.'@charac_id' == stringFieldId }

		if (targetField == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" doesn't exist")
			return ''
		}
		
		String dateInAttr = targetField.'@date-in' ?: ''
		return dateInAttr
	}



	private String getFieldFormatInit(Long FieldId) {
		String stringFieldId = FieldId.toString()

		Node targetField = m_namesXmlRootNode.type.field.find { it.'@charac_id' == stringFieldId }

		if (targetField == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" doesn't exist")
			return ''
		}
		
		String formatAttr = targetField.'@format' ?: ''
		return formatAttr
	}



	private int getFieldDisplInit(Long FieldId) {
		String stringFieldId = FieldId.toString()

		Node targetField = m_namesXmlRootNode.type.field.find { it.'@charac_id' == stringFieldId }

		if (targetField == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" doesn't exist")
			return -1
		}
		
		int fieldDispl = -1
		try {
			// displacement is stored doubled in the names file
			fieldDispl = (int) (Integer.parseInt(targetField.'@displ') / 2)
		} catch(Exception E) {
			logger.error( "Non numeric Displacement \"" + targetField.'@displ' + "\"")
			return -1
		}
		return fieldDispl
	}



	private String getFieldTagInit(Long FieldId) {
		String stringFieldId = FieldId.toString()

		Node targetField = m_namesXmlRootNode.type.field.find { it.'@charac_id' == stringFieldId }

		if (targetField == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" doesn't exist")
			return -1
		}

		NodeList targetFieldNodeList = targetField.children()

		if (targetFieldNodeList == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" has no children")
			return -1
		}

		Node targetFieldTagNode = targetFieldNodeList.find { it.name() == "tag" }

		if (targetFieldTagNode == null) {
			logger.error("Characteristic ID \"" + stringFieldId + "\" has no \"tag\" child")
			return -1
		}

		return targetFieldTagNode.text()
	}



	public String getFieldTag(Long FieldId) {
		return v_fieldToTag.get(FieldId.toString())
	}



	public String getFieldName(Long FieldId) {
		return v_fieldToName.get(FieldId.toString())
	}



	public int getFieldDispl(Long FieldId) {
		return v_fieldToDispl.get(FieldId.toString())
	}



	public int getFieldLen(Long FieldId) {
		return v_fieldToLen.get(FieldId.toString())
	}



	public String getFieldDateIn(Long FieldId) {
		return v_fieldToDateIn.get(FieldId.toString())
	}



	public String getFieldFormat(Long FieldId) {
		return v_fieldToFormat.get(FieldId.toString())
	}



	/**
	 * Rebuilds all maps from scratch. A table without a numeric type_id, or a field without a
	 * numeric charac_id or a name child, throws and stops population.
	 */
	private void populateFieldStructures() {
		v_fieldToTag = new Hashtable()
		v_fieldToName = new Hashtable()
		v_fieldToLen = new Hashtable()
		v_fieldToDispl = new Hashtable()
		v_fieldToFormat = new Hashtable()
		v_fieldToDateIn = new Hashtable()
		v_fieldToTableId = new Hashtable()
		v_fieldTagToFieldId = new Hashtable()
		v_tableToTag = new Hashtable()
		v_tableToName = new Hashtable()
		v_tableToLen = new Hashtable()
		v_tableTagToTableId = new LinkedHashMap()
		v_tableToFieldList = new Hashtable()

		NodeList tables = this.m_namesXmlRootNode.children()
		for (int i=0; i < tables.size(); i++) {
			Long currentTableId = Long.parseLong(tables[i].'@type_id')
			if (tables[i].'@name')
				v_tableToName.put(currentTableId.toString(), tables[i].'@name')
			v_tableToLen.put(currentTableId.toString(), getTableLenInit(currentTableId))
			if (tables[i].'@tag') {
				v_tableToTag.put(currentTableId.toString(), tables[i].'@tag')
				v_tableTagToTableId.put(tables[i].'@tag', currentTableId)
			}
			v_tableToFieldList.put(currentTableId.toString(), new Hashtable())
			NodeList fields = tables[i].children()
			// Every child of a table is treated as a field, so j is the field's position and
			// becomes its key in v_tableToFieldList.
			for (int j=0; j < fields.size(); j++) {
				Long currentFieldId = Long.parseLong(fields[j].'@charac_id')
				String fieldName = fields[j].'name'[0].text()
				NodeList fieldTagNL = fields[j].'tag'
				String fieldTag = ''
				// The tag is optional, and untagged fields get no tag or tag-to-id entries.
				if ((fieldTagNL != null) && (fieldTagNL.size() != 0)) {
					fieldTag = fieldTagNL[0].text()
					v_fieldToTag.put(currentFieldId.toString(), fieldTag)
					v_fieldTagToFieldId.put((currentTableId.toString()+'_'+fieldTag), currentFieldId)
				}
				v_fieldToName.put(currentFieldId.toString(), fieldName)
				// Each of these helpers searches the whole tree again by charac_id rather than
				// reading fields[j].
				v_fieldToDispl.put(currentFieldId.toString(), getFieldDisplInit(currentFieldId))
				v_fieldToLen.put(currentFieldId.toString(), getFieldLenInit(currentFieldId))
				v_fieldToDateIn.put(currentFieldId.toString(), getFieldDateInInit(currentFieldId))
				v_fieldToFormat.put(currentFieldId.toString(), getFieldFormatInit(currentFieldId))
				v_fieldToTableId.put(currentFieldId.toString(), currentTableId)
				v_tableToFieldList.get(currentTableId.toString()).put(j.toString(), currentFieldId)
			}
		}
	}



	/**
	 * Length is the largest halved displacement plus length over the table's fields. For example,
	 * fields with displ "0"/len 4 and displ "8"/len 6 give max(0+4, 4+6) = 10. Any non-numeric
	 * attribute makes the whole table's length -1.
	 */
	private int getTableLenInit(Long TableId) {
		String stringTableId = TableId.toString()
		int maxlength = 0

		// Finds the table node whose type_id matches and collects its child field nodes.
		Collection targetTable = m_namesXmlRootNode.find { it.'@type_id' == stringTableId }.findAll { it }

		if (targetTable == null) {
			logger.error("Unknonw TypeId \"" + TableId + "\", unable to get length")
			return -1
		}

		for (int i=0; i < targetTable.size(); i++) {
			Long fieldId = 0L
			int displ=0
			int len=0
			String sCharacId = targetTable[i].'@charac_id'
			String sDispl = targetTable[i].'@displ'
			String sLen = targetTable[i].'@len'
			try {
				fieldId = Long.parseLong(sCharacId)
				displ = (int) (Integer.parseInt(sDispl) / 2)
				len=Integer.parseInt(sLen)
			} catch(Exception E) {
				logger.error( "Non numeric FieldId \"" + sCharacId + "\" or Displacement \"" + sDispl + "\" or Length \"" + sLen + "\"")
				return -1
			}
			if (maxlength < (len+displ))
				maxlength = len+displ 
		}
		return maxlength
	}



	/**
	 * Returns the length precomputed by getTableLenInit during population.
	 */
	public int getTableLen(Long TableId) {
		return v_tableToLen.get(TableId.toString())
	}



	/**
	 * Finds the table with the given tag, then the field whose raw displ attribute is exactly "0",
	 * meaning the field at the start of the record, and returns that field's first tag text, or
	 * null when that field has no tag.
	 */
	public String getFirstTableTag(String tableTag) {
		Node targetField = m_namesXmlRootNode.find { it.'@tag' == tableTag }.find { it.'@displ' == '0'}

		if (targetField == null) {
			logger.error("Unknown Type with tag \"" + tableTag + "\"")
			return null
		}
		
		return targetField.'tag'[0]?.text()
	}



	public Long getTableIdByTag(String tableTag) {
		return v_tableTagToTableId.get(tableTag)
	}



	public Long getTableIdByField(Long fieldId) {
		return v_fieldToTableId.get(fieldId.toString())
	}



	public String getTableTagNameByTableId(Long tableId) {
		return v_tableToTag.get(tableId.toString())
	}



	public String getTableNameById(Long tableId) {
		return v_tableToName.get(tableId.toString())
	}



	/**
	 * Resolves the table tag to its id first and then builds the same tableId_fieldTag key used in
	 * v_fieldTagToFieldId.
	 */
	public Long getFieldId(String tableTag, String fieldTag) {
		return v_fieldTagToFieldId.get((getTableIdByTag(tableTag).toString()+'_'+fieldTag.toString()))
	}



	/**
	 * A null argument throws instead of returning null.
	 */
	public Long getFieldId(Long tableId, String fieldTag) {
		if (tableId == null) {
			logger.error( "getFieldId() called with a NULL TableId")
			throw new Exception("getFieldId() called with a NULL TableId")
		}
		if (fieldTag == null) {
			logger.error( "getFieldId() called with a NULL FieldTag")
			throw new Exception("getFieldId() called with a NULL FieldTag")
		}
		return v_fieldTagToFieldId.get((tableId.toString()+'_'+fieldTag.toString()))
	}



	/**
	 * Reads positions "0" to size-1 in order, so field ids come back in file order.
	 */
	public List getFieldListByTableId(Long tableId) {
		ArrayList l = new ArrayList()

		for (int i=0; i < v_tableToFieldList.get(tableId.toString()).size(); i++) {
			l.add(v_tableToFieldList.get(tableId.toString()).get(i.toString()))
		}

		return l
	}



    /**
     * Walks table tags in file order and collects ids from startTag through endTag, both included,
     * because clearing the flag at endTag stops collection. With tags A,B,C,D, start "B" and end
     * "C" give the ids of B and C. An absent startTag gives an empty list. An absent endTag, or
     * one before startTag, collects through the last table.
     */
    public List getTableIdListStartingBetween(String startTag, String endTag) {

        ArrayList tableIdList = new ArrayList()

        Boolean startTagEncountered = false
        v_tableTagToTableId.each() { Map.Entry<String, Long> tableEntry ->
                if (!startTagEncountered && (tableEntry.key.compareTo(startTag) == 0)) {
					startTagEncountered = true
				}
				if (startTagEncountered == true)
					tableIdList.add(tableEntry.value)
                if (tableEntry.key.compareTo(endTag) == 0) {
					startTagEncountered = false
					return false
				}
			}
		return tableIdList
    }




	/**
	 * Gives field tags in file order, with null in the position of any untagged field.
	 */
	public List getFieldTagListByTableId(Long tableId) {
		ArrayList l = new ArrayList()

		for (int i=0; i < v_tableToFieldList.get(tableId.toString()).size(); i++) {
			l.add(v_fieldToTag.get(v_tableToFieldList.get(tableId.toString()).get(i.toString()).toString()))
		}

		return l
	}



	/**
	 * Order follows Hashtable enumeration, not file order.
	 */
	public List getTablesTagList() {
		ArrayList l = new ArrayList()

		Enumeration e = v_tableToTag.keys()
		while (e.hasMoreElements())
			l.add(v_tableToTag.get(e.nextElement()))

		return l
	}
}
