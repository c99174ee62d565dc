/*
 * Parcelable modulation settings, with the bit sequence returned as a String.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface ModulationParams extends Parcelable {
    int getFrequency();

    int getPhasesIntermediate();

    int getPhasesPerBit();

    double getOffset();

    String getBitSequence();
}
