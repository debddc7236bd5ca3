package app.collect;

/** Shared constants of the collections. */
public final class ObjectArrays {
    /** The empty array that empty collections share. */
    public static final Object[] EMPTY_ARRAY = new Object[0];
}
