/*
 * Rejects a data set for module 10180 and watch list 1 if two records share the same VDS IPv4
 * address, VM IPv4 address and VDS port ID. validate walks the records in order and turns each
 * into a VMKey by parsing its first three values. It remembers the 1-based row of each key in a
 * map, and it stops with a WatchListException at the first bad row or the first repeated key.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class VirtualMachineValidator implements IWatchListValidator {

    /**
     * Positions, within each record's values, of the three fields that make up the key.
     */
    private static final int VDS_IP_IDX = 0;
    private static final int VM_IP_IDX = 1;
    private static final int VDS_PORT_ID_IDX = 2;

    @Override
    public int getModuleId() {
        return 10180;
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // A null or empty record list passes without any checks.
        if (CollectionUtils.isEmpty(ds.getDataRecords()))
            return;

        Map<VMKey, Integer> ipSet = new HashMap<>();
        int line = 1;
        for (DataRecordDto rec : ds.getDataRecords()) {
            VMKey key = getVMKey(rec, line);

            // put returns the row stored earlier for an equal key. For example, if rows 2 and 5
            // parse to the same triple, the message ends with "(rows 2 and 5)".
            Integer prevLine = ipSet.put(key, line);
            if (prevLine != null) {
                throw new WatchListException(
                        String.format(
                                "Duplicate < VDS IPv4 address, VM IPv4 address, VDS Port ID > triple: < %s, %s, %s > (rows %d and %d)",
                                key.getVdsIP(), key.getVmIP(), key.getPortID(), prevLine, line));
            }
            line++;
        }

    }

    /**
     * Any exception thrown while parsing is rewrapped with the current row number so the caller
     * sees one exception type.
     */
    private static VMKey getVMKey(DataRecordDto rec, int line) {
        try {
            return new VMKey(rec);
        } catch(Exception e) {
            throw new WatchListException(String.format("Line %d: invalid format: %s", line, e.getMessage()));
        }
    }

    /**
     * Compares parsed numbers rather than raw text, so port IDs "7" and "07" count as duplicates.
     */
    private static class VMKey {
        private final int vdsIP;
        private final int vmIP;
        private final int portID;

        private VMKey(DataRecordDto rec) {
            this.vdsIP = InetAddressUtils.ip4StringToInt(rec.getValue(VDS_IP_IDX));
            this.vmIP = InetAddressUtils.ip4StringToInt(rec.getValue(VM_IP_IDX));
            // Unsigned parsing accepts values up to 4294967295; "3000000000" is stored as a
            // negative int, and getPortID prints it back unsigned.
            this.portID = Integer.parseUnsignedInt(rec.getValue(VDS_PORT_ID_IDX));
        }

        /**
         * These getters rebuild text for error messages, so the message shows the normalized form
         * rather than the original input.
         */
        public String getVdsIP() {
            return InetAddressUtils.ip4ToString(vdsIP);
        }

        public String getVmIP() {
            return InetAddressUtils.ip4ToString(vmIP);
        }

        public String getPortID() {
            return Integer.toUnsignedString(portID);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VMKey vmKey = (VMKey) o;

            if (vdsIP != vmKey.vdsIP) return false;
            if (vmIP != vmKey.vmIP) return false;
            return portID == vmKey.portID;
        }

        @Override
        public int hashCode() {
            // Combines all three fields that equals compares, so equal keys always get equal
            // hashes.
            int result = vdsIP;
            result = 31 * result + vmIP;
            result = 31 * result + portID;
            return result;
        }
    }
}
