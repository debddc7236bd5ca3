// Stand-in for Play services' TaskCompletionSource as service callbacks use it: completes once, with a result or a failure.
package completion;

public final class CompletionSource {
    public boolean complete;
    public Object result;
    public Exception exception;

    /** False when already complete. */
    public synchronized boolean trySetResult(Object result) {
        if (complete) return false;
        complete = true;
        this.result = result;
        return true;
    }

    /** False when already complete. */
    public synchronized boolean trySetException(Exception exception) {
        if (complete) return false;
        complete = true;
        this.exception = exception;
        return true;
    }
}
