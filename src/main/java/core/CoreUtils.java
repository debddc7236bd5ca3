package core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CoreUtils {
    /** True for a real calendar date written exactly as yyyy-MM-dd. java.time needs API 26, so java.text checks it. */
    public static boolean isIsoDate(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
