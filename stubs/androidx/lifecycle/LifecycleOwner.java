// Stand-in for AndroidX Lifecycle's LifecycleOwner: only its type is used.
package androidx.lifecycle;

public interface LifecycleOwner {
}
