// Stand-in for a Play services service proxy.
package service;

import android.os.IBinder;
import binder.BaseProxy;

public final class ServiceProxy extends BaseProxy {
    public static final String DESCRIPTOR = "service.IService";

    public ServiceProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }
}
