// Stand-in for a library's immutable value wrapper.
package wrappers;

public final class Wrapper {
    public final Object value;

    private Wrapper(Object value) {
        this.value = value;
    }

    public static Wrapper of(Object value) {
        return new Wrapper(value);
    }
}
