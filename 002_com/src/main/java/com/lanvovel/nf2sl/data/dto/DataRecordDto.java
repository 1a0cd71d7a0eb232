package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;

import java.util.Arrays;
import java.util.Iterator;

/**
 * One row of a data set. The values are kept as they go to the flow engine: each value as ASCII
 * followed by a zero byte, e.g. "ab","","c" is a b 0 0 c 0 with size 3. A row whose first value
 * starts with the comment marker of WatchListUtils is a comment (a disabled row). Equality is by values only; id and slot are not
 * part of it.
 */
public class DataRecordDto {

    private static final byte[] COMMENT = ASCIIUtils.encode(WatchListUtils.COMMENT);

    private int id;
    private int slotId;
    private int size;
    private byte[] values = new byte[0];

    public DataRecordDto() {
    }

    public DataRecordDto(int size, byte[] values) {
        this.size = size;
        this.values = values;
    }

    public DataRecordDto(String[] values) {
        setStringValues(values);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    /**
     * Number of values.
     */
    public int getSize() {
        return size;
    }

    public byte[] getValues() {
        return values;
    }

    public String getValue(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset = endOf(offset) + 1;
        }
        return ASCIIUtils.decode(values, offset, endOf(offset) - offset);
    }

    public void setValue(int index, String value) {
        String[] v = getStringValues();
        v[index] = value;
        setStringValues(v);
    }

    public String[] getStringValues() {
        String[] res = new String[size];
        int offset = 0;
        for (int i = 0; i < size; i++) {
            int end = endOf(offset);
            res[i] = ASCIIUtils.decode(values, offset, end - offset);
            offset = end + 1;
        }
        return res;
    }

    /**
     * A null value is stored as an empty one. Throws EncodingException for a character outside
     * ASCII.
     */
    public void setStringValues(String[] stringValues) {
        byte[][] encoded = new byte[stringValues.length][];
        int length = stringValues.length;
        for (int i = 0; i < stringValues.length; i++) {
            encoded[i] = stringValues[i] != null ? ASCIIUtils.encode(stringValues[i]) : new byte[0];
            length += encoded[i].length;
        }
        byte[] res = new byte[length];
        int offset = 0;
        for (byte[] v : encoded) {
            System.arraycopy(v, 0, res, offset, v.length);
            offset += v.length + 1;
        }
        this.values = res;
        this.size = stringValues.length;
    }

    public boolean isComment() {
        return size > 0 && Arrays.equals(values, 0, Math.min(COMMENT.length, values.length), COMMENT, 0, COMMENT.length);
    }

    /**
     * Adds or removes the comment marker at the start of the first value.
     */
    public void comment(boolean comment) {
        if (size == 0 || comment == isComment()) {
            return;
        }
        if (comment) {
            byte[] res = new byte[values.length + COMMENT.length];
            System.arraycopy(COMMENT, 0, res, 0, COMMENT.length);
            System.arraycopy(values, 0, res, COMMENT.length, values.length);
            values = res;
        } else {
            values = Arrays.copyOfRange(values, COMMENT.length, values.length);
        }
    }

    public Iterator<String> iterator() {
        return Arrays.asList(getStringValues()).iterator();
    }

    private int endOf(int offset) {
        int end = offset;
        while (values[end] != 0) {
            end++;
        }
        return end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataRecordDto && Arrays.equals(values, ((DataRecordDto) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /**
     * The values in brackets, e.g. "[a, , c]".
     */
    @Override
    public String toString() {
        return Arrays.toString(getStringValues());
    }
}
