/*
 * Each setter stores its argument under its own setting name through set, which marks a change
 * when the value differs; -1 means no data-point count.
 */
package com.lanvovel.output.azure.blob;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.StandInConfigurator;

/**
 * Stand-in for the output library's Azure Blob Storage output: it takes the settings and counts
 * what it receives (see {@link StandInConfigurator}).
 */
public class AzureBlobClientConfigurator extends StandInConfigurator {

    public AzureBlobClientConfigurator(ILogService logService) {
        super(logService, -1);
    }

    public void setJson(boolean json) {
        set("json", json);
    }

    public void setBlobNamePrefix(String blobNamePrefix) {
        set("blobNamePrefix", blobNamePrefix);
    }

    public void setStorageAccountName(String storageAccountName) {
        set("storageAccountName", storageAccountName);
    }

    public void setKey(String key) {
        set("key", key);
    }

    public void setContainerName(String containerName) {
        set("containerName", containerName);
    }

    public void setBlobNameSuffix(String blobNameSuffix) {
        set("blobNameSuffix", blobNameSuffix);
    }

    public void setBlockPutIntervalMillis(long blockPutIntervalMillis) {
        set("blockPutIntervalMillis", blockPutIntervalMillis);
    }

    public void setGzip(boolean gzip) {
        set("gzip", gzip);
    }

    public void setSingleBlock(boolean singleBlock) {
        set("singleBlock", singleBlock);
    }

    public void setBlobType(BlobType blobType) {
        set("blobType", blobType);
    }

    public void setMaxBlobSize(long maxBlobSize) {
        set("maxBlobSize", maxBlobSize);
    }
}
