package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.coss.Const;

import java.io.ByteArrayOutputStream;

/**
 * One stored operation on a data set record. The record values are kept as the protocol encodes
 * them: each value followed by a zero byte. The operation is the WLOperation ordinal.
 */
public class DataSetOpsDto {

    private long id;
    private long dataSetId;
    private byte[] values;
    private byte operation;

    public DataSetOpsDto() {
    }

    public DataSetOpsDto(long id, long dataSetId, String[] values, byte operation) {
        this.id = id;
        this.dataSetId = dataSetId;
        this.operation = operation;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (String v : values) {
            if (v != null) {
                buf.writeBytes(v.getBytes(Const.Protocol.CHARSET));
            }
            buf.write(0);
        }
        this.values = buf.toByteArray();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public byte[] getValues() {
        return values;
    }

    public void setValues(byte[] values) {
        this.values = values;
    }

    public byte getOperation() {
        return operation;
    }

    public void setOperation(byte operation) {
        this.operation = operation;
    }
}
