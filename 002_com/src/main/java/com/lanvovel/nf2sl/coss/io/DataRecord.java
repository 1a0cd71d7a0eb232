package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;

import java.util.List;

/**
 * Coss Data Record (DR) that is represented by specific
 * {@link TlvSectionObject} extension, containing a list of {@link TlvObject}s.
 * All Coss DR TLVs (CossDataRecordType) are modeled using this type.
 * <p>
 * Data Record format:
 * 
 * <pre>
 * [  Type (2)  ]
 * [       Length (4, including header, but excluding previous 'Type')     ]
 * [ First Data Record TLV                                                 ]
 * [       .
 *         .
 *         .]
 * </pre>
 * 
 */
public class DataRecord extends TlvSectionObject {
    public DataRecord(int typeId) {
        super(typeId);
    }

    public DataRecord(int typeId, List<TlvObject<?>> value) {
        super(typeId, value);
    }

    /**
     * The length holds only the body; e.g. a 20-byte body gives 26 with the 6 header bytes.
     */
    @Override
    public long getSize() {
        // add 2 bytes for next data record type id and 4 bytes for length
        return getLength() + 6;
    }
    
    /**
     * The deserializer passes the wire length minus the 6 header bytes, so this is body-only.
     */
    public void setLength(long length) {
        this.length = length;
    }
    
    @Override
    public String toString() {
        return "Data Record [type=" + getTypeId() + ", TLVs=" + getValue().size() + "]";
    }
}
