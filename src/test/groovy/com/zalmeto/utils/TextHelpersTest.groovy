/*
 * Tests the text, conversion, date, stopwatch and Blowfish helpers against fixed inputs with exact
 * expected outputs. The class also holds two static utilities that the other test classes import.
 * stderrOf captures what a closure prints to System.err. assertMessage requires a closure to throw
 * an exception whose message contains a given fragment.
 */
package com.zalmeto.utils

import org.junit.Test

import javax.sql.rowset.serial.SerialBlob
import java.nio.ByteBuffer

import static org.junit.Assert.*

class TextHelpersTest {

    @Test
    void trTranslatesCharactersAndRanges() {
        // The replacement set is shorter than the search set, and the test expects its last
        // character to be reused, so both l and o become 0.
        assertEquals('he000', StringHelper.tr('hello', 'lo', '0'))
        assertEquals('HELLO', StringHelper.tr('hello', 'a-z', 'A-Z'))
    }

    @Test
    void trimRemovesWhitespaceOnOneSideOnly() {
        assertEquals('ab c \t\n', StringHelper.trimLeft('  ab c \t\n'))
        assertEquals('  ab c', StringHelper.trimRight('  ab c \t\n'))
    }

    @Test
    void conversionRoundTrips() {
        assertEquals('A : 41 , B : 42 ', ConversionHelper.dumpStringToHex('AB'))
        // Each character is listed as char : hex, and a NUL character is shown as 0x00 : NULL
        // instead of its raw form.
        assertEquals('A : 41 , 0x00 : NULL ', ConversionHelper.dumpStringToHex('A\u0000'))
        // Each byte becomes two uppercase hex digits: 10 gives 0A and -1 gives FF.
        assertEquals('0AFF', ConversionHelper.toHex((byte) 10, (byte) -1))
        // The digest is lowercased before comparison, so the test does not depend on the helper's
        // letter case.
        assertEquals('5d41402abc4b2a76b9719d911017c592', ConversionHelper.toMD5HexString('hello', 'UTF-8').toLowerCase())
        assertEquals('héllo', ConversionHelper.DecodeBase64(ConversionHelper.EncodeBase64('héllo')))
    }

    @Test
    void conversionReadsBytesAndAppliesCharsets() {
        // In UTF-8 é takes two bytes, so the input is 6 × 1000 = 6000 bytes long.
        byte[] bytes = ('héllo' * 1000).getBytes('UTF-8')
        assertArrayEquals(bytes, ConversionHelper.toByteArray(new SerialBlob(bytes)))
        assertArrayEquals(bytes, ConversionHelper.toByteArray(new ByteArrayInputStream(bytes)))
        // é encodes in UTF-8 as C3 A9, and reading those two bytes as ISO-8859-1 gives the two
        // characters Ã©.
        assertEquals('hÃ©', ConversionHelper.changeCharset('hé', 'UTF-8', 'ISO-8859-1'))
        assertNull(ConversionHelper.changeCharset('', 'UTF-8', 'ISO-8859-1'))
        ByteBuffer latin = ConversionHelper.toByteBuffer('hé', 'ISO-8859-1')
        assertEquals(2, latin.remaining())
        assertEquals('hé', ConversionHelper.fromByteBuffer(latin, 'ISO-8859-1'))
        assertEquals('hé', ConversionHelper.fromByteArray([0x68, 0xC3, 0xA9] as byte[], 'UTF-8'))
        assertMessage('Unable to instatiante charset corresponding to "no-such"') { ConversionHelper.toByteBuffer('x', 'no-such') }
        // In ISO-8859-1 hé is the bytes 68 E9, which Base64 encodes to aOk=.
        assertEquals('aOk=', ConversionHelper.EncodeBase64('hé', 'ISO-8859-1'))
        assertEquals('hé', ConversionHelper.DecodeBase64('aOk=', 'ISO-8859-1'))
    }

    @Test
    void dateParsingAndFormatting() {
        Date d = DateHelper.toDate('2024-02-28', 'yyyy-MM-dd')
        assertEquals('28/02/2024', DateHelper.convertDateTimeToFormat(d, 'dd/MM/yyyy', Locale.ENGLISH))
        assertEquals('2024/02/28', DateHelper.convertDateTimeToFormat('28.02.2024', 'dd.MM.yyyy', 'yyyy/MM/dd', Locale.ENGLISH))
        Calendar c = Calendar.getInstance()
        c.setTime(d)
        // Adding one day in a leap-year February lands on the 29th instead of rolling into March.
        assertEquals('2024-02-29', DateHelper.addValueToDate(c, Calendar.DAY_OF_MONTH, 1, 'yyyy-MM-dd', Locale.ENGLISH))
    }

    @Test
    void dateErrorsNameTheCause() {
        assertMessage('Date is empty') { DateHelper.toDate('', 'yyyy') }
        assertMessage('No date format specified') { DateHelper.toDate('2024', '') }
        assertMessage('Unable to parse date') { DateHelper.toDate('abc', 'yyyy-MM-dd') }
    }

    @Test
    void stopWatchListsMarksInOrder() {
        // get records a mark and keeps timing, while getAndReset records a mark and then restarts
        // the clock.
        StopWatch sw = new StopWatch().get('load').getAndReset('parse')
        String[] lines = sw.toString().split('\n')
        assertEquals(2, lines.length)
        assertTrue(lines[0].startsWith('load '))
        // Each line holds the padded mark name and the elapsed seconds with three decimals.
        assertTrue(lines[1].matches('parse +\\d+\\.\\d{3} s'))
        assertEquals('', sw.clear().toString())
    }

    @Test
    void stopWatchMeasuresFromTheLastRestart() {
        StopWatch sw = new StopWatch()
        sleep(60)
        sw.get('slept').getAndReset('reset').get('after')
        // The two marks taken before the restart include the 60 ms sleep. The mark taken after the
        // restart starts from zero.
        assertEquals([true, true, false], sw.marks*.time.collect { it >= 60 })
        sleep(60)
        // clear empties the marks and also restarts timing, so the 60 ms sleep before it is not
        // counted.
        assertTrue(sw.clear().get('cleared').marks[0].time < 60)
    }

    @Test
    void blowfishAndBasicAuth() {
        byte[] key = 'secretkey'.bytes
        byte[] enc = SecurityHelper.encryptBlowFish(key, 'hello'.bytes)
        // Blowfish works in 8-byte blocks, so the 5-byte plaintext is padded to exactly one block.
        assertEquals(8, enc.length)
        assertEquals('hello', new String(SecurityHelper.decryptBlowFish(key, enc)))
        assertEquals('Basic ' + 'user:pw'.bytes.encodeBase64().toString(), SecurityHelper.httpBasicAuthString('user', 'pw'))
    }

    // The original stream is restored in finally, even when the action throws. The capture is
    // decoded as UTF-8, the same charset the PrintStream writes.
    static String stderrOf(Closure action) {
        PrintStream err = System.err
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        System.setErr(new PrintStream(out, true, 'UTF-8'))
        try {
            action()
        } finally {
            System.setErr(err)
        }
        return out.toString('UTF-8')
    }

    // AssertionError is rethrown first so that the fail() for a non-throwing action is not
    // swallowed by the broader Throwable catch.
    static void assertMessage(String expected, Closure action) {
        try {
            action()
            fail("Expected an exception containing '$expected'")
        } catch (AssertionError e) {
            throw e
        } catch (Throwable e) {
            assertTrue("'${e.message}' lacks '$expected'", e.message?.contains(expected))
        }
    }
}
