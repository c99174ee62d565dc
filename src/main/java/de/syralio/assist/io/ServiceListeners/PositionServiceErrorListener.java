/*
 * Callback that receives a position-service error as a raw Android Message.
 */
package de.syralio.assist.io.ServiceListeners;

import android.os.Message;

public interface PositionServiceErrorListener {
	void onPositionServiceError(Message message);
}
