/*
 * Turns a flat list of per-peer, per-day license usage records into a day-by-peer table, returned
 * either as a LicenseUsageStat or as CSV bytes. stat collects the peer UUIDs that occur in the
 * usage list and resolves each to peer details, filling in the master's address when that peer has
 * none. It then sorts the peers and maps each UUID to its column position. getRows walks the usage
 * list once and fills one array slot per peer for each date, and export builds on stat to write a
 * header of peer labels followed by one row per date.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.service.entity.DayLicenseUsage;
import com.lanvovel.nf2sl.service.entity.LicenseUsageStat;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.signalfx.shaded.google.common.net.InetAddresses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;

public class LicenseUsageExporter {
    private final List<LicenseUsageDto> usageList;
    private final List<LicensePeerDto> peerList;
    private final String masterUuid;
    private final String masterAddress;

    public LicenseUsageExporter(List<LicenseUsageDto> usageList, List<LicensePeerDto> peerList, String masterUuid,
            String masterAddress) {
        this.usageList = usageList;
        this.peerList = peerList;
        this.masterUuid = masterUuid;
        this.masterAddress = masterAddress;
    }

    /**
     * With no usage records the result holds no peers and no rows; otherwise only peers that have
     * at least one usage record become columns, so known peers without usage are left out.
     */
    public LicenseUsageStat stat() {
        if (CollectionUtils.isEmpty(usageList)) {
            return new LicenseUsageStat(Collections.emptyList(), Collections.emptyList());
        }

        Set<String> nfoUuids = getActiveUuids();
        List<LicensePeerDto> peerList = getPeerList(nfoUuids);
        Map<String, Integer> nfoUuidIndex = getPeerIndexes(peerList);
        List<DayLicenseUsage> rowList = getRows(nfoUuidIndex);
        return new LicenseUsageStat(peerList, rowList);
    }

    public byte[] export() {
        LicenseUsageStat stat = stat();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the printer at the end of the try block flushes the writer into out, which must
        // happen before toByteArray reads it; the writer encodes with the platform default
        // charset.
        try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {
            writer.print("Date");
            writer.print("Total blocks");
            for (LicensePeerDto peer : stat.getPeerList()) {
                StringBuilder bld = new StringBuilder();
                if (StringUtils.isNotEmpty(peer.getHostname())) {
                    bld.append(peer.getHostname());
                }
                if (StringUtils.isNotEmpty(peer.getIpAddress())) {
                    if (bld.length() > 0) {
                        bld.append(' ');
                    }
                    bld.append(peer.getIpAddress());
                }
                if (bld.length() > 0) {
                    writer.print(bld);
                    continue;
                }
                writer.print(peer.getNfoUuid());
            }
            writer.println();

            for (DayLicenseUsage dayUsage : stat.getUsageList()) {
                writer.print(dayUsage.getDate().toString());
                writer.print(String.valueOf(dayUsage.getTotal()));
                // Block values follow the peer order from stat, so each value lands under its own
                // header column.
                for (Long b : dayUsage.getBlocks()) {
                    writer.print(b);
                }
                writer.println();
            }
        } catch (IOException e) {
            throw new NfiException("License usage export failed: " + e.getMessage(), e);
        }

        return out.toByteArray();
    }

    private List<LicensePeerDto> getPeerList(Set<String> nfoUuids) {
        Map<String, LicensePeerDto> peerUuidMap = getLicensePeerUuidMap();
        List<LicensePeerDto> peerList = new ArrayList<>(nfoUuids.size());
        for (String uuid : nfoUuids) {
            LicensePeerDto peer = peerUuidMap.get(uuid);
            // A UUID that appears in usage but not in the peer list still gets a column, with no
            // hostname or address.
            if (peer == null) {
                peer = new LicensePeerDto(uuid, null, null);
            }
            peerList.add(peer);

            if (StringUtils.isEmpty(peer.getIpAddress()) && uuid.equals(masterUuid)
                    && StringUtils.isNotEmpty(masterAddress)) {
                peer.setIpAddress(formatMasterAddress());
            }
        }

        // Peers sort by hostname ignoring case, with missing hostnames last, then by UUID; for
        // example, hostnames beta, Alpha and none come out as Alpha, beta, then the unnamed peer.
        Comparator<String> strCmp = Comparator.nullsLast(String::compareToIgnoreCase);
        peerList
                .sort(Comparator.comparing(LicensePeerDto::getHostname, strCmp)
                        .thenComparing((Function<LicensePeerDto, String>) LicensePeerDto::getNfoUuid));
        return peerList;
    }

    private Map<String, Integer> getPeerIndexes(List<LicensePeerDto> peerList) {
        Map<String, Integer> indexes = new HashMap<>();
        int i = 0;
        for (LicensePeerDto p : peerList) {
            indexes.put(p.getNfoUuid(), i++);
        }
        return indexes;
    }

    /**
     * Records are grouped into rows by runs of equal dates, so records for one date must be
     * adjacent to share a row; a row is closed when the date changes and once more after the loop.
     * A peer with no record on a date keeps a null slot in that row.
     */
    private List<DayLicenseUsage> getRows(Map<String, Integer> nfoUuidIndex) {
        List<DayLicenseUsage> rowList = new ArrayList<>();
        LocalDate day = null;
        Long[] blocks = null;
        Long[] snmpBlocks = null;
        for (LicenseUsageDto lu : usageList) {
            if (!lu.getDate().equals(day)) {
                if (blocks != null) {
                    rowList.add(new DayLicenseUsage(day, blocks, snmpBlocks));
                }
                day = lu.getDate();
                blocks = new Long[nfoUuidIndex.size()];
                snmpBlocks = new Long[nfoUuidIndex.size()];
            }

            // Every UUID here was indexed by stat from this same list, so the lookup finds a
            // position.
            int idx = nfoUuidIndex.get(lu.getNfoUuid());
            blocks[idx] = lu.getBlocks();
            snmpBlocks[idx] = lu.getSnmpBlocks();
        }

        if (blocks != null) {
            rowList.add(new DayLicenseUsage(day, blocks, snmpBlocks));
        }
        return rowList;
    }

    private Set<String> getActiveUuids() {
        Set<String> nfoUuids = new HashSet<>();
        usageList.forEach(lu -> nfoUuids.add(lu.getNfoUuid()));
        return nfoUuids;
    }

    private Map<String, LicensePeerDto> getLicensePeerUuidMap() {
        if (CollectionUtils.isEmpty(peerList)) {
            return Collections.emptyMap();
        }

        Map<String, LicensePeerDto> peerMap = new LinkedHashMap<>();
        // If a UUID appears more than once, the last peer with it wins.
        peerList.forEach(p -> peerMap.put(p.getNfoUuid(), p));
        return peerMap;
    }

    /**
     * A colon marks an IPv6 literal, which is rewritten in Guava's compact text form, for example
     * 0:0:0:0:0:0:0:1 becomes ::1; text that does not parse is returned as given.
     */
    private String formatMasterAddress() {
        if (masterAddress.indexOf(':') >= 0) {
            try {
                InetAddress a = InetAddresses.forString(masterAddress);
                return InetAddresses.toAddrString(a);
            } catch (Exception e) {
                // return unmodified
            }
        }

        return masterAddress;
    }
}
