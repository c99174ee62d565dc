package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.DeviceContext;

import org.json.JSONObject;

/**
 * Receives device data as raw JSON, as a parsed context, or as a status.
 */
public interface DeviceDataListener {
	void onJson(JSONObject json);

	void onDeviceContext(DeviceContext deviceContext);

	void onStatus(int status);
}
