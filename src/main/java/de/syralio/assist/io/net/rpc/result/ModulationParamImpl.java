/*
 * Holds five modulation settings taken from a JSON object or from an Android Parcel, and hands
 * them out through read-only getters. The JSON constructor never throws, so it can return a partly
 * filled object. The Parcel constructor and writeToParcel must keep the same field order for
 * CREATOR to rebuild an equal copy.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.ModulationParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModulationParamImpl implements ModulationParams {
    private int frequency;
    private int phasesPerBit;
    private int phasesIntermediate;
    private double offset;
    private String bitSequence;

    
    /**
     * Keys are read in the order below, and the first missing or mistyped one ends the reading.
     * Without phasesPerBit, for example, frequency is set while phasesIntermediate, offset and
     * bitSequence stay 0, 0.0 and null, even if they are present.
     */
    public ModulationParamImpl(JSONObject json) {
        try {
            this.frequency = json.getInt("frequency");
            this.phasesPerBit = json.getInt("phasesPerBit");
            this.phasesIntermediate = json.getInt("phasesIntermediate");
            this.offset = json.getDouble("offset");
            this.bitSequence = json.getString("bitSequence");
        } catch (JSONException ex) {
            // fields that could not be read keep their defaults
        }
    }


    @Override
    public String toString() {
        return "ModulationParamImpl: frequency "+this.frequency+" phasesPerBit "+this.phasesPerBit+" phaseIntermediate "+this.phasesIntermediate+" offset "+this.offset+" bitSequence "+this.bitSequence;
    }
    
    /**
     * Reads values in exactly the order writeToParcel writes them, since a Parcel carries no field
     * names.
     */
    public ModulationParamImpl(Parcel source) {
        this.frequency = source.readInt();
        this.phasesPerBit = source.readInt();
        this.phasesIntermediate = source.readInt();
        this.offset = source.readDouble();
        this.bitSequence = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.frequency);
        dest.writeInt(this.phasesPerBit);
        dest.writeInt(this.phasesIntermediate);
        dest.writeDouble(this.offset);
        dest.writeString(this.bitSequence);
    }

    /**
     * Android needs this static field named CREATOR to rebuild instances, and newArray returns an
     * array of the concrete class.
     */
    public static final Parcelable.Creator<ModulationParams> CREATOR = new Parcelable.Creator<ModulationParams>() {
        @Override
        public ModulationParams createFromParcel(Parcel in) {
            return new ModulationParamImpl(in);
        }

        @Override
        public ModulationParams[] newArray(int size) {
            return new ModulationParamImpl[size];
        }
    };

    @Override
    public int getFrequency() {
        return this.frequency;
    }

    @Override
    public int getPhasesPerBit() {
        return this.phasesPerBit;
    }

    @Override
    public int getPhasesIntermediate() {
        return this.phasesIntermediate;
    }

    @Override
    public double getOffset() {
        return this.offset;
    }

    @Override
    public String getBitSequence() {
        return this.bitSequence;
    }
}
