/*
 * Stores files on the local disk under the configured storage folder, optionally gzip-compressing
 * them on write and decompressing them on read. Every public operation first resolves the caller's
 * path through buildFilePath, which rejects targets outside that folder.
 */
package framework.storage;

import framework.config.FileConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class FileStorageLocal implements FileStorage {

    private static final int BUFFER_SIZE = 1024 * 1024;

    private FileConfig config;

    public FileStorageLocal(FileConfig config) {
        this.config = config;
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        long len = 0L;

        filePath = this.buildFilePath(filePath);

        File file = new File(filePath);
        // Missing parent folders are created so that nested paths can be written.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (compression) {
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                    // The count is the number of bytes read from the input, so with compression it
                    // is the uncompressed size, not the file size.
                    len = IOUtils.copy(inputStream, gzipOutputStream, BUFFER_SIZE);
                    gzipOutputStream.finish();
                }
            } else {
                len = IOUtils.copy(inputStream, outputStream, BUFFER_SIZE);
                outputStream.flush();
            }
        }

        return len;
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        filePath = this.buildFilePath(filePath);

        // The caller owns the returned stream and must close it. A missing file raises
        // FileNotFoundException here.
        FileInputStream inputStream = new FileInputStream(filePath);

        if (compression) {
            return new GZIPInputStream(inputStream);
        } else {
            return inputStream;
        }
    }

    @Override
    public void delete(String filePath) throws IOException {
        filePath = this.buildFilePath(filePath);
        // A file that is already gone is not an error.
        Files.deleteIfExists(Paths.get(filePath));
    }

    private String buildFilePath(String filePath) {
        // One leading slash or backslash is dropped so the path joins under the base. An empty
        // path throws StringIndexOutOfBoundsException.
        if (filePath.charAt(0) == '/' || filePath.charAt(0) == '\\') {
            filePath = filePath.substring(1);
        }

        String basePath = this.config.getStoragePath();
        String fullPath = basePath + File.separator + filePath;

        Path base = Paths.get(basePath + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(fullPath).toAbsolutePath().normalize();
        // Both sides are normalised so dot segments are caught: with base /data, "a/../../etc"
        // resolves to /etc, fails startsWith and is rejected.
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("File path is outside the storage folder: " + filePath);
        }

        return fullPath;
    }

    public FileConfig getConfig() {
        return config;
    }

}
