package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.util.WatchListUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SNMP inventory of a node: the rows of the IPv4 and IPv6 device watch lists of the built-in
 * snmp_service, and their fingerprint. NFO Central pushes its inventory to the peers, which write
 * the rows unchanged, so equal fingerprints tell that a peer holds the inventory of Central.
 */
public final class SnmpInventoryFingerprint {

    private static final Log log = LogFactory.getLog(SnmpInventoryFingerprint.class);

    private static final int MGMT_IP_IDX = 1;

    private SnmpInventoryFingerprint() {
    }

    /**
     * READY: rows were read; EMPTY: the device lists hold no row; UNAVAILABLE: a device list could
     * not be read.
     */
    public enum State {
        READY, EMPTY, UNAVAILABLE
    }

    /**
     * @param hash hex SHA-256 of the rows when READY, otherwise null
     */
    public record Result(State state, String hash) {
    }

    /**
     * The fingerprint with the management addresses and the credentials ids used by the enabled
     * (uncommented) rows.
     */
    public record Snapshot(Result fingerprint, Set<String> mgmtIps, Set<String> credentialIds) {
    }

    /**
     * The rows of the inventory with their snapshot; the rows are empty unless READY.
     */
    public record Content(Snapshot snapshot, List<List<String>> ipv4Rows, List<List<String>> ipv6Rows) {

        public Result fingerprint() {
            return snapshot.fingerprint();
        }
    }

    public static Result compute(IServicesManager svcManager, IDataSetService dsService) {
        return content(svcManager, dsService).fingerprint();
    }

    public static Snapshot snapshot(IServicesManager svcManager, IDataSetService dsService) {
        return content(svcManager, dsService).snapshot();
    }

    public static Content content(IServicesManager svcManager, IDataSetService dsService) {
        List<List<String>> ipv4Rows;
        List<List<String>> ipv6Rows;
        try {
            long svcId = svcManager.getServiceId(ISnmpService.SNMP_SVC_INTERNAL_NAME);
            ipv4Rows = readRows(svcManager, dsService, svcId, ISnmpService.SNMP_SVC_SESSIONS_WL_ID);
            ipv6Rows = readRows(svcManager, dsService, svcId, ISnmpService.SNMP_SVC_SESSIONS_6_WL_ID);
        } catch (Exception e) {
            log.debug("SNMP inventory can't be read: " + e);
            ipv4Rows = null;
            ipv6Rows = null;
        }
        if (ipv4Rows == null || ipv6Rows == null) {
            return new Content(new Snapshot(new Result(State.UNAVAILABLE, null), Set.of(), Set.of()), List.of(), List.of());
        }
        if (ipv4Rows.isEmpty() && ipv6Rows.isEmpty()) {
            return new Content(new Snapshot(new Result(State.EMPTY, null), Set.of(), Set.of()), ipv4Rows, ipv6Rows);
        }
        Set<String> mgmtIps = new LinkedHashSet<>();
        Set<String> credentialIds = new LinkedHashSet<>();
        for (List<List<String>> rows : List.of(ipv4Rows, ipv6Rows)) {
            for (List<String> row : rows) {
                if (row.isEmpty() || WatchListUtils.isComment(row.get(0))) {
                    continue;
                }
                addValue(mgmtIps, row, MGMT_IP_IDX);
                addValue(credentialIds, row, ISnmpService.SNMP_SVC_SESSIONS_CRED_IDX);
            }
        }
        Result fp = new Result(State.READY, digest(ipv4Rows, ipv6Rows));
        return new Content(new Snapshot(fp, Set.copyOf(mgmtIps), Set.copyOf(credentialIds)), ipv4Rows, ipv6Rows);
    }

    /**
     * @return hex SHA-256 of the rows, in their order
     */
    public static String fingerprintOf(List<List<String>> rows) {
        return digest(rows);
    }

    /**
     * @return the rows of the watch list, empty without a data set, null if they can't be read
     */
    private static List<List<String>> readRows(IServicesManager svcManager, IDataSetService dsService, long svcId, int wlId) {
        WatchListDto wl = svcManager.getWatchList(svcId, wlId);
        if (wl == null) {
            return null;
        }
        if (wl.getDataSet() == null) {
            return List.of();
        }
        List<DataRecordDto> recs = dsService.getDataRecordsList(wl.getDataSet().getId());
        if (recs == null) {
            return null;
        }
        List<List<String>> rows = new ArrayList<>(recs.size());
        for (DataRecordDto r : recs) {
            rows.add(List.copyOf(Arrays.asList(r.getStringValues())));
        }
        return rows;
    }

    private static void addValue(Set<String> set, List<String> row, int idx) {
        if (row.size() > idx && StringUtils.isNotBlank(row.get(idx))) {
            set.add(row.get(idx).trim());
        }
    }

    /**
     * Values end with 0x1F, rows with 0x1E and lists with 0x1D, so no two different row lists
     * give the same input.
     */
    @SafeVarargs
    private static String digest(List<List<String>>... lists) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (List<List<String>> rows : lists) {
            for (List<String> row : rows) {
                for (String v : row) {
                    md.update(StringUtils.defaultString(v).getBytes(StandardCharsets.UTF_8));
                    md.update((byte) 0x1F);
                }
                md.update((byte) 0x1E);
            }
            md.update((byte) 0x1D);
        }
        return Hex.encodeHexString(md.digest());
    }
}
