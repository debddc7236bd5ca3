package u5;

/** A configuration value tagged with its kind. */
public final class i_2 {
    public final int kind;
    public final Object value;

    public i_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
