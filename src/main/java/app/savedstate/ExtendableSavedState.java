/*
 * Parcels view saved state together with a string-keyed map of Bundles. writeToParcel writes the
 * superclass state, then the entry count, then all keys, then all bundles. The private parcel
 * constructor used by CREATOR reads them back in exactly that order.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that keeps a set of named {@link Bundle}s next to the state of the superclass,
 * so that each state can be got and set individually.
 */
public class ExtendableSavedState extends AbsSavedState {
    /**
     * Public and mutable; callers put and get bundles directly, and every entry is written when
     * the state is parcelled.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // The count written first sizes both arrays before readStringArray and readTypedArray fill
        // them in place.
        int N = in.readInt();
        String[] keys = new String[N];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[N];
        in.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(N);
        // Keys and bundles are paired by index, key i with bundle i, matching the loop in
        // writeToParcel.
        for(int i = 0; i < N; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        int N = states.size();
        out.writeInt(N);

        String[] keys = new String[N];
        // This local array shadows the field, which is why the map is read through this.states.
        Bundle[] states = new Bundle[N];
        for(int i = 0; i < N; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(states, 0);
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>(){
                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    // Without a loader the superclass state is read with null, while the
                    // two-argument variant passes the caller's class loader through.
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in,
                                                             ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
}
