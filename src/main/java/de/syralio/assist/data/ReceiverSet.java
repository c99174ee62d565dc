/*
 * Wraps a private HashSet of Receivers so it behaves as an ordinary Set and can also travel
 * through an Android Parcel. Every Set method is forwarded unchanged to the inner set.
 * writeToParcel flattens the set into a typed array, and CREATOR rebuilds it through the Parcel
 * constructor, which reads that array back as ReceiverImpl objects. A parcel is therefore always
 * read back with ReceiverImpl as the element type, whatever Receiver implementations were written.
 */
package de.syralio.assist.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReceiverSet implements Parcelable, Set<Receiver> {
    private final Set<Receiver> receivers;

    /**
     * count only sizes the initial HashSet capacity and adds no elements.
     */
    public ReceiverSet(int count) {
        receivers = new HashSet<Receiver>(count);
    }

    /**
     * Reads the array that writeToParcel produced. Elements that are equal collapse into one when
     * they are copied into the set.
     */
    protected ReceiverSet(Parcel in) {
        receivers = toHashSet(Arrays.asList(in.createTypedArray(ReceiverImpl.CREATOR)));
    }

    private HashSet<Receiver> toHashSet(List<Receiver> receivers) {
        HashSet<Receiver> hashSet = new HashSet<>();
        for(Receiver r : receivers) hashSet.add(r);
        return hashSet;
    }

    public static final Creator<ReceiverSet> CREATOR = new Creator<ReceiverSet>() {
        @Override
        public ReceiverSet createFromParcel(Parcel in) {
            return new ReceiverSet(in);
        }

        @Override
        public ReceiverSet[] newArray(int size) {
            return new ReceiverSet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array follows HashSet iteration order, so a round trip keeps the elements but not a
        // stable order.
        dest.writeTypedArray(receivers.toArray(new Receiver[receivers.size()]), flags);
    }

    /**
     * Returns false when an equal receiver is already present, as HashSet.add does.
     */
    public boolean add(Receiver receiver) {
        return addReceiver(receiver);
    }

    public boolean addReceiver(Receiver receiver){
        return receivers.add(receiver);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Receiver> collection) {
        return receivers.addAll(collection);
    }

    @Override
    public void clear() {
        receivers.clear();
    }

    @Override
    public boolean contains(Object o) {
        return receivers.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return receivers.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return receivers.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Receiver> iterator() {
        return receivers.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return receivers.remove(o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        return receivers.removeAll(collection);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        return receivers.retainAll(collection);
    }

    @Override
    public int size() {
        return receivers.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return receivers.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] array) {
        return receivers.toArray(array);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the inner set with o, so the result matches any Set holding equal elements, and
        // hashCode below stays consistent with it.
        return receivers.equals(o);
    }

    @Override
    public int hashCode() {
        return receivers.hashCode();
    }
}
