/*
 * Holds a map of beliefs and a count that exist only as Parcelable state. The object is built from
 * a Parcel and written back to one, and CREATOR lets Android recreate it as an AllContext.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.AllContext;
import de.syralio.assist.data.Belief;

import java.util.HashMap;

public class AllContextsImpl implements AllContext {
    private HashMap beliefs = new HashMap();
    private int count;

    public AllContextsImpl(Parcel in) {
        count = in.readInt();
        beliefs = in.readHashMap(Belief.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes count before the map, the same order the Parcel constructor reads them in. Changing
     * one side without the other breaks unparcelling.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeMap(beliefs);
    }

    public static final Parcelable.Creator<AllContext> CREATOR = new Parcelable.Creator<AllContext>() {
        public AllContext createFromParcel(Parcel in) {
            return new AllContextsImpl(in);
        }
        public AllContext[] newArray(int size) {
            return new AllContextsImpl[size];
        }
    };

}
