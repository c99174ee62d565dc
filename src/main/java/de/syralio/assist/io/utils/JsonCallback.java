/*
 * Single-method callback that hands a received JSONObject to its implementer.
 */
package de.syralio.assist.io.utils;

import org.json.JSONObject;

public interface JsonCallback {
  public void onJsonReceived(JSONObject json);
}
