/*
 * Callback that reports success or failure as a single boolean value.
 */
package de.syralio.assist.io.callbacks;

public interface BooleanListener {
	void onBoolean(boolean success);
}
