/*
 * Read-only chirp settings that travel as a Parcelable, including the nested modulation settings
 * and a compatibility check against another set.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Parameters of a chirp waveform.
 */

public interface ChirpParams extends Parcelable {
    double getLength();

    int getFrequencyEnd();

    double getInterval();

    int getModulation();

    int getFrequencyBegin();

    ModulationParams getModulationParams();

    boolean isCompatibleWith(ChirpParams other);
}
