/*
 * Requests the positions of all devices in one "getAllContexts" call and hands them to an
 * AllDevicesContextListener as a map from key to belief. RemoteCall.run sends the parameters built
 * here, passes the JSON answer to processResponse and forwards what that returns to its result
 * listeners. parseContexts returns null on every path, so those listeners only see null, and the
 * data itself goes through the listener set with setListener. The cookie must be set before the
 * call runs for it to be sent.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.net.rpc.result.BeliefImpl;

import hugo.weaving.DebugLog;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class AllContextsRpc extends RemoteCall<DeviceContext> {


    private AllDevicesContextListener listener;
    private ErrorListener errorListener;
    String cookie="";

    /**
     * Requests the contexts of all devices from the server.
     * @param config
     * @param context
     */
    public AllContextsRpc(RPC config,  Context context)
    {
        // Passes -1 as the sender id; getParameterJson ignores it, so no device id goes into the
        // request.
        super(config, -1, context);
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

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }



    public AllContextsRpc setListener(AllDevicesContextListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "getAllContexts" ;
    }

    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        JSONObject json = new JSONObject();

        // With the cookie left at its empty default, the request goes out with an empty parameter
        // object.
        if (!cookie.equals("")) {
            try {
                json.put("cookie", cookie);

            } catch (JSONException  e) {
                Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
            }
        }

        return json;
    }

    @Override
    @DebugLog
    protected DeviceContext processResponse(JSONObject rpcResult) {
        return parseContexts(rpcResult);
    }
    @DebugLog
    protected DeviceContext parseContexts(JSONObject result) {
        try {
            HashMap<String,Belief> beliefs = new HashMap<>();
            // A missing "positions" key and an explicit JSON null both skip parsing, so the
            // listener is not called at all.
            if (result.has("positions")&&result.get("positions")!=JSONObject.NULL) {
                JSONObject positions = result.getJSONObject("positions");

                Iterator<String> iterator  = positions.keys();

                // Each key of "positions" becomes a map key. A value that is not an object throws
                // JSONException, which drops the whole map before the listener is called.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject position = positions.getJSONObject(key);
                    beliefs.put(key, new BeliefImpl(position));

                }
                listener.onAllDevicesContext(beliefs);


            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
        }
        return null;
    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        // The base class first reports the error to every result listener. The extra errorListener
        // is told only when the cause is an HttpHostConnectException wrapping a ConnectException
        // whose message contains ECONNREFUSED.
        super.handleException(exception);
        if(exception.getCause() instanceof HttpHostConnectException)
        {
            if(exception.getCause().getCause() instanceof ConnectException)
            {
                if (exception.getCause().getCause().getMessage().contains("ECONNREFUSED")) {
                    Log.e(getClass().getSimpleName(), "ERROR");
                    if (errorListener!=null)
                        errorListener.onError(exception);

                }
            }
        }
        // Returning false keeps RemoteCall.run from moving the task to its FAILING state.
        return false;
    }
}
