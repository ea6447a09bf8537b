/*
 * Tests the Transact helpers against a small names file and a one-block request. Before each test,
 * a fresh names file defining the types 10, 20 and 30 is written to a temporary folder and loaded
 * into an XrdNames. Each Xrd test parses REQUEST with those names. The tests then check that
 * values read from the request side and written to the answer side stay apart.
 * CharacteristicsHelper is tested on its own, using characteristics built by charac.
 */
package com.zalmeto.utils.transact

import com.zalmeto.eda.enterprise.transact.ws.Characteristic
import com.zalmeto.utils.transact.xrd.Xrd
import com.zalmeto.utils.transact.xrd.XrdNames
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.zalmeto.utils.TextHelpersTest.assertMessage
import static com.zalmeto.utils.TextHelpersTest.stderrOf
import static org.junit.Assert.*

class TransactTest {

    // TemporaryFolder gives every test its own directory and deletes it afterwards, so each test
    // reads a newly written names file.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    XrdNames names

    // One request block, number 1 of type 10, holds field 101 "Ann" and field 102 "Smith"; the
    // names file maps both fields to type 10.
    static final String REQUEST = '''<xrd><exch dir="request"><type type_id="10"><block nb="1">
  <field charac_id="101">Ann</field><field charac_id="102">Smith</field>
</block></type></exch></xrd>'''

    @Before
    void writeNames() {
        File file = tmp.newFile('names.xml')
        file.text = '''<names>
  <type type_id="10" name="Person" tag="PER">
    <field charac_id="101" displ="0" len="5"><name>First name</name><tag>FN</tag></field>
    <field charac_id="102" displ="10" len="6" format="A" date-in="N"><name>Last name</name><tag>LN</tag></field>
  </type>
  <type type_id="20" name="Address" tag="ADR">
    <field charac_id="201" displ="0" len="4"><name>Town</name><tag>TW</tag></field>
  </type>
  <type type_id="30" name="Bank" tag="BNK">
    <field charac_id="301" displ="0" len="2"><name>Code</name><tag>CD</tag></field>
  </type>
</names>'''
        // Runs after the file is written because XrdNames reads the file when it is constructed.
        names = new XrdNames(file)
    }

    static Characteristic charac(String id, String name, String value) {
        // Only the id, name and value vary, so the dump and XML assertions can expect the fixed
        // type "String", an empty format and length "5".
        return new Characteristic(trsCritId: id, name: name, type: 'String', format: '', length: '5', value: value)
    }

    @Test
    void mappingsAreWrittenInputsFirst() {
        def doc = new XmlSlurper().parseText(CharacteristicsHelper.mappingsToXml('UTF-8', [charac('1', 'a', 'x')], [charac('2', 'b', 'y')]))
        // The input characteristics come before the outputs in the XML, each tagged with its
        // mapping.
        assertEquals(['input', 'output'], doc.Characteristic*.@mapping*.text())
        assertEquals(['x', 'y'], doc.Characteristic*.text())
        doc = new XmlSlurper().parseText(CharacteristicsHelper.outputMappingToXml('UTF-8', [charac('2', 'b', 'y')]))
        assertEquals(['output'], doc.Characteristic*.@mapping*.text())
        assertMessage('Missing Input Mapping') { CharacteristicsHelper.mappingsToXml('UTF-8', null, []) }
        assertMessage('Missing Output Mapping') { CharacteristicsHelper.outputMappingToXml('UTF-8', null) }
        // A null list on either side is rejected with its own message, and a null on both sides
        // with a combined one.
        assertMessage('No Input and Output Mapping') { CharacteristicsHelper.getMappingsXmlClosure(null, null) }
        // arrayDump writes to stderr, so its output is captured and compared row by row against
        // the same printf format: a header row, then one row per characteristic with the value in
        // quotes.
        String log = stderrOf { CharacteristicsHelper.arrayDump('input', [charac('1', 'a', 'x')]) }
        String format = '%5s %30s %10s %10s %10s %7s %s'
        assertTrue(log.contains(String.format(format, 'Id', 'Name', 'Mapping', 'Type', 'Format', 'Length', 'Value')))
        assertTrue(log.contains(String.format(format, '1', 'a', 'input', 'String', '', '5', '"x"')))
        assertMessage('null characteristic') { CharacteristicsHelper.dump('input', null) }
    }

    @Test
    void safeAccessReportsOutOfRangeInsteadOfThrowing() {
        List<Characteristic> list = [charac('1', 'a', 'x')]
        assertTrue(CharacteristicsHelper.safeSetValue(list, 0, 'z'))
        assertEquals('z', CharacteristicsHelper.safeGetValue(list, 0))
        // An index past the end or a null list gives null on read and false on write instead of an
        // exception.
        assertNull(CharacteristicsHelper.safeGetValue(list, 1))
        assertNull(CharacteristicsHelper.safeGetValue(null, 0))
        assertFalse(CharacteristicsHelper.safeSetValue(list, 1, 'z'))
        assertFalse(CharacteristicsHelper.safeSetValue(null, 0, 'z'))
    }

    @Test
    void namesResolveFieldsAndTypes() {
        assertEquals('LN', names.getFieldTag(102L))
        assertEquals('Last name', names.getFieldName(102L))
        assertEquals(5, names.getFieldDispl(102L))
        assertEquals(6, names.getFieldLen(102L))
        assertEquals('A', names.getFieldFormat(102L))
        assertEquals('N', names.getFieldDateIn(102L))
        // Field 101 has no format attribute and reads back as an empty string.
        assertEquals('', names.getFieldFormat(101L))
        // The table length is the sum of its field lengths, 5 + 6 = 11.
        assertEquals(11, names.getTableLen(10L))
        assertEquals('FN', names.getFirstTableTag('PER'))
        assertEquals(10L, names.getTableIdByField(102L))
        assertEquals('Person', names.getTableNameById(10L))
        assertEquals('ADR', names.getTableTagNameByTableId(20L))
        assertEquals(102L, names.getFieldId('PER', 'LN'))
        assertEquals([101L, 102L], names.getFieldListByTableId(10L))
        assertEquals(['FN', 'LN'], names.getFieldTagListByTableId(10L))
        assertEquals(['ADR', 'BNK', 'PER'], names.getTablesTagList().sort())
        // Only the types from the one tagged PER through the one tagged ADR are returned, ids 10
        // and 20, leaving out 30.
        assertEquals([10L, 20L], names.getTableIdListStartingBetween('PER', 'ADR'))
        assertMessage('called with a NULL TableId') { names.getFieldId((Long) null, 'LN') }
    }

    @Test
    void requestIsReadAndAnswerIsWritten() {
        Xrd xrd = new Xrd(REQUEST, names)
        String unread = xrd.dumpXrd()
        // Reading an answer field that has not been written gives "" and creates nothing: the
        // applicant count stays 0 and the dump is unchanged.
        assertEquals('', xrd.getFieldValue(101L, 1, Xrd.EXCH_DIR_ANSWER))
        assertEquals(0, xrd.getApplicantNumber())
        assertEquals(unread, xrd.dumpXrd())
        assertEquals('Ann', xrd[101L])
        assertEquals('', xrd.getFieldValue(10L, 'XX'))
        // A subscript write goes to the answer side, while a subscript read still returns the
        // request value "Smith".
        xrd[102L] = 'Jones'
        assertEquals('Smith', xrd[102L])
        assertEquals('Jones', xrd.getFieldValue(102L, 1, Xrd.EXCH_DIR_ANSWER))
        assertEquals(1, xrd.getApplicantNumber())
        assertEquals(1, xrd.getHighestBlockNumber(10L))
        def doc = new XmlSlurper().parseText(xrd.toCbDocumentString())
        assertEquals('CB_Document', doc.name())
        assertEquals('Jones', doc.exch.applicant.type.block.field.text())
    }

    @Test
    void blockIsExportedAndExtractedAtFieldDisplacements() {
        Xrd xrd = new Xrd(REQUEST, names)
        String block = xrd.ExportBlock(10L)
        // Each field is padded to its length and placed at its offset: "Ann" fills 5 characters
        // and "Smith" fills 6, making 11.
        assertEquals('Ann  Smith ', block)
        xrd.ExtractBlock(block, 2, 10L)
        // The extracted field value comes back without its trailing padding.
        assertEquals('Smith', xrd.getFieldValue(102L, 2, Xrd.EXCH_DIR_ANSWER))
        // Exporting block 3, which does not exist, gives an empty string.
        assertEquals('', xrd.ExportBlock(10L, 3))
    }

    @Test
    void blocksAreCopiedCreatedAndCounted() {
        Xrd xrd = new Xrd(REQUEST, names)
        xrd.copyBlockInXRD(10L, 10L)
        xrd.copyBlockInXRD(10L, 1, 4, 10L)
        xrd.createAllTypeBlockFields(10L, 2, 1)
        // Blocks 1 and 4 hold the copied value, while block 2 exists but is empty.
        assertEquals(['Smith', 'Smith', ''], [1, 4, 2].collect { xrd.getFieldValue(102L, it, Xrd.EXCH_DIR_ANSWER) })
        assertNotNull(xrd.getFieldNode(102L, 2, 10L, 1, Xrd.EXCH_DIR_ANSWER, Xrd.NODE_QUERY))
        assertEquals(4, xrd.getHighestBlockNumber(10L))
        xrd.createAllTypesStartingBetween('PER', 'ADR', 4)
        xrd.createEmptyTypeCharacteristics(30L, 1, 2)
        // Creating the types for applicant 4 raises the applicant count to 4.
        assertEquals(4, xrd.getApplicantNumber())
        assertNotNull(xrd.getFieldNode(201L, 1, 20L, 4, Xrd.EXCH_DIR_ANSWER, Xrd.NODE_QUERY))
        xrd.setFieldValue('42', 'CD', 1, 30L, 2)
        assertEquals('42', xrd.getFieldValue(30L, 'CD', 1, Xrd.EXCH_DIR_ANSWER, 2))
        assertEquals('answer', new XmlSlurper().parseText(xrd.toString(Xrd.EXCH_DIR_ANSWER)).@dir.text())
        def request = new XmlSlurper().parseText(xrd.toString(Xrd.EXCH_DIR_REQUEST))
        // The request side still holds the original values after every write above.
        assertEquals(['Ann', 'Smith'], request.type.block.field*.text())
    }
}
