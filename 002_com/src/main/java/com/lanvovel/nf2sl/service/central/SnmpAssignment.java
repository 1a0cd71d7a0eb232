package com.lanvovel.nf2sl.service.central;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The input and result types of the SNMP assignment: which peer of a pool polls which device over
 * SNMP, plus helpers to canonicalize device addresses.
 */
public final class SnmpAssignment {

    private SnmpAssignment() {}

    // --- inputs ---

    /** One managed device of a pool. */
    public record Device(
            /** The management address of the device. */
            String mgmtIp,
            /** The addresses seen as its exporter. */
            List<String> expIps,
            /** The groups of the device. */
            List<String> groups,
            /** The row count of the device; never less than 1. */
            int rowCount
    ) {
        public Device {
            // Null lists become empty; List.copyOf makes immutable copies and rejects null
            // elements.
            expIps = expIps != null ? List.copyOf(expIps) : List.of();
            groups = groups != null ? List.copyOf(groups) : List.of();
            // a row count below 1 is raised to 1
            rowCount = Math.max(1, rowCount);
        }
    }

    /** The resolved data of one SNMP OID set. */
    public record OidSet(
            String group,
            int intervalTicks,
            boolean hasScalarOids,
            boolean hasTableOids
    ) {}

    /** A peer of a pool. */
    public record Peer(
            String uuid,
            String ip,
            int weight
    ) {}

    // --- result ---

    public enum Category {
        DUAL,
        SNMP_ONLY,
        NO_OID_SET
    }

    /** The placement of one managed device. */
    public record Placement(
            String mgmtIp,
            String peerUuid,
            Category category,
            double cost,
            String reason
    ) {}

    /** The assignment result of one pool. */
    public static final class PoolResult {

        private final int poolId;
        private final List<Placement> placements;
        private final Map<String, Double> loadByPeer;
        private final Map<String, Double> targetLoadByPeer;
        private final Map<String, Integer> weightByPeer;
        private final List<String> warnings;

        public PoolResult(int poolId, List<Placement> placements, Map<String, Double> loadByPeer,
                List<String> warnings) {
            // Results built this way have empty target-load and weight maps.
            this(poolId, placements, loadByPeer, Map.of(), Map.of(), warnings);
        }

        public PoolResult(int poolId, List<Placement> placements, Map<String, Double> loadByPeer,
                Map<String, Double> targetLoadByPeer, Map<String, Integer> weightByPeer,
                List<String> warnings) {
            this.poolId = poolId;
            // All collections are copied and unmodifiable; the maps keep the caller's iteration
            // order.
            this.placements = placements != null ? List.copyOf(placements) : List.of();
            this.loadByPeer = loadByPeer != null
                    ? Collections.unmodifiableMap(new LinkedHashMap<>(loadByPeer)) : Map.of();
            this.targetLoadByPeer = targetLoadByPeer != null
                    ? Collections.unmodifiableMap(new LinkedHashMap<>(targetLoadByPeer)) : Map.of();
            this.weightByPeer = weightByPeer != null
                    ? Collections.unmodifiableMap(new LinkedHashMap<>(weightByPeer)) : Map.of();
            this.warnings = warnings != null ? List.copyOf(warnings) : List.of();
        }

        public int getPoolId() { return poolId; }
        public List<Placement> getPlacements() { return placements; }
        public Map<String, Double> getLoadByPeer() { return loadByPeer; }
        public Map<String, Double> getTargetLoadByPeer() { return targetLoadByPeer; }
        public Map<String, Integer> getWeightByPeer() { return weightByPeer; }
        public List<String> getWarnings() { return warnings; }

        /** Which peer polls which device. Placements without a peer are excluded. */
        public Map<String, String> asDeviceToPeer() {
            Map<String, String> out = new LinkedHashMap<>();
            for (Placement p : placements) {
                // A device with several placements keeps the position of its first one but the
                // peer of its last one.
                if (p.peerUuid() != null) out.put(p.mgmtIp(), p.peerUuid());
            }
            return Collections.unmodifiableMap(out);
        }

        @Override
        public String toString() {
            return "PoolResult{pool=" + poolId
                    + ", placements=" + placements.size()
                    + ", warnings=" + warnings.size() + "}";
        }
    }

    // --- canonicalization ---

    static List<String> newWarnings() {
        return new ArrayList<>();
    }

    /**
     * The canonical form of a device address for identity comparison.
     *
     * <ul>
     *   <li>An IP literal goes through {@link InetAddresses#forString} and is formatted back in its
     *       shortest spelling.
     *   <li>An IPv4-mapped IPv6 address is formatted as {@code ::ffff:a.b.c.d}.
     *   <li>A digits-and-dots IPv4 spelling with leading zeros ({@code 10.0.0.005}) has its leading
     *       zeros stripped, each octet read as decimal.
     *   <li>A name, any other non-IP string, or an over 255 octet returns {@code null}.
     * </ul>
     *
     * @return the canonical text, or {@code null} when the address is missing or not an IP
     */
    public static String canonicalMgmtIp(String address) {
        // Null, empty and whitespace-only input all give null; surrounding whitespace is ignored
        // otherwise.
        if (address == null || address.isBlank()) return null;
        String trimmed = address.trim();
        if (!InetAddresses.isInetAddress(trimmed)) {
            // not an IP literal for the parser; it may still be an IPv4 spelling with leading zeros
            return leadingZerosIpv4(trimmed);
        }
        InetAddress parsed;
        try {
            parsed = InetAddresses.forString(trimmed);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // IPv6 comes back compressed and lowercase: "2001:DB8:0:0::1" gives "2001:db8::1".
        String text = InetAddresses.toAddrString(parsed);
        return trimmed.indexOf(':') >= 0 && parsed instanceof Inet4Address
                // the Guava formatter does not emit the mapped prefix; re-add it so every IPv4-mapped
                // spelling reduces to one uniform form
                ? "::ffff:" + text : text;
    }

    /**
     * One to three ASCII digits per octet, so "0010.1.1.1" does not match and gives null.
     */
    private static final Pattern DOTTED_QUAD = Pattern.compile(
            "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

    /** A digits-and-dots IPv4 spelling rewritten with decimal octets without leading zeros; null
     *  for anything not of this shape or with an octet over 255. */
    private static String leadingZerosIpv4(String address) {
        Matcher m = DOTTED_QUAD.matcher(address);
        if (!m.matches()) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            int octet = Integer.parseInt(m.group(i));     // leading zeros ignored, decimal
            if (octet > 255) return null;
            out.append(i > 1 ? "." : "").append(octet);
        }
        return out.toString();
    }

}
