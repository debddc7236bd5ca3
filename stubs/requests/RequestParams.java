// Stand-in for a Play services request: its parameters, written into the call's parcel.
package requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class RequestParams implements Parcelable {
    public final String value;

    public RequestParams(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(value);
    }
}
