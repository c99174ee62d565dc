/*
 * Read-only view of a message: a numeric code, a MessageType category, text, and an optional JSON
 * payload.
 */
package de.syralio.assist.io.ServiceListeners;

import org.json.JSONObject;

public interface TelolibMessage {

	public enum MessageType {
		UNDEFINED, CONNECTION,

		LOGOUT,

		STATUS,

		AUDIOSIGNAL,

		SERVER,

		DEVICE_SLOT_ID,

		PYRAMID_EXTENSION,

		EXTENSION, IMU_POSITION, LOS_RECEPTION, PARAMS, LOST_INTERNET_CONNECTION
	}

	int getMessageCode();

	MessageType getMessageType();

	String getMessage();

	JSONObject getJSONObject();

}
