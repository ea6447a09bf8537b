/*
 * Tests the cx helpers: LDS name extraction, running a process flow, AES password decryption from
 * a key file, and conversion of a transact hook document. KEY and encrypt produce Base64 AES
 * ciphertext of windows-1252 text. keyFile writes the matching Base64 key into the temporary
 * folder, so the decrypting helpers can be checked on a round trip.
 */
package com.zalmeto.utils.cx

import com.zalmeto.eda.enterprise.core.api.Message
import com.zalmeto.eda.enterprise.transact.TrsDataImpl
import com.zalmeto.utils.XMLHelper
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import static com.zalmeto.utils.TextHelpersTest.assertMessage
import static org.junit.Assert.*

class CxHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // The sixteen bytes form an AES-128 key shared by the encrypt helper and keyFile.
    static final byte[] KEY = (0..15).collect { it as byte } as byte[]

    // Uses the provider's default AES mode and padding and windows-1252 bytes, so the helpers
    // under test must decrypt with the same settings.
    static String encrypt(String clear) {
        Cipher cipher = Cipher.getInstance('AES')
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 'AES'))
        return cipher.doFinal(clear.getBytes('windows-1252')).encodeBase64().toString()
    }

    File keyFile() {
        File f = tmp.newFile('key.txt')
        // The trailing newline means the key readers are expected to cope with a line break after
        // the Base64 text.
        f.text = KEY.encodeBase64().toString() + '\n'
        return f
    }

    @Test
    void ldsNameIsTextAfterLastDot() {
        assertEquals('c', LdsHelper.getLdsName('a.b.c'))
        // Without a dot, and likewise for null, there is no LDS name and the result is null.
        assertNull(LdsHelper.getLdsName('abc'))
        assertNull(LdsHelper.getLdsName(null))
    }

    @Test
    void processFlowReturnsFlowMessageAndWrapsFailure() {
        Message m = new Message()
        m.put('k', 'v')
        assertEquals('v', ProcessFlowHelper.execProcessFlow('flow', m).get('k'))
        try {
            ProcessFlowHelper.execProcessFlow('', m)
            fail()
        } catch (Exception e) {
            // An empty flow name is expected to fail with an IllegalArgumentException as the cause
            // of the thrown exception.
            assertTrue(e.cause instanceof IllegalArgumentException)
        }
    }

    @Test
    void decryptsPasswordWithKeyFile() {
        SecurityHelper helper = new SecurityHelper()
        // Decrypting before setSource has supplied a key file must fail with this message.
        assertMessage('Crypto Key FileName is not set') { helper.decrypt('{AES}' + encrypt('x')) }
        helper.setSource(keyFile().path)
        // ä is a single byte in windows-1252, so the round trip also checks that the charset is
        // applied.
        assertEquals('pässword', helper.decrypt('{AES}' + encrypt('pässword')))
        assertMessage('Unable to decrypt') { helper.decrypt('{AES}AAAA') }
        assertMessage('Unable to retrieve key from file') { helper.setSource(new File(tmp.root, 'none').path) }
    }

    @Test
    void utilsSecurityHelperDecryptsAesPassword() {
        def key = com.zalmeto.utils.SecurityHelper.readCryptoKey(keyFile().path)
        assertEquals('pässword', com.zalmeto.utils.SecurityHelper.decryptAesPassword(encrypt('pässword'), key, 'windows-1252'))
        assertMessage('General Security error') { com.zalmeto.utils.SecurityHelper.decryptAesPassword('AAAA', key, 'UTF-8') }
        assertMessage('Unable to access encryption Key File') { com.zalmeto.utils.SecurityHelper.readCryptoKey(new File(tmp.root, 'none').path) }
    }

    @Test
    void transactHookSortsInputsBeforeOutputs() {
        String xml = '''<Hook>
  <Characteristic TrsCritId="2" mapping="OUTPUT" name="out" length="3">o</Characteristic>
  <Characteristic TrsCritId="1" mapping="input" name="in" type="C">i</Characteristic>
  <Characteristic TrsCritId="3" mapping="none">n</Characteristic>
</Hook>'''
        TrsDataImpl trs = TransactHookXmlStringPreProcessor.populateTrsData(XMLHelper.stringToDom(xml))
        // The characteristic mapped none is dropped, and uppercase OUTPUT is still accepted. The
        // input is listed before the output even though the document has them in the opposite
        // order.
        assertEquals(['1', '2'], trs.transactData.characteristic*.trsCritId)
        assertEquals(['i', 'o'], trs.transactData.characteristic*.value)
        // The version and encoding are not taken from the hook document, so these values are what
        // populateTrsData sets itself.
        assertEquals('1.0', trs.xmlVersion)
        assertEquals('UTF-16LE', trs.encoding)
    }
}
