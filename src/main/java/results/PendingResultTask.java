package results;

import app.ar.SpatialArView;
import app.ar.Work;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers one pending view call at most once. With a Work (kind 1) it runs the work on the GL
 * thread and posts the outcome to the main thread; otherwise it answers on the main thread, with
 * success when error is null.
 */
public final class PendingResultTask implements Runnable {
    public final SpatialArView view;
    public final AtomicBoolean cancelled;
    public final Work work;
    public final MethodChannel.Result result;
    public final int kind;
    public final Object value;
    public final String errorCode;
    public final String error;

    public PendingResultTask(SpatialArView view, AtomicBoolean cancelled, Work work, MethodChannel.Result result, int kind) {
        this(view, cancelled, work, result, kind, null, null, null);
    }

    public PendingResultTask(SpatialArView view, AtomicBoolean cancelled, String error, MethodChannel.Result result) {
        this(view, cancelled, null, result, 0, null, error == null ? null : "PROJECTION_FAILED", error);
    }

    private PendingResultTask(SpatialArView view, AtomicBoolean cancelled, Work work, MethodChannel.Result result,
            int kind, Object value, String errorCode, String error) {
        this.view = view;
        this.cancelled = cancelled;
        this.work = work;
        this.result = result;
        this.kind = kind;
        this.value = value;
        this.errorCode = errorCode;
        this.error = error;
    }

    @Override
    public void run() {
        if (kind == 1) {
            // A call failed by a pause or dispose is not run at all.
            if (cancelled.get()) {
                return;
            }
            Object outcome = null;
            String code = null;
            String message = null;
            try {
                outcome = work.run();
            } catch (IllegalStateException failure) {
                code = "INVALID_STATE";
                message = failure.getMessage();
            } catch (IllegalArgumentException failure) {
                code = "INVALID_ARGUMENT";
                message = failure.getMessage();
            } catch (RuntimeException failure) {
                code = "AR_ERROR";
                message = failure.getMessage();
            }
            view.renderer.mainHandler.post(
                new PendingResultTask(view, cancelled, null, result, 0, outcome, code, message));
            return;
        }
        if (!cancelled.compareAndSet(false, true)) {
            return;
        }
        view.pendingResults.remove(cancelled);
        if (errorCode == null) {
            result.success(value);
        } else {
            result.error(errorCode, error, null);
        }
    }
}
