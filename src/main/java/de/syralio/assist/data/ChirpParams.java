package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Parameters of a chirp waveform.
 */

public interface ChirpParams extends Parcelable {
    double getDuration();

    int getChirpCount();

    double getBandwidth();

    int getRepeatCount();

    int getSampleCount();

    ModulationParams getModulation();

    /**
     * Checks whether two parameter sets can be used together.
     */
    boolean isCompatibleWith(ChirpParams other);
}
