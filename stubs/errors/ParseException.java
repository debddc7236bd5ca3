// Stand-in for Play services' SafeParcelReader.ParseException.
package errors;

import android.os.Parcel;

public class ParseException extends RuntimeException {
    public ParseException() {
        super();
    }

    public ParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
