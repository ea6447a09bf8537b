/*
 * Replacement of the maker's platform class, which no registry serves: Transact data together
 * with the XML version and encoding of the document it came from.
 */
package com.zalmeto.eda.enterprise.transact

import com.zalmeto.eda.enterprise.transact.ws.TransactData

class TrsDataImpl {

    final TransactData transactData
    final String xmlVersion
    final String encoding

    TrsDataImpl(TransactData transactData, String xmlVersion, String encoding) {
        this.transactData = transactData
        this.xmlVersion = xmlVersion
        this.encoding = encoding
    }
}
