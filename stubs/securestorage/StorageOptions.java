// Stand-in for the secure-storage plug-in's options.
package securestorage;

public final class StorageOptions {
    public final boolean trackBackupStatus;

    public StorageOptions(boolean trackBackupStatus) {
        this.trackBackupStatus = trackBackupStatus;
    }
}
