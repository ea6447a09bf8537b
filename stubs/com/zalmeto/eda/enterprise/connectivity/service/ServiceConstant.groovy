/*
 * Replacement of the maker's platform class, which no registry serves: the keys under which a
 * connectivity request and its parts are stored in messages and request maps.
 */
package com.zalmeto.eda.enterprise.connectivity.service

class ServiceConstant {
    static final String CONNECTIVITY_REQUEST_KEY = "connectivityRequest"
    static final String WORKFLOW_ID_KEY = "workflowId"
    static final String DEFAULT_REQUEST_DATA_MAP_KEY = "requestDataMap"
    static final String DEFAULT_CHARACTERISTIC_METADATA_KEY = "characteristicMetadata"
}
