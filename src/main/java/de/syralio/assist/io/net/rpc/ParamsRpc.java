/*
 * Fetches parameters with the "getParams" call, sending only the session cookie, and builds a
 * Params object from the answer. Success and each failure handled here go through notifyParams. A
 * built Params reaches onParams and its status reaches the IntListener. A failed parameter build,
 * a failed parse or a failed request calls onEmpty instead.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.io.callbacks.IntListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class ParamsRpc extends RemoteCall<Params> {

    String cookie="";

    ParamsListener paramsListener;
    IntListener statusListener;


    public ParamsRpc(RPC config, long senderGUID, Context context) {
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

    public ParamsRpc setParamsListener(ParamsListener listener) {
        this.paramsListener = listener;
        return this;
    }

    public ParamsRpc setStatusListener(IntListener listener) {
        this.statusListener = listener;
        return this;
    }

    public ParamsRpc setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "getParams" ;
    }

    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        JSONObject json = new JSONObject();
        try {
            json.put("cookie",  cookie);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
            // The request is still sent after this, so onEmpty can be followed by onParams or by a
            // second onEmpty.
            notifyParams(null);
        }
        return json;
    }

    @Override
    protected Params processResponse(JSONObject rpcResult) {
        Params p = null;
        try {
            p = new Params(rpcResult);
            notifyParams(p);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
            notifyParams(null);
        }
        // The returned Params, or null after a parse failure, is what RemoteCall.run passes on to
        // the result listeners.
        return p;
    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        super.handleException(exception);
        notifyParams(null);
        return false;
    }

    private void notifyParams(Params p){
        if(paramsListener !=null)
        {
            if(p!=null)
                paramsListener.onParams(p);
            else
                paramsListener.onEmpty();
        }
        // A null Params never reaches the status listener, so failures report no status.
        if(statusListener != null && p != null)
            statusListener.onValue(p.getStatus());
    }

    public interface ParamsListener {
        void onParams(Params params);
        void onEmpty();
    }
}
