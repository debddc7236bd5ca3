// Stand-in for Play services' BaseGmsClient: a client bound to a service, whose proxy it makes on first use.
package com.google.android.gms.common.internal;

import android.os.IBinder;

public abstract class BaseGmsClient {
    private final IBinder binder;
    private Object service;

    protected BaseGmsClient(IBinder binder) {
        this.binder = binder;
    }

    protected abstract Object createServiceInterface(IBinder binder);

    /** The service's proxy. */
    public final synchronized Object getService() {
        if (service == null) service = createServiceInterface(binder);
        return service;
    }
}
