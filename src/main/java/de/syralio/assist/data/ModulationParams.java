package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Modulation settings sent through a Parcel.
 */
public interface ModulationParams extends Parcelable {
    int getCarrierFrequency();

    int getFrameSize();

    int getSampleRate();

    double getModulationIndex();

    String getName();
}
