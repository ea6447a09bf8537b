/*
 * Replacement of the maker's platform class, which no registry serves: a connectivity request for
 * one flow, with the ids of the service, user and tenant it runs for.
 */
package com.zalmeto.eda.connectivity.service.api

class DefaultConnectivityRequest implements ConnectivityRequest {

    final String connectivityFlowId
    final Map<String, Object> requestMap = new LinkedHashMap<>()
    String serviceId
    String userId
    String tenantId

    DefaultConnectivityRequest(String connectivityFlowId) {
        this.connectivityFlowId = connectivityFlowId
    }
}
