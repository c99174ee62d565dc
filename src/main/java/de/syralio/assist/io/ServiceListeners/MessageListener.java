/*
 * Callback that receives each new TelolibMessage when one is delivered.
 */
package de.syralio.assist.io.ServiceListeners;

public interface MessageListener {
	void onNewMessage(TelolibMessage message);
}
