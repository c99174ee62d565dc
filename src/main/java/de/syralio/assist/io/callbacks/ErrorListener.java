/*
 * Callback that receives an exception when an operation fails.
 */
package de.syralio.assist.io.callbacks;

public interface ErrorListener {
	void onError(Exception error);
}
