/*
 * Replacement of the maker's platform class, which no registry serves: fills a
 * DefaultConnectivityRequest. Values go into its request map by characteristic name, the input
 * and output metadata under ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY.
 */
package com.zalmeto.eda.connectivity.service.api

import com.zalmeto.eda.enterprise.connectivity.service.ServiceConstant

class ConnectivityRequestFacade {

    protected final DefaultConnectivityRequest request

    ConnectivityRequestFacade(DefaultConnectivityRequest request) {
        this.request = request
        request.requestMap[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY] = new LinkedHashMap<String, Object>()
    }

    void setServiceId(String serviceId) {
        request.serviceId = serviceId
    }

    void setUserId(String userId) {
        request.userId = userId
    }

    void setTenantId(String tenantId) {
        request.tenantId = tenantId
    }

    void setInputCharacteristicMetadataMap(Map<String, Map<String, Object>> metadata) {
        metadataMaps()[ConnectivityRequest.INPUT_CHARACTERISTIC_METADATA_MAP_KEY] = metadata
    }

    void setOutputCharacteristicMetadataMap(Map<String, Map<String, Object>> metadata) {
        metadataMaps()[ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY] = metadata
    }

    void putAllCharacteristicValue(Map<String, Object> values) {
        request.requestMap.putAll(values)
    }

    protected Map<String, Object> metadataMaps() {
        return (Map<String, Object>) request.requestMap[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]
    }
}
