/*
 * Wraps one AmazonS3 client and a TransferManager built on it, both fixed by the constructor, to
 * list the keys of one bucket and to fetch single objects into a local folder. download registers
 * each running transfer in a concurrent map keyed by object name, which is how abortDownload,
 * called from another thread, finds it. The entry is removed when download returns, so an abort
 * only reaches transfers that are still running. Progress goes to an S3DownloadListener, and the
 * file gets its final name only after the whole object has arrived.
 */
package com.cyvivio.server.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists and downloads the setups of one S3 bucket. The system property "dis.s3.endpoint" points the
 * client at another S3 endpoint (e.g. a local stand-in).
 */
public class S3Util {
    private final static Logger logger = LoggerFactory.getLogger(S3Util.class);
    private static final String DEFAULT_REGION = "us-east-1";

    private final AmazonS3 s3;
    private final TransferManager transferManager;
    private final String bucketName;
    /**
     * Running transfers by object key. The map is concurrent because download blocks in one thread
     * while abortDownload reads it from another. If two downloads of the same key run at once, the
     * second put replaces the first entry, and the first download to finish removes the entry.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    public S3Util(String accessKeyId, String secretAccessKey, String bucketName) {
        this.bucketName = bucketName;
        String region;
        // When the SDK's default provider chain finds no region it throws SdkClientException, and
        // us-east-1 is used instead.
        try {
            region = new DefaultAwsRegionProviderChain().getRegion();
        } catch (SdkClientException e) {
            region = DEFAULT_REGION;
        }
        // Path-style access puts the bucket in the URL path rather than in the host name, which
        // S3-compatible endpoints commonly need.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretAccessKey)))
                .withPathStyleAccessEnabled(true);
        String endpoint = System.getProperty("dis.s3.endpoint");
        // With an explicit endpoint, the region only serves request signing. Without one, global
        // bucket access lets the client reach a bucket that lives in a region other than the
        // configured one.
        if (endpoint != null) {
            builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
        } else {
            builder.withRegion(region).withForceGlobalBucketAccessEnabled(true);
        }
        s3 = builder.build();
        // The TransferManager shares this client, so endpoint, region and credentials apply to
        // downloads too.
        transferManager = TransferManagerBuilder.standard().withS3Client(s3).build();
    }

    /**
     * S3Objects pages through the listing lazily, so SDK failures surface inside the loop and are
     * rethrown as IOException. Keys ending in '/' are added as they stand.
     */
    public Set<String> getSetupList() throws IOException {
        Set<String> keys = new HashSet<>();
        try {
            for (S3ObjectSummary summary : S3Objects.inBucket(s3, bucketName)) {
                keys.add(summary.getKey());
            }
        } catch (SdkClientException e) {
            throw new IOException("Listing S3 bucket " + bucketName + " failed", e);
        }
        return keys;
    }

    /**
     * Returns the part of the key after the last '/', or null for a folder key or an empty name.
     */
    public static String extractNameFromS3ObjectName(String objectName) {
        if (objectName == null) {
            return null;
        }
        // lastIndexOf gives -1 for a key without '/', so the whole key is kept. For example,
        // "a/b/setup.exe" gives "setup.exe", and "a/b/" gives "", which becomes null.
        String name = objectName.substring(objectName.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : name;
    }

    /**
     * Downloads the object to target/&lt;name&gt; and blocks until it ends. Progress is reported each
     * time the whole percent changes. Failures and aborts are logged. The object is written to
     * &lt;name&gt;.part, which no setup is named like, and takes its name once it is whole: the
     * repository indexes (and seeds) each setup that appears in its folder.
     */
    public void download(String objectName, Path target, S3DownloadListener listener) {
        String name = extractNameFromS3ObjectName(objectName);
        if (name == null) {
            logger.error("S3 object {} is not a file", objectName);
            return;
        }
        Path part = target.resolve(name + ".part");
        try {
            Download download = transferManager.download(new GetObjectRequest(bucketName, objectName), part.toFile());
            // The transfer is registered only after it has started, so an abort that arrives
            // before this put finds nothing and has no effect.
            downloads.put(objectName, download);
            // A one-element array lets the lambda update the last reported percent. The -1 makes
            // the first event always report, even at 0%.
            int[] lastPercent = {-1};
            download.addProgressListener((ProgressListener) event -> {
                double percent = download.getProgress().getPercentTransferred();
                // Truncation groups events by whole percent: events at 12.3, 12.9 and 13.0 report
                // 12.3 and 13.0.
                if ((int) percent != lastPercent[0]) {
                    lastPercent[0] = (int) percent;
                    listener.percentUpdate(objectName, percent, download.getProgress().getTotalBytesToTransfer(), listener.user);
                }
            });
            // waitForCompletion throws when the transfer fails or is aborted, so the move below
            // runs only for a complete file.
            download.waitForCompletion();
            // Both paths resolve against target, so the atomic rename stays within one folder and
            // the setup never shows under its final name half-written.
            Files.move(part, target.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            logger.info("S3 object {} downloaded to {}", objectName, target);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the interrupt.
            Thread.currentThread().interrupt();
            logger.error("Download of S3 object {} interrupted", objectName, e);
        } catch (Exception e) {
            logger.error("Download of S3 object {} failed or was aborted", objectName, e);
        } finally {
            // Runs in every case. After a successful move the part file no longer exists, and
            // deleteIfExists does nothing.
            downloads.remove(objectName);
            try {
                Files.deleteIfExists(part);
            } catch (IOException e) {
                logger.error("Part {} of the S3 download was not deleted", part, e);
            }
        }
    }

    /**
     * Returns without effect when no download of this key is running. Otherwise abort makes the
     * waiting download throw, and that download logs the failure and cleans up in its finally
     * block.
     */
    public void abortDownload(String objectName) {
        Download download = downloads.get(objectName);
        if (download == null) {
            return;
        }
        try {
            download.abort();
        } catch (IOException e) {
            logger.error("Abort of S3 download {} failed", objectName, e);
        }
    }

    /**
     * The user given at construction is passed back on every percentUpdate, so one listener can
     * route updates to the user who started the download.
     */
    public static abstract class S3DownloadListener {
        private final String user;

        public S3DownloadListener(String user) {
            this.user = user;
        }

        public abstract void percentUpdate(String fileName, double percent, long totalSize, String user);
    }
}
