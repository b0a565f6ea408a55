/*
 * Defines a storage backend whose convenience methods all lead into two abstract operations:
 * saving a stream under a path with optional compression, and opening a stream for a path. String
 * and byte-array saves wrap their input in memory streams. Reads drain the stream fully and then
 * close it. Implementations supply these two operations plus delete, and enable reports true
 * unless it is overridden.
 */
package framework.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public interface FileStorage {

    default boolean enable() {
        return true;
    }

    // save method

    default long save(String content, String filePath) throws IOException {
        // Text is always stored as UTF-8 and getString reads it back as UTF-8, so the two
        // round-trip.
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contentBytes, 0, contentBytes.length)) {
            return this.save(byteArrayInputStream, filePath);
        }
    }

    default long save(InputStream inputStream, String filePath) throws IOException {
        return this.save(inputStream, filePath, false);
    }

    long save(InputStream inputStream, String filePath, boolean compression) throws IOException;

    default long save(byte[] data, String filePath) throws IOException {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, 0, data.length)) {
            return this.save(byteArrayInputStream, filePath);
        }
    }

    // get method

    default String getString(String filePath) throws IOException {
        String text = null;

        try (InputStream stream = this.getStream(filePath)) {
            text = IOUtils.toString(stream, "UTF-8");
        }

        return text;
    }

    default byte[] getData(String filePath) throws IOException {
        byte[] content;
        try (InputStream stream = this.getStream(filePath)) {
            content = IOUtils.toByteArray(stream);
        }

        return content;
    }

    default InputStream getStream(String filePath) throws IOException {
        return this.getStream(filePath, false);
    }

    InputStream getStream(String filePath, boolean compression) throws IOException;

    // delete method

    void delete(String filePath) throws IOException;

    /**
     * Any exception from delete, checked or unchecked, is swallowed and reported as false.
     */
    default boolean tryDelete(String filePath) {
        boolean deleted = true;

        try {
            this.delete(filePath);
        } catch (Exception ex) {
            deleted = false;
        }

        return deleted;
    }

}
