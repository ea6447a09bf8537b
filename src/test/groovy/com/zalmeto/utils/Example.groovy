// Short example of the library: calls each helper once on input it makes itself and prints the
// result. Run it with the command given in the README.
package com.zalmeto.utils

import com.zalmeto.eda.connectivity.service.api.ConnectivityServiceStandIn
import com.zalmeto.eda.enterprise.core.api.Message
import com.zalmeto.eda.enterprise.transact.ws.Characteristic
import com.zalmeto.utils.cx.LdsHelper
import com.zalmeto.utils.cx.ProcessFlowHelper
import com.zalmeto.utils.cx.TransactHookXmlStringPreProcessor
import com.zalmeto.utils.cx.connectivitycall.CXCaller
import com.zalmeto.utils.cx.connectivitycall.ConnectivityRequestProcessor
import com.zalmeto.utils.cx.connectivitycall.RequestHelper
import com.zalmeto.utils.transact.CharacteristicsHelper
import com.zalmeto.utils.transact.xrd.Xrd
import com.zalmeto.utils.transact.xrd.XrdNames

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class Example {

    /**
     * Every step shares one scratch directory. It is created first and removed at the end, so an
     * exception in any step ends main before that removal.
     */
    static void main(String[] args) {
        File dir = File.createTempDir()
        // Returns the File it wrote, so a call can be nested straight into an argument, as the
        // CSV, XSD and XSL steps do.
        Closure<File> write = { String name, String text -> File f = new File(dir, name); f.text = text; f }

        println "StringHelper: ${StringHelper.tr('hello', 'a-z', 'A-Z')}"
        println "ConversionHelper: ${ConversionHelper.dumpStringToHex('AB')}"
        println "DateHelper: ${DateHelper.convertDateTimeToFormat('25.12.2026', 'dd.MM.yyyy', 'yyyy/MM/dd', Locale.ENGLISH)}"
        // readCsvFile yields String arrays. Collecting each as a List makes the printout show the
        // cells instead of array identities.
        println "CSVHelper: ${CSVHelper.readCsvFile(write('in.csv', 'a;b\n').path, (char) ';').collect { it as List }}"
        File xsd = write('s.xsd', '<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="n" type="xs:int"/></xs:schema>')
        // validate reports a non-compliant document by throwing, so reaching the next println is
        // the only sign that the check passed.
        XSDHelper.validate(xsd.path, XSDHelper.getSchema(xsd.path), '<n>5</n>')
        println "XSDHelper: <n>5</n> is valid"
        println "XPathHelper: ${XPathHelper.buildJXPathContext(XPathHelper.buildDoc('<r><v>7</v></r>', 'UTF-8'), [:]).getValue('/r/v')}"
        println "XMLHelper: ${XMLHelper.escape('a<b&c')}"
        File xsl = write('t.xsl', '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:output method="text"/><xsl:template match="/">Hi <xsl:value-of select="/p/@n"/></xsl:template></xsl:stylesheet>')
        println "XSLHelper: ${XSLHelper.applyTransformer(XSLHelper.createTransformer(xsl.path), '<p n="Bob"/>')}"
        // toString lists one line per recorded mark, hence the line break before it.
        println "StopWatch:\n${new StopWatch().get('start')}"
        // The command true exits with 0, which is the value printed.
        println "ShellHelper: exit code ${ShellHelper.execCmd('true')}"
        write('hi.ftl', 'Hello ${name}!')
        // The map constructor sets both properties before init is called. render then takes a
        // template name inside that folder.
        FreeMarkerHelper fm = new FreeMarkerHelper(templatesFolderName: dir.path, targetEncoding: 'UTF-8')
        fm.init()
        println "FreeMarkerHelper: ${fm.render('hi.ftl', [name: 'Ann'])}"
        byte[] blowfishKey = 'secretkey'.bytes
        println "SecurityHelper: ${new String(SecurityHelper.decryptBlowFish(blowfishKey, SecurityHelper.encryptBlowFish(blowfishKey, 'hello'.bytes)))}"
        // Port 0 lets the system pick a free port. Backlog 1 and the loopback address keep the
        // listener local to this machine and to one pending client.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.loopbackAddress)
        // The thread serves exactly one connection: it reads one line, answers it with an echo:
        // prefix and a newline, then closes the socket.
        Thread.start { echo.accept().withCloseable { s -> s.outputStream.write("echo:${new BufferedReader(new InputStreamReader(s.inputStream)).readLine()}\n".bytes) } }
        // The last argument is the ending frame, so the reply is read up to the newline, which
        // trim then strips for printing.
        println "TCPIPHelper: ${new TCPIPHelper().executeRequest('127.0.0.1', echo.localPort, 2000, 2000, 'ping\n', '\n').trim()}"
        echo.close()
        println "CompressHelper: ${CompressHelper.gunzipString(CompressHelper.gzipString('hello', 'UTF-8'), 'UTF-8')}"
        FileHelper.writeToFile(dir.path, 'a.txt', 'hello', 'UTF-8')
        println "FileHelper: ${FileHelper.readFileAsBase64(new File(dir, 'a.txt').path)}"

        println "cx.LdsHelper: ${LdsHelper.getLdsName('a.b.c')}"
        Message message = new Message()
        message.put('k', 'v')
        println "cx.ProcessFlowHelper: ${ProcessFlowHelper.execProcessFlow('flow', message).get('k')}"
        // The sixteen bytes form an AES-128 key. The same bytes are written Base64-encoded to
        // key.txt below, so cx.SecurityHelper can decrypt what this cipher produces.
        byte[] aesKey = (0..15).collect { it as byte } as byte[]
        // Plain 'AES' takes the provider's default mode and padding, and the decrypting side has
        // to use the same ones.
        Cipher cipher = Cipher.getInstance('AES')
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, 'AES'))
        com.zalmeto.utils.cx.SecurityHelper cxSecurity = new com.zalmeto.utils.cx.SecurityHelper()
        cxSecurity.setSource(write('key.txt', aesKey.encodeBase64().toString()).path)
        // decrypt receives the {AES} prefix followed by the Base64 ciphertext of windows-1252
        // bytes, the same form CxHelpersTest uses.
        println "cx.SecurityHelper: ${cxSecurity.decrypt('{AES}' + cipher.doFinal('secret'.getBytes('windows-1252')).encodeBase64())}"
        String hook = '<Hook><Characteristic TrsCritId="1" mapping="input" name="in">i</Characteristic></Hook>'
        // The spread operator collects the value of every characteristic kept in the transact
        // data.
        println "cx.TransactHookXmlStringPreProcessor: ${TransactHookXmlStringPreProcessor.populateTrsData(XMLHelper.stringToDom(hook)).transactData.characteristic*.value}"

        String mapping = '''<ConnectivityRequest>
  <Characteristic mapping="input" name="born" type="Date">25122026</Characteristic>
  <Characteristic mapping="output" name="total" type="Integer" length="5">42</Characteristic>
</ConnectivityRequest>'''
        Message bpe = new Message()
        // populateBpeData fills the message in place, so the request data map is read back from it
        // by key afterwards.
        ConnectivityRequestProcessor.populateBpeData(bpe, mapping)
        Map request = (Map) bpe.get('requestDataMap')
        println "ConnectivityRequestProcessor: born=${request.born}, total=${request.total}"
        // The last map supplies output values, so the saved file carries total 7 instead of the
        // mapped 42.
        RequestHelper.saveXMLMappings(dir.path, 'map', request, [total: 7])
        println "RequestHelper: ${dir.listFiles().find { it.name.startsWith('map') }.text}"
        // Port 0 picks a free port again, and the real port is read from server.address to build
        // the URL.
        def server = ConnectivityServiceStandIn.start(0)
        // callbyXml saves its answer into the working directory. The listing taken before the call
        // is what lets the new file be picked out by its Flow_T1_ prefix.
        Set<File> before = new File('.').listFiles() as Set
        CXCaller.callbyXml("http://localhost:${server.address.port}/", 'Flow', 'T1', 'User', 'Svc', mapping)
        server.stop(0)
        File saved = new File('.').listFiles().find { it !in before && it.name.startsWith('Flow_T1_') }
        println "CXCaller: ${saved.text}"
        // Deleting the answer file keeps repeated runs from piling up files in the working
        // directory.
        saved.delete()

        List<Characteristic> output = [new Characteristic(trsCritId: '2', name: 'b', type: 'String', format: '', length: '5', value: 'y')]
        // safeSetValue replaces the value at index 0, turning y into z before the list is rendered
        // as XML.
        CharacteristicsHelper.safeSetValue(output, 0, 'z')
        println "transact.CharacteristicsHelper: ${CharacteristicsHelper.outputMappingToXml('UTF-8', output)}"
        // The names file declares type 10 with two fields, each carrying a charac_id, displ and
        // len. getTableLen and getFieldTagListByTableId read these back by type id.
        XrdNames names = new XrdNames(write('names.xml', '''<names><type type_id="10" name="Person" tag="PER">
  <field charac_id="101" displ="0" len="5"><name>First name</name><tag>FN</tag></field>
  <field charac_id="102" displ="10" len="6"><name>Last name</name><tag>LN</tag></field>
</type></names>'''))
        println "transact.xrd.XrdNames: ${names.getFieldTagListByTableId(10L)}, length ${names.getTableLen(10L)}"
        Xrd xrd = new Xrd('<xrd><exch dir="request"><type type_id="10"><block nb="1"><field charac_id="101">Ann</field><field charac_id="102">Smith</field></block></type></exch></xrd>', names)
        // ExportBlock renders type 10 of the request as one string, and ExtractBlock reads that
        // string back in as block 1 of the same type.
        String block = xrd.ExportBlock(10L)
        xrd.ExtractBlock(block, 1, 10L)
        // The subscript assignment and read go through Groovy's putAt and getAt, using the
        // characteristic id as the key.
        xrd[101L] = 'Anna'
        println "transact.xrd.Xrd: request first name ${xrd[101L]}, block \"${block}\"\n${xrd.dumpXrd()}"
        // deleteDir removes the scratch directory together with everything the steps wrote into
        // it.
        dir.deleteDir()
    }
}
