/*
 * Replacement of the maker's platform class, which no registry serves: a message passed to and
 * returned by process flows, holding named entries.
 */
package com.zalmeto.eda.enterprise.core.api

class Message implements Serializable {

    protected final Map<String, Object> entries = new LinkedHashMap<>()

    void put(String key, Object value) {
        entries.put(key, value)
    }

    Object get(String key) {
        return entries.get(key)
    }
}
