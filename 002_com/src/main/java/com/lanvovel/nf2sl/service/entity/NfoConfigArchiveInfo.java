/*
 * Holds one stored configuration archive for XML listing. It has no getters, so its values are
 * read out only by JAXB field access, and the private no-argument constructor serves JAXB.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stored configuration archive as listed to the user; the preview text is filled only when one
 * archive is asked for.
 */
@XmlRootElement(name = "configArchive")
@XmlType(name = "configArchive")
@XmlAccessorType(XmlAccessType.FIELD)
public class NfoConfigArchiveInfo {

    private long id;
    private String tag;
    private Date createdDate;
    private String nfoVersion;
    private String sourceUuid;
    private String description;
    private String preview;

    private NfoConfigArchiveInfo() {
    }

    /**
     * All seven values are stored as given with no checks; preview is the one expected to be null
     * in multi-archive listings.
     */
    public NfoConfigArchiveInfo(long id, String tag, Date createdDate, String nfoVersion, String sourceUuid,
                                String description, String preview) {
        this.id = id;
        this.tag = tag;
        this.createdDate = createdDate;
        this.nfoVersion = nfoVersion;
        this.sourceUuid = sourceUuid;
        this.description = description;
        this.preview = preview;
    }
}
