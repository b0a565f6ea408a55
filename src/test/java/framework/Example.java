/*
 * Runs a token round trip, then a save, read-back and delete on local storage and on S3 with the
 * same path and text. The token is built from a fixed secret with a one-hour expiry and then
 * decoded back. The S3 settings come from the S3Proxy config file, with path-style addressing and
 * a fixed bucket.
 */
package framework;

import framework.config.FileConfig;
import framework.config.S3Config;
import framework.security.token.AuthTokenBuilder;
import framework.security.token.AuthTokenInfo;
import framework.storage.FileStorage;
import framework.storage.FileStorageLocal;
import framework.storage.FileStorageS3;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Uses the library as a caller would: java framework.Example USER_ID FILE_PATH TEXT.
 * The S3 part needs the S3Proxy of stubs/s3proxy.conf running, as README.md says.
 */
public class Example {

    private static final String BUCKET = "example";

    /**
     * 5 * 1024 * 1024 = 5242880 bytes, used for both saveMemoryMax and partSize.
     */
    private static final int PART_SIZE = 5 * 1024 * 1024;

    public static void main(String[] args) throws Exception {
        long userId = Long.parseLong(args[0]);
        String filePath = args[1];
        String text = args[2];

        AuthTokenBuilder builder = new AuthTokenBuilder("example secret");
        AuthTokenInfo info = new AuthTokenInfo();
        info.setId(userId);
        // 60 * 60 * 1000L is one hour in milliseconds, and the L keeps the product in long
        // arithmetic.
        info.setExpireTime(new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
        String token = builder.encode(info);
        System.out.println("token: " + token);
        AuthTokenInfo decoded = builder.decode(token);
        System.out.println("decoded: id " + decoded.getId() + ", expires " + decoded.getExpireTime());

        FileConfig fileConfig = new FileConfig();
        // The path is relative, so it resolves against the directory the example is run from.
        fileConfig.setStoragePath("target/example-storage");
        show("local", new FileStorageLocal(fileConfig), filePath, text);

        Properties s3proxy = new Properties();
        // The path is relative to the working directory. If the file is missing,
        // FileNotFoundException ends the run after the local part but before any S3 call.
        try (InputStream inputStream = new FileInputStream("stubs/s3proxy.conf")) {
            s3proxy.load(inputStream);
        }
        S3Config s3Config = new S3Config();
        s3Config.setEndPoint(s3proxy.getProperty("s3proxy.endpoint"));
        s3Config.setRegion("us-east-1");
        s3Config.setAccessKey(s3proxy.getProperty("s3proxy.identity"));
        s3Config.setSecretKey(s3proxy.getProperty("s3proxy.credential"));
        s3Config.setBucket(BUCKET);
        // S3Proxy is reached by host and port, so bucket names go in the path rather than the host
        // name.
        s3Config.setPathStyle(true);
        s3Config.setSaveMemoryMax(PART_SIZE);
        s3Config.setPartSize(PART_SIZE);
        show("S3", new FileStorageS3(s3Config), filePath, text);
    }

    /**
     * The file is deleted after the read-back, so filePath is empty again at the end of each run.
     */
    private static void show(String name, FileStorage storage, String filePath, String text) throws IOException {
        storage.save(text, filePath);
        System.out.println(name + " storage read back: " + storage.getString(filePath));
        storage.delete(filePath);
        System.out.println(name + " storage deleted: " + filePath);
    }

}
