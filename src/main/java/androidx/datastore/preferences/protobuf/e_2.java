package androidx.datastore.preferences.protobuf;

public final class e_2 {
    /** The text followed by the number. */
    public static String r(String text, int number) {
        return text + number;
    }
}
