/*
 * Replacement of the maker's platform interface, which no registry serves: the name, data type,
 * length and scale of one characteristic.
 */
package com.zalmeto.eda.enterprise.connectivity.converter

interface CharacteristicMetadata {

    String getName()

    String getDataType()

    Integer getLength()

    Integer getScale()
}
