// Stand-in for AndroidX browser's tab colour options: only its type is checked.
package browser;

public final class TabOptions {
}
