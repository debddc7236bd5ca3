// Stand-in for a Play services result callback: the service answers with a status code and a value, which
// completes the source (status 0 or below: the value is the result; otherwise a failure with that status).
package service;

import android.os.Binder;
import android.os.Parcel;
import api.ApiFailure;
import com.google.android.gms.common.api.Status;
import completion.CompletionSource;

public final class ResultBinder extends Binder {
    public static final String DESCRIPTOR = "service.IResultCallback";

    public final int kind;
    private final CompletionSource source;

    public ResultBinder(int kind, CompletionSource source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        Status status = new Status(data.readInt(), data.readString());
        if (status.isSuccess()) {
            source.trySetResult(status.statusMessage);
        } else {
            source.trySetException(new ApiFailure(status));
        }
        return true;
    }
}
