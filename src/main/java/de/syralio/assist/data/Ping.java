/*
 * Parcelable that carries an int status and an int slot id.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Ping extends Parcelable {
  int getStatus();

  int getSlotId();
}
