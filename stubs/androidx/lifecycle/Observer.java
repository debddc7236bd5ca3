// Stand-in for AndroidX Lifecycle's Observer: told each new value of what it observes.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
