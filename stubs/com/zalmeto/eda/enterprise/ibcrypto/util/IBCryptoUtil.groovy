/*
 * Replacement of the maker's platform class, which no registry serves: an encrypted value may be
 * written with an {AES} prefix; extractActualValue takes it off, and decryptBase64 decrypts what
 * is left with CryptoUtil.
 */
package com.zalmeto.eda.enterprise.ibcrypto.util

import com.zalmeto.eda.runtime.common.crypto.CryptoKey
import com.zalmeto.eda.runtime.common.crypto.CryptoUtil

class IBCryptoUtil {

    static final String AES_PREFIX = "{AES}"

    static String extractActualValue(String value) {
        return value?.startsWith(AES_PREFIX) ? value.substring(AES_PREFIX.length()) : value
    }

    static byte[] decryptBase64(CryptoKey cryptoKey, byte[] base64Data) {
        return CryptoUtil.decryptBase64(cryptoKey, base64Data)
    }
}
