package core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public final class CoreUtils {
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    /** True for a real calendar date written exactly as yyyy-MM-dd. */
    public static boolean isIsoDate(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            LocalDate.parse(text, ISO_DATE);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
