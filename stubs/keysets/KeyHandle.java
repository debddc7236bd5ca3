// Stand-in for Tink's KeysetHandle over a named key.
package keysets;

public final class KeyHandle {
    public final int kind;
    public final NamedKey key;

    public KeyHandle(int kind, NamedKey key) {
        this.kind = kind;
        this.key = key;
    }
}
