/*
 * Sends collected Bluetooth readings to the extension procedure as a cookie plus an extension
 * object holding a bt map from key to short value. Callers add readings with the setData
 * overloads, and getParameterJson turns them into the request and then clears the map, so each
 * reading is sent once. The completion listener handed to ExtensionSupplier does nothing.
 * processResponse only forwards a nonzero status to the status listener and always returns null.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.CompletionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;

public class BluetoothSupplier extends ExtensionSupplier {

  private IntListener statusListener;

  /**
   * A later put with the same key overwrites the earlier value, so only the last reading per key
   * is sent.
   */
  HashMap<String, Short> btData = new HashMap<>();

  public BluetoothSupplier setStatusListener(IntListener listener) {
    this.statusListener = listener;
    return this;
  }

  public BluetoothSupplier(final RPC rpc, long senderGUID, Context context) {
    super(rpc, senderGUID, new CompletionListener() {
      @Override
      public void onResponse(JSONObject response) {

      }

      @Override
      public void onDone() {

      }
    }, context);
  }

  public void setData(String key, Short value) {
    btData.put(key, value);
  }

  public void setData(Map<String, Short> data) {
    btData.putAll(data);
  }

  public void setData(String[] keys, Short[] data) {
    // On a length mismatch nothing is stored, not even the matching prefix.
    if (keys.length != data.length) Log.e("BTSupplier", "Key and value collection must be of same length");
    else
      for (int i = 0; i < keys.length; i++) {
        btData.put(keys[i], data[i]);
    }
  }

  @Override
  protected JSONObject getParameterJson(long senderGUID) {
    JSONObject parameters = new JSONObject();
    try {
      Log.v("BTSupplier FC44", "Cookie: " + cookie);
      parameters.put(PARAM_COOKIE, cookie);

      JSONObject valuesJSON = new JSONObject();

      Set<String> macSet = btData.keySet();
      int observations = macSet.size();
      for (String value : macSet) {
        valuesJSON.put(value, btData.get(value));
      }
      // The map is cleared only after every value was copied; a JSONException before this point
      // leaves the readings for the next request.
      btData.clear();

      JSONObject extensionJSON = new JSONObject();
      extensionJSON.put("bt", valuesJSON);

      parameters.put("extension", extensionJSON);

      Log.v("BLE", "Sending " + observations + " bt data");

    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
    }
    return parameters;
  }

  @Override
  protected Extensions processResponse(JSONObject rpcResult) {
    try {
      String log = "Response " + (rpcResult != null ? rpcResult.toString() : "");
      Log.i("BTSupplier", log);

      if(rpcResult != null && rpcResult.has("status")){
        int status = rpcResult.getInt("status");
        // Status 0 is the normal case and is not reported; status 1, for example, reaches
        // statusListener.onValue(1).
        if(status != 0)
        {
          if (statusListener != null) statusListener.onValue(rpcResult.getInt("status"));
        }
      }
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
    } catch (NullPointerException npe) {

    }
    return null;
  }

  @Override
  protected boolean handleException(JsonRpcException ex) {
    Log.e("BTSupplier", "ERROR");
    ex.printStackTrace();
    super.handleException(ex);
    return false;
  }

  public void setConfiguration(Configuration configuration) {
    // A null configuration leaves the cookie as it was.
    if(configuration != null) cookie = configuration.getCookie();
  }
}
