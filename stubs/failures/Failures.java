// Stand-in for the secure-storage plug-in's failure reporter.
package failures;

public final class Failures {
    public static void reportFailure(String message) {
        throw new IllegalStateException(message);
    }
}
