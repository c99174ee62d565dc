/*
 * Converts a Configuration to and from an Android Parcel, so it can travel in Intents and Bundles,
 * and wraps it for the Parceler library through ParcelWrapper. Writing and reading mirror each
 * other field for field: the chirp, poll interval, audio signal, cookie and server address, each
 * nested object preceded by an int marker of -1 for null or 1 for present. Any change to a write
 * method must be matched in the read method in the same position, or every later value is read
 * from the wrong bytes.
 */
package de.syralio.assist;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.audio.AudioSignalAccessor;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.ChirpAccessor;
import de.syralio.assist.io.audio.ChirpTone;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class Configuration$$Parcelable implements Parcelable, ParcelWrapper {

    @Override
    public Object getParcel() {
        return getConfiguration();
    }

    private Configuration configuration;

    public Configuration$$Parcelable(Parcel parcel) {
        // Only -1 means null; any other marker value is read as a present configuration.
        configuration = (parcel.readInt() == -1) ? null : readConfiguration( parcel );
    }

    private Configuration readConfiguration(Parcel parcel) {
        Configuration configuration = new Configuration();
        // Reads fields in the order writeConfiguration writes them; the package-private fields of
        // Configuration are assigned directly.
        configuration.chirp = (parcel.readInt() == -1) ? null : readChirp( parcel );
        configuration.pollInterval = parcel.readLong();
        configuration.audioSignal = (parcel.readInt() == -1) ? null : readAudioSignal( parcel );
        configuration.cookie = parcel.readString();
        configuration.serverAddress = parcel.readString();
        return configuration;
    }

    private ChirpTone readChirp(Parcel parcel) {
        // Reads initial frequency, final frequency, pulse duration and interval, in the order
        // writeChirp writes them.
        double initialFrequency = parcel.readDouble();
        double finalFrequency = parcel.readDouble();
        double pulseDuration = parcel.readDouble();
        long interval = parcel.readLong();
        return new ChirpTone( initialFrequency, finalFrequency, pulseDuration, interval);
    }

    private AudioSignalImpl readAudioSignal(Parcel parcel) {
        double initialFrequency = parcel.readDouble();
        double finalFrequency = parcel.readDouble();
        double pulseDuration = parcel.readDouble();
        // The interval is written as a double here, while the chirp interval is written as a long.
        double interval = parcel.readDouble();
        // The four constructor values come first; the remaining state is restored through setters
        // in exactly the order writeAudioSignal writes it.
        AudioSignalImpl audioSignal = new AudioSignalImpl( initialFrequency, finalFrequency, pulseDuration, interval);
        AudioSignalAccessor.setOffsetGoldcode(audioSignal, parcel.readDouble());
        AudioSignalAccessor.setPhaseIntermediate(audioSignal, parcel.readInt());
        // Booleans travel as ints: 1 reads as true, and any other value, including 0, reads as
        // false.
        AudioSignalAccessor.setInitialized(audioSignal, parcel.readInt() == 1);
        // lastLoops and lastLoopsDelay are set by field name through InjectionUtil, so renaming
        // those fields in AudioSignalImpl breaks this line at runtime, not at compile time.
        InjectionUtil.setField(AudioSignalImpl.class, audioSignal, "lastLoops", parcel.readInt());
        AudioSignalAccessor.setMinBufferSize(audioSignal, parcel.readInt());
        InjectionUtil.setField(AudioSignalImpl.class, audioSignal, "lastLoopsDelay", parcel.readInt());
        AudioSignalAccessor.setBitsequence(audioSignal, parcel.readString());
        AudioSignalAccessor.setFrequencyGoldcode(audioSignal, parcel.readDouble());
        AudioSignalAccessor.setGoldcodesEnabled(audioSignal, parcel.readInt() == 1);
        AudioSignalAccessor.setPhasePerBit(audioSignal, parcel.readInt());
        return audioSignal;
    }

    /**
     * Wraps an existing configuration for writing; a null configuration is allowed and is written
     * as the marker -1 alone.
     */
    public Configuration$$Parcelable(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (configuration == null) {
            // A lone -1 lets the parcel constructor return a null configuration without reading
            // further.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeConfiguration( configuration, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    private void writeConfiguration(Configuration configuration, Parcel parcel, int flags) {
        // Each nested object is preceded by its presence marker, so a null chirp or audio signal
        // costs one int.
        if (configuration.chirp == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeChirp( configuration.chirp, parcel, flags);
        }
        parcel.writeLong(configuration.pollInterval);
        if (configuration.audioSignal == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeAudioSignal( configuration.audioSignal, parcel, flags);
        }
        // writeString accepts null, so a null cookie or server address is written as null and read
        // back as null.
        parcel.writeString(configuration.cookie);
        parcel.writeString(configuration.serverAddress);
    }

    private void writeChirp(ChirpTone chirp, Parcel parcel, int flags) {
        parcel.writeDouble(ChirpAccessor.getInitialFrequency( chirp));
        parcel.writeDouble(ChirpAccessor.getFinalFrequency( chirp));
        parcel.writeDouble(ChirpAccessor.getPulseDuration( chirp));
        parcel.writeLong(ChirpAccessor.getInterval( chirp));
    }

    private void writeAudioSignal(AudioSignalImpl audioSignal, Parcel parcel, int flags) {
        parcel.writeDouble(AudioSignalAccessor.getInitialFrequency( audioSignal));
        parcel.writeDouble(AudioSignalAccessor.getFinalFrequency( audioSignal));
        parcel.writeDouble(AudioSignalAccessor.getPulseDuration( audioSignal));
        parcel.writeDouble(AudioSignalAccessor.getInterval( audioSignal));
        parcel.writeDouble(AudioSignalAccessor.getOffsetGoldcode( audioSignal));
        parcel.writeInt(AudioSignalAccessor.getPhaseIntermediate( audioSignal));
        parcel.writeInt(AudioSignalAccessor.isInitialized( audioSignal) ? 1 : 0);
        // Booleans become 1 or 0, matching the == 1 checks in readAudioSignal.
        parcel.writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, audioSignal, "lastLoops"));
        parcel.writeInt(AudioSignalAccessor.getMinBufferSize( audioSignal));
        parcel.writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, audioSignal, "lastLoopsDelay"));
        parcel.writeString(AudioSignalAccessor.getBitsequence( audioSignal));
        parcel.writeDouble(AudioSignalAccessor.getFrequencyGoldcode( audioSignal));
        parcel.writeInt(AudioSignalAccessor.isGoldcodesEnabled( audioSignal) ? 1 : 0);
        parcel.writeInt(AudioSignalAccessor.getPhasePerBit( audioSignal));
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Android finds this static CREATOR when unparceling the wrapper; createFromParcel delegates
     * to the parcel constructor.
     */
    public static final ConfigurationCreator CREATOR = new ConfigurationCreator();

    public static final class ConfigurationCreator implements Parcelable.Creator<Configuration$$Parcelable> {

        @Override
        public Configuration$$Parcelable[] newArray(int size) {
            return new Configuration$$Parcelable[ size ];
        }

        @Override
        public Configuration$$Parcelable createFromParcel(Parcel parcel) {
            return new Configuration$$Parcelable( parcel);
        }

    }

}
