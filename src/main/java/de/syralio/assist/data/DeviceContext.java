/*
 * Parcelable, sortable device state in which getBelief returns the concrete BeliefImpl rather than
 * the Belief interface.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.BeliefImpl;

/**
 * Device-related state with status, position and belief.
 */

public interface DeviceContext extends Parcelable, Comparable<DeviceContext> {
    public int getStatus();
    public Position getPosition();
    public BeliefImpl getBelief();
    public boolean isValid();
}
