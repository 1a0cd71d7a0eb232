/*
 * Tests static helpers of InetAddressUtils, ValidationUtils and CustomParamUtils directly, without
 * the running program. ds turns strings into a data set, one record per string split on commas.
 * rejected runs a check that must throw WatchListException and returns the exception's message.
 * The tests cover subnet, range and uniqueness checks, conversion and ordering of IPv6 addresses
 * as Int128, and how parameter definitions and sent values are merged with stored ones.
 */
package com.lanvovel.nf2sl.service.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.ParameterTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The watch list rules the validators of watch lists and plug-ins call, on records encoded as the
 * program encodes them (a value per column, a leading "@@@" for a disabled record), and the custom
 * parameter updates of packages, rule modules and services.
 */
class WatchListRulesTest {

    private static DataSetDto ds(String... rows) {
        return new DataSetDto(Stream.of(rows).map(r -> new DataRecordDto(r.split(",", -1))).collect(Collectors.toList()));
    }

    private static String rejected(Consumer<DataSetDto> check, String... rows) {
        return assertThrows(WatchListException.class, () -> check.accept(ds(rows))).getMessage();
    }

    @Test
    void ipv4Subnets() {
        Consumer<DataSetDto> check = InetAddressUtils::validateIPv4Subnets;
        // The disabled record repeats the first subnet and still passes; the third row carries its
        // prefix in the address and leaves the mask empty.
        assertDoesNotThrow(() -> check.accept(ds("10.0.0.0,8", "10.1.0.0,255.255.0.0", "10.2.0.0/16,", "@@@10.0.0.0,8")));
        assertTrue(rejected(check, "10.0.0.0,8", "10.9.9.9,255.0.0.0").startsWith("Duplicate subnet"));
        assertTrue(rejected(check, "10.0.0.0,255.0.255.0").contains("non-contiguous mask"));
        assertTrue(rejected(check, "10.0.0.0,33").contains("prefix length out of range"));
        assertTrue(rejected(check, "2001:db8::,32").contains("IPv4 address expected"));
    }

    @Test
    void ipv6Subnets() {
        Consumer<DataSetDto> check = InetAddressUtils::validateIPv6Subnets;
        // an IPv6 field stores ::ffff:a.b.c.d as a.b.c.d (DataRecordItemValidator.visitIPv6)
        assertDoesNotThrow(() -> check.accept(ds("2001:db8::,32", "2001:db9::,ffff:ffff::", "10.0.0.0,104")));
        // Case and zero groups do not matter: 2001:db8:ffff::1 with prefix 32 masks to
        // 2001:db8::/32, as the first row does.
        assertTrue(rejected(check, "2001:DB8:0::,32", "2001:db8:ffff::1,32").startsWith("Duplicate subnet"));
        assertTrue(rejected(check, "::ffff:10.0.0.0,104", "10.0.0.1,104").startsWith("Duplicate subnet"));
        assertTrue(rejected(check, "2001:db8::,129").contains("prefix length out of range"));
    }

    @Test
    void ipv4Ranges() {
        Consumer<DataSetDto> dotted = InetAddressUtils::validateIPv4Ranges;
        // The two ranges touch without overlapping, and listing the higher one first does not
        // matter.
        assertDoesNotThrow(() -> dotted.accept(ds("128.0.0.0,255.255.255.255", "1.0.0.0,127.255.255.255")));
        assertTrue(rejected(dotted, "10.0.0.9,10.0.0.1").startsWith("IP range ends before it starts"));
        // The overlap is found even though an unrelated range lies between the two rows; the
        // earlier-starting range is named first.
        assertTrue(rejected(dotted, "10.0.0.0,10.0.255.255", "200.0.0.0,200.0.0.1", "10.0.1.0,10.0.1.0")
                .startsWith("Overlapping IP ranges: 10.0.0.0 - 10.0.255.255 and 10.0.1.0 - 10.0.1.0"));
        Consumer<DataSetDto> ints = InetAddressUtils::validateIPv4IntRanges;
        assertDoesNotThrow(() -> ints.accept(ds("16777216,16777471", "3221225472,4294967295", "@@@16777216,16777216")));
        // The ranges share only the end value 16777471, yet they count as overlapping, so both
        // ends are inclusive.
        assertTrue(rejected(ints, "16777216,16777471", "16777471,16777472").startsWith("Overlapping IP ranges"));
        // Dotted addresses are refused where the integer form is checked.
        assertTrue(rejected(ints, "1.0.0.0,1.0.0.255").startsWith("Invalid IP range"));
    }

    @Test
    void uniqueness() {
        Consumer<DataSetDto> firstThree = d -> ValidationUtils.validateUniqueRecords(d, 3);
        // Each pair of rows differs in at least one of the first three values; the fourth value is
        // not compared.
        assertDoesNotThrow(() -> firstThree.accept(ds("10.0.0.1,80,6,web", "10.0.0.1,80,17,dns", "10.0.0.1,8,6,web")));
        // The message joins the first three values of the repeated tuple with ", ".
        assertEquals("Duplicate tuple: 10.0.0.1, 80, 6", rejected(firstThree, "10.0.0.1,8,6,x", "10.0.0.1,80,6,web", "10.0.0.1,80,6,www"));
        // A disabled record still takes part in the comparison.
        assertEquals("Duplicate tuple: 10.0.0.1, 80, 6", rejected(firstThree, "@@@10.0.0.1,80,6,x", "10.0.0.1,80,6,web"));
        Consumer<DataSetDto> ips = d -> ValidationUtils.validateIPUniqueness(d, 0);
        assertDoesNotThrow(() -> ips.accept(ds("10.0.0.1,a", "10.0.0.2,a", "::1,a")));
        // The two texts differ, yet they compare as one address.
        assertTrue(rejected(ips, "2001:db8::1,a", "2001:DB8:0:0::1,b").startsWith("Duplicate IP address"));
        assertTrue(rejected(ips, "@@@10.0.0.1,a", "10.0.0.1,b").startsWith("Duplicate IP address"));
        Consumer<DataSetDto> classIds = ValidationUtils::validateClassIDUniqueness;
        assertDoesNotThrow(() -> classIds.accept(ds("1,a", "2,a")));
        // The disabled record still counts, and the message gives the repeated class id.
        assertEquals("Duplicate Class ID: 1", rejected(classIds, "@@@1,a", "1,b"));
    }

    @Test
    void ipv6Int128RoundTripAndOrder() {
        Int128 ip = InetAddressUtils.ip6StringToInt128("2001:DB8:0:0::1");
        // toString gives 32 hex digits with leading zeros, while ip6ToString gives the lower-case
        // compressed form.
        assertEquals("20010db8000000000000000000000001", ip.toString());
        assertEquals("2001:db8::1", InetAddressUtils.ip6ToString(ip));
        assertEquals(InetAddressUtils.ip6StringToInt128("::ffff:1.2.3.4"), InetAddressUtils.ip6StringToInt128("1.2.3.4"));
        // A plain IPv4 address is held as its ::ffff: mapped form and printed that way.
        assertEquals("::ffff:1.2.3.4", InetAddressUtils.ip6ToString(InetAddressUtils.ip6StringToInt128("1.2.3.4")));
        List<String> sorted = Stream.of("8000::", "::8000:0:0:1", "7fff::", "::1").map(InetAddressUtils::ip6StringToInt128)
                .sorted().map(InetAddressUtils::ip6ToString).collect(Collectors.toList());
        // 8000:: sorts after 7fff:: although its top bit is set, so Int128 values compare as
        // unsigned 128-bit numbers.
        assertEquals(List.of("::1", "::8000:0:0:1", "7fff::", "8000::"), sorted);
    }

    private static CustomParameterDto param(int id, BaseType type, Long min, Long max, String value) {
        // The fourth constructor argument is "5"; setValue then sets the value separately.
        CustomParameterDto p = new CustomParameterDto(id, "p" + id, new ParameterTypeDto(type, min, max), "5");
        p.setValue(value);
        return p;
    }

    @Test
    void newParameterDefinitions() {
        List<CustomParameterDto> stored = List.of(param(1, BaseType.NUMBER, 1L, 10L, "7"), param(2, BaseType.STRING, null, null, "x"));
        List<CustomParameterDto> defs = List.of(param(1, BaseType.NUMBER, 1L, 100L, "5"), param(2, BaseType.NUMBER, 1L, 10L, null));
        // The stored value 7 is kept because it fits the widened range 1 to 100. Parameter 2
        // changed from STRING to NUMBER, so its stored "x" is not carried over, and it ends with
        // "5", the constructor's fourth argument.
        CustomParamUtils.updateCustomParameters(defs, stored);
        assertEquals("7", defs.get(0).getValue());
        assertEquals("5", defs.get(1).getValue());
        List<CustomParameterDto> narrower = List.of(param(1, BaseType.NUMBER, 1L, 6L, "5"));
        // Narrowing the maximum to 6 leaves the stored 7 out of range, which throws.
        assertThrows(CustomParameterException.class, () -> CustomParamUtils.updateCustomParameters(narrower, stored));
    }

    private static CustomParameter param(int id, TmplFieldTypeDto type, String value) {
        CustomParameter p = new CustomParameter();
        p.setId(id);
        p.setDescription("p" + id);
        p.setType(type);
        p.setValue(value);
        return p;
    }

    private static List<CustomParameter> params(String number, String password) {
        // A number field ranging from 1 to 100, followed by a password field.
        return new ArrayList<>(List.of(param(1, new TmplNumberFieldTypeDto("n", 1, 100), number),
                param(2, new TmplPasswordFieldTypeDto("p"), password)));
    }

    @Test
    void parameterUpdates() {
        List<String> changes = new ArrayList<>();
        IParamChangeAction onChange = (name, o, n) -> changes.add(name + ":" + o + ">" + n);
        List<CustomParameter> sent = params(" 42 ", "**********");
        // The call returns true and reports one change, "p1:7>42", so surrounding spaces are
        // trimmed. The masked password is replaced by the stored "enc" and reported as no change.
        assertTrue(CustomParamUtils.validateCustomParameters(params("7", "enc"), sent, onChange));
        assertEquals(List.of("p1:7>42"), changes);
        assertEquals("enc", sent.get(1).getValue());
        assertThrows(CustomParameterException.class,
                () -> CustomParamUtils.validateCustomParameters(params("7", "enc"), params("101", "enc"), null));
        List<CustomParameter> reordered = params("7", "enc");
        // Moving the password parameter to the front breaks the position match; this throws
        // IllegalArgumentException, unlike the range failure above.
        reordered.add(0, reordered.remove(1));
        assertThrows(IllegalArgumentException.class,
                () -> CustomParamUtils.validateCustomParameters(params("7", "enc"), reordered, null));
    }
}
