// Stand-in for AndroidX browser's AuthTabIntent.Builder.
package auth;

public interface AuthTabBuilder {
    AuthTabBuilder enableEphemeralBrowsing();

    AuthTabLauncher build();
}
