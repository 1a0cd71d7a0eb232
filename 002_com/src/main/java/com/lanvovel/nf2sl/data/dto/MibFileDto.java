/*
 * Holds an uploaded MIB file's database id, file name, enabled flag, enable time and upload time,
 * and binds to the XML element "mibFile". There is no separate name field.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Uploaded MIB file. Its name, as the SNMP service's MIB watch list holds it, is the file name.
 */
@XmlRootElement(name = "mibFile")
public class MibFileDto {

    private long id;
    private String fileName;
    private boolean enabled;
    private Date enabledDate;
    private Date uploadDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Reads the same field as getFileName, so setFileName also changes the name this returns.
     */
    public String getName() {
        return fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getEnabledDate() {
        return enabledDate;
    }

    public void setEnabledDate(Date enabledDate) {
        this.enabledDate = enabledDate;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }
}
