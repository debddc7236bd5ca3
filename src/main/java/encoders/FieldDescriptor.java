/*
 * Value object that pairs a field name with a map of properties. Equality and hashing use both, so
 * descriptors with the same name but different properties are distinct.
 */
package encoders;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }

    public static FieldDescriptor of(String str) {
        // Gives a descriptor with no properties, using the shared immutable Collections.EMPTY_MAP.
        return new FieldDescriptor(str, Collections.EMPTY_MAP);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FieldDescriptor) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
            return this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties);
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = this.name.hashCode();
        // Combines the two hashes with a multiplier of 31; for example, a name hash of 2 and a
        // properties hash of 5 give 5 + 62 = 67.
        return this.properties.hashCode() + (hashCode * 31);
    }

    public final String toString() {
        // Only the property values are printed, so the map keys do not appear in the text.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + '}';
    }
}
