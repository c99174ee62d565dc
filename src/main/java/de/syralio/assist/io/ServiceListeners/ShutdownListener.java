/*
 * Callback with a single method to signal shutdown, carrying no data.
 */
package de.syralio.assist.io.ServiceListeners;

public interface ShutdownListener {
	void onShutdown();
}
