/*
 * Parcelable, comparable point with x, y, z, a sigma and two times, where getTime is a boxed
 * Double.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Position extends Parcelable, Comparable<Position> {
  Double getTime();

  double getX();

  double getY();

  double getZ();

  double getSigma();

  double getLatestTimeStamp();
}
