/*
 * Produces a short human-readable sample or value-range string for each template field type, using
 * one visitor method per type. Callers dispatch through IFieldTypeVisitor with one shared
 * instance. The Integer argument is an optional length that only the byte-array, UInt32-array and
 * app-tag methods read. Numeric types report "min -- max" from their DTO, and most others return
 * fixed example text.
 */
package com.lanvovel.nf2sl.service.util;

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
import com.lanvovel.nf2sl.data.dto.TmplUint64FieldTypeDto;

/**
 * IPFIX element format description generator.
 */
public class DataRecordGenerator implements IFieldTypeVisitor<String, Integer> {

    /**
     * The class has no fields, so one eagerly built instance is shared by every caller.
     */
    private static final DataRecordGenerator instance = new DataRecordGenerator();

    private DataRecordGenerator() {
    }

    public static DataRecordGenerator getInstance() {
        return instance;
    }

    @Override
    public String visitNumber(TmplNumberFieldTypeDto type, Integer data) {
        return type.getMinValue() + " -- " + type.getMaxValue();
    }

    @Override
    public String visitUint64(TmplUint64FieldTypeDto type, Integer data) {
        // Prints the bounds as unsigned values, so a stored -1L appears as 18446744073709551615
        // instead of a negative number.
        return Long.toUnsignedString(type.getMinValue()) + " -- " + Long.toUnsignedString(type.getMaxValue());
    }

    @Override
    public String visitDuration(TmplDurationFieldTypeDto type, Integer data) {
        return "Nd Nh Nm Ns";
    }

    @Override
    public String visitBigInteger(TmplBigIntFieldTypeDto type, Integer data) {
        return type.getMinValue() + " -- " + type.getMaxValue();
    }

    @Override
    public String visitString(TmplStringFieldTypeDto type, Integer data) {
        return "string value";
    }

    @Override
    public String visitPassword(TmplPasswordFieldTypeDto type, Integer data) {
        return "password";
    }

    @Override
    public String visitByteArray(TmplByteArrayFieldTypeDto type, Integer length) {
        // A non-null length overrides the type's own length. The bytes are filled with 0, 1, 2 and
        // so on, so a length of 3 encodes bytes 0, 1 and 2 joined by '|'. Values past 127 wrap
        // when cast to byte.
        byte[] arr = new byte[length != null ? length : type.getLength()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) i;
        }
        return ByteUtils.encodeSeparatedByteArray(arr, '|', 10);
    }

    @Override
    public String visitUInt32Array(TmplUInt32ArrayTypeDto type, Integer length) {
        // Falls back to three elements when no length is given, producing the values 0, 1 and 2
        // joined by '/'.
        long[] arr = new long[length != null ? length : 3];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = i;
        }
        return ByteUtils.encodeSeparatedUInt32Array(arr, '/', 10);
    }

    @Override
    public String visitIPv4(TmplIPv4FieldTypeDto type, Integer data) {
        return "255.255.255.255";
    }

    @Override
    public String visitIPv6(TmplIPv6FieldTypeDto type, Integer data) {
        return "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff";
    }

    @Override
    public String visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, Integer data) {
        // 1048575 is 2^20 - 1, the largest 20-bit IPv6 flow label.
        return "0 -- 1048575";
    }

    @Override
    public String visitDate(TmplDateFieldTypeDto type, Integer data) {
        return "";
    }

    @Override
    public String visitMac(TmplMacFieldTypeDto type, Integer data) {
        return "1A:FF:01:00:91:BC";
    }

    @Override
    public String visitMplsLabel(TmplMplsLabelFieldTypeDto type, Integer data) {
        // Joins the maximum label, EXP and S values with '/'.
        return type.getMaxLabelValue() + "/" + type.getMaxExpValue() + "/" + type.getMaxSValue();
    }

    @Override
    public String visitAppTag(TmplAppTagFieldTypeDto type, Integer length) {
        // The length is unboxed here, so it must not be null. Shifting all ones left by
        // 8*(length-1) and inverting leaves the low 8*(length-1) bits set. For example, length 3
        // shifts by 16, giving 0xFFFF and the string "255/65535".
        return "255/" + ~(0xff_ff_ff_ff_ff_ff_ff_ffL << (8 * (length - 1)));
    }

    @Override
    public String visitFieldFormat(TmplFieldFormatTypeDto type, Integer data) {
        // Reports the name of the unknown-format constant, whatever the type holds.
        return FieldFormat.FMT_UNKNOWN.toString();
    }
}
