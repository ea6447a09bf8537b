/*
 * Replacement of the maker's platform class, which no registry serves: decrypts Base64 text that
 * holds AES ciphertext (the JDK's default AES transformation) under a CryptoKey.
 */
package com.zalmeto.eda.runtime.common.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher

class CryptoUtil {

    static byte[] decryptBase64(CryptoKey cryptoKey, byte[] base64Data) throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, cryptoKey.secretKey)
        return cipher.doFinal(Base64.getMimeDecoder().decode(base64Data))
    }
}
