// Stand-in for a library's failure callback.
package callbacks;

public interface ResultCallback {
    void onError(Object error);
}
