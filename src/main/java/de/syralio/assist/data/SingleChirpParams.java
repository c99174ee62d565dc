package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Sent through a Parcel.
 */
public interface SingleChirpParams extends Parcelable {
    double getInterval();

    int getCount();
}
