/*
 * Carries the S3 connection settings and size limits that FileStorageS3 takes in its constructor.
 * Callers fill each field through its setter before building the storage, as the example and the
 * tests do with a local S3Proxy endpoint.
 */
package framework.config;

public class S3Config {

    private String endPoint;

    private String region;

    private String accessKey;

    private String secretKey;

    private String bucket;

    /**
     * The example and the tests set this to true when the endpoint is a local S3Proxy given as
     * host and port.
     */
    private boolean pathStyle;

    /**
     * The example and the tests set this and partSize to the same 5 * 1024 * 1024 = 5242880 bytes,
     * and an 11 MiB save is then checked to go up in parts.
     */
    private int saveMemoryMax;

    private int partSize;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public boolean getPathStyle() {
        return pathStyle;
    }

    public void setPathStyle(boolean pathStyle) {
        this.pathStyle = pathStyle;
    }

    public int getSaveMemoryMax() {
        return saveMemoryMax;
    }

    public void setSaveMemoryMax(int saveMemoryMax) {
        this.saveMemoryMax = saveMemoryMax;
    }

    public int getPartSize() {
        return partSize;
    }

    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

}
