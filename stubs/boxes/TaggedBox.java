// Stand-in for a library's tagged value holder: a kind and a value.
package boxes;

public final class TaggedBox {
    public final int kind;
    public final Object value;

    public TaggedBox(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
