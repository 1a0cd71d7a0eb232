package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A certificate for an updater to import under the given alias.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateUpload {

    private String alias;
    private byte[] data;

    private CertificateUpload() {
    }

    public CertificateUpload(String alias, byte[] data) {
        this.alias = alias;
        this.data = data;
    }
}
