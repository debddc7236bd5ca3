// Stand-in for Play services' TaskCompletionSource: completes its task once, with a result or an exception.
package tasks;

public final class TaskSource {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.complete(result, null);
    }

    /** The task while it is still pending, else null. */
    public Task getPending() {
        return task.pending() ? task : null;
    }

    public static final class Task {
        public boolean complete;
        public Object result;
        public Exception exception;

        public void setException(Exception exception) {
            complete(null, exception);
        }

        /** True until a result or an exception is set. */
        public boolean pending() {
            return !complete;
        }

        synchronized void complete(Object result, Exception exception) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
        }
    }
}
