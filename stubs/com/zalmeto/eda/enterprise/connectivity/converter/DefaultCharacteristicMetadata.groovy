/*
 * Replacement of the maker's platform class, which no registry serves: characteristic metadata
 * read from a map keyed by the ConnectivityRequest CHARACTERISTIC_*_KEY constants.
 */
package com.zalmeto.eda.enterprise.connectivity.converter

import com.zalmeto.eda.connectivity.service.api.ConnectivityRequest

class DefaultCharacteristicMetadata implements CharacteristicMetadata {

    final String name
    final String dataType
    final Integer length
    final Integer scale

    DefaultCharacteristicMetadata(String name, Map properties) {
        this.name = name
        this.dataType = properties[ConnectivityRequest.CHARACTERISTIC_DATA_TYPE_KEY]
        this.length = (Integer) properties[ConnectivityRequest.CHARACTERISTIC_LENGTH_KEY]
        this.scale = (Integer) properties[ConnectivityRequest.CHARACTERISTIC_SCALE_KEY]
    }
}
