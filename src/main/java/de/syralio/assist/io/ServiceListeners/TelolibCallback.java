/*
 * Callback for the position service starting and stopping, for incoming TelolibMessages, for
 * device positions and for receiver sets.
 */
package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;

public interface TelolibCallback {

	void onPositionServiceStarted();

	void onPositionServiceStopped();

	void onMessage(TelolibMessage telolibMessage);

	void onDevicePosition(Position position);

	void onReceiverDetails(ReceiverSet receiverSet);

}
