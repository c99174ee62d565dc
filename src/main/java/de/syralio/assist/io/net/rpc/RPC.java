/*
 * Supplies remote calls with the server address their client connects to and the session cookie
 * that several calls send.
 */
package de.syralio.assist.io.net.rpc;

public interface RPC {
    public final static String serverAddress = "http://";
    String getServerAddress();
    String getCookie();
}
