/*
 * Converts one DataRecordItem into a TLV section by acting as a field-type visitor. Each visit
 * method first gets the typed value from the shared DataRecordValueExtractor, then wraps it in a
 * TLV object whose tag marks the kind of value, and passes that to toSection. toSection nests the
 * value with the field id and the item's length, so every supported type produces the same
 * three-part section. The class is a singleton reached through getInstance and holds no mutable
 * state. Number widths come from the item's declared length, not from the value.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.io.tlv.AppTagTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.IPv6FlowLabelTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.MacAddrTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.MplsLabelTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.PasswordTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.coss.io.tlv.UByteTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.UInt16TlvObject;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.FieldFormat;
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
import com.lanvovel.nf2sl.service.entity.ApplicationTag;
import com.lanvovel.nf2sl.service.entity.IPv6FlowLabel;
import com.lanvovel.nf2sl.service.entity.MacAddress;
import com.lanvovel.nf2sl.service.entity.MplsLabel;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.DataRecordValueExtractor;

import java.math.BigInteger;

import org.apache.commons.lang.NotImplementedException;

public class DataRecordItemToTlv implements IFieldTypeVisitor<TlvSectionObject, DataRecordItem> {
    /**
     * The raw bytes are decoded by this extractor; each visit method calls the extractor method of
     * the same name before it builds any TLV.
     */
    private final DataRecordValueExtractor valueExtractor = DataRecordValueExtractor.getInstance();
    /**
     * The constructor is private, so getInstance is the only way to reach the converter.
     */
    private static final DataRecordItemToTlv instance = new DataRecordItemToTlv();
    
    public static DataRecordItemToTlv getInstance() {
        return instance;
    }
    
    private DataRecordItemToTlv() {
    }

    public DataRecordValueExtractor getValueExtractor() {
        return valueExtractor;
    }
    /**
     * The item's length picks the TLV width: lengths 1, 2, 4 and 8 map to tags 1001 to 1004, and
     * any other length raises NfiException. For widths up to 4 the Long is narrowed with intValue,
     * so a 4-byte value of 4294967295 becomes -1 in the Int32 TLV but keeps the same 32 bits.
     */
    @Override
    public TlvSectionObject visitNumber(TmplNumberFieldTypeDto type, DataRecordItem data) {
        Long num = valueExtractor.visitNumber(type, data);
        TlvObject<?> tlvItem;
        
        switch (data.getLength()) {
        case 1:
            tlvItem = new UByteTlvObject(1001, num.intValue());
            break;
        case 2:
            tlvItem = new UInt16TlvObject(1002, num.intValue());
            break;
        case 4:
            tlvItem = new Int32TlvObject(1003, num.intValue());
            break;
        case 8:
            tlvItem = new Int64TlvObject(1004, num);
            break;
        default:
            throw new NfiException("Unexpected number size: " + data);
        }
        
        return toSection(data, tlvItem);
    }

    @Override
    public TlvSectionObject visitDuration(TmplDurationFieldTypeDto type, DataRecordItem data) {
        throw new NotImplementedException("Duration watch list field is not implemented");
    }

    /**
     * Only an 8-byte field becomes an Int64 (tag 1004), and longValue keeps its low 64 bits. Every
     * other length is sent as the two's-complement bytes from BigInteger.toByteArray under tag
     * 1011. That array's size follows the value, not the field length: for example 255 gives the
     * two bytes 0x00 0xFF.
     */
    @Override
    public TlvSectionObject visitBigInteger(TmplBigIntFieldTypeDto type, DataRecordItem data) {
        BigInteger num = valueExtractor.visitBigInteger(type, data);
        TlvObject<?> tlvItem; 
        
        switch (data.getLength()) {
        case 8:
            tlvItem = new Int64TlvObject(1004, num.longValue());
            break;
        default:
            tlvItem = new ByteArrayTlvObject(1011, num.toByteArray());
            break;
        }
        
        return toSection(data, tlvItem);
    }

    @Override
    public TlvSectionObject visitString(TmplStringFieldTypeDto type, DataRecordItem data) {
        String str = valueExtractor.visitString(type, data);
        TlvObject<?> value = new StringTlvObject(1010, str);
        return toSection(data, value);
    }

    /**
     * The extracted password stays a byte array and gets its own TLV class; it is never turned
     * into a String.
     */
    @Override
    public TlvSectionObject visitPassword(TmplPasswordFieldTypeDto type, DataRecordItem data) {
        byte[] pwd = valueExtractor.visitPassword(type, data);
        TlvObject<?> value = new PasswordTlvObject(1010, pwd);
        return toSection(data, value);
    }

    @Override
    public TlvSectionObject visitByteArray(TmplByteArrayFieldTypeDto type, DataRecordItem data) {
        byte[] arr = valueExtractor.visitByteArray(type, data);
        TlvObject<?> value = new ByteArrayTlvObject(1011, arr);
        return toSection(data, value);
    }

    /**
     * Packs each unsigned 32-bit value into four consecutive bytes of one array, sent under tag
     * 1011. For 3 values the array is 12 bytes, and value i fills bytes 4i to 4i+3.
     */
    @Override
    public TlvSectionObject visitUInt32Array(TmplUInt32ArrayTypeDto type, DataRecordItem data) {
        long[] lArr = valueExtractor.visitUInt32Array(type, data);
        byte[] bArr = new byte[lArr.length * 4];
        for (int i = 0; i < lArr.length; i++) {
            // The cast keeps the low 32 bits, so a value above Integer.MAX_VALUE such as
            // 4294967295 still copies as the same four bytes.
            System.arraycopy(ByteUtils.intToByteArray((int) lArr[i]), 0, bArr, i * 4, 4);
        }
        TlvObject<?> value = new ByteArrayTlvObject(1011, bArr);
        return toSection(data, value);
    }

    /**
     * IPv4 and IPv6 addresses both travel as raw byte arrays and differ only by tag, 1005 versus
     * 1006.
     */
    @Override
    public TlvSectionObject visitIPv4(TmplIPv4FieldTypeDto type, DataRecordItem data) {
        byte[] addr = valueExtractor.visitIPv4(type, data);
        TlvObject<?> value = new ByteArrayTlvObject(1005, addr);
        return toSection(data, value);
    }

    @Override
    public TlvSectionObject visitIPv6(TmplIPv6FieldTypeDto type, DataRecordItem data) {
        byte[] addr = valueExtractor.visitIPv6(type, data);
        TlvObject<?> value = new ByteArrayTlvObject(1006, addr);
        return toSection(data, value);
    }

    /**
     * Flow label, MAC, MPLS label and application tag values keep their entity objects, and each
     * goes into its own TLV class under tags 1007, 1008, 1009 and 1012.
     */
    @Override
    public TlvSectionObject visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, DataRecordItem data) {
        IPv6FlowLabel lbl = valueExtractor.visitIPv6FlowLabel(type, data);
        TlvObject<?> value = new IPv6FlowLabelTlvObject(1007, lbl);
        return toSection(data, value);
    }

     @Override
    public TlvSectionObject visitDate(TmplDateFieldTypeDto type, DataRecordItem data) {
        throw new UnsupportedOperationException();
    }

     @Override
    public TlvSectionObject visitMac(TmplMacFieldTypeDto type, DataRecordItem data) {
        MacAddress mac = valueExtractor.visitMac(type, data);
        TlvObject<?> value = new MacAddrTlvObject(1008, mac);
        return toSection(data, value);
    }

     @Override
    public TlvSectionObject visitMplsLabel(TmplMplsLabelFieldTypeDto type, DataRecordItem data) {
         MplsLabel mplsLbl = valueExtractor.visitMplsLabel(type, data);
         TlvObject<?> value = new MplsLabelTlvObject(1009, mplsLbl);
         return toSection(data, value);
    }

     @Override
    public TlvSectionObject visitAppTag(TmplAppTagFieldTypeDto type, DataRecordItem data) {
         ApplicationTag appTag = valueExtractor.visitAppTag(type, data);
         TlvObject<?> value = new AppTagTlvObject(1012, appTag);
         return toSection(data, value);
    }

     /**
      * The format is sent as its numeric id in a 16-bit TLV under tag 1002, the same tag
      * visitNumber uses for 2-byte numbers.
      */
     @Override
    public TlvSectionObject visitFieldFormat(TmplFieldFormatTypeDto type, DataRecordItem data) {
         FieldFormat fmt = valueExtractor.visitFieldFormat(type, data);
         TlvObject<?> value = new UInt16TlvObject(1002, fmt.getId());
         return toSection(data, value);
    }
     
     // Wraps the value together with the field type id and length into a record field section
     private TlvSectionObject toSection(DataRecordItem data, TlvObject<?> value) {
         // The field id is tagged 215 and the length 216, both as 16-bit values; the enclosing
         // section uses tag 214.
         TlvObject<?> nfType = new UInt16TlvObject(215, data.field.getField().getId());
         TlvObject<?> length = new UInt16TlvObject(216, data.getLength());
         return new TlvSectionObject(214, nfType, length, value);
     }
}
