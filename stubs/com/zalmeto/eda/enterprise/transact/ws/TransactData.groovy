/*
 * Replacement of the maker's platform class, which no registry serves: the characteristics of a
 * Transact call, in a live list that callers add to.
 */
package com.zalmeto.eda.enterprise.transact.ws

class TransactData {

    protected final List<Characteristic> characteristic = []

    List<Characteristic> getCharacteristic() {
        return characteristic
    }
}
