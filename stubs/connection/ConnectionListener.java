// Stand-in for Play services' connection listener, both connection callbacks and failure listener.
package connection;

import api.ConnectionCallback;
import api.ConnectionFailureListener;

public interface ConnectionListener extends ConnectionCallback, ConnectionFailureListener {}
