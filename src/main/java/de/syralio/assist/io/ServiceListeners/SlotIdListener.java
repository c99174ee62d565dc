/*
 * Callback that receives an integer slot ID when one is assigned.
 */
package de.syralio.assist.io.ServiceListeners;

public interface SlotIdListener {
	void onSlotID(int slotId);
}
