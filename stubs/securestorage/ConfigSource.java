// Stand-in for the secure-storage plug-in's source stores.
package securestorage;

public final class ConfigSource {
    public final Object configPrefs;
    public final Object keyPrefs;

    public ConfigSource(Object configPrefs, Object keyPrefs) {
        this.configPrefs = configPrefs;
        this.keyPrefs = keyPrefs;
    }
}
