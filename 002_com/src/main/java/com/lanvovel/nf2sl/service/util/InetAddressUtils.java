package com.lanvovel.nf2sl.service.util;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IP address conversions and the subnet and range checks of IP watch lists.
 * <p>
 * Subnet records hold the address in column 0 and the mask in column 1: a prefix length or a
 * dotted (IPv4) or colon (IPv6) mask; "addr/len" in column 0 is accepted as well. Range records
 * hold the first and the last address in columns 0 and 1. Commented (disabled) records are not
 * checked.
 */
public final class InetAddressUtils {

    private static final Log log = LogFactory.getLog(InetAddressUtils.class);

    private static final int SUBNET_IP_IDX = 0;
    private static final int SUBNET_MASK_IDX = 1;
    private static final int RANGE_START_IDX = 0;
    private static final int RANGE_END_IDX = 1;

    private InetAddressUtils() {
    }

    public static boolean isValidPort(int port) {
        return port > 0 && port <= 0xFFFF;
    }

    /**
     * @throws IllegalArgumentException if s is not an IPv4 literal
     */
    public static int ip4StringToInt(String s) {
        InetAddress addr = InetAddresses.forString(s.trim());
        if (!(addr instanceof Inet4Address)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + s);
        }
        return InetAddresses.coerceToInteger(addr);
    }

    public static String ip4ToString(int ip) {
        return InetAddresses.fromInteger(ip).getHostAddress();
    }

    /**
     * An IPv4 literal gives its IPv4-mapped IPv6 address (::ffff:a.b.c.d).
     *
     * @throws IllegalArgumentException if s is not an IP literal
     */
    public static Int128 ip6StringToInt128(String s) {
        byte[] arr = toIPv6Bytes(InetAddresses.forString(s.trim()));
        return new Int128(ByteUtils.byteArrayToLong(arr, 0), ByteUtils.byteArrayToLong(arr, 8));
    }

    /**
     * Compressed IPv6 text; an IPv4-mapped address is written as ::ffff:a.b.c.d.
     */
    public static String ip6ToString(Int128 ip) {
        return ipv6BytesToString(ip.toByteArray());
    }

    /**
     * 16 bytes give the compressed IPv6 text (::ffff:a.b.c.d for an IPv4-mapped address); any other
     * length gives its bytes as colon separated pairs of hex digits.
     */
    public static String ipv6BytesToString(byte[] arr) {
        if (arr.length == 16) {
            try {
                InetAddress addr = InetAddress.getByAddress(arr);
                return addr instanceof Inet4Address ? "::ffff:" + addr.getHostAddress() : InetAddresses.toAddrString(addr);
            } catch (UnknownHostException e) {
                // not reached for 16 bytes
            }
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < arr.length; i += 2) {
            if (i > 0) {
                buf.append(':');
            }
            int word = (arr[i] & 0xFF) << 8 | (i + 1 < arr.length ? arr[i + 1] & 0xFF : 0);
            buf.append(Integer.toHexString(word));
        }
        return buf.toString();
    }

    /**
     * The text stored for an address: dotted IPv4 or compressed IPv6, with no host name lookup.
     */
    public static String encodeAddress(InetAddress addr) {
        return InetAddresses.toAddrString(addr);
    }

    /**
     * Reads the text of encodeAddress; a host name is resolved.
     */
    public static InetAddress decodeAddress(String s) throws UnknownHostException {
        String v = s.trim();
        return InetAddresses.isInetAddress(v) ? InetAddresses.forString(v) : InetAddress.getByName(v);
    }

    /**
     * The name of this host; the HOSTNAME or COMPUTERNAME variable, or "localhost", when it can't
     * be resolved.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("Local host name can't be resolved: " + e.getMessage());
            String name = StringUtils.defaultIfBlank(System.getenv("HOSTNAME"), System.getenv("COMPUTERNAME"));
            return StringUtils.defaultIfBlank(name, "localhost");
        }
    }

    /**
     * True for the wildcard and loopback addresses and for the addresses of this host's interfaces.
     */
    public static boolean isLocalAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            log.warn("Network interfaces can't be read: " + e.getMessage());
            return false;
        }
    }

    /**
     * The IPv4 broadcast addresses of the interfaces that are up; empty when the interfaces can't
     * be read.
     */
    public static Collection<InetAddress> getBroadcastAddresses() {
        Collection<InetAddress> res = new LinkedHashSet<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp()) {
                    for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                        if (ia.getBroadcast() != null) {
                            res.add(ia.getBroadcast());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("Network interfaces can't be read: " + e.getMessage());
        }
        return res;
    }

    public static void validateIPv4Subnets(DataSetDto ds) throws WatchListException {
        validateIPv4Subnets(ds.getDataRecords());
    }

    /**
     * Every subnet must be well formed and no subnet may occur twice (compared after masking).
     */
    public static void validateIPv4Subnets(List<DataRecordDto> records) throws WatchListException {
        validateSubnets(records, 32);
    }

    public static void validateIPv6Subnets(DataSetDto ds) throws WatchListException {
        validateIPv6Subnets(ds.getDataRecords());
    }

    /**
     * Every subnet must be well formed and no subnet may occur twice (compared after masking).
     */
    public static void validateIPv6Subnets(List<DataRecordDto> records) throws WatchListException {
        validateSubnets(records, 128);
    }

    /**
     * Ranges of unsigned 32-bit integers written in decimal, e.g. "16777216" for 1.0.0.0. Each
     * range must not end before it starts, and ranges must not overlap.
     */
    public static void validateIPv4IntRanges(DataSetDto ds) throws WatchListException {
        validateRanges(ds.getDataRecords(), s -> Integer.toUnsignedLong(Integer.parseUnsignedInt(s)));
    }

    /**
     * Ranges of dotted IPv4 addresses. Each range must not end before it starts, and ranges must
     * not overlap.
     */
    public static void validateIPv4Ranges(DataSetDto ds) throws WatchListException {
        validateRanges(ds.getDataRecords(), s -> Integer.toUnsignedLong(ip4StringToInt(s)));
    }

    private static void validateSubnets(List<DataRecordDto> records, int bits) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        Map<String, String> subnets = new HashMap<>();
        for (DataRecordDto rec : records) {
            if (rec.isComment()) {
                continue;
            }
            String subnet = rec.getValue(SUBNET_IP_IDX);
            int slash = subnet.indexOf('/');
            if (slash < 0) {
                subnet += '/' + rec.getValue(SUBNET_MASK_IDX);
                slash = subnet.lastIndexOf('/');
            }
            String ip = subnet.substring(0, slash);
            String mask = subnet.substring(slash + 1);
            String key;
            try {
                key = toNetwork(ip.trim(), mask.trim(), bits);
            } catch (IllegalArgumentException e) {
                throw new WatchListException("Invalid subnet " + subnet + ": " + e.getMessage());
            }
            String prev = subnets.put(key, subnet);
            if (prev != null) {
                throw new WatchListException("Duplicate subnet: " + prev + " and " + subnet);
            }
        }
    }

    /**
     * @return "network/prefix length" of the subnet
     */
    private static String toNetwork(String ip, String mask, int bits) {
        InetAddress addr = InetAddresses.forString(ip);
        // an IPv6 field holds an IPv4-mapped address as a.b.c.d
        byte[] arr = bits == 128 ? toIPv6Bytes(addr) : addr.getAddress();
        if (arr.length * 8 != bits) {
            throw new IllegalArgumentException(bits == 32 ? "IPv4 address expected" : "IPv6 address expected");
        }
        int prefix;
        if (mask.indexOf('.') >= 0 || mask.indexOf(':') >= 0) {
            byte[] m = InetAddresses.forString(mask).getAddress();
            if (m.length != arr.length) {
                throw new IllegalArgumentException("mask and address differ in size");
            }
            BigInteger v = new BigInteger(1, m);
            prefix = v.bitCount();
            // contiguous: the mask equals its prefix length
            if (!v.equals(prefixMask(prefix, bits))) {
                throw new IllegalArgumentException("non-contiguous mask");
            }
        } else {
            prefix = Integer.parseInt(mask);
            if (prefix < 0 || prefix > bits) {
                throw new IllegalArgumentException("prefix length out of range 0.." + bits);
            }
        }
        BigInteger network = new BigInteger(1, arr).and(prefixMask(prefix, bits));
        return network.toString(16) + '/' + prefix;
    }

    private static BigInteger prefixMask(int prefix, int bits) {
        BigInteger all = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
        return all.xor(BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE));
    }

    private static void validateRanges(List<DataRecordDto> records, ToLongFunction<String> parser) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<long[]> ranges = new ArrayList<>(records.size());
        for (DataRecordDto rec : records) {
            if (rec.isComment()) {
                continue;
            }
            String start = rec.getValue(RANGE_START_IDX);
            String end = rec.getValue(RANGE_END_IDX);
            long[] r;
            try {
                r = new long[] {parser.applyAsLong(start.trim()), parser.applyAsLong(end.trim())};
            } catch (IllegalArgumentException e) {
                throw new WatchListException("Invalid IP range " + start + " - " + end + ": " + e.getMessage());
            }
            if (r[0] > r[1]) {
                throw new WatchListException("IP range ends before it starts: " + start + " - " + end);
            }
            ranges.add(r);
        }
        ranges.sort(Comparator.comparingLong(r -> r[0]));
        for (int i = 1; i < ranges.size(); i++) {
            long[] prev = ranges.get(i - 1);
            long[] cur = ranges.get(i);
            if (cur[0] <= prev[1]) {
                throw new WatchListException("Overlapping IP ranges: " + rangeToString(prev) + " and " + rangeToString(cur));
            }
        }
    }

    private static String rangeToString(long[] r) {
        return ip4ToString((int) r[0]) + " - " + ip4ToString((int) r[1]);
    }

    private static byte[] toIPv6Bytes(InetAddress addr) {
        byte[] arr = addr.getAddress();
        if (arr.length == 16) {
            return arr;
        }
        byte[] res = new byte[16];
        res[10] = (byte) 0xFF;
        res[11] = (byte) 0xFF;
        System.arraycopy(arr, 0, res, 12, 4);
        return res;
    }
}
