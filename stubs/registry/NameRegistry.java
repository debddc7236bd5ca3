// Stand-in for Tink's registry of named key sets; the library's caller fills it.
package registry;

import java.util.HashMap;
import java.util.Map;

public final class NameRegistry {
    public static final NameRegistry INSTANCE = new NameRegistry();
    public final Map<String, Object> entries = new HashMap<>();
}
