/*
 * Copies traffic counters, error counts, link speed, MTU and a timestamp into a
 * ModifiableNetworkIF using the Windows IP Helper API through JNA. The OS major version is parsed
 * once at class load. Version 6 and above use GetIfEntry2 with MIB_IFROW2; lower or unparsable
 * versions use GetIfEntry with MIB_IFROW. When the API returns an error, the error is logged and
 * the interface is left untouched.
 */
package com.lanvovel.nf2sl.service.util;

import com.sun.jna.platform.win32.WinDef;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oshi.jna.platform.windows.IPHlpAPI;

public class WindowsInterfaceUtils {
    private static Log log = LogFactory.getLog(WindowsInterfaceUtils.class);
    
    /**
     * Static initializers run in order, so log is already set when getMajorVersion may need to
     * warn.
     */
    private static final byte majorVersion = getMajorVersion();
    
    private static byte getMajorVersion() {
        // Takes the text before the first dot of the OS version: "10.0" gives 10 and "6.1" gives
        // 6. Text that does not parse as a byte yields 0, which selects the older API.
        String majorVersion = StringUtils.substringBefore(SystemUtils.OS_VERSION, ".");
        try {
            return Byte.parseByte(majorVersion);
        } catch (NumberFormatException e) {
            log.warn("OS major version parse failed: " + majorVersion);
            return 0;
        }
    }
    
    public static void updateInterfaceStat(ModifiableNetworkIF netIF) {
        
        if (majorVersion >= 6) {
            IPHlpAPI.MIB_IFROW2 ifRow = new IPHlpAPI.MIB_IFROW2();
            // The row is selected by the Java network interface index.
            ifRow.InterfaceIndex = new WinDef.ULONG(netIF.getNetworkInterface().getIndex());
            int error = IPHlpAPI.INSTANCE.GetIfEntry2(ifRow);
            if (error != 0) {
                log.error(netIF.getName() + ": failed to retrieve MIB_IFROW2: " + error);
                return;
            }
            
            netIF.setBytesSent(ifRow.OutOctets);
            netIF.setBytesRecv(ifRow.InOctets);
            // Only unicast packet counters are copied.
            netIF.setPacketsSent(ifRow.OutUcastPkts);
            netIF.setPacketsRecv(ifRow.InUcastPkts);
            netIF.setOutErrors(ifRow.OutErrors);
            netIF.setInErrors(ifRow.InErrors);
            netIF.setSpeed(ifRow.ReceiveLinkSpeed);
            // MTU is filled only when none is known yet (0 or negative), so an existing value is
            // kept.
            if (netIF.getMTU() <= 0) {
                netIF.setMtu(ifRow.Mtu.intValue());                
            }
        } else {
            IPHlpAPI.MIB_IFROW ifRow = new IPHlpAPI.MIB_IFROW();
            ifRow.dwIndex = netIF.getNetworkInterface().getIndex();
            int error = IPHlpAPI.INSTANCE.GetIfEntry(ifRow);
            if (error != 0) {
                log.error(netIF.getName() + ": failed to retrieve MIB_IFROW: " + error);
                return;
            }
            
            netIF.setBytesSent(ifRow.dwOutOctets);
            netIF.setBytesRecv(ifRow.dwInOctets);
            netIF.setPacketsSent(ifRow.dwOutUcastPkts);
            netIF.setPacketsRecv(ifRow.dwInUcastPkts);
            netIF.setOutErrors(ifRow.dwOutErrors);
            netIF.setInErrors(ifRow.dwInErrors);
            netIF.setSpeed(ifRow.dwSpeed);
            if (netIF.getMTU() <= 0) {
                netIF.setMtu(ifRow.dwMtu);
            }
        }
        // Reached only on success, because both error paths return before the timestamp is set.
        netIF.setTimeStamp(System.currentTimeMillis());
    }
}
