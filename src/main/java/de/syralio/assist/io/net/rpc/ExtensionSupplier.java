/*
 * Builds the extension request from a cookie and the keys given to setParams, and reports the
 * outcome only through the CompletionListener. A response with status 0 goes to onResponse, first
 * gaining a fixed installation object if it has none. A missing or nonzero status, a JSONException
 * or an RPC error calls onDone instead. processResponse always returns null, so data reaches
 * callers only through the listener.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.callbacks.CompletionListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

/**
 * Calls the "extension" procedure. Each requested key is sent with an empty value, and results go
 * to the CompletionListener.
 */
public class ExtensionSupplier extends RemoteCall<Extensions> {

  static final String PROCEDURE_NAME = "extension";

  static final String PARAM_COOKIE = "cookie";
  static final String PARAM_EXTENSION = "extension";
  private static final String JSON_KEY_STATUS = "status";

  String cookie = "";

  private String[] params;
  private CompletionListener listener;

  private ExtensionSupplier(RPC rpc, long senderGUID, Context context) {
    super(rpc, senderGUID, context);
  }

  public ExtensionSupplier(RPC rpc, long senderGUID, CompletionListener listener, Context context) {
    this(rpc, senderGUID, context);
    this.listener = listener;
    // If reading the cookie from rpc throws NullPointerException, cookie keeps its empty default.
    try {
      cookie = rpc.getCookie();
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }
  }

  public ExtensionSupplier setParams(String... params) {
    this.params = params;
    return this;
  }

  @Override
  protected String getProcedureName() {
    return PROCEDURE_NAME;
  }

  @Override
  protected JSONObject getParameterJson(long senderGUID) {
    JSONObject parameters = new JSONObject();
    try {
      parameters.put(PARAM_COOKIE, cookie);
      JSONObject extensionJSON = new JSONObject();

      // setParams must have been called first, since this loop reads params directly. For
      // setParams("a", "b"), the extension object is {"a":"","b":""}.
      for (String key : params) {
        extensionJSON.put(key, "");
      }

      parameters.put(PARAM_EXTENSION, extensionJSON);
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
      // A build failure calls onDone and still returns the partly filled parameters.
      listener.onDone();
    }
    return parameters;
  }

  @Override
  protected Extensions processResponse(JSONObject rpcResult) {

    try {
      // Example: {"status":0} goes on to onResponse, while {"status":3} or a result without a
      // status goes to onDone.
      if (rpcResult.has(JSON_KEY_STATUS) && rpcResult.getInt(JSON_KEY_STATUS) == 0) {
        // An installation already present in the response passes through unchanged; only a missing
        // one is filled with these fixed values.
        if(!rpcResult.has("installation")) {
          JSONObject inst = new JSONObject();
          JSONObject origin = new JSONObject();
          origin.put("lat", "48.014028");
          origin.put("lng", "7.832643");

          JSONObject map = new JSONObject();
          map.put("img", "hangar_freiburg.jpg");
          JSONObject mapOrigin = new JSONObject();
          mapOrigin.put("lat", "48.014020");
          mapOrigin.put("lng", "7.832640");
          map.put("origin", mapOrigin);
          JSONObject mapScale = new JSONObject();
          mapScale.put("width", "0.021249195");
          mapScale.put("height", "0.020886075");
          map.put("scale", mapScale);
          JSONObject flip = new JSONObject();
          flip.put("horizontal", "true");
          flip.put("vertical", "true");
          inst.put("name", "Freiburg_Hangar");
          inst.put("origin", origin);
          inst.put("flip", flip);
          inst.put("map", map);
          rpcResult.put("installation", inst);
        }
        listener.onResponse(rpcResult);
      } else {
        listener.onDone();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      listener.onDone();
    }
    return null;
  }

  @Override
  protected boolean handleException(JsonRpcException ex) {
    // Returns false after calling onDone, as the BluetoothSupplier override also does.
    super.handleException(ex);
    listener.onDone();
    return false;
  }
}
