/*
 * Holds the root folder path that FileStorageLocal stores files under.
 */
package framework.config;

public class FileConfig {

    private String storagePath;

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

}
