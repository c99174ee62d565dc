/*
 * Requests a single chirp description through the remote procedure "getSingleChirp", sending the
 * session cookie as its only parameter. The cookie comes from the RPC config at construction and
 * can be replaced with setCookie; the setters return this so they can be chained. parseSingleChirp
 * turns each reply into a SingleChirp, returns it as the result and passes it to the ChirpListener
 * and the IntListener. Parse failures and RPC exceptions are both reported to the ChirpListener's
 * onError.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.audio.SyralioAudioManager;

import org.jsonrpc.client.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirpRpc extends RemoteCall {
    String cookie = "";
    SyralioAudioManager.ChirpListener listener;
    IntListener statusListener;


    /**
     * Action hooks from abstract class
     * -----------------------------------------------------------------------------------------
     */
    @Override
    protected Parcelable processResponse(JSONObject response) {
        return parseSingleChirp(response);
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


    public SingleChirpRpc(RPC config, long senderGUID, Context ctx) {
        super(config, senderGUID, ctx);
        // A later setCookie call replaces this value before the parameters are built.
        cookie = config.getCookie();
    }

    public SingleChirpRpc setListener(SyralioAudioManager.ChirpListener listener) {
        this.listener = listener;
        return this;
    }

    public SingleChirpRpc setStatusListener(IntListener listener) {
        statusListener = listener;
        return this;
    }

    public SingleChirpRpc setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    @Override
    protected String getProcedureName() {
        return "getSingleChirp";
    }

    @Override
    protected JSONObject getParameterJson(long senderGUID) {
        JSONObject params = new JSONObject();
        try { params.put("cookie", cookie); }
        catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
        }
        return params;
    }

    /**
     * Returns null when the SingleChirp constructor throws, after logging and notifying the
     * ChirpListener. In that case onParams and onValue are not called.
     */
    protected SingleChirpParams parseSingleChirp(JSONObject jsonResponse) {
        SingleChirp chirp = null;
        try {
            chirp = new SingleChirp(jsonResponse);
            // The ChirpListener hears about the chirp before the IntListener receives the
            // status.
            if (listener != null) listener.onParams(chirp);
            if (statusListener != null) statusListener.onValue(chirp.getStatus());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
            if (listener != null) listener.onError(e);
        }
        return chirp;
    }

    @Override
    protected boolean handleException(JsonRpcException exception) {
        // Runs the base handling first, then tells the ChirpListener. It returns false whatever
        // the base method returned.
        super.handleException(exception);
        if (listener != null) listener.onError(exception);
        return false;
    }
}
