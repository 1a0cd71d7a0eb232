/*
 * Record of a stored configuration archive. It holds its id, lookup tag, creation time, the NFO
 * version and source uuid it came from, its file name, a description and preview text. Plain
 * accessors only, with no checks on any value.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

/**
 * Configuration archive kept by NFO Central, found by its tag.
 */
public class NfoConfigArchiveDto {

    private long id;
    /**
     * NfoPeerConfigApplyLogDto.configTag names an archive by this value.
     */
    private String tag;
    private Date createdDate;
    private String nfoVersion;
    private String sourceUuid;
    private String fileName;
    private String description;
    private String preview;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getNfoVersion() {
        return nfoVersion;
    }

    public void setNfoVersion(String nfoVersion) {
        this.nfoVersion = nfoVersion;
    }

    public String getSourceUuid() {
        return sourceUuid;
    }

    public void setSourceUuid(String sourceUuid) {
        this.sourceUuid = sourceUuid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
