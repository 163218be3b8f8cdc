/*
 * Carries an ordered list of values across binder as a Parcelable and back. writeToParcel and
 * createFromParcel mirror each other: a count, then that many values, so a pack read from a Parcel
 * holds the same elements in the same order. CREATOR only forwards to the static reader, which
 * lets GarlaVexStub call that reader directly after its own presence flag.
 */
package com.vivo.garlavex.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The argument list of a binder call: boxed values, strings, binders, arrays and nested packs,
 * in order. On the wire it is the element count followed by each element as Parcel.writeValue
 * writes it.
 */
public class ArgPack implements Parcelable {
    private final ArrayList<Object> items = new ArrayList<>();

    public static final Creator<ArgPack> CREATOR = new Creator<ArgPack>() {
        @Override
        public ArgPack createFromParcel(Parcel parcel) {
            return ArgPack.createFromParcel(parcel);
        }

        @Override
        public ArgPack[] newArray(int size) {
            return new ArgPack[size];
        }
    };

    public ArgPack() {
    }

    public ArgPack(Object... items) {
        fill(items);
    }

    public static ArgPack createFromParcel(Parcel parcel) {
        ArgPack pack = new ArgPack();
        int count = parcel.readInt();
        for (int i = 0; i < count; i++) {
            // The class loader of ArgPack lets readValue find the CREATOR of nested packs and of
            // other Parcelables of this app.
            pack.items.add(parcel.readValue(ArgPack.class.getClassLoader()));
        }
        return pack;
    }

    /**
     * A null varargs array, as from fill((Object[]) null), adds one null element rather than
     * nothing, so size grows by one.
     */
    public void fill(Object... values) {
        if (values == null) {
            items.add(null);
        } else {
            items.addAll(Arrays.asList(values));
        }
    }

    public Object get(int index) {
        return items.get(index);
    }

    public Object[] getObjects() {
        return items.toArray();
    }

    public int size() {
        return items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(items.size());
        for (Object item : items) {
            parcel.writeValue(item);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ArgPack[");
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            // Arrays print by content, so int[]{1, 2} shows as [1, 2]; other primitive arrays such
            // as long[] fall through to their default toString.
            if (item instanceof int[]) {
                sb.append(Arrays.toString((int[]) item));
            } else if (item instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) item));
            } else {
                sb.append(item);
            }
        }
        return sb.append(']').toString();
    }
}
