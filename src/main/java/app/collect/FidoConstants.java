package app.collect;

/**
 * The static block runs once, on first use of this class, and builds fidoConfig after the reads it
 * depends on.
 */
public final class FidoConstants {
    public static final TaggedValue fidoConfig;

    static {
        // These reads and the discarded set make sure the collection classes are initialized first.
        int setConstant = ImmutableSet.SPLITERATOR_CHARACTERISTICS;
        Object[] sharedArray = ObjectArrays.EMPTY_ARRAY;
        new SingletonImmutableSet("FIDO");
        fidoConfig = new TaggedValue(3, Boolean.FALSE);
    }
}
