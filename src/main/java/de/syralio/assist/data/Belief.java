package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Estimated position and velocity.
 */

public interface Belief extends Parcelable {
    Position getPosition();

    Velocity getVelocity();
}
