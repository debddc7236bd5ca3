// Stand-in for the billing plug-in's generated helper that wraps a call's argument in a list.
package billing;

import java.util.Collections;
import java.util.List;

public final class Lists {
    public static List<Object> wrap(Object value) {
        return Collections.singletonList(value);
    }
}
