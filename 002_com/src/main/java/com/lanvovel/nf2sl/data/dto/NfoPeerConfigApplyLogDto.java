/*
 * One log entry for each apply attempt: the peer by uuid, the archive by tag, when it ran, whether
 * it succeeded and its message.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

/**
 * Result of a peer applying the configuration archive with the given tag.
 */
public class NfoPeerConfigApplyLogDto {

    private long id;
    /**
     * Matches NfoPeerDto.uuid.
     */
    private String peerUuid;
    /**
     * Matches NfoConfigArchiveDto.tag.
     */
    private String configTag;
    private Date appliedDate;
    /**
     * Defaults to false until set.
     */
    private boolean success;
    private String message;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    public void setPeerUuid(String peerUuid) {
        this.peerUuid = peerUuid;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public Date getAppliedDate() {
        return appliedDate;
    }

    public void setAppliedDate(Date appliedDate) {
        this.appliedDate = appliedDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
