package de.syralio.assist.io.audio;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

/**
 * Gold code settings: carrier frequency, phases per bit, offset, duration and the bit sequence.
 */
@Parcel
public class GoldCode {
    final double frequency;
    final int phasePerBit;
    final double offset;
    final long duration;
    final String bits;

    /**
     * Parceler rebuilds the object through this constructor and matches parameters to fields by
     * name. Renaming either side breaks unparceling.
     */
    @ParcelConstructor
    public GoldCode(double frequency, int phasePerBit, double offset, long duration, String bits) {
        this.frequency = frequency;
        this.phasePerBit = phasePerBit;
        this.offset = offset;
        this.duration = duration;
        this.bits = bits;
    }
}
