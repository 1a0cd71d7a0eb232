package com.lanvovel.nf2sl.service.util;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Checks shared by the watch list validators. Values of commented (disabled) records are checked
 * without their comment marker, so a disabled record still takes its key.
 */
public final class ValidationUtils {

    private static final int CLASS_ID_IDX = 0;

    private static final Pattern DOMAIN_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    /**
     * SNMP engine ID: 5 to 32 octets in hex, optionally prefixed by 0x.
     */
    private static final Pattern SNMP_ENGINE_ID = Pattern.compile("(0[xX])?([0-9A-Fa-f]{2}){5,32}");

    private ValidationUtils() {
    }

    /**
     * Records must differ in their first n values. Records are compared by their values without
     * comment marker, and they must all have the same number of values.
     */
    public static void validateUniqueRecords(DataSetDto ds, int n) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }

        // sort by the first n uncommented values so that duplicates end up next to each other
        DataRecordDto[] records = ds.getDataRecords().toArray(new DataRecordDto[0]);
        Arrays.sort(records, (o1, o2) -> {
            if (o1.getSize() != o2.getSize()) {
                throw new WatchListException("Invalid data record size");
            }
            return compareFirstN(o1, o2, n);
        });

        DataRecordDto prevRec = records[0];
        for (int i = 1; i < records.length; i++) {
            DataRecordDto rec = records[i];
            // records equal in their first n values sort equal, so the sort made them
            // neighbours
            if (compareFirstN(prevRec, rec, n) == 0) {
                StringBuilder err = new StringBuilder("Duplicate tuple: ");
                err.append(rec.getValue(0));
                for (int j = 1; j < n; j++) {
                    err.append(", ").append(rec.getValue(j));
                }
                throw new WatchListException(err.toString());
            }
            prevRec = rec;
        }
    }

    /**
     * The IP addresses of column idx must be unique; differently written forms of one address
     * (e.g. "::1" and "0:0::1") count as the same.
     */
    public static void validateIPUniqueness(DataSetDto ds, int idx) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        Map<InetAddress, String> addresses = new HashMap<>();
        for (DataRecordDto rec : ds.getDataRecords()) {
            String value = WatchListUtils.uncomment(rec.getValue(idx)).trim();
            InetAddress addr;
            try {
                addr = InetAddresses.forString(value);
            } catch (IllegalArgumentException e) {
                throw new WatchListException("Invalid IP address: " + value);
            }
            if (addresses.put(addr, value) != null) {
                throw new WatchListException("Duplicate IP address: " + value);
            }
        }
    }

    /**
     * The values of column idx must be valid domain names.
     */
    public static void validateDomainName(DataSetDto ds, int idx) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        for (DataRecordDto rec : ds.getDataRecords()) {
            String value = WatchListUtils.uncomment(rec.getValue(idx)).trim();
            if (!isValidDomainName(value)) {
                throw new WatchListException("Invalid domain name: " + value);
            }
        }
    }

    /**
     * The class IDs (column 0) must be unique.
     */
    public static void validateClassIDUniqueness(DataSetDto ds) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        Map<String, DataRecordDto> ids = new HashMap<>();
        for (DataRecordDto rec : ds.getDataRecords()) {
            String id = WatchListUtils.uncomment(rec.getValue(CLASS_ID_IDX)).trim();
            if (ids.put(id, rec) != null) {
                throw new WatchListException("Duplicate Class ID: " + id);
            }
        }
    }

    /**
     * Host names as of RFC 1123: dot separated labels of letters, digits and inner hyphens, at
     * most 63 characters each and 253 in all; one trailing dot is allowed.
     */
    public static boolean isValidDomainName(String name) {
        if (name == null) {
            return false;
        }
        String s = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (s.isEmpty() || s.length() > 253) {
            return false;
        }
        for (String label : s.split("\\.", -1)) {
            if (!DOMAIN_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidSnmpEngineID(String engineID) {
        return SNMP_ENGINE_ID.matcher(engineID).matches();
    }

    // compares the first n values of both records without their comment marker
    private static int compareFirstN(DataRecordDto rec1, DataRecordDto rec2, int n) {
        for (int j = 0; j < n; j++) {
            int c = WatchListUtils.uncomment(rec1.getValue(j))
                    .compareTo(WatchListUtils.uncomment(rec2.getValue(j)));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
