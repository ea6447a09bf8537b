package com.zalmeto.utils

import org.junit.Test

import static org.junit.Assert.*

class TextHelpersTest {

    @Test
    void trTranslatesCharactersAndRanges() {
        assertEquals('he000', StringHelper.tr('hello', 'lo', '0'))
        assertEquals('HELLO', StringHelper.tr('hello', 'a-z', 'A-Z'))
    }

    @Test
    void conversionRoundTrips() {
        assertEquals('A : 41 , B : 42 ', ConversionHelper.dumpStringToHex('AB'))
        assertEquals('0AFF', ConversionHelper.toHex((byte) 10, (byte) -1))
        assertEquals('5d41402abc4b2a76b9719d911017c592', ConversionHelper.toMD5HexString('hello', 'UTF-8').toLowerCase())
        assertEquals('héllo', ConversionHelper.DecodeBase64(ConversionHelper.EncodeBase64('héllo')))
    }

    @Test
    void dateParsingAndFormatting() {
        Date d = DateHelper.toDate('2024-02-28', 'yyyy-MM-dd')
        assertEquals('28/02/2024', DateHelper.convertDateTimeToFormat(d, 'dd/MM/yyyy', Locale.ENGLISH))
        assertEquals('2024/02/28', DateHelper.convertDateTimeToFormat('28.02.2024', 'dd.MM.yyyy', 'yyyy/MM/dd', Locale.ENGLISH))
        Calendar c = Calendar.getInstance()
        c.setTime(d)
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
        StopWatch sw = new StopWatch().get('load').getAndReset('parse')
        String[] lines = sw.toString().split('\n')
        assertEquals(2, lines.length)
        assertTrue(lines[0].startsWith('load '))
        assertTrue(lines[1].matches('parse +\\d+\\.\\d{3} s'))
        assertEquals('', sw.clear().toString())
    }

    @Test
    void blowfishAndBasicAuth() {
        byte[] key = 'secretkey'.bytes
        byte[] enc = SecurityHelper.encryptBlowFish(key, 'hello'.bytes)
        assertEquals(8, enc.length)
        assertEquals('hello', new String(SecurityHelper.decryptBlowFish(key, enc)))
        assertEquals('Basic ' + 'user:pw'.bytes.encodeBase64().toString(), SecurityHelper.httpBasicAuthString('user', 'pw'))
    }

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
