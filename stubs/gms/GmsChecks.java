// Stand-in for Play services' precondition and exception helpers.
package gms;

import api.ApiFailure;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, resolvable statuses get no distinct exception type here.
 */
public final class GmsChecks {
    public static Object checkNotNull(Object reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    public static ApiFailure toException(Status status) {
        return new ApiFailure(status);
    }
}
