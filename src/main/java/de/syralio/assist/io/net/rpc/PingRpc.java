/*
 * Checks the session with the "ping" call, sending the cookie from the RPC configuration or one
 * given to the deprecated constructor. parsePing separates a bare status-2 answer from a full
 * DevicePing and reports the outcome to an optional PingListener and IntListener. The ping it
 * returns also goes to RemoteCall's result listeners, so they see null whenever no DevicePing was
 * built.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.PingListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class PingRpc extends RemoteCall<Ping> {

    PingListener pingListener;
    IntListener statusListener;

    private String cookie;


    public PingRpc(RPC config, long senderGUID, Context context) {
        super(config, senderGUID, context);
        cookie = config.getCookie();
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        super.setConnectionTimeout(connectionTimeout);
    }

    @Override
    public void setSocketTimeout(int socketTimeout) {
        super.setSocketTimeout(socketTimeout);
    }

    @Override
    public void stop(){
        super.stop();
    }

    public PingRpc(Configuration config, int senderGUID, PingListener pingListener, Context context) {
        this(config, senderGUID, context);
        this.pingListener = pingListener;
    }

    @Deprecated
    public PingRpc(Configuration config, int senderGUID, String cookie, Context context) {
        this(config, senderGUID, context);
        // Replaces the cookie that the chained constructor read from config.
        this.cookie = cookie;
    }

    public PingRpc setStatusListener(IntListener listener){
        this.statusListener = listener;
        return this;
    }

    public PingRpc setPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "ping" ;
    }

    @Deprecated
    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        // senderGUID is ignored; only the cookie is sent.
        return buildCookieJson();
    }

    /**
     * Builds the ping parameters containing the session cookie.
     */
    protected JSONObject buildCookieJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cookie",  cookie);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
            // The ping listener gets onError(null), yet the request is still sent with an empty
            // parameter object.
            notifyPing(null);
        }
        return json;
    }

    @Override
    protected Ping processResponse(JSONObject rpcResult) {
        return parsePing(rpcResult);
    }

    protected Ping parsePing(JSONObject result) {
        Ping ping = null;
        if (result!= null){
            try {
                // The test compares serialized text, so it matches only a response whose single
                // field is status with value 2. Any extra field sends the response to DevicePing
                // instead.
                if(result.toString().equals("{\"status\":2}")) {
                    // An unknown cookie: the status listener gets the status, the ping listener
                    // an error.
                    if (statusListener != null) statusListener.onValue(2);
                    notifyPing(null);
                } else{
                    ping = new DevicePing(result);
                    notifyPing(ping);
                }
            } catch (JSONException e) {
                // A parse failure passes the exception to the ping listener and gives the status
                // listener nothing.
                notifyError(e);
            }
        }
        else
        {
            notifyPing(null);
        }
        return ping;
    }

    private void notifyError(Exception e)
    {
        if(pingListener!=null)
            pingListener.onError(e);
    }

    private void notifyPing(Ping ping)  {

        // A null ping stands for failure: the listener gets onError(null), and no status is
        // reported.
        if(pingListener !=null)
        {
            if(ping!=null)
                pingListener.onPing(ping);
            else
                pingListener.onError(null);

        }
        if(statusListener!=null&&ping!=null)
            statusListener.onValue(ping.getStatus());

    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        super.handleException(exception);
        Log.e("Error", "by calling " + getProcedureName() + " RPC ");
        // The ping listener gets the exception itself after the base class has notified the result
        // listeners.
        notifyError(exception);
        return false;
    }


}
