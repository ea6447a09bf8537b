/*
 * Replacement of the maker's platform class, which no registry serves: builds a characteristic
 * metadata map, name to data type, length and scale, in the order the characteristics are added.
 * An absent length or scale is stored as 0, since its readers convert both to int and String.
 */
package com.zalmeto.eda.connectivity.service.api

class CharMetadataBuilder {

    protected final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>()

    static CharMetadataBuilder newBuilder() {
        return new CharMetadataBuilder()
    }

    CharMetadataBuilder addStringType(String name, Integer length) {
        return add(name, "String", length, null)
    }

    CharMetadataBuilder addDateType(String name) {
        return add(name, "Date", null, null)
    }

    CharMetadataBuilder addIntegerType(String name, Integer length) {
        return add(name, "Integer", length, null)
    }

    CharMetadataBuilder addFloatType(String name, Integer length, Integer scale) {
        return add(name, "Float", length, scale)
    }

    CharMetadataBuilder addDecimalType(String name, Integer length, Integer scale) {
        return add(name, "Decimal", length, scale)
    }

    Map<String, Map<String, Object>> build() {
        return new LinkedHashMap<>(metadata)
    }

    protected CharMetadataBuilder add(String name, String type, Integer length, Integer scale) {
        Map<String, Object> properties = new LinkedHashMap<>()
        properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY] = type
        properties[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY] = length ?: 0
        properties[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY] = scale ?: 0
        metadata[name] = properties
        return this
    }
}
