/*
 * Replacement of the maker's platform class, which no registry serves: the answer of the
 * connectivity service, holding the output characteristic values by name.
 */
package com.zalmeto.eda.connectivity.service.api

class ConnectivityResponse implements Serializable {

    final Map<String, Object> responseMap = new LinkedHashMap<>()
}
