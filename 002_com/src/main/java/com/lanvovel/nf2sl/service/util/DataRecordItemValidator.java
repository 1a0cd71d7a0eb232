/*
 * Checks a user-entered field value against its template field type and returns it as text, with
 * one visit method for each type in the visitor interface. Most methods let the shared
 * DataRecordValueExtractor parse the input, which is expected to reject bad values. They then
 * return the parsed result's string form in place of the raw text. Duration and field-format
 * values are only checked and then returned as entered, with durations trimmed. Passwords are not
 * parsed and must already be in encrypted form. A single eager instance is shared through
 * getInstance.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.IFieldTypeVisitor;
import com.lanvovel.nf2sl.data.dto.TemplateField;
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
import com.lanvovel.nf2sl.service.security.CryptoUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Extract data from DataRecordItem value.
 * Unlike binary data in packet which conforms to field type ranges,
 * user provided value may be anything: incorrect format, wrong length etc.
 * Such data must be validated.
 */
public class DataRecordItemValidator implements IFieldTypeVisitor<String, DataRecordItem> {

    /**
     * Created eagerly; its only state is the extractor reference set in the constructor.
     */
    private static final DataRecordItemValidator instance = new DataRecordItemValidator();
    
    private final DataRecordValueExtractor extractor;
    
    public static DataRecordItemValidator getInstance() {
        return instance;
    }

    private DataRecordItemValidator() {
        extractor = DataRecordValueExtractor.getInstance();
    }
    
    /**
     * In case when size and type are provided separately,
     * make them in sync.
     * @param fields
     */
    public void matchTypeAndLength(Collection<TemplateField> fields) {
        extractor.matchTypeAndLength(fields);
    }
    
    @Override
    public String visitNumber(TmplNumberFieldTypeDto type, DataRecordItem data) {
        // The parsed number's toString form is returned instead of the raw input.
        return extractor.visitNumber(type, data).toString();
    }

    @Override
    public String visitDuration(TmplDurationFieldTypeDto type, DataRecordItem data) {
        // The extractor is called only for its check; its result is discarded.
        extractor.visitDuration(type, data);
        // The entered text itself is kept, with surrounding spaces removed.
        return data.value.trim();
    }

    @Override
    public String visitBigInteger(TmplBigIntFieldTypeDto type, DataRecordItem data) {
        return extractor.visitBigInteger(type, data).toString();
    }

    @Override
    public String visitString(TmplStringFieldTypeDto type, DataRecordItem data) {
        return extractor.visitString(type, data);
    }

    @Override
    public String visitPassword(TmplPasswordFieldTypeDto type, DataRecordItem data) {
        // Null or empty passwords are accepted, but any other value must already be encrypted, so
        // plain text must be encrypted before validation or it is rejected with
        // IllegalArgumentException.
        if (StringUtils.isNotEmpty(data.value) && !CryptoUtils.isEncrypted(data.value)) {
            throw new IllegalArgumentException("Password isn't encrypted");
        }
        return data.value; // encrypted password
    }

    @Override
    public String visitByteArray(TmplByteArrayFieldTypeDto type, DataRecordItem data) {
        byte[] v = extractor.visitByteArray(type, data);
        // The parsed bytes are re-encoded by ByteUtils with '|' between items.
        return ByteUtils.encodeSeparatedByteArray(v, '|', 10);
    }

    @Override
    public String visitUInt32Array(TmplUInt32ArrayTypeDto type, DataRecordItem data) {
        long[] v = extractor.visitUInt32Array(type, data);
        // The parsed values are re-encoded with '/' between items.
        return ByteUtils.encodeSeparatedUInt32Array(v, '/', 10);
    }

    @Override
    public String visitIPv4(TmplIPv4FieldTypeDto type, DataRecordItem data) {
        byte[] v = extractor.visitIPv4(type, data);
        // The address bytes are re-encoded with '.' between them.
        return ByteUtils.encodeSeparatedByteArray(v, '.', 10);
    }

    @Override
    public String visitIPv6(TmplIPv6FieldTypeDto type, DataRecordItem data) {
        byte[] v = extractor.visitIPv6(type, data);
        
        try {
            // getByAddress accepts only 4 or 16 bytes, and turns an IPv4-mapped 16-byte address
            // into an IPv4 address. Otherwise, getHostAddress gives the full uncompressed IPv6
            // form, such as 0:0:0:0:0:0:0:1.
            return InetAddress.getByAddress(v).getHostAddress();
        }
        catch (UnknownHostException e) {
            // Used when getByAddress rejects the byte length.
            return InetAddressUtils.ipv6BytesToString(v);
        }
    }

    @Override
    public String visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, DataRecordItem data) {
        return extractor.visitIPv6FlowLabel(type, data).toString();
    }

    @Override
    public String visitDate(TmplDateFieldTypeDto type, DataRecordItem data) {
        return extractor.visitDate(type, data).toString();
    }

    @Override
    public String visitMac(TmplMacFieldTypeDto type, DataRecordItem data) {
        return extractor.visitMac(type, data).toString();
    }

    @Override
    public String visitMplsLabel(TmplMplsLabelFieldTypeDto type, DataRecordItem data) {
        return extractor.visitMplsLabel(type, data).toString();
    }

    @Override
    public String visitAppTag(TmplAppTagFieldTypeDto type, DataRecordItem data) {
        return extractor.visitAppTag(type, data).toString();
    }

    @Override
    public String visitFieldFormat(TmplFieldFormatTypeDto type, DataRecordItem data) {
        // As with durations, the result is only a check; the raw value is returned untrimmed.
        extractor.visitFieldFormat(type, data);
        return data.value;
    }

}
