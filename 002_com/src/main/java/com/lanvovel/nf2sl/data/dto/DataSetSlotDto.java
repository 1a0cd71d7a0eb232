package com.lanvovel.nf2sl.data.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * One slot of data set records, keyed by data set id and slot id. The records of a compressed
 * slot are gzip data and size is their length once unpacked; -1 marks plain records.
 */
public class DataSetSlotDto implements Serializable {

    private long dataSetId;
    private int slotId;
    private byte[] records;
    private int size = -1;

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public byte[] getRecords() {
        return records;
    }

    public void setRecords(byte[] records) {
        this.records = records;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DataSetSlotDto && dataSetId == ((DataSetSlotDto) o).getDataSetId()
                && slotId == ((DataSetSlotDto) o).getSlotId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSetId, slotId);
    }
}
