package com.lanvovel.nf2sl.service.entity;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An error logged on a peer and reported to NFO Central. The timestamp is kept as the text the
 * peer wrote, "yyyy-MM-dd HH:mm:ss,SSS", in UTC when it ends with " UTC".
 */
@XmlRootElement(name = "peerLogError")
@XmlType(name = "peerLogError")
@XmlAccessorType(XmlAccessType.FIELD)
public class PeerLogError {

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    private String id;
    private String timestamp;
    private String sourceFile;
    private String message;

    public PeerLogError() {
    }

    public PeerLogError(String id, String timestamp, String sourceFile, String message) {
        this.id = id;
        this.timestamp = timestamp;
        this.sourceFile = sourceFile;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    /**
     * The parsed timestamp, or null when there is none or it has another form. Without the UTC
     * suffix it is read in the local time zone.
     */
    public Date getTimestamp() {
        if (timestamp == null) {
            return null;
        }
        String ts = timestamp.trim();
        boolean utc = ts.endsWith(" UTC");
        if (utc) {
            ts = ts.substring(0, ts.length() - 4);
        }
        try {
            LocalDateTime t = LocalDateTime.parse(ts, TIMESTAMP_FORMAT);
            return Date.from(utc ? t.toInstant(ZoneOffset.UTC) : t.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getMessage() {
        return message;
    }
}
