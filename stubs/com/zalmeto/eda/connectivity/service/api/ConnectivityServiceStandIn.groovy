/*
 * Stand-in for the maker's connectivity service, a server that calls other systems and is not
 * rebuilt here. It listens on localhost over HTTP, reads a serialized RemoteInvocation of
 * "execute" with a ConnectivityRequest, and answers with a serialized RemoteInvocationResult whose
 * ConnectivityResponse holds, for each output characteristic of the request, the value the request
 * carries for it. Start it by hand with: main(port).
 */
package com.zalmeto.eda.connectivity.service.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalmeto.eda.enterprise.connectivity.service.ServiceConstant
import org.springframework.remoting.support.RemoteInvocation
import org.springframework.remoting.support.RemoteInvocationResult

class ConnectivityServiceStandIn {

    static HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { HttpExchange exchange -> handle(exchange) }
        server.start()
        return server
    }

    static ConnectivityResponse execute(ConnectivityRequest request) {
        ConnectivityResponse response = new ConnectivityResponse()
        Map metadata = (Map) request.requestMap[ServiceConstant.DEFAULT_CHARACTERISTIC_METADATA_KEY]
        Map output = (Map) metadata?.get(ConnectivityRequest.OUTPUT_CHARACTERISTIC_METADATA_MAP_KEY)
        output?.keySet()?.each { name -> response.responseMap[(String) name] = request.requestMap[name] }
        return response
    }

    protected static void handle(HttpExchange exchange) {
        RemoteInvocationResult result
        try {
            RemoteInvocation invocation = (RemoteInvocation) new ObjectInputStream(exchange.requestBody).readObject()
            if (invocation.methodName != "execute") {
                throw new NoSuchMethodException(invocation.methodName)
            }
            result = new RemoteInvocationResult(execute((ConnectivityRequest) invocation.arguments[0]))
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
            return
        }
        exchange.responseHeaders.set("Content-Type", "application/x-java-serialized-object")
        exchange.sendResponseHeaders(200, 0)
        new ObjectOutputStream(exchange.responseBody).withCloseable { it.writeObject(result) }
        exchange.close()
    }

    static void main(String[] args) {
        int port = args ? args[0].toInteger() : 8090
        start(port)
        println "Connectivity service stand-in listening on http://localhost:${port}/"
    }
}
