/*
 * Parcelable, comparable pairing of a receiver ID string with its Position.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Receiver extends Parcelable, Comparable<Receiver> {
    String getReceiverID();
    Position getLocation();
}
