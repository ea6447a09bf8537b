/*
 * Replacement of the maker's platform class, which no registry serves: a raw AES key as read
 * from a key file by FileKeyManagementManager.
 */
package com.zalmeto.eda.runtime.common.crypto

import javax.crypto.spec.SecretKeySpec

class CryptoKey {

    final SecretKeySpec secretKey

    CryptoKey(byte[] rawKey) {
        secretKey = new SecretKeySpec(rawKey, "AES")
    }
}
