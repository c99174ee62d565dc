/*
 * Pairs a receiver ID with its position, built from JSON, from a name plus a position object, or
 * from a Parcel. Equality and hash code depend on the ID only, while compareTo orders by ID and
 * then by position.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.Receiver;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverImpl implements Receiver {

    private String receiverID;
    private Position location;


    public ReceiverImpl(Parcel source) {
        this.receiverID = source.readString();
        // readParcelable restores whatever Position class writeToParcel stored, using the class
        // name written with it. The class loader passed here is used to find that class.
        this.location = source.readParcelable(Position.class.getClassLoader());
    }

    public ReceiverImpl(JSONObject json) throws JSONException {
        this.receiverID = json.getString("receiverID");
        // The same object supplies both receiverID and the coordinates, so x, y and z sit beside
        // receiverID at its top level.
        this.location = new PositionImpl(json);
    }


    /**
     * Here the ID comes from the caller and the position object is parsed on its own, so it needs
     * no receiverID key.
     */
    public ReceiverImpl(String name, JSONObject position) throws JSONException {
        this.receiverID = name;
        this.location = new PositionImpl(position);
    }

    /**
     * Compares only receiverID, not the location; hashCode matches it.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Receiver && this.receiverID.equals(((Receiver) obj).getReceiverID());
    }

    @Override
    public int hashCode() {
        return this.receiverID.hashCode();
    }

    @Override
    public String toString() {
        return this.receiverID + " at (" + this.location + ")";
    }


    @Override
    public String getReceiverID() {
        return receiverID;
    }

    @Override
    public Position getLocation() {
        return location;
    }


    /**
     * Replacing the location changes compareTo results but not equals or hashCode.
     */
    public void setPosition(Position newPosition) {
        this.location = newPosition;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.receiverID);
        dest.writeParcelable(this.location, flags);
    }


    public static final Parcelable.Creator<Receiver> CREATOR = new Parcelable.Creator<Receiver>() {
        @Override
        public Receiver createFromParcel(Parcel source) {
            return new ReceiverImpl(source);
        }

        @Override
        public Receiver[] newArray(int size) {
            return new ReceiverImpl[size];
        }
    };


    @Override
    public int compareTo(@NotNull Receiver another) {
        // String comparison goes char by char, so "R10" sorts before "R2".
        int cmp = this.getReceiverID().compareTo(another.getReceiverID());
        if (cmp == 0) {
            // check the position
            cmp = this.getLocation().compareTo(another.getLocation());
        }
        return cmp;
    }
}
