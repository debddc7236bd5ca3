// Stand-in for a Play services API client made from a context and options.
package clients;

import android.content.Context;
import clientoptions.ClientOptions;

public final class DefaultClient {
    public final Context context;
    public final ClientOptions options;

    public DefaultClient(Context context, ClientOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }
}
