// Stand-in for a Play services API client: its service is reached through a ServiceProxy.
package service;

import android.os.IBinder;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ServiceClient extends BaseGmsClient {
    public ServiceClient(IBinder binder) {
        super(binder);
    }

    @Override
    protected Object createServiceInterface(IBinder binder) {
        return new ServiceProxy(binder);
    }
}
