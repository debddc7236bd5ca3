// Stand-in for Flutter's LocalizationPlugin: the context whose resources it reads, and locale parsing.
package localization;

import android.content.Context;
import java.util.Locale;

public final class LocalizationState {
    public final Context context;

    public LocalizationState(Context context) {
        this.context = context;
    }

    /** "fr", "fr-FR" and "fr_FR" alike. */
    public static Locale localeFromString(String localeString) {
        return Locale.forLanguageTag(localeString.replace('_', '-'));
    }
}
