package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One step of a data set upload; the session id ties the steps of one upload together.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetUploadProgress {

    private Integer sessionId;
    private UploadState state;
    private String message;

    private DataSetUploadProgress() {
    }

    public DataSetUploadProgress(Integer sessionId, UploadState state, String message) {
        this.sessionId = sessionId;
        this.state = state;
        this.message = message;
    }

    public Integer getSessionId() {
        return sessionId;
    }
}
