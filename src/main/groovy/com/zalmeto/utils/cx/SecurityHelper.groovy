/*
 * Loads a crypto key from a key file and decrypts Base64 encrypted passwords with it. setSource
 * must be called before decrypt. It points the key manager at the file and fetches the key at
 * once, so a bad file fails there rather than at decryption time. decrypt takes the actual value
 * out of the encrypted string, decrypts it with the stored key and turns the bytes into a String
 * using windows-1252.
 */
package com.zalmeto.utils.cx

import com.zalmeto.eda.enterprise.ibcrypto.IBFileKeyManagementManager
import com.zalmeto.eda.enterprise.ibcrypto.util.IBCryptoUtil
import com.zalmeto.eda.runtime.common.crypto.CryptoKey
import com.zalmeto.eda.runtime.common.crypto.KeyManagementManager

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SecurityHelper {

    static protected final Logger logger = LoggerFactory.getLogger(SecurityHelper.class)

    def protected KeyManagementManager keyManagementManager = new IBFileKeyManagementManager()
    def protected CryptoKey cryptoKey = null
    // Charset used to turn the decrypted bytes into a String
    def protected final static String DEFAULT_CHARSET = "windows-1252"

    public void setSource(def String cryptoKeyFileName) {
        keyManagementManager.setSource(cryptoKeyFileName)
        // Make sure the key is accessible by retrieving it and returning an error if not.
        cryptoKey = null
        try {
            cryptoKey = keyManagementManager.retrieveKey()
        }
        catch (Exception e) {
            throw new Exception("Unable to retrieve key from file \"${cryptoKeyFileName}\", Error : \"${e.message}\"")
        }
    }

    public String decrypt(def String encryptedPassword) {
        def byte[] baPassword = IBCryptoUtil.extractActualValue(encryptedPassword).getBytes()
        def String decryptedPassword = null

        // This is reached when setSource was never called or its key fetch failed.
        if (cryptoKey == null) {
            throw new Exception("Crypto Key FileName is not set")
        }
        try {
            decryptedPassword = new String(IBCryptoUtil.decryptBase64(cryptoKey, baPassword), DEFAULT_CHARSET)
        }
        catch (Exception e) {
             // The wrapped message includes the encrypted input, not the decrypted text.
             throw new Exception("Unable to decrypt \"${encryptedPassword}\", Error : \"${e.message}\"")
        }

        return decryptedPassword
    }
}
