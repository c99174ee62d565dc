/*
 * Stand-in for the JSON-RPC client library's exception, which no reachable registry serves.
 * The cause is never null: a transport failure is the direct cause.
 */
package org.jsonrpc.client;

public class JsonRpcException extends Exception {

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
