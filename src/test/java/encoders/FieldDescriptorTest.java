/*
 * Checks FieldDescriptor's value semantics: of(name) equals a descriptor with an empty property
 * map, its hash is the name's hash times 31, and properties count for equality and show in
 * toString by value only.
 */
package encoders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Collections;
import org.junit.Test;

public class FieldDescriptorTest {
    @Test
    public void descriptorsCompareNameAndProperties() {
        FieldDescriptor name = FieldDescriptor.of("name");
        assertEquals(new FieldDescriptor("name", Collections.emptyMap()), name);
        assertEquals("name".hashCode() * 31, name.hashCode());
        FieldDescriptor tagged = new FieldDescriptor("name", Collections.singletonMap("tag", 7));
        assertNotEquals(tagged, name);
        assertNotEquals(FieldDescriptor.of("other"), name);
        assertEquals("FieldDescriptor{name=name, properties=[7]}", tagged.toString());
    }
}
