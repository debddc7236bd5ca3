// Stand-in for a Tink key set entry kept under a name.
package keysets;

public final class NamedKey {
    public final String name;

    public NamedKey(String name) {
        this.name = name;
    }
}
