package app.collect;

/** Shared constants of the collections. */
public final class v_2 {
    /** The empty array that empty collections share. */
    public static final Object[] u = new Object[0];
}
