/*
 * Ends a session with the "logout" call, sending the cookie taken from the RPC configuration at
 * construction or set later with setCookie. The server's status is handed to the LogoutListener as
 * a string. The result listeners of RemoteCall receive null, because no Params object is built.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class LogoutRpc extends RemoteCall<Params> {

    String cookie="";

    LogoutListener logoutListener;

    public LogoutRpc(RPC config, long senderGUID, Context context) {
        super(config, senderGUID, context);
        setCookie(config.getCookie());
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

    public LogoutRpc setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    public LogoutRpc setLogoutListener(LogoutListener l) {
        this.logoutListener = l;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "logout";
    }

    @Deprecated
    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        // senderGUID is ignored; the cookie is the only parameter.
        return buildCookieJson();
    }

    /**
     * Builds the parameters for the logout request, which
     * contain the cookie identifying the session.
     */
    protected JSONObject buildCookieJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cookie",  cookie);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
        }
        return json;
    }

    @Override
    protected Params processResponse(JSONObject rpcResult) {
        return parseLogout(rpcResult);
    }

    protected Params parseLogout(JSONObject result) {
        // "-1" is what the listener gets when the response has no status or getString fails on it.
        String response= "-1";
        if (result.has("status")) try {
            response = result.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v(getClass().getSimpleName(),"Logout response " + response);
        if (logoutListener != null)
            logoutListener.onLogout(response);
        // Returning null means RemoteCall.run passes null to every result listener.
        return null;
    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        // The LogoutListener is not called when the request fails; only the result listeners learn
        // of it. Returning false keeps the task out of FAILING.
        super.handleException(exception);
        Log.e("Error", "by calling " + getProcedureName() + " RPC ");
        return false;
    }

    public interface LogoutListener {
        void onLogout(String response);
    }
}
