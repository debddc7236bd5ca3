// Stand-in for Play services' parcel helpers: a parcelable after a presence flag.
package service;

import android.os.Parcel;
import android.os.Parcelable;

public final class Parcels {
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
