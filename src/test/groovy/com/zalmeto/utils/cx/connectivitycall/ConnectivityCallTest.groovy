/*
 * Tests building a connectivity request from an XML mapping of Characteristic elements. It checks
 * type conversion by declared type, input and output metadata, rejection of bad mappings, and
 * saving mappings so they build the same request again. It also checks metadata lookups by name
 * and position, the aligned rows the dumps write to stderr, and a full HTTP call against a service
 * started on a free local port. The request helper turns a mapping into the request map that most
 * tests start from.
 */
package com.zalmeto.utils.cx.connectivitycall

import com.sun.net.httpserver.HttpServer
import com.zalmeto.eda.connectivity.service.api.ConnectivityRequest
import com.zalmeto.eda.connectivity.service.api.ConnectivityServiceStandIn
import com.zalmeto.eda.enterprise.connectivity.service.ServiceConstant
import com.zalmeto.eda.enterprise.core.api.Message
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.springframework.remoting.support.RemoteInvocation

import static com.zalmeto.utils.TextHelpersTest.assertMessage
import static com.zalmeto.utils.TextHelpersTest.stderrOf
import static org.junit.Assert.*

class ConnectivityCallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // Date values are ddMMyyyy digits. rate declares scale 2 so its value is cut to two decimals,
    // and total and due are output characteristics.
    static final String MAPPING = '''<ConnectivityRequest>
  <Characteristic mapping="input" name="born" type="Date">25122026</Characteristic>
  <Characteristic mapping="input" name="rate" type="Decimal" length="9" scale="2">3.14159</Characteristic>
  <Characteristic mapping="output" name="total" type="Integer" length="5">42</Characteristic>
  <Characteristic mapping="output" name="due" type="Date">29022024</Characteristic>
</ConnectivityRequest>'''

    // buildRequest takes its names in the order flow, service, user, transaction, which differs
    // from the order CXCaller expects.
    static Map<String, Object> request(String xml = MAPPING) {
        return ConnectivityRequestProcessor.buildRequest(xml, 'Flow', 'Svc', 'User', 'T1').requestMap
    }

    @Test
    void callByFileNameSavesTheServiceAnswerBesideTheRequest() {
        File mapping = tmp.newFile('request.xml')
        mapping.text = MAPPING
        HttpServer server = ConnectivityServiceStandIn.start(0)
        Set<File> before = new File('.').listFiles() as Set
        List<File> saved = []
        try {
            CXCaller.callByFileName("http://localhost:${server.address.port}/", 'Flow', 'T1', 'User', 'Svc', mapping.path)
            // The answer file is written into the working directory, so only files absent before
            // the call and named with the Flow_T1_ prefix count.
            saved = new File('.').listFiles().findAll { it !in before && it.name.startsWith('Flow_T1_') }
            assertEquals(1, saved.size())
            def doc = new XmlSlurper().parse(saved[0])
            assertEquals('25122026', doc.Characteristic.find { it.@name == 'born' }.text())
            assertEquals('42', doc.Characteristic.find { it.@name == 'total' }.text())
        } finally {
            server.stop(0)
            // Deleting the new files in finally keeps the working directory clean even when an
            // assertion fails.
            saved*.delete()
        }
    }

    @Test
    void callFailsOnBadEncodingOrServiceError() {
        // The encoding name is checked before any connection is made, so the unused port 1 is
        // never contacted.
        assertMessage('Unrecognizable encoding') { CXCaller.callbyXml('http://localhost:1/', 'Flow', 'T1', 'User', 'Svc', MAPPING, 'no-such') }
        String file = tmp.newFile('request.xml').path
        assertMessage('Unrecognizable encoding "no-such"') { CXCaller.callByFileName('http://localhost:1/', 'Flow', 'T1', 'User', 'Svc', file, 'no-such') }
        HttpServer server = ConnectivityServiceStandIn.start(0)
        try {
            HttpURLConnection conn = CXCaller.createServiceConnection("http://localhost:${server.address.port}/")
            RemoteInvocation other = new RemoteInvocation('other', [ConnectivityRequest] as Class[], [null] as Object[])
            // A RemoteInvocation for a method named other is expected to make the server answer
            // status 500, which must surface in the message.
            assertMessage('failed with response code = "500"') { CXCaller.executeServiceCall(conn, other) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    void populateBpeDataConvertsValuesByDeclaredType() {
        Message message = new Message()
        ConnectivityRequestProcessor.populateBpeData(message, MAPPING)
        Map data = (Map) message.get(ServiceConstant.DEFAULT_REQUEST_DATA_MAP_KEY)
        assertEquals('Test', message.get(ServiceConstant.WORKFLOW_ID_KEY))
        // The request map stored in the message and the one inside the ConnectivityRequest are the
        // same instance.
        assertSame(data, ((ConnectivityRequest) message.get(ServiceConstant.CONNECTIVITY_REQUEST_KEY)).requestMap)
        assertEquals(java.sql.Date.valueOf('2026-12-25'), data.born)
        // 3.14159 with the declared scale 2 becomes 3.14.
        assertEquals(new BigDecimal('3.14'), data.rate)
        assertEquals(42, data.total)
        Map metadata = (Map) data[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]
        // Input metadata keeps the characteristics in document order and excludes outputs.
        assertEquals(['born', 'rate'], metadata.input.keySet() as List)
        assertEquals('Integer', metadata.output.total.dataType)
    }

    @Test
    void buildRequestRejectsBadMappings() {
        String bad = '<ConnectivityRequest><Characteristic mapping="%s" name="x" type="%s" %s/></ConnectivityRequest>'
        assertMessage('invalid mapping value "in"') { request(String.format(bad, 'in', 'String', '')) }
        assertMessage('non numeric length value "ten"') { request(String.format(bad, 'input', 'String', 'length="ten"')) }
        assertMessage('non numeric scale value "two"') { request(String.format(bad, 'input', 'Decimal', 'scale="two"')) }
        assertMessage('Unknown LDS type "string"') { request(String.format(bad, 'input', 'string', '')) }
        assertMessage('Unable to parse XML mappings content') { request('<ConnectivityRequest>') }
    }

    @Test
    void savedMappingsBuildTheSameRequestAgain() {
        Map<String, Object> req = request()
        // The response map overrides total with 7 and passes due through unchanged.
        RequestHelper.saveXMLMappings(tmp.root.path, 'map', req, [total: 7, due: req.due])
        String saved = tmp.root.listFiles().find { it.name.startsWith('map') }.getText('UTF-8')
        // Dates are written back as ddMMyyyy text, so the saved file can be parsed by the same
        // builder.
        assertTrue(saved.contains('>29022024</Characteristic>'))
        Map<String, Object> again = request(saved)
        assertEquals(req.born, again.born)
        assertEquals(req.due, again.due)
        assertEquals(req.rate, again.rate)
        assertEquals(7, again.total)
        String missing = new File(tmp.root, 'none.xml').path
        assertMessage('error : No Connectivity Call mapping definition') { RequestHelper.generateBPEMappingDefinition(missing, 'UTF-8', [:], [:]) }
        assertMessage('Unable to parse date "soon"') { RequestHelper.dateStringToUtilDate('soon') }
        // The ddMMyyyy text converts to a java.sql.Date, here a leap day.
        assertEquals(java.sql.Date.valueOf('2024-02-29'), RequestHelper.dateStringToSqlDate('29022024'))
    }

    @Test
    void outputLdsValueIsCheckedAgainstItsMetadata() {
        Map<String, Object> req = request()
        Map outputMT = req[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY].output
        Map<String, Object> resp = [:]
        RequestHelper.setLdsValueByName(resp, outputMT, 'total', 9)
        // Writing null leaves the earlier value, so total stays 9.
        RequestHelper.setLdsValueByName(resp, outputMT, 'total', null)
        assertEquals(9, resp.total)
        // total is declared Integer, so a Long value is rejected rather than converted.
        assertMessage('Can\'t write a value of type "Long"') { RequestHelper.setLdsValueByName(resp, outputMT, 'total', 9L) }
        // born is only an input characteristic, so the output metadata has no entry for it.
        assertMessage('doesn\'t exist in output mapping') { RequestHelper.setLdsValueByName(resp, outputMT, 'born', new Date()) }
        // The XML uses single-quoted attributes, and an undeclared scale is written as 0.
        assertTrue(RequestHelper.outputMappingToXml(req, resp, 'UTF-8').contains("name='total' type='Integer' length='5' scale='0'>9<"))
    }

    @Test
    void metadataLookupsStayWithinTheMap() {
        Map<String, Object> req = request()
        Map inputMT = req[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY].input
        // Positions are zero-based, so with the two inputs born and rate, index 1 is rate and
        // index 2 is out of range.
        assertEquals('rate', RequestHelper.getMetaDataAt(inputMT, 1).key)
        assertMessage('Position "2" exceeds number of MetaData Entries which is 2') { RequestHelper.getMetaDataAt(inputMT, 2) }
        assertEquals(42, RequestHelper.getLdsValueByName(req, 'total'))
        assertMessage('"none" doesn\'t exist in Connectivity Call Request mapping') { RequestHelper.getLdsValueByName(req, 'none') }
        assertMessage('Invalid mapping direction "sideways"') { RequestHelper.dumpRequestMapping('sideways', req, [:], inputMT) }
        // Only two entries exist, so removing three fails, while removing one leaves rate.
        assertMessage('Unable to remove first 3 keys') { RequestHelper.removeFirstMetaNKeys(new LinkedHashMap(inputMT), 3) }
        assertEquals(['rate'], RequestHelper.removeFirstMetaNKeys(new LinkedHashMap(inputMT), 1).keySet() as List)
    }

    // The column widths 50, 10, 10, 5 and 7 reproduce the layout the dumps are expected to log.
    static String row(String lds, String dir, String type, String scale, String length, String value) {
        return String.format('%-50s %10s %10s %5s %7s %s', lds, dir, type, scale, length, value)
    }

    @Test
    void mappingDumpsLogOneAlignedRowPerCharacteristic() {
        Map<String, Object> req = request()
        // The response map supplies total 9, which replaces the mapped 42 in the dumped row.
        String log = stderrOf { RequestHelper.dumpBPEMapping(req, [total: 9]) }
        assertTrue(log.contains(row('LDS', 'Mapping', 'Type', 'Scale', 'Length', 'Value')))
        // Undeclared scale and length are shown as 0, and the date is printed back as ddMMyyyy.
        assertTrue(log.contains(row('born', 'Input', 'Date', '0', '0', '25122026')))
        assertTrue(log.contains(row('rate', 'Input', 'Decimal', '2', '9', '3.14')))
        assertTrue(log.contains(row('total', 'Output', 'Integer', '0', '5', '9')))
        Map inputMT = req[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY].input
        // The trailing 1 skips the first metadata entry, so born is left out of this dump.
        log = stderrOf { RequestHelper.dumpRequestMapping('Input', req, [:], inputMT, 1) }
        assertFalse(log.contains('born'))
        assertTrue(log.contains(row('rate', 'Input', 'Decimal', '2', '9', '3.14')))
        // Replacing the java.sql.Date with a java.util.Date for the same instant must not change
        // the printed value.
        req.born = new Date(req.born.time)
        log = stderrOf { RequestHelper.dumpRequestMapping('Input', req, [:], inputMT) }
        assertTrue(log.contains(row('born', 'Input', 'Date', '0', '0', '25122026')))
        // An empty request map has no mapping definition, so the dump refuses it.
        assertMessage('No Connectivity Call mapping definition') { RequestHelper.dumpBPEMapping([:], [:]) }
    }
}
