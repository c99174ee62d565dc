/*
 * Callback that receives a single integer value when one is delivered.
 */
package de.syralio.assist.io.callbacks;

public interface IntListener {
	void onValue(int value);
}
