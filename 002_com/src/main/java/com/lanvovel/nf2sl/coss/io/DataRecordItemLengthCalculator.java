/*
 * Gives the number of bytes a data record item's value takes on the wire, picking the rule by the
 * item's field-type DTO through the visitor callbacks. Number, duration, app-tag and field-format
 * items reuse the item's own declared length; IPv4, IPv6, MAC, MPLS label and flow label return
 * fixed sizes. Big integers, strings, byte arrays and uint32 arrays are measured from the value
 * itself, read through the shared DataRecordValueExtractor. Dates are not supported and throw.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.IFieldTypeVisitor;
import com.lanvovel.nf2sl.data.dto.TmplAppTagFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplBigIntFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplByteArrayFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDateFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldFormatTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv6FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv6FlowLabelFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplMacFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplMplsLabelFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplUInt32ArrayTypeDto;
import com.lanvovel.nf2sl.service.util.DataRecordValueExtractor;

/**
 * Calculates wire size of different data record items according to DTO type.
 * 
 */
public class DataRecordItemLengthCalculator implements IFieldTypeVisitor<Integer, DataRecordItem> {
    /**
     * The extractor instance is fetched once, when the singleton below is built during class
     * initialisation.
     */
    private final DataRecordValueExtractor valueExtractor = DataRecordValueExtractor.getInstance();
    private final static DataRecordItemLengthCalculator instance = new DataRecordItemLengthCalculator();
   
    /**
     * The private constructor leaves getInstance as the only way to obtain the calculator.
     */
    private DataRecordItemLengthCalculator() {}
    
    public static DataRecordItemLengthCalculator getInstance() {
        return instance;
    }
    
    @Override
    public Integer visitNumber(TmplNumberFieldTypeDto type, DataRecordItem data) {
        // The declared length is trusted as is, with no check against the value.
        return data.getLength();
    }
    
    @Override
    public Integer visitDuration(TmplDurationFieldTypeDto type, DataRecordItem data) {
        return data.getLength();
    }
    
    @Override
    public Integer visitBigInteger(TmplBigIntFieldTypeDto type, DataRecordItem data) {
        // When the declared length already equals the fixed INT64 width, that width is returned
        // without reading the value.
        if (data.getLength() == TlvType.INT64.getLength()) {
            return TlvType.INT64.getLength();
        }
        // Otherwise this is the minimal two's-complement size, sign bit included: 255 needs two
        // bytes (0x00, 0xFF), while 127 needs one.
        return valueExtractor.visitBigInteger(type, data).toByteArray().length;
    }
    
    @Override
    public Integer visitString(TmplStringFieldTypeDto type, DataRecordItem data) {
        // Counts the characters plus one extra byte, so "abc" gives 4.
        return valueExtractor.visitString(type, data).length() + 1;
    }
    
    @Override
    public Integer visitPassword(TmplPasswordFieldTypeDto type, DataRecordItem data) {
        // A password is sized exactly like a string.
        return visitString(type, data);
    }
    
    @Override
    public Integer visitByteArray(TmplByteArrayFieldTypeDto type, DataRecordItem data) {
        return valueExtractor.visitByteArray(type, data).length;
    }
    
    @Override
    public Integer visitUInt32Array(TmplUInt32ArrayTypeDto type, DataRecordItem data) {
        long[] lArr = valueExtractor.visitUInt32Array(type, data);
        // Each element takes 4 bytes, so a three-element array gives 12.
        return (lArr.length * 4);
    }
    
    @Override
    public Integer visitIPv4(TmplIPv4FieldTypeDto type, DataRecordItem data) {
        return 4;
    }
    
    @Override
    public Integer visitIPv6(TmplIPv6FieldTypeDto type, DataRecordItem data) {
        return 16;
    }
    
    @Override
    public Integer visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type,
            DataRecordItem data) {
        // The flow label takes a fixed 3 bytes, the same width as the MPLS label below.
        return 3;
    }
    
    @Override
    public Integer visitDate(TmplDateFieldTypeDto type, DataRecordItem data) {
        // A date item makes the calculation fail, so callers must not pass date items here.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Integer visitMac(TmplMacFieldTypeDto type, DataRecordItem data) {
        // A MAC address always takes 6 bytes.
        return 6;
    }
    
    @Override
    public Integer visitMplsLabel(TmplMplsLabelFieldTypeDto type, DataRecordItem data) {
        return 3;
    }
    
    @Override
    public Integer visitAppTag(TmplAppTagFieldTypeDto type, DataRecordItem data) {
        return data.getLength();
    }

    @Override
    public Integer visitFieldFormat(TmplFieldFormatTypeDto type,
            DataRecordItem data) {
        // As with number and app-tag items, the item's declared length is returned unchanged.
        return data.getLength();
    }
}
