/*
 * Plain data holder for one user-facing message, bound to XML under the element name message.
 * Nothing is validated: every setter stores whatever it is given, null included, and the read flag
 * and user name are plain fields.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Application message shown to the user. The date defaults to the creation time.
 */
@XmlRootElement(name = "message")
public class ApplicationLogDto {

    private long id;
    private int code;
    /**
     * Set when the object is constructed, so a message that never gets setDate carries the time at
     * which the object was made.
     */
    private Date date = new Date();
    private LogLevel level;
    private String message;
    private boolean readFlag;
    private String userName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isReadFlag() {
        return readFlag;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Gives the form "[level] code: message". With code 12 and the message disk full, it reads
        // "[<level>] 12: disk full". An unset level or message prints as null, and an unset code
        // prints as 0.
        return "[" + level + "] " + code + ": " + message;
    }
}
