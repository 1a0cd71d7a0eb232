/*
 * Describes one peer for a listing. It is filled once through the full constructor, has no getters
 * or setters, and is serialized straight from its fields.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.NfoPeer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A peer as listed by NFO Central, with its error count and configuration state.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NfoPeerListItem {

    private NfoPeer peer;
    private int errorCount;
    private String currentConfigTag;
    private String configApplyFailedTag;
    private String configApplyFailedMessage;

    /**
     * Needed by JAXB, which creates instances through a no-argument constructor when reading;
     * other code uses the public one.
     */
    private NfoPeerListItem() {
    }

    public NfoPeerListItem(NfoPeer peer, int errorCount, String currentConfigTag, String configApplyFailedTag,
            String configApplyFailedMessage) {
        this.peer = peer;
        this.errorCount = errorCount;
        this.currentConfigTag = currentConfigTag;
        this.configApplyFailedTag = configApplyFailedTag;
        this.configApplyFailedMessage = configApplyFailedMessage;
    }
}
