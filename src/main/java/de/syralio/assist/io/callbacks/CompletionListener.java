/*
 * Callback with a completion signal and a separate JSON response delivery.
 */
package de.syralio.assist.io.callbacks;

import org.json.JSONObject;

public interface CompletionListener {
	void onDone();

	void onResponse(JSONObject response);
}
