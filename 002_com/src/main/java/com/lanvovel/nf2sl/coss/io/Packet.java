/*
 * Holds one message's protocol version, two cookies, length and data records. If no length has
 * been set, getLength computes it from the records.
 */
package com.lanvovel.nf2sl.coss.io;

import java.util.Collections;
import java.util.List;

public class Packet {
    private int protocolVersion;
    /**
     * The value -1 marks the length as unknown; getLength then computes and caches it.
     */
    private long length = -1;
    private int hisCookie;
    private int myCookie;
    private List<DataRecord> dataRecords = Collections.emptyList();

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public long getLength() {
        // Starts from a fixed 14 bytes (4*3+2) and adds each record's size, so records of 20 and
        // 30 bytes give 64. The result is cached, so records set afterwards are not counted unless
        // setLength(-1) is called first.
        if (length < 0) {
            length = 4 * 3 + 2;
            for (DataRecord rec : dataRecords) {
                length += rec.getSize();
            }
        }
        
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getHisCookie() {
        return hisCookie;
    }

    public void setHisCookie(int hisCookie) {
        this.hisCookie = hisCookie;
    }

    public int getMyCookie() {
        return myCookie;
    }

    public void setMyCookie(int myCookie) {
        this.myCookie = myCookie;
    }

    public List<DataRecord> getDataRecords() {
        return dataRecords;
    }

    public void setDataRecords(List<DataRecord> dataRecords) {
        this.dataRecords = dataRecords;
    }

    @Override
    public String toString() {
        return "Packet [protocolVersion=" + protocolVersion + ", myCookie=" + myCookie + ", hisCookie=" + hisCookie
                + ", records=" + dataRecords.size() + "]";
    }
}
