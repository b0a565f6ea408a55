/*
 * Exercises FileStorageLocal on a fresh folder inside a JUnit temporary directory. It covers round
 * trips of text, bytes and streams, gzip compression on disk, deletion, and the refusal of a path
 * that climbs out of the folder.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.FileConfig;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStorageLocalTest {

    /**
     * JUnit creates this directory before each test and removes it afterwards, so no test sees
     * another test's files.
     */
    @TempDir
    Path root;

    private Path folder;

    private FileStorageLocal storage;

    @BeforeEach
    void setUp() throws Exception {
        // The storage folder is a child of root, so a file that escaped one level up would land in
        // root itself, which the last test checks.
        this.folder = Files.createDirectory(this.root.resolve("storage"));
        FileConfig config = new FileConfig();
        config.setStoragePath(this.folder.toString());
        this.storage = new FileStorageLocal(config);
    }

    @Test
    void savedContentReadsBack() throws Exception {
        // Non-ASCII text checks that characters survive the trip to bytes and back.
        this.storage.save("héllo", "a.txt");
        assertEquals("héllo", this.storage.getString("a.txt"));

        byte[] data = {0, 1, 2, (byte) 255};
        // The path has a leading slash and parent folders that don't exist yet. The direct read at
        // new/sub/b.bin shows the file still lands under the folder with its parents created.
        this.storage.save(data, "/new/sub/b.bin");
        assertArrayEquals(data, this.storage.getData("new/sub/b.bin"));
        assertArrayEquals(data, Files.readAllBytes(this.folder.resolve("new/sub/b.bin")));

        this.storage.save(new ByteArrayInputStream(data), "c/d.bin");
        try (InputStream stream = this.storage.getStream("/c/d.bin")) {
            assertArrayEquals(data, IOUtils.toByteArray(stream));
        }
    }

    @Test
    void compressionWritesGzip() throws Exception {
        // Ten characters repeated 1000 times give 10000 bytes of highly compressible text.
        byte[] data = "some text ".repeat(1000).getBytes(StandardCharsets.UTF_8);
        this.storage.save(new ByteArrayInputStream(data), "z/data.gz", true);

        // Reading the raw file through GZIPInputStream proves the bytes on disk are real gzip, not
        // only a format the storage can reverse.
        try (InputStream stream = new GZIPInputStream(Files.newInputStream(this.folder.resolve("z/data.gz")))) {
            assertArrayEquals(data, IOUtils.toByteArray(stream));
        }
        try (InputStream stream = this.storage.getStream("z/data.gz", true)) {
            assertArrayEquals(data, IOUtils.toByteArray(stream));
        }
    }

    @Test
    void deletedFileIsNotFound() throws Exception {
        this.storage.save("gone", "x/gone.txt");
        this.storage.delete("x/gone.txt");

        assertThrows(FileNotFoundException.class, () -> this.storage.getString("x/gone.txt"));
    }

    @Test
    void pathOutsideTheFolderIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> this.storage.save("out", "../x.txt"));
        // The refused save must not have written anything before it threw.
        assertFalse(Files.exists(this.root.resolve("x.txt")));
    }

}
