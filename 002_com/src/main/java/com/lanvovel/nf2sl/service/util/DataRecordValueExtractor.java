/*
 * Turns the text of a data record item into the typed value that its field type names. Each visit
 * method trims the text (strings excepted), parses it, checks it against the type's limits and
 * often against the item's byte length, and returns the value or throws IllegalArgumentException.
 * The single instance holds no state and is shared through getInstance. matchTypeAndLength
 * separately sets the lengths of template fields. The item length the visits use comes from
 * DataRecordItem.getLength, where null counts as 0 and turns the size check off.
 */
package com.lanvovel.nf2sl.service.util;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.FieldFormat;
import com.lanvovel.nf2sl.data.dto.IFieldTypeVisitor;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplAppTagFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplBigIntFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplByteArrayFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDateFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldFormatTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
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
import com.lanvovel.nf2sl.service.entity.ApplicationTag;
import com.lanvovel.nf2sl.service.entity.IPv6FlowLabel;
import com.lanvovel.nf2sl.service.entity.MacAddress;
import com.lanvovel.nf2sl.service.entity.MplsLabel;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.LocalDate;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the text of a data record item into the value of its field type. Unlike binary data
 * received from the server, user text may be anything, so every value is checked against the type
 * (ranges, pattern) and the item length; a wrong value throws IllegalArgumentException.
 * <p>
 * Numbers are unsigned within their length: 1, 2 and 4 byte items hold 0 to 255, 65535 and
 * 4294967295. Byte arrays are written "1|2|255", unsigned 32-bit arrays "1/2/3".
 */
public class DataRecordValueExtractor implements IFieldTypeVisitor<Object, DataRecordItem> {

    /**
     * The class has no instance fields, so one instance can serve every caller.
     */
    private static final DataRecordValueExtractor instance = new DataRecordValueExtractor();

    public static DataRecordValueExtractor getInstance() {
        return instance;
    }

    private DataRecordValueExtractor() {
    }

    /**
     * Fixed-size types get their own size as item length; other fields without a length take the
     * length of their field definition.
     */
    public void matchTypeAndLength(Collection<TemplateField> fields) {
        for (TemplateField f : fields) {
            // A fixed-size type replaces any length already set, e.g. an IPv4 field gets 4 even if
            // it held 8.
            int fixed = fixedLength(f.getField().getType());
            if (fixed > 0) {
                f.setLength(fixed);
            } else if (f.getLength() == 0) {
                // Only a length of 0 counts as unset; a field that already has its own length
                // keeps it.
                f.setLength(f.getField().getLength());
            }
        }
    }

    @Override
    public Long visitNumber(TmplNumberFieldTypeDto type, DataRecordItem data) {
        // Empty text makes the parse below throw NumberFormatException, which is an
        // IllegalArgumentException.
        String s = text(data);
        long v;
        if (type instanceof TmplUint64FieldTypeDto) {
            // Accepts up to 18446744073709551615; values above Long.MAX_VALUE become negative
            // longs, which is why the range check compares unsigned.
            v = Long.parseUnsignedLong(s);
            if (Long.compareUnsigned(v, type.getMinValue()) < 0 || Long.compareUnsigned(v, type.getMaxValue()) > 0) {
                throw outOfRange(s, Long.toUnsignedString(type.getMinValue()), Long.toUnsignedString(type.getMaxValue()));
            }
        } else {
            v = Long.parseLong(s);
            checkRange(s, v, type.getMinValue(), type.getMaxValue());
        }
        int length = length(data);
        // Only 1 to 7 byte items are limited to 0 .. 2^(8*length)-1, e.g. length 2 accepts 65535
        // but rejects 65536 and -1; an 8-byte length is skipped, where 1L << 64 would wrap to 1.
        if (length > 0 && length < 8 && (v < 0 || v >= 1L << (8 * length))) {
            throw new IllegalArgumentException("Value " + s + " doesn't fit " + length + " byte(s)");
        }
        return v;
    }

    @Override
    public Long visitDuration(TmplDurationFieldTypeDto type, DataRecordItem data) {
        String s = text(data);
        // Limits are compared in seconds, and the message shows them as duration text.
        long v = TimeUtils.parseDurationSeconds(s);
        if (v < type.getMinValue() || v > type.getMaxValue()) {
            throw outOfRange(s, TimeUtils.formatDuration(type.getMinValue()), TimeUtils.formatDuration(type.getMaxValue()));
        }
        return v;
    }

    @Override
    public BigInteger visitBigInteger(TmplBigIntFieldTypeDto type, DataRecordItem data) {
        String s = text(data);
        BigInteger v = new BigInteger(s);
        // Either bound may be null and is then not checked; String.valueOf shows a missing bound
        // as "null" in the message.
        if ((type.getMinValue() != null && v.compareTo(type.getMinValue()) < 0)
                || (type.getMaxValue() != null && v.compareTo(type.getMaxValue()) > 0)) {
            throw outOfRange(s, String.valueOf(type.getMinValue()), String.valueOf(type.getMaxValue()));
        }
        int length = length(data);
        // Any positive length rules out negatives, and the bits must fit the bytes: length 1
        // accepts 255 (8 bits) but not 256 (9 bits); unlike visitNumber there is no upper bound on
        // length.
        if (length > 0 && (v.signum() < 0 || v.bitLength() > 8 * length)) {
            throw new IllegalArgumentException("Value " + s + " doesn't fit " + length + " byte(s)");
        }
        return v;
    }

    /**
     * The value untrimmed; it must match the type's pattern when there is one.
     */
    @Override
    public String visitString(TmplStringFieldTypeDto type, DataRecordItem data) {
        // Null becomes empty text but nothing is trimmed, so spaces must match the pattern too;
        // String.matches requires the whole text to match.
        String s = StringUtils.defaultString(data.value);
        if (StringUtils.isNotEmpty(type.getRegexp()) && !s.matches(type.getRegexp())) {
            throw new IllegalArgumentException("Value doesn't match " + type.getRegexp());
        }
        return s;
    }

    /**
     * The ASCII bytes of the password.
     */
    @Override
    public byte[] visitPassword(TmplPasswordFieldTypeDto type, DataRecordItem data) {
        return ASCIIUtils.encode(StringUtils.defaultString(data.value));
    }

    @Override
    public byte[] visitByteArray(TmplByteArrayFieldTypeDto type, DataRecordItem data) {
        String s = text(data);
        // Empty text gives an empty array, because splitting "" would give one empty part that
        // fails parsing; limit -1 keeps trailing empty parts, so "1|2|" fails instead of losing
        // its last part.
        String[] parts = s.isEmpty() ? new String[0] : s.split("\\|", -1);
        byte[] arr = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int b = Integer.parseInt(parts[i].trim());
            // Checked on the int before the cast, since (byte) would wrap 256 to 0 without error.
            if (b < 0 || b > 0xFF) {
                throw new IllegalArgumentException("Byte value out of range 0..255: " + parts[i]);
            }
            arr[i] = (byte) b;
        }
        int length = length(data);
        // Fewer bytes than the length are accepted; only a longer array fails, e.g. "1|2|3" for a
        // 2-byte item.
        if (length > 0 && arr.length > length) {
            throw new IllegalArgumentException("More than " + length + " bytes: " + s);
        }
        return arr;
    }

    @Override
    public long[] visitUInt32Array(TmplUInt32ArrayTypeDto type, DataRecordItem data) {
        String s = text(data);
        String[] parts = s.isEmpty() ? new String[0] : s.split("/", -1);
        long[] arr = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // parseUnsignedInt accepts 0..4294967295 and rejects a minus sign; widening to long
            // keeps the value unsigned.
            arr[i] = Integer.toUnsignedLong(Integer.parseUnsignedInt(parts[i].trim()));
        }
        int length = length(data);
        // Each value takes 4 bytes, so a 10-byte item holds 2 values and a third fails (12 > 10);
        // the message rounds 10/4 down to 2.
        if (length > 0 && arr.length * 4 > length) {
            throw new IllegalArgumentException("More than " + length / 4 + " values: " + s);
        }
        return arr;
    }

    @Override
    public byte[] visitIPv4(TmplIPv4FieldTypeDto type, DataRecordItem data) {
        // forString takes only IP literals, with no host name lookup, and throws
        // IllegalArgumentException for anything else; an IPv6 literal gets past it and is rejected
        // below.
        InetAddress addr = InetAddresses.forString(text(data));
        if (!(addr instanceof Inet4Address)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + data.value);
        }
        return addr.getAddress();
    }

    /**
     * 16 bytes; an IPv4 address gives its IPv4-mapped IPv6 address.
     */
    @Override
    public byte[] visitIPv6(TmplIPv6FieldTypeDto type, DataRecordItem data) {
        // Goes through the 128-bit form, so IPv4 text also yields 16 bytes.
        return InetAddressUtils.ip6StringToInt128(text(data)).toByteArray();
    }

    @Override
    public IPv6FlowLabel visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, DataRecordItem data) {
        return IPv6FlowLabel.valueOf(text(data));
    }

    /**
     * ISO date, e.g. 2024-05-01.
     */
    @Override
    public LocalDate visitDate(TmplDateFieldTypeDto type, DataRecordItem data) {
        // A malformed date throws java.time's DateTimeParseException.
        return LocalDate.parse(text(data));
    }

    @Override
    public MacAddress visitMac(TmplMacFieldTypeDto type, DataRecordItem data) {
        return MacAddress.valueOf(text(data));
    }

    @Override
    public MplsLabel visitMplsLabel(TmplMplsLabelFieldTypeDto type, DataRecordItem data) {
        MplsLabel lbl = MplsLabel.valueOf(text(data));
        // Each part is checked only against its own maximum; the message states the range as
        // label/exp/S, with 0/0/0 as the lower end.
        if (lbl.getLabelValue() > type.getMaxLabelValue() || lbl.getExpValue() > type.getMaxExpValue()
                || lbl.getSValue() > type.getMaxSValue()) {
            throw outOfRange(data.value, "0/0/0",
                    type.getMaxLabelValue() + "/" + type.getMaxExpValue() + "/" + type.getMaxSValue());
        }
        return lbl;
    }

    @Override
    public ApplicationTag visitAppTag(TmplAppTagFieldTypeDto type, DataRecordItem data) {
        // The item length is passed on, with 0 when the item has none.
        return ApplicationTag.valueOf(text(data), length(data));
    }

    /**
     * A format name or id, e.g. "FMT_UNKNOWN" or "0".
     */
    @Override
    public FieldFormat visitFieldFormat(TmplFieldFormatTypeDto type, DataRecordItem data) {
        String s = text(data);
        // Names match ignoring case, but an id must match its exact decimal text, so "00" does not
        // find id 0.
        for (FieldFormat f : FieldFormat.values()) {
            if (f.name().equalsIgnoreCase(s) || String.valueOf(f.getId()).equals(s)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown field format: " + s);
    }

    private static String text(DataRecordItem data) {
        // Null becomes empty text, and surrounding whitespace is removed before parsing.
        return StringUtils.trimToEmpty(data.value);
    }

    private static int length(DataRecordItem data) {
        Integer length = data.getLength();
        // 0 stands for no known length, which the size checks above treat as no limit.
        return length != null ? length : 0;
    }

    private static void checkRange(String s, long v, long min, long max) {
        if (v < min || v > max) {
            throw outOfRange(s, String.valueOf(min), String.valueOf(max));
        }
    }

    /**
     * Returned rather than thrown, so callers write throw outOfRange(...) and the compiler sees
     * the branch end.
     */
    private static IllegalArgumentException outOfRange(String value, String min, String max) {
        return new IllegalArgumentException("Value " + value + " is out of range " + min + " .. " + max);
    }

    private static int fixedLength(TmplFieldTypeDto type) {
        // Byte sizes of the fixed-size types; every other type gets 0 and keeps or inherits a
        // length in matchTypeAndLength.
        if (type instanceof TmplIPv4FieldTypeDto) {
            return 4;
        } else if (type instanceof TmplIPv6FieldTypeDto) {
            return 16;
        } else if (type instanceof TmplMacFieldTypeDto) {
            return 6;
        } else if (type instanceof TmplIPv6FlowLabelFieldTypeDto || type instanceof TmplMplsLabelFieldTypeDto) {
            return 3;
        }
        return 0;
    }
}
