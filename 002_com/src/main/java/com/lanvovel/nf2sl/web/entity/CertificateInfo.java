/*
 * Holds a certificate's listing fields as a plain bean with no logic; with no accessor type
 * declared, JAXB binds it through its public getter and setter pairs, so each pair's name becomes
 * an XML element.
 */
package com.lanvovel.nf2sl.web.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A trusted certificate as listed to clients: alias, subject, issuer, validity and SHA-1
 * fingerprint.
 */
@XmlRootElement
public class CertificateInfo {

    private String alias;
    private String subjectDN;
    private String issuerDN;
    /**
     * notBefore and notAfter bound the validity period; the Date objects are stored and returned
     * as they are, so changing one through a getter changes this bean.
     */
    private Date notBefore;
    private Date notAfter;
    private String sha1;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
