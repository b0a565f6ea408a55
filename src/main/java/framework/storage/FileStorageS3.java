/*
 * Stores files as objects in one S3 bucket through a lazily built client, with optional gzip
 * compression. Small inputs are buffered and sent in a single put. Once the buffered bytes pass
 * the configured memory limit, save hands the buffer and the rest of the stream to a multipart
 * upload, and that upload is aborted on any failure. Reads turn a missing object into
 * FileNotFoundException, and reads with compression decode what compressed writes produce. Every
 * save returns the count of uncompressed input bytes.
 */
package framework.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import framework.config.S3Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileStorageS3 implements FileStorage {

    private static final int BUFFER_SIZE = 1024 * 1024;

    private S3Config config;

    /**
     * Built once by s3() and reused afterwards; that method's lock guards it.
     */
    private AmazonS3 s3;

    public FileStorageS3(S3Config config) {
        this.config = config;
    }

    protected String getBucket() {
        return this.config.getBucket();
    }

    /**
     * Synchronized so that concurrent first calls build only one client. The local
     * ClientConfiguration shadows the config field, so endpoint, region, keys and path style are
     * read through this.config.
     */
    protected synchronized AmazonS3 s3() {
        if (this.s3 != null) {
            return this.s3;
        }

        ClientConfiguration config = new ClientConfiguration();

        AwsClientBuilder.EndpointConfiguration endpointConfig = new AwsClientBuilder.EndpointConfiguration(this.config.getEndPoint(),
                this.config.getRegion());

        AWSCredentials awsCredentials = new BasicAWSCredentials(this.config.getAccessKey(), this.config.getSecretKey());
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);

        this.s3 = AmazonS3Client.builder()
                .withEndpointConfiguration(endpointConfig)
                .withClientConfiguration(config)
                .withCredentials(awsCredentialsProvider)
                .disableChunkedEncoding()
                .withPathStyleAccessEnabled(this.config.getPathStyle())
                .build();

        return this.s3;
    }

    @Override
    public long save(InputStream inputStream, String filePath, boolean compression) throws IOException {
        // saveMemoryMax caps how many bytes are held before switching to multipart. Reads arrive
        // in chunks of up to BUFFER_SIZE, so the buffer can pass the cap by up to one chunk.
        int maxMemory = this.config.getSaveMemoryMax();

        byte[] buffer = new byte[BUFFER_SIZE];

        int totalMemory = 0;
        int readMemory;

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE)) {
            while ((readMemory = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, readMemory);
                totalMemory += readMemory;

                // switch to multipart upload for large content
                if (totalMemory > maxMemory) {
                    // Example: with a 5 MB cap and full 1 MB reads, the sixth read brings the
                    // total to 6 MB. Those 6 MB become the first part, and the rest is still
                    // unread in the stream.
                    if (compression) {
                        return this.multipartPutCompression(byteArrayOutputStream.toByteArray(), inputStream, filePath);
                    } else {
                        return this.multipartPut(byteArrayOutputStream.toByteArray(), inputStream, filePath);
                    }
                }
            }

            // The input ended within the cap, so the whole content is in memory and a single put
            // is enough.
            byte[] bytes = byteArrayOutputStream.toByteArray();

            if (compression) {
                // The raw bytes were already copied out, so the same buffer is reset and reused
                // for the gzip output. toByteArray runs after finish so that the trailer is
                // included.
                byteArrayOutputStream.reset();
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                    gzipOutputStream.write(bytes);
                    gzipOutputStream.finish();
                    bytes = byteArrayOutputStream.toByteArray();
                }
            }

            try (InputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
                ObjectMetadata objectMetadata = new ObjectMetadata();
                // The length is known from the array, so it is declared with the object instead of
                // being left for the client to work out.
                objectMetadata.setContentLength(bytes.length);

                this.s3().putObject(this.getBucket(), filePath, byteArrayInputStream, objectMetadata);
            }

            // The uncompressed input size is returned even when compressed bytes were stored.
            return totalMemory;
        }
    }

    @Override
    public InputStream getStream(String filePath, boolean compression) throws IOException {
        S3ObjectInputStream objectContent;

        try {
            S3Object object = this.s3().getObject(this.getBucket(), filePath);
            objectContent = object.getObjectContent();
        } catch (AmazonS3Exception exception) {
            // A 404 becomes FileNotFoundException, so callers can tell a missing object apart from
            // other S3 failures, which are wrapped in IOException. Client errors that are not
            // AmazonS3Exception pass through unchanged.
            if (exception.getStatusCode() == 404) {
                throw new FileNotFoundException("File not found (" + exception.getMessage() + ")");
            } else {
                throw new IOException("File not found", exception);
            }
        }

        if (compression) {
            // GZIPInputStream reads the gzip header in its constructor, so content that is not
            // gzip fails here rather than on the first read.
            return new GZIPInputStream(objectContent);
        } else {
            return objectContent;
        }
    }

    @Override
    public void delete(String filePath) throws IOException {
        this.s3().deleteObject(this.getBucket(), filePath);
    }

    /**
     * Uploads the buffered data as part 1 and then cuts the rest of the stream into further parts.
     * Part numbers rise from 1, and each part's ETag is collected for the completion call.
     */
    private long multipartPut(byte[] data, InputStream inputStream, String filePath) throws IOException {
        AmazonS3 s3Client = this.s3();
        String bucketName = this.getBucket();

        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, filePath);
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);

        List<PartETag> partETags = new ArrayList<>();

        int partNumber = 1;
        long total = 0;

        try {
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data)) {
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName)
                        .withKey(filePath)
                        .withUploadId(initResponse.getUploadId())
                        .withPartNumber(partNumber++)
                        .withPartSize(data.length)
                        .withInputStream(byteArrayInputStream);

                UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
                partETags.add(uploadResult.getPartETag());

                total += data.length;
            }

            // Each later part gathers reads until it holds at least partSize bytes. A single read
            // can fill the whole buffer, so a part may reach almost twice partSize; for example,
            // partSize 8 with reads of 5 and 7 gives 12. Only the last part can be smaller.
            int partSize = this.config.getPartSize();
            byte[] buffer = new byte[partSize];

            boolean loop = true;
            int read;

            while (loop) {
                int readTotal = 0;

                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(partSize)) {
                    while (true) {
                        read = inputStream.read(buffer);
                        // End of stream stops the outer loop once the bytes gathered so far have
                        // been sent.
                        if (read == -1) {
                            loop = false;
                            break;
                        } else {
                            byteArrayOutputStream.write(buffer, 0, read);

                            readTotal += read;
                            if (readTotal >= partSize) {
                                break;
                            }
                        }
                    }

                    // If the stream ended exactly after the previous part, nothing was read, and
                    // no zero-byte part is uploaded.
                    if (readTotal > 0) {
                        byte[] bytes = byteArrayOutputStream.toByteArray();

                        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
                            UploadPartRequest uploadRequest = new UploadPartRequest()
                                    .withBucketName(bucketName)
                                    .withKey(filePath)
                                    .withUploadId(initResponse.getUploadId())
                                    .withPartNumber(partNumber++)
                                    .withPartSize(bytes.length)
                                    .withInputStream(byteArrayInputStream);

                            UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
                            partETags.add(uploadResult.getPartETag());

                            total += bytes.length;
                        }
                    } else {
                        break;
                    }
                }
            }

            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                    bucketName, filePath, initResponse.getUploadId(), partETags);

            s3Client.completeMultipartUpload(compRequest);
        } catch (Exception ex) {
            // Any failure, checked or unchecked, aborts the started upload so it is not left
            // pending, and the original exception is rethrown.
            s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(
                    bucketName, filePath, initResponse.getUploadId()));

            throw ex;
        }

        return total;
    }

    /**
     * Follows the same flow as multipartPut, but every part is a complete gzip member. The object
     * is a concatenation of members, which gzip readers, GZIPInputStream among them, decode as one
     * stream. Part size is judged on compressed bytes, while total counts uncompressed input.
     */
    private long multipartPutCompression(byte[] data, InputStream inputStream, String filePath) throws IOException {
        AmazonS3 s3Client = this.s3();
        String bucketName = this.getBucket();

        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, filePath);
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);

        List<PartETag> partETags = new ArrayList<>();

        int partNumber = 1;
        long total = 0;

        try {
            try (ByteArrayOutputStream compressionOutputStream = new ByteArrayOutputStream(BUFFER_SIZE)) {
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressionOutputStream)) {
                    int partSize = this.config.getPartSize();
                    byte[] buffer = new byte[partSize];

                    int read;

                    total += data.length;
                    gzipOutputStream.write(data);

                    // the first part takes more content until it holds a part size of compressed bytes
                    while (compressionOutputStream.size() < partSize && (read = inputStream.read(buffer)) != -1) {
                        gzipOutputStream.write(buffer, 0, read);
                        total += read;
                    }
                    // size() counts only what the deflater has emitted, so part 1 can take more
                    // input than partSize suggests. finish writes the remaining data and the
                    // trailer, which makes the part a complete member.
                    gzipOutputStream.finish();

                    // From here data holds the compressed first part, not the raw bytes passed in.
                    data = compressionOutputStream.toByteArray();

                    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data)) {
                        UploadPartRequest uploadRequest = new UploadPartRequest()
                                .withBucketName(bucketName)
                                .withKey(filePath)
                                .withUploadId(initResponse.getUploadId())
                                .withPartNumber(partNumber++)
                                .withPartSize(data.length)
                                .withInputStream(byteArrayInputStream);

                        UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
                        partETags.add(uploadResult.getPartETag());
                    }

                    boolean loop = true;

                    while (loop) {
                        // The shared buffer is cleared so that each part holds only its own
                        // member's bytes.
                        compressionOutputStream.reset();

                        int readTotal = 0;

                        // each part is written as its own gzip member, closed once it holds a part size of compressed bytes
                        try (GZIPOutputStream partOutputStream = new GZIPOutputStream(compressionOutputStream)) {
                            while (true) {
                                read = inputStream.read(buffer);
                                if (read == -1) {
                                    // End of stream ends the outer loop after the bytes already
                                    // written to this member are uploaded.
                                    loop = false;
                                    break;
                                } else {
                                    partOutputStream.write(buffer, 0, read);

                                    total += read;

                                    readTotal += read;
                                    if (compressionOutputStream.size() >= partSize) {
                                        break;
                                    }
                                }
                            }

                            // If the stream ended right after the previous part, nothing was read.
                            // The empty member written on close is then discarded and the loop
                            // ends.
                            if (readTotal > 0) {
                                // finish must come before toByteArray so the part includes its
                                // trailer; the close that follows adds nothing more.
                                partOutputStream.finish();

                                byte[] bytes = compressionOutputStream.toByteArray();

                                try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
                                    UploadPartRequest uploadRequest = new UploadPartRequest()
                                            .withBucketName(bucketName)
                                            .withKey(filePath)
                                            .withUploadId(initResponse.getUploadId())
                                            .withPartNumber(partNumber++)
                                            .withPartSize(bytes.length)
                                            .withInputStream(byteArrayInputStream);

                                    UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
                                    partETags.add(uploadResult.getPartETag());
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                            bucketName, filePath, initResponse.getUploadId(), partETags);

                    s3Client.completeMultipartUpload(compRequest);
                }
            }
        } catch (Exception ex) {
            // As in multipartPut, any failure aborts the started upload and rethrows the original
            // exception.
            s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(
                    bucketName, filePath, initResponse.getUploadId()));

            throw ex;
        }

        // Returns the uncompressed bytes read, matching what save reports when it uses a single
        // put.
        return total;
    }

    public S3Config getConfig() {
        return config;
    }

}
