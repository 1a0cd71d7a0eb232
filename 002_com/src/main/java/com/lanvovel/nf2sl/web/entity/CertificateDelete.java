package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks an updater to delete the certificate stored under the alias.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateDelete {

    private String alias;

    private CertificateDelete() {
    }

    public CertificateDelete(String alias) {
        this.alias = alias;
    }
}
