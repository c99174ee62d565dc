/*
 * Stand-in for the JSON-RPC client library's protocol version, which no reachable registry
 * serves.
 */
package org.jsonrpc.client;

public enum JsonRpcVersion {
    VERSION_2("2.0");

    final String value;

    JsonRpcVersion(String value) {
        this.value = value;
    }
}
