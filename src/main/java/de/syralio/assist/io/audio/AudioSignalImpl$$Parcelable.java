/*
 * Moves an AudioSignalImpl across an Android Parcel and back. writeToParcel writes an int marker,
 * -1 for null and 1 otherwise, then the signal's fields in a fixed order. The Parcel constructor
 * reads the marker and, unless it is -1, rebuilds the object in readSignal. readSignal first runs
 * the four-argument constructor with the first four doubles, which rebuilds the buffers and audio
 * track, and then assigns the remaining fields. The read order must match writeSignal's write
 * order field for field, or every later value lands in the wrong field. CREATOR is what the
 * platform calls to unmarshal.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class AudioSignalImpl$$Parcelable
    implements Parcelable, ParcelWrapper<AudioSignalImpl>
{

    private AudioSignalImpl signal;
    public final static AudioSignalImpl$$Parcelable.AudioSignalImplCreator CREATOR = new AudioSignalImpl$$Parcelable.AudioSignalImplCreator();

    public AudioSignalImpl$$Parcelable(Parcel parcel) {
        // The -1 marker written by writeToParcel for a null signal is read first, so a null
        // wrapped value comes back as null.
        signal = ((parcel .readInt() == -1)?null:readSignal(parcel));
    }

    public AudioSignalImpl$$Parcelable(AudioSignalImpl wrapped) {
        signal = wrapped;
    }

    private AudioSignalImpl readSignal(Parcel parcel) {
        AudioSignalImpl result;
                double initialFrequency = parcel .readDouble();
                double finalFrequency = parcel .readDouble();
                double pulseDuration = parcel .readDouble();
                double interval = parcel .readDouble();
                // The constructor runs init with the default gold code settings; the fields
                // assigned after this line only replace the stored values and do not rebuild the
                // buffers.
                result = new AudioSignalImpl(initialFrequency, finalFrequency, pulseDuration, interval);
                result .offsetGoldcode = parcel .readDouble();
                result .phaseIntermediate = parcel .readInt();
                // Booleans travel as ints, 1 for true and 0 for false, matching writeSignal.
                result .isInitialized = (parcel .readInt() == 1);
                // lastLoops and lastLoopsDelay are private, so they are set by reflection through
                // InjectionUtil instead of by direct assignment.
                InjectionUtil.setField(AudioSignalImpl.class, result, "lastLoops", parcel .readInt());
                result .minBufferSize = parcel .readInt();
                InjectionUtil.setField(AudioSignalImpl.class, result, "lastLoopsDelay", parcel .readInt());
                result .bitsequence = parcel .readString();
                result .frequencyGoldcode = parcel .readDouble();
                result .goldcodesEnabled = (parcel .readInt() == 1);
                result .phasePerBit = parcel .readInt();
        return result;
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (signal == null) {
            parcel .writeInt(-1);
        } else {
            parcel .writeInt(1);
            writeSignal(signal, parcel, flags);
        }
    }

    private void writeSignal(AudioSignalImpl source, Parcel parcel, int flags) {
            // Write order must stay identical to the read order in readSignal: four doubles, then
            // the remaining fields as listed.
            parcel .writeDouble(source .initialFrequency);
            parcel .writeDouble(source .finalFrequency);
            parcel .writeDouble(source .pulseDuration);
            parcel .writeDouble(source .interval);
            parcel .writeDouble(source .offsetGoldcode);
            parcel .writeInt(source .phaseIntermediate);
            parcel .writeInt(source .isInitialized?1 :0);
            parcel .writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, source, "lastLoops"));
            parcel .writeInt(source .minBufferSize);
            parcel .writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, source, "lastLoopsDelay"));
            parcel .writeString(source .bitsequence);
            parcel .writeDouble(source .frequencyGoldcode);
            parcel .writeInt(source .goldcodesEnabled?1 :0);
            parcel .writeInt(source .phasePerBit);
    }

    @Override
    public AudioSignalImpl getParcel() {
        return signal;
    }

    /**
     * Platform creator that turns a Parcel back into a wrapper through the Parcel constructor, or
     * makes an empty array of wrappers.
     */
    public static final class AudioSignalImplCreator
        implements Creator<AudioSignalImpl$$Parcelable>
    {


        @Override
        public AudioSignalImpl$$Parcelable createFromParcel(Parcel parcel) {
            return new AudioSignalImpl$$Parcelable(parcel);
        }

        @Override
        public AudioSignalImpl$$Parcelable[] newArray(int size) {
            return new AudioSignalImpl$$Parcelable[size] ;
        }

    }

}
