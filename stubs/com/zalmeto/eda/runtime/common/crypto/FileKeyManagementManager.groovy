/*
 * Replacement of the maker's platform class, which no registry serves: reads a key file that
 * holds a raw AES key (16, 24 or 32 bytes) written as Base64. A missing or unreadable file, bad
 * Base64 or a wrong key length makes retrieveKey throw.
 */
package com.zalmeto.eda.runtime.common.crypto

import java.security.InvalidKeyException

class FileKeyManagementManager implements KeyManagementManager {

    protected String source

    void setSource(String source) {
        this.source = source
    }

    CryptoKey retrieveKey() throws Exception {
        if (source == null) {
            throw new IOException("No key file source set")
        }
        byte[] rawKey = Base64.getMimeDecoder().decode(new File(source).getText("US-ASCII").trim())
        if (!(rawKey.length in [16, 24, 32])) {
            throw new InvalidKeyException("Invalid AES key length: ${rawKey.length} bytes")
        }
        return new CryptoKey(rawKey)
    }
}
