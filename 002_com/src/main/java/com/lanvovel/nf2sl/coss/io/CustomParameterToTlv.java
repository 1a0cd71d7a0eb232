/*
 * Turns a custom parameter into a TLV section that carries its id, a type code and its value,
 * choosing the value encoding by the parameter's field-type DTO through the visitor callbacks.
 * Only number, duration, string and password types yield a section; every other visit throws
 * UnsupportedOperationException, so callers must pass only those four kinds. Each supported visit
 * builds the same three-TLV shape and hands it to toSection, which wraps it under tag 203.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.coss.io.tlv.UInt16TlvObject;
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
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.TimeUtils;

import java.util.Arrays;

/**
 * Converts custom parameters into parameter TLV sections (id, type, value).
 */
public class CustomParameterToTlv implements IFieldTypeVisitor<TlvSectionObject, CustomParameter> {
    
    @Override
    public TlvSectionObject visitNumber(TmplNumberFieldTypeDto type, CustomParameter param) {
        // The parameter id always goes under tag 204, whatever the field type.
        TlvObject<?> paramId = new UInt16TlvObject(204, param.getId());
        // Type code 1 under tag 205 marks a number; the value then follows under tag 206.
        TlvObject<?> paramType = new UInt16TlvObject(205, 1);
        // The string value must parse as a signed 32-bit decimal integer: "42" becomes 42, while
        // "abc", "" or a value above 2147483647 makes Integer.parseInt throw NumberFormatException
        // out of this visitor.
        TlvObject<?> paramValue = new Int32TlvObject(206, Integer.parseInt(param.getValue()));
        return toSection(paramId, paramType, paramValue);
    }

    @Override
    public TlvSectionObject visitDuration(TmplDurationFieldTypeDto type, CustomParameter param) {
        TlvObject<?> paramId = new UInt16TlvObject(204, param.getId());
        // Type code 3 marks a duration, and the value uses tag 227 rather than the number tag 206.
        TlvObject<?> paramType = new UInt16TlvObject(205, 3);
        // The text is first converted to seconds by TimeUtils, then narrowed with a cast to int
        // before it is stored as a 32-bit TLV.
        TlvObject<?> paramValue = new Int32TlvObject(227, (int)TimeUtils.parseDurationSeconds(param.getValue()));
        return toSection(paramId, paramType, paramValue);
    }

    @Override
    public TlvSectionObject visitBigInteger(TmplBigIntFieldTypeDto type, CustomParameter data) {
        // Big-integer parameters have no TLV mapping here.
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitString(TmplStringFieldTypeDto type, CustomParameter param) {
        TlvObject<?> paramId = new UInt16TlvObject(204, param.getId());
        // Type code 2 marks a string, with the text carried under tag 207.
        TlvObject<?> paramType = new UInt16TlvObject(205, 2);
        TlvObject<?> paramValue = new StringTlvObject(207, param.getValue());
        return toSection(paramId, paramType, paramValue);
    }

    @Override
    public TlvSectionObject visitPassword(TmplPasswordFieldTypeDto type, CustomParameter data) {
        // Passwords produce exactly the same section as strings: type code 2 and the value as text
        // under tag 207.
        return visitString(type, data);
    }

    @Override
    public TlvSectionObject visitByteArray(TmplByteArrayFieldTypeDto type, CustomParameter data) {
        // Each remaining field type throws in the same way, so adding support means building its
        // own id, type and value TLVs as above.
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitUInt32Array(TmplUInt32ArrayTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitIPv4(TmplIPv4FieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitIPv6(TmplIPv6FieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitDate(TmplDateFieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitMac(TmplMacFieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitMplsLabel(TmplMplsLabelFieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitAppTag(TmplAppTagFieldTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlvSectionObject visitFieldFormat(TmplFieldFormatTypeDto type, CustomParameter data) {
        throw new UnsupportedOperationException();
    }
    
    // wraps the parameter TLVs into a parameter info section
    private TlvSectionObject toSection(TlvObject<?>... tlvs) {
        // Arrays.asList keeps the argument order, so the section always lists id, then type, then
        // value, over a fixed-size list.
        return new TlvSectionObject(203, Arrays.asList(tlvs));
    }
}
