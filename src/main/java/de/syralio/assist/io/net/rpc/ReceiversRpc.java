/*
 * Fetches receiver positions from the remote procedure "getReceivers" and turns the reply into a
 * ReceiverSet. getParameterJson sends the cookie as the only parameter, so setCookie must be
 * called before the call is made. processResponse, the response hook overridden from RemoteCall,
 * hands each JSON reply to parseReceivers. The ResultListener is registered with the base class at
 * construction. A ReceiversListener passed to the longer constructor is told when a non-empty set
 * has been parsed.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ResultListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiversRpc extends RemoteCall {
    private static final String logTag = ReceiversRpc.class.getSimpleName();
    /**
     * Starts empty. getParameterJson logs an error while the cookie is still empty but sends it
     * anyway, so setCookie has to come first.
     */
    private String cookie = "";
    private ReceiversListener listener;
    private IntListener statusListener;

    /**
     * Action hooks from abstract class
     * -----------------------------------------------------------------------------------------
     */
    @Override
    protected Parcelable processResponse(JSONObject response) {
        return parseReceivers(response);
    }

    @Override
    public void setConnectionTimeout(int timeout) {
        super.setConnectionTimeout(timeout);
    }

    @Override
    public void setSocketTimeout(int timeout) {
        super.setSocketTimeout(timeout);
    }

    @Override
    public void stop() {
        super.stop();
    }
    /**
     * End of overriden methods specs
     * -----------------------------------------------------------------------------------------
     */

    public ReceiversRpc(RPC config, long senderGUID, ResultListener<ReceiverSet> resultListener, Context ctx) {
        super(config, senderGUID, ctx);
        // Registers the result listener with RemoteCall. With this constructor the
        // ReceiversListener and IntListener stay null, so parseReceivers notifies no one.
        addListener(resultListener);
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Additionally keeps an IntListener and a ReceiversListener; the latter is notified once a
     * non-empty receiver set has been parsed.
     */
    public ReceiversRpc(RPC config, long senderGUID,
                        ResultListener<ReceiverSet> resultListener, IntListener statusListener, ReceiversListener receiversListener,
                        Context ctx) {
        this(config, senderGUID, resultListener, ctx);
        this.listener = receiversListener;
        this.statusListener = statusListener;
    }

    @Override
    protected String getProcedureName() {
        return "getReceivers";
    }

    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        JSONObject params = new JSONObject();
        if (cookie.equals("")) {
            Log.e(this.getClass().getSimpleName(), "Cookie can not be uninitialized");
        }
        try {
            params.put("cookie", cookie);
        } catch (JSONException e) {
            Log.e(logTag, "Failed to create RPC parameter JSON", e);
        }
        return params;
    }

    /**
     * Builds one ReceiverImpl per key of "receiverPositions", using the key as the receiver id and
     * its object as the data, so {"receiverPositions":{"r1":{...},"r2":{...}}} gives a set of size
     * 2. If "status" or "receiverPositions" is missing, the JSONException is swallowed and null is
     * returned. If a later entry is not an object, the set built so far is returned and the
     * listener is not notified.
     */
    protected ReceiverSet parseReceivers(JSONObject jsonResponse) {
        ReceiverSet receiverSet = null;
        try {
            int status = jsonResponse.getInt("status");
            JSONObject rcvrpos = jsonResponse.getJSONObject("receiverPositions");
            // Sized to the number of keys in receiverPositions before any receiver is added.
            receiverSet = new ReceiverSet(rcvrpos.length());
            Iterator<String> ids = rcvrpos.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject receiver = rcvrpos.getJSONObject(id);
                receiverSet.addReceiver(new ReceiverImpl(id, receiver));
            }
            // An empty set is returned without calling the ReceiversListener.
            if (receiverSet.size() <= 0) {
                return receiverSet;
            }
            if (listener != null) {
                listener.onReceiversReady();
            }
        } catch (JSONException ignored) {}
        return receiverSet;
    }

    public interface ReceiversListener {
        void onReceiversReady();
    }
}
