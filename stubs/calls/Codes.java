// Stand-in for gRPC's status codes, found by their value.
package calls;

public enum Codes {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
    UNAUTHENTICATED;

    /**
     * Throws on an unknown value, unlike gRPC's Status.fromCodeValue, which gives UNKNOWN.
     */
    public static Codes forValue(int value) {
        if (value < 0 || value >= values().length) throw new IllegalArgumentException("Unknown code: " + value);
        return values()[value];
    }
}
