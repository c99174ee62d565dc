/*
 * Fetches the context of a single device with "getContext" and spreads the parsed DeviceContext
 * over several optional listeners: status, muted flag, LOS data, the context itself and any
 * extension JSON. RemoteCall.run sends the cookie and sender id built here, and the context
 * returned by parseContext goes to the result listeners; a null return means no new context was
 * parsed. lastBeliefTime carries state between runs of the same instance, so reusing one instance
 * drops contexts whose belief time has not advanced.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.io.ResultListener;
import de.syralio.assist.io.callbacks.BooleanListener;
import de.syralio.assist.io.callbacks.DeviceDataListener;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.utils.JsonCallback;

import hugo.weaving.DebugLog;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class ContextRpc extends RemoteCall<de.syralio.assist.data.DeviceContext> {

    private boolean useSenderId=false;
    private long senderId;

    private double lastRequestTime=0;
    /**
     * Belief time of the last parsed context. It starts at 0, so a first context with a belief
     * time of 0 or less is dropped.
     */
    private double lastBeliefTime=0;

    private DeviceDataListener contextListener;
    private ErrorListener errorListener;
    private IntListener statusListener;
    private BooleanListener mutedListener;
    private JsonCallback losListener;
    String cookie="";

    /**
     * Requests the context of a device from the server.
     * @param deviceGUID
     * @param context
     */
    public ContextRpc(RPC config, long deviceGUID,  ResultListener<de.syralio.assist.data.DeviceContext> resultListener, DeviceDataListener listener, Context context)
    {
        // Chains to the constructor that registers resultListener, then keeps listener for the
        // status, context and extension callbacks.
        this(config, deviceGUID, resultListener, context);
        this.contextListener = listener;
    }

    public ContextRpc(RPC config, long deviceGUID,  ResultListener<de.syralio.assist.data.DeviceContext> resultListener, Context context)
    {
        this(config, deviceGUID, context);
        {
            addListener(resultListener);
        }
    }

    public ContextRpc(RPC config, long deviceGUID, Context context)
    {
        super(config, deviceGUID, context);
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


    /**
     * The int is widened to long and from then on replaces the constructor's device id as the
     * "senderID" parameter.
     */
    public void setSenderId(int senderId) {
        useSenderId = true;
        this.senderId = senderId;
    }

    public ContextRpc setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public ContextRpc setStatusListener(IntListener listener) {
        this.statusListener = listener;
        return this;
    }

    public ContextRpc setMutedListener(BooleanListener listener) {
        this.mutedListener = listener;
        return this;
    }

    public ContextRpc setLosListener(JsonCallback listener) {
        this.losListener = listener;
        return this;
    }


    @Override
    protected String getProcedureName() {
        return "getContext" ;
    }

    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        JSONObject json = new JSONObject();
        // Both fields depend on the cookie: with an empty cookie the object stays empty and no
        // sender id is sent either. Example: cookie "abc" after setSenderId(7) gives
        // {"cookie":"abc","senderID":7}.
        if (!cookie.equals("")) {
            try {
                json.put("cookie", cookie);
                json.put("senderID", useSenderId ? senderId : senderGUID);

            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
            }
        }

        return json;
    }

    @Override
    @DebugLog
    protected de.syralio.assist.data.DeviceContext processResponse(JSONObject rpcResult) {
        return parseContext(rpcResult);
    }
    @DebugLog
    protected de.syralio.assist.data.DeviceContext parseContext(JSONObject result) {

        DeviceContext context = null;

        try {


            // A non-zero status is reported before the belief is checked, so the listener hears it
            // even when no context can be built.
            if(result.has("status")&&(result.getInt("status") != 0)&&(contextListener != null)){

                contextListener.onStatus(result.getInt("status"));
            }
            // Without belief.position no DeviceContext is built, and null is returned.
            if (result.has("belief")&&result.getJSONObject("belief").has("position"))
                context = new DeviceContext(result);
             else return context;

            // Status and muted flag are reported for each context built here, even one that is
            // dropped below as not newer.
            notifyStatus(context);
            notifyMuted(context);

            double beliefTime = context.getBelief().getBeliefTime();

            // A context that is not newer than the last one is not delivered
            if(beliefTime<=lastBeliefTime)
                context = null;

            // The stored time is overwritten even for a dropped context, so it can move backwards:
            // belief times 5, 5, 4, 4.5 deliver the first 5, drop the second 5 and the 4, then
            // deliver 4.5.
            lastBeliefTime=beliefTime;

            if (context != null) {
                notifyLos(context);
                notifyContext(context);
                // For an invalid context the status is read again from the raw JSON. If that key
                // is missing, getInt throws, the catch logs it, the extension callback is skipped
                // and the context already delivered is still returned.
                if (!context.isValid() && contextListener != null) {
                    Log.i("DeviceContext","DeviceContext is invalid, status is "+context.getStatus());
                    contextListener.onStatus(result.getInt("status"));
                }

                if(context.getExtension()!=null && contextListener != null)
                    contextListener.onJson(context.getExtension());

            }

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
        }
        return context;
    }

    private void notifyContext(DeviceContext context) {
        if(contextListener != null)
            contextListener.onDeviceContext(context);
    }

    private void notifyStatus(DeviceContext context) {
        if(statusListener != null)
            statusListener.onValue(context.getStatus());
    }

    private void notifyMuted(DeviceContext context) {
        if(mutedListener != null && context.getBelief() != null)
            mutedListener.onBoolean(context.getBelief().getMuted());
    }

    private void notifyLos(DeviceContext context){
        if(losListener != null && context.getBelief() != null && context.getBelief().getLOS() != null)
            losListener.onJsonReceived(context.getBelief().getLOS());
    }

    @Override
    protected boolean  handleException(JsonRpcException exception) {
        super.handleException(exception);
        // Only a refused connection reaches errorListener, and only after the base class has told
        // every result listener. Returning false leaves the task out of the FAILING state.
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
        return false;
    }
}
