/*
 * Binds to the XML element "moduleState" and holds the bytes a module stored under an OID byte
 * key, with a permission byte and the time of the last change.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * State a module stored under an OID. A state without permission has permission 0.
 */
@XmlRootElement(name = "moduleState")
public class ModuleStateDto {

    /**
     * Boxed, so it stays null until set.
     */
    private Long id;
    private int moduleId;
    /**
     * The arrays are stored by reference, not copied.
     */
    private byte[] oid;
    private byte[] data;
    private byte permission;
    private Date modifiedDate;

    public ModuleStateDto() {
    }

    /**
     * Stamps modifiedDate with the current time. The id is left null.
     */
    public ModuleStateDto(int moduleId, byte[] oid, byte[] data, Byte permission) {
        this.moduleId = moduleId;
        this.oid = oid;
        this.data = data;
        // Unboxing a null Byte would throw NullPointerException, so null becomes 0.
        this.permission = permission != null ? permission : 0;
        this.modifiedDate = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public byte[] getOid() {
        return oid;
    }

    public void setOid(byte[] oid) {
        this.oid = oid;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getPermission() {
        return permission;
    }

    public void setPermission(byte permission) {
        this.permission = permission;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
