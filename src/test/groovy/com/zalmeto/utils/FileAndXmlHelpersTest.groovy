/*
 * Tests the file, CSV, XML, XSL, XSD, XPath, compression, shell, FreeMarker and TCP helpers. Each
 * test writes its inputs into a fresh temporary folder and checks results as well as the text of
 * thrown exceptions. The exception checks use assertMessage, borrowed from TextHelpersTest, which
 * passes only if the closure throws a message containing the expected fragment. echoServer starts
 * a one-client loopback server that the TCP tests talk to, and each test closes that server
 * itself.
 */
package com.zalmeto.utils

import org.apache.commons.exec.DefaultExecuteResultHandler
import org.apache.commons.exec.ExecuteWatchdog
import org.apache.commons.jxpath.JXPathContext
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.w3c.dom.Document

import javax.xml.transform.Transformer
import javax.xml.validation.Schema
import java.nio.ByteOrder
import java.util.zip.ZipFile

import static com.zalmeto.utils.TextHelpersTest.assertMessage
import static org.junit.Assert.*

class FileAndXmlHelpersTest {

    // JUnit creates a new empty folder before each test and deletes it afterwards, so no test sees
    // another's files.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // Writes with an explicit UTF-8 charset so non-ASCII test text does not depend on the platform
    // default.
    File write(String name, String text) {
        File f = new File(tmp.root, name)
        f.setText(text, 'UTF-8')
        return f
    }

    @Test
    void csvRowsAreSplitOnDelimiter() {
        // The quoted field keeps its semicolon, so the second row splits into c;d and e.
        File f = write('in.csv', 'a;b\n"c;d";e\n')
        List<String[]> rows = CSVHelper.readCsvFile(f.path, (char) ';')
        assertEquals([['a', 'b'], ['c;d', 'e']], rows.collect { it as List })
        // With a comma as the delimiter, the semicolon is ordinary text and stays inside the first
        // cell.
        assertEquals([['a;b', 'c']], CSVHelper.readCsvFile(write('comma.csv', 'a;b,c\n').path, (char) ',').collect { it as List })
        assertMessage('Unable to access csv file') { CSVHelper.readCsvFile(new File(tmp.root, 'none.csv').path) }
    }

    @Test
    void xslTransformsXml() {
        File xsl = write('t.xsl', '''<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text"/><xsl:template match="/">Hi <xsl:value-of select="/p/@n"/></xsl:template></xsl:stylesheet>''')
        Transformer t = XSLHelper.createTransformer(xsl.path)
        assertEquals('Hi Bob', XSLHelper.applyTransformer(t, '<p n="Bob"/>'))
        // The same Transformer is reused by the unsynchronized variant, which should give the same
        // kind of result.
        assertEquals('Hi Ann', XSLHelper.applyTransformerUnSynchronized(t, '<p n="Ann"/>'))
        assertMessage('Error during the XSL transformation') { XSLHelper.applyTransformerUnSynchronized(t, '<p') }
        assertMessage('not found') { XSLHelper.createTransformer(new File(tmp.root, 'none.xsl').path) }
    }

    @Test
    void xsdValidatesXml() {
        File xsd = write('s.xsd', '''<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
<xs:element name="n" type="xs:int"/></xs:schema>''')
        Schema schema = XSDHelper.getSchema(xsd.path)
        // The schema path is passed alongside the compiled schema, and a valid document makes the
        // call return without throwing.
        XSDHelper.validate(xsd.path, schema, '<n>5</n>')
        assertMessage('not compliant') { XSDHelper.validate(xsd.path, schema, '<n>five</n>') }
        assertMessage('Unable to build schema') { XSDHelper.getSchema(write('bad.xsd', '<x').path) }
    }

    @Test
    void xpathReadsNamespacedDocument() {
        Document doc = XPathHelper.buildDoc('<a:r xmlns:a="urn:a"><a:v>7</a:v></a:r>', 'UTF-8')
        // The query prefix x differs from the document's prefix a. Matching goes through the
        // namespace URI bound in this map, not through the prefix text.
        JXPathContext ctx = XPathHelper.buildJXPathContext(doc, [x: 'urn:a'])
        assertEquals('7', ctx.getValue('/x:r/x:v'))
        assertMessage('Unable to parse XML content') { XPathHelper.buildDoc('<a>', 'UTF-8') }
    }

    @Test
    void xmlEscapeAndParse() {
        assertEquals('a&lt;b&amp;c', XMLHelper.escape('a<b&c'))
        // Besides the XML entities, unescape also resolves the named entity for é.
        assertEquals('a<b&c é', XMLHelper.unescape('a&lt;b&amp;c &eacute;'))
        assertEquals('r', XMLHelper.stringToDom('<r/>').documentElement.nodeName)
        assertMessage('Unable to parse XML content into DOM model') { XMLHelper.stringToDom('<r>') }
    }

    @Test
    void fileWriteReadAndHistory() {
        FileHelper.writeToFile(tmp.root.path, 'a.txt', 'héllo', 'UTF-8')
        assertEquals('héllo', FileHelper.readFromFile(tmp.root.path, 'a.txt', 'UTF-8'))
        assertEquals('aGVsbG8=', FileHelper.readFileAsBase64(write('b.txt', 'hello').path))
        // The counter goes before the first dot, so a double extension stays whole: report.tar.gz
        // with 3 becomes report(3).tar.gz.
        assertEquals('report(3).tar.gz', FileHelper.genHistoricalFilename('report.tar.gz', 3))
        FileHelper.historicalSaveAs('v2'.bytes, tmp.root.path, 'a.txt')
        FileHelper.historicalSaveAs('v3'.bytes, tmp.root.path, 'a.txt')
        // The test expects each save to move the current a.txt to the next free numbered name.
        // After two saves, a(1) holds the original, a(2) holds v2 and a.txt holds v3.
        assertEquals(['héllo', 'v2', 'v3'], ['a(1).txt', 'a(2).txt', 'a.txt'].collect { new File(tmp.root, it).getText('UTF-8') })
    }

    @Test
    void fileBytesAreWrittenReadAndChecked() {
        FileHelper.writeToFile(tmp.root.path, 'n.bin', [0, 0, 1, 2] as byte[])
        // The bytes 00 00 01 02 read as a default big-endian int give 0x0102 = 258, while
        // little-endian reverses them to 0x02010000.
        assertEquals(258, FileHelper.readFromFileIntoByteBuffer(tmp.root.path, 'n.bin').getInt())
        assertEquals(0x02010000, FileHelper.readFromFileIntoByteBuffer(tmp.root.path, 'n.bin', ByteOrder.LITTLE_ENDIAN).getInt())
        File f = new File(tmp.root, 'f.txt')
        FileHelper.writeToFile(f, 'hé', 'ISO-8859-1')
        // ISO-8859-1 stores é as the single byte 0xE9, so two characters give two bytes.
        assertArrayEquals([0x68, 0xE9] as byte[], f.bytes)
        // The byte write replaces the earlier content rather than appending, leaving only the byte
        // 7.
        FileHelper.writeToFile(f, [7] as byte[])
        assertArrayEquals([7] as byte[], f.bytes)
        // No assertion is needed here: an existing file makes fileExists return without throwing.
        FileHelper.fileExists(f.path)
        FileHelper.fileExists(tmp.root.path, 'f.txt')
        assertMessage("\"none\" doesn't exists in folder") { FileHelper.fileExists(tmp.root.path, 'none') }
        assertMessage("doesn't exists") { FileHelper.fileExists(new File(tmp.root, 'none').path) }
        assertEquals(new File('.').canonicalPath, FileHelper.getCanonicalCurrentDir())
        // Renaming onto an existing file is expected to fail, and the target must keep its
        // previous bytes.
        assertMessage('Unable to rename file') { FileHelper.renameFile(new File(tmp.root, 'n.bin'), f) }
        assertArrayEquals([7] as byte[], f.bytes)
    }

    @Test
    void checkDirectoryRejectsBadNames() {
        FileHelper.checkDirectory(tmp.root.path)
        assertMessage('Directory name is empty') { FileHelper.checkDirectory('') }
        assertMessage("doesn't exist") { FileHelper.checkDirectory(new File(tmp.root, 'none').path) }
        // A plain file passes the existence check but fails the directory check, so each of the
        // three failures has its own message.
        assertMessage('is not a directory') { FileHelper.checkDirectory(write('f', '').path) }
    }

    @Test
    void gzipAndZip() {
        assertEquals('héllo', CompressHelper.gunzipString(CompressHelper.gzipString('héllo', 'UTF-8'), 'UTF-8'))
        assertArrayEquals([1, 2, 3] as byte[], CompressHelper.gunzipByteArray(CompressHelper.gzipByteArray([1, 2, 3] as byte[])))
        assertMessage('String to compress is null') { CompressHelper.gzipString(null, 'UTF-8') }
        File zip = new File(tmp.root, 'out.zip')
        CompressHelper.zipFileList([write('x.txt', 'x'), write('y.txt', 'y')] as ArrayList<File>, zip.path)
        // Reads every entry back as name and text, which checks both the entry names and their
        // contents.
        assertEquals(['x.txt': 'x', 'y.txt': 'y'], new ZipFile(zip).withCloseable { z -> z.entries().collectEntries { [it.name, z.getInputStream(it).text] } })
    }

    @Test
    void shellRunsCommandAndReportsFailure() {
        // Arguments come as an ordered map keyed by argument text, and the last parameter is the
        // working directory. That is why touch creates the file inside the temporary folder.
        assertEquals(0, ShellHelper.execCmd('touch', ['made.txt': false] as LinkedHashMap, null, tmp.root.path))
        assertTrue(new File(tmp.root, 'made.txt').exists())
        // Listing 1 among the accepted exit values makes the exit code of false a normal result
        // instead of a failure.
        assertEquals(1, ShellHelper.execCmd('false', null, [0, 1] as int[]))
        // Without that list, the exit code 1 counts as a failure and the call throws.
        assertMessage('Failed to execute command line') { ShellHelper.execCmd('false') }
    }

    @Test
    void shellKillsOnTimeoutAndReportsAsyncExitToHandler() {
        long started = System.currentTimeMillis()
        // The 200 ms timeout must kill sleep 10. The 5000 ms bound below shows the call did not
        // wait the full ten seconds.
        assertMessage('Failed to execute command line') { ShellHelper.execCmd('sleep', ['10': false] as LinkedHashMap, null, '', 200L) }
        assertTrue(System.currentTimeMillis() - started < 5000)
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler()
        // With a result handler, the call returns null at once and the exit code is delivered to
        // the handler. waitFor then blocks for up to 5 s.
        assertNull(ShellHelper.execCmd('false', null, [0, 1] as int[], '', ExecuteWatchdog.INFINITE_TIMEOUT, handler))
        handler.waitFor(5000)
        assertEquals(1, handler.exitValue)
    }

    @Test
    void freeMarkerRendersTemplate() {
        write('hi.ftl', 'Hello ${name}! ${paid}')
        FreeMarkerHelper fm = new FreeMarkerHelper(templatesFolderName: tmp.root.path, targetEncoding: 'UTF-8')
        fm.init()
        assertEquals('Hello Ann! true', fm.render('hi.ftl', [name: 'Ann', paid: true]))
        assertMessage('Unable to access Template File') { fm.render('none.ftl', [:]) }
    }

    // Serves one client only: it answers `requests` lines, each as echo:<line> plus a newline
    // followed by `after`, flushes after every answer, then closes the client socket. Closing the
    // server socket is left to the caller.
    static ServerSocket echoServer(int requests, String after = '') {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.loopbackAddress)
        Thread.start {
            server.accept().withCloseable { s ->
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.inputStream))
                requests.times {
                    s.outputStream.write("echo:${reader.readLine()}\n$after".bytes)
                    s.outputStream.flush()
                }
            }
        }
        return server
    }

    @Test
    void tcpRequestReadsAnswerUpToEndingFrame() {
        ServerSocket server = echoServer(1, 'rest')
        String answer = new TCPIPHelper().executeRequest('127.0.0.1', server.localPort, 2000, 2000, 'ping\n', '\n')
        server.close()
        // Reading stops at the first newline, so the trailing rest the server sent is not part of
        // the answer.
        assertEquals('echo:ping\n', answer)
        // The server socket is closed by now, so the connection attempt is refused.
        assertMessage('Unable to establish connection') { new TCPIPHelper().executeRequest('127.0.0.1', server.localPort, 500, 500, 'x') }
    }

    @Test
    void tcpKeptConnectionCarriesSeveralExchanges() {
        ServerSocket server = echoServer(2)
        TCPIPHelper helper = new TCPIPHelper()
        Socket socket = helper.ipCreateClientSocket(new InetSocketAddress(InetAddress.loopbackAddress, server.localPort), 2000)
        try {
            assertEquals('echo:a\n', helper.socketSendAndReceive(socket, 2000, 'a\n', '\n'))
            assertEquals('echo:b\n', helper.socketSendAndReceive(socket, 2000, 'b\n', '\n'))
            // After its two answers the server thread closes the socket, so read returns -1 for
            // end of stream.
            assertEquals(-1, socket.inputStream.read())
            // Eight million characters are written to a peer that has already closed, which is
            // expected to make the write fail.
            assertMessage('Unable to send request to server') { helper.socketWrite(socket, 'x' * 8000000) }
        } finally {
            socket.close()
            server.close()
        }
    }
}
