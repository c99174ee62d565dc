/*
 * Performs the "login" call with the password from LocatingServiceSettings and turns the answer
 * into a DeviceLogin. The parsed login goes first to the LoginListener and its status to the
 * IntListener; RemoteCall.run then passes the same object to the result listeners added through
 * addLoginListener. The sender id given to the constructor is not part of the request.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.LocatingServiceSettings;
import de.syralio.assist.data.Login;
import de.syralio.assist.io.ResultListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.LoginListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class LoginRpc extends RemoteCall<Login> {

    IntListener statusListener;
    LoginListener loginListener;
    /**
     * Static, so the count logged in parseLogin is shared by every LoginRpc in the process.
     */
    static int loginCount=0;



    public LoginRpc(RPC config, long senderGUID, Context context) {
        super(config, senderGUID, context);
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

    /**
     * A Configuration is accepted here because RemoteCall uses Configuration as an RPC; the int
     * sender id is widened to long.
     */
    public LoginRpc(Configuration config, int senderGUID, LoginListener loginListener, Context context) {
        this(config,senderGUID, context);
        this.loginListener = loginListener;
    }

    public LoginRpc addLoginListener(ResultListener<Login> listener) {
        addListener(listener);
        return this;
    }

    public LoginRpc setStatusListener(IntListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public LoginRpc setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "login" ;
    }

    @Deprecated
    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        // The senderGUID argument is ignored; only the password is sent.
        return buildPasswordJson();
    }

    /**
     * Builds the login parameters containing the configured password.
     */
    protected JSONObject buildPasswordJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("password",  LocatingServiceSettings.getInstance().RPCPwd);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
        }
        return json;
    }

    @Override
    protected Login processResponse(JSONObject rpcResult) {
        return parseLogin(rpcResult);
    }

    protected Login parseLogin(JSONObject result) {
        DeviceLogin l = null;
        // The counter is incremented before the null check, so a null response still counts.
        Log.v("FC101", "Login called " + ++loginCount + " times");
        // A null response returns null without calling any listener. A JSONException from
        // DeviceLogin also leaves the result null and the listeners uncalled.
        if (result!= null){
            try {
                l = new DeviceLogin(result);
                Log.v(getClass().getCanonicalName(),"Retrieved successfuly a Login");
                if (loginListener != null) loginListener.onLogin(l);
                if (statusListener != null) statusListener.onValue(l.getStatus());

            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Failed to unpack login JSON", e);
            }
        }
        return l;
    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        // Only the result listeners hear of the failure, through the base class. Returning false
        // keeps the task out of FAILING.
        super.handleException(exception);
            Log.e("Error", "by calling " + getProcedureName() + " RPC ");
        return false;
    }


}
