/*
 * Replacement of the maker's platform interface, which no registry serves: a source of crypto
 * keys, pointed at its source first and then asked for the key.
 */
package com.zalmeto.eda.runtime.common.crypto

interface KeyManagementManager {

    void setSource(String source)

    CryptoKey retrieveKey() throws Exception
}
