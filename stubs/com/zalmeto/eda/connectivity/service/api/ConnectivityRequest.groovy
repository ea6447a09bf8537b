/*
 * Replacement of the maker's platform interface, which no registry serves: a request to the
 * connectivity service. Its request map holds the characteristic values by name and, under
 * ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY, the input and output metadata maps.
 */
package com.zalmeto.eda.connectivity.service.api

interface ConnectivityRequest extends Serializable {
    static final String INPUT_CHARACTERISTIC_METADATA_MAP_KEY = "input"
    static final String OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY = "output"
    static final String CHARACTERISTIC_DATA_TYPE_KEY = "dataType"
    static final String CHARACTERISTIC_LENGTH_KEY = "length"
    static final String CHARACTERISTIC_SCALE_KEY = "scale"

    String getConnectivityFlowId()

    Map<String, Object> getRequestMap()
}
