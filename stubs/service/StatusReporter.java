// Stand-in for Play services' status reporting: fails a pending task with the given status code.
package service;

import api.ApiFailure;
import com.google.android.gms.common.api.Status;
import tasks.TaskSource;

public final class StatusReporter {
    public void report(Object pendingTask, int statusCode) {
        ((TaskSource.Task) pendingTask).setException(new ApiFailure(new Status(statusCode, null)));
    }
}
