/*
 * Moves a GoldCode across an Android Parcel and back. writeToParcel writes a marker int, -1 for
 * null and 1 otherwise, and then frequency, phasePerBit, offset, duration and bits. On the way
 * back, readGoldCode reads those five values in the same order and passes them to the
 * five-argument GoldCode constructor. The read order and the write order must stay identical, or
 * later fields are read from the wrong bytes. CREATOR is what the platform calls to unmarshal.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class GoldCode$$Parcelable
    implements Parcelable, ParcelWrapper<GoldCode>
{

    private GoldCode goldCode;
    public final static GoldCode$$Parcelable.GoldCodeCreator CREATOR = new GoldCode$$Parcelable.GoldCodeCreator();

    public GoldCode$$Parcelable(Parcel parcel) {
        // A marker of -1 yields a null GoldCode, and no fields are read after it.
        goldCode = ((parcel .readInt() == -1)?null:readGoldCode(parcel));
    }

    public GoldCode$$Parcelable(GoldCode wrapped) {
        goldCode = wrapped;
    }

    private GoldCode readGoldCode(Parcel parcel) {
        GoldCode result;
                double frequency = parcel .readDouble();
                int phasePerBit = parcel .readInt();
                double offset = parcel .readDouble();
                long duration = parcel .readLong();
                String bits = parcel .readString();
                // The object is rebuilt only through the constructor, so any GoldCode field
                // outside these five is not carried across.
                result = new GoldCode(frequency, phasePerBit, offset, duration, bits);
        return result;
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public GoldCode getParcel() {
        return goldCode;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (goldCode == null) {
            parcel .writeInt(-1);
        } else {
            parcel .writeInt(1);
            writeGoldCode(goldCode, parcel, flags);
        }
    }

    private void writeGoldCode(GoldCode source, Parcel parcel, int flags) {
            // Order and types must match readGoldCode: a double, an int, a double, a long, then a
            // string.
            parcel .writeDouble(source .frequency);
            parcel .writeInt(source .phasePerBit);
            parcel .writeDouble(source .offset);
            parcel .writeLong(source .duration);
            parcel .writeString(source .bits);
    }

    public static final class GoldCodeCreator
        implements Creator<GoldCode$$Parcelable>
    {


        @Override
        public GoldCode$$Parcelable createFromParcel(Parcel parcel) {
            return new GoldCode$$Parcelable(parcel);
        }

        @Override
        public GoldCode$$Parcelable[] newArray(int size) {
            return new GoldCode$$Parcelable[size] ;
        }

    }

}
