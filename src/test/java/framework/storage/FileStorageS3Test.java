/*
 * Runs FileStorageS3 against an S3Proxy server backed by an in-memory jclouds blob store, started
 * once for the whole class on a free local port. The tests cover a short text round trip, uploads
 * larger than the 5 MiB part size with and without gzip, and FileNotFoundException for absent or
 * deleted keys. The storage and proxy are static and shared, so the tests use distinct keys.
 */
package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileStorageS3Test {

    private static final int PART = 5 * 1024 * 1024;

    private static BlobStoreContext context;

    private static S3Proxy proxy;

    private static FileStorageS3 storage;

    @BeforeAll
    static void startS3Proxy() throws Exception {
        context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        // The transient store starts empty, so the bucket the config names is created here before
        // any save.
        context.getBlobStore().createContainerInLocation(null, "test-bucket");

        // Port 0 lets the system pick a free port, and that port is read back through getPort
        // after start.
        proxy = S3Proxy.builder()
                .blobStore(context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "identity", "credential")
                .endpoint(URI.create("http://127.0.0.1:0"))
                .build();
        proxy.start();
        // start may return before the server is ready, so this polls every 10 ms until the state
        // reads STARTED.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }

        S3Config config = new S3Config();
        config.setEndPoint("http://127.0.0.1:" + proxy.getPort());
        config.setRegion("us-east-1");
        config.setAccessKey("identity");
        config.setSecretKey("credential");
        config.setBucket("test-bucket");
        config.setPathStyle(true);
        config.setSaveMemoryMax(PART);
        config.setPartSize(PART);
        storage = new FileStorageS3(config);
    }

    @AfterAll
    static void stopS3Proxy() throws Exception {
        proxy.stop();
        context.close();
    }

    @Test
    void shortTextReadsBack() throws Exception {
        storage.save("hello S3", "dir/hello.txt");

        assertEquals("hello S3", storage.getString("dir/hello.txt"));
        // Two calls return the same client object, so the S3 client is reused rather than rebuilt
        // on each call.
        assertSame(storage.s3(), storage.s3());
    }

    @Test
    void largeContentGoesUpInPartsAndReadsBack() throws Exception {
        // 11 MiB with a 5 MiB part size needs three parts: 5 + 5 + 1 MiB.
        byte[] data = new byte[11 * 1024 * 1024];
        // Seeded random bytes repeat from run to run and hardly compress, so even the gzip upload
        // stays larger than one part.
        new Random(1).nextBytes(data);

        // save returns the number of input bytes read, which is the uncompressed length both with
        // and without gzip.
        assertEquals(data.length, storage.save(new ByteArrayInputStream(data), "big.bin", false));
        assertArrayEquals(data, storage.getData("big.bin"));

        assertEquals(data.length, storage.save(new ByteArrayInputStream(data), "big.gz", true));
        try (InputStream stream = storage.getStream("big.gz", true)) {
            assertArrayEquals(data, IOUtils.toByteArray(stream));
        }
    }

    @Test
    void compressibleContentGoesUpInPartsAndReadsBack() throws Exception {
        // Ten characters repeated 2 * 1024 * 1024 times give 20 MiB of input that compresses far
        // below one part, unlike the random data above.
        byte[] data = "some text ".repeat(2 * 1024 * 1024).getBytes(StandardCharsets.UTF_8);

        assertEquals(data.length, storage.save(new ByteArrayInputStream(data), "text.gz", true));
        try (InputStream stream = storage.getStream("text.gz", true)) {
            assertArrayEquals(data, IOUtils.toByteArray(stream));
        }
    }

    @Test
    void missingOrDeletedKeyIsNotFound() throws Exception {
        // A key that was never written must give the same FileNotFoundException as a deleted one.
        assertThrows(FileNotFoundException.class, () -> storage.getString("missing.txt"));

        storage.save("gone", "gone.txt");
        storage.delete("gone.txt");
        assertThrows(FileNotFoundException.class, () -> storage.getString("gone.txt"));
    }

}
