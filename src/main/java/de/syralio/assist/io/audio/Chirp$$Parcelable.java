/*
 * Moves a ChirpTone across an Android Parcel and back. writeToParcel writes a marker int, -1 for
 * null and 1 otherwise, and then the initial frequency, final frequency and pulse duration as
 * doubles, followed by the interval as a long. On the way back, readChirp reads the same four
 * values in that order and passes them to the ChirpTone constructor, so the read order and the
 * write order must match exactly. CREATOR is the entry point the platform uses.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Chirp$$Parcelable
    implements Parcelable, ParcelWrapper<ChirpTone>
{

    private ChirpTone chirp;
    public final static Chirp$$Parcelable.ChirpCreator CREATOR = new Chirp$$Parcelable.ChirpCreator();

    public Chirp$$Parcelable(Parcel parcel) {
        // A marker of -1 means a null ChirpTone was written, and no fields follow it.
        chirp = ((parcel .readInt() == -1)?null:readChirp(parcel));
    }

    public Chirp$$Parcelable(ChirpTone wrapped) {
        chirp = wrapped;
    }

    private ChirpTone readChirp(Parcel parcel) {
        ChirpTone result;
                double initialFrequency = parcel .readDouble();
                double finalFrequency = parcel .readDouble();
                double pulseDuration = parcel .readDouble();
                // The interval travels as a long, unlike the three doubles before it, and must be
                // read with readLong to stay aligned.
                long interval = parcel .readLong();
                result = new ChirpTone(initialFrequency, finalFrequency, pulseDuration, interval);
        return result;
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (chirp == null) {
            parcel .writeInt(-1);
        } else {
            parcel .writeInt(1);
            writeChirp(chirp, parcel, flags);
        }
    }

    private void writeChirp(ChirpTone source, Parcel parcel, int flags) {
            // The order and types must match readChirp: three doubles, then one long.
            parcel .writeDouble(source .initialFrequency);
            parcel .writeDouble(source .finalFrequency);
            parcel .writeDouble(source .pulseDuration);
            parcel .writeLong(source .interval);
    }

    @Override
    public ChirpTone getParcel() {
        return chirp;
    }

    public static final class ChirpCreator
        implements Creator<Chirp$$Parcelable>
    {


        @Override
        public Chirp$$Parcelable createFromParcel(Parcel parcel) {
            return new Chirp$$Parcelable(parcel);
        }

        @Override
        public Chirp$$Parcelable[] newArray(int size) {
            return new Chirp$$Parcelable[size] ;
        }

    }

}
