/*
 * Replacement of the maker's platform class, which no registry serves: turns the text of a
 * characteristic into the value its metadata calls for. String stays text, Date is read as
 * ddMMyyyy into a java.sql.Date, Integer, Float and Decimal are parsed, Decimal set to its scale.
 * Text that does not fit the type throws.
 */
package com.zalmeto.eda.enterprise.connectivity.converter

import java.math.RoundingMode
import java.text.SimpleDateFormat

class ConnectivityDataTypeConverter {

    Object convertToType(String value, CharacteristicMetadata metadata) {
        switch (metadata.dataType) {
            case "String":
                return value
            case "Date":
                SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy")
                format.setLenient(false)
                return new java.sql.Date(format.parse(value.trim()).getTime())
            case "Integer":
                return Integer.valueOf(value.trim())
            case "Float":
                return Float.valueOf(value.trim())
            case "Decimal":
                BigDecimal decimal = new BigDecimal(value.trim())
                return metadata.scale == null ? decimal : decimal.setScale(metadata.scale, RoundingMode.HALF_UP)
            default:
                throw new IllegalArgumentException("Unknown data type \"${metadata.dataType}\" of characteristic \"${metadata.name}\"")
        }
    }
}
