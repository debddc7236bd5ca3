package t5;

public final class v_2 {
    public static String b(String a, String b, String c) {
        return a + b + c;
    }
}
