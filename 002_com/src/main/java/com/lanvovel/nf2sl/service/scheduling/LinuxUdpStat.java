/*
 * Reads Linux proc files to log kernel-wide UDP counters and the UDP socket rows for the NetFlow
 * ports enabled in the static config. logUdpStat pairs the two Udp lines of /proc/net/snmp and
 * needs no other state. logUdpInfo first rebuilds the cached set of hex port strings when it is
 * empty or the connection PID has changed. It then scans /proc/net/udp and then /proc/net/udp6
 * against that set. clear resets the PID and the set so that the next logUdpInfo call rebuilds
 * them.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.NetflowPort;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Linux UDP statistics collection */
public class LinuxUdpStat implements IUdpStat {
    private static final Log log = LogFactory.getLog(ResourceUsageTask.class);

    private final IConnectionContext connectionContext;
    private final IServerStaticConfig serverStaticConfig;

    /**
     * Holds enabled NetFlow ports as four-digit uppercase hex, the form that local ports take in
     * /proc/net/udp; for example, port 2055 is stored as 0807.
     */
    private final Set<String> hexNetflowPorts = new HashSet<String>();
    /**
     * Holds the PID the port set was built for; -1 means no set has been built yet.
     */
    private int pid = -1;

    public LinuxUdpStat(IConnectionContext connectionContext, IServerStaticConfig serverStaticConfig) {
        this.connectionContext = connectionContext;
        this.serverStaticConfig = serverStaticConfig;
    }

    @Override
    public void logUdpStat() {
        String[] keys = null;
        String[] values = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/snmp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first line starting with Udp: (in any case) is taken as field names and the
                // second as their values; scanning stops at the second.
                if (line.regionMatches(true, 0, "Udp:", 0, 4)) {
                    if (keys == null) {
                        keys = StringUtils.split(line);
                    } else {
                        values = StringUtils.split(line);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("UDP stat failed: " + e);
        }

        // A missing file, a read error or fewer than two Udp lines all end here with a warning.
        if (keys == null || values == null) {
            log.warn("Udp stat not found");
            return;
        }
        StringBuilder buf = new StringBuilder();
        if (keys.length == values.length) {
            buf.append("UDP stat:");
            // Index 0 holds the Udp: prefix itself, so pairing starts at 1 and yields entries such
            // as InDatagrams=123.
            for (int i = 1; i < keys.length; ++i) {
                buf.append(' ').append(keys[i]).append('=').append(values[i]);
            }
        } else {
            // When the counts differ, both rows are logged unpaired so that names and values are
            // not matched wrongly.
            buf.append("UDP stat:\n");
            for (String k : keys) {
                buf.append(k).append(' ');
            }
            buf.append('\n');
            for (String v : values) {
                buf.append(v).append(' ');
            }
        }
        log.info(buf);
    }

    @Override
    public void logUdpInfo() {
        // The IPv4 header line is logged only when the port set was just rebuilt, and the IPv6
        // header line is never logged.
        boolean writeFirstLine = initNetflowPortsSet();
        logUdpInfo(writeFirstLine, "/proc/net/udp");
        logUdpInfo(false, "/proc/net/udp6");
    }

    private void logUdpInfo(boolean writeFirstLine, String statPath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(statPath))) {
            String firstLine = reader.readLine();
            // An empty file logs nothing.
            if (firstLine == null) {
                return;
            }
            if (writeFirstLine) {
                log.info("UDP info: " + firstLine.trim());
            }
            statInfoByPort(reader);
        } catch (Exception e) {
            log.warn("UDP info failed: " + e);
        }
    }

    /**
     * Logs UDP socket information for enabled NetFlow ports; lines of unexpected format are logged as is.
     *
     * @param reader reader with stat file
     * @throws IOException if an I/O error occurs
     */
    private void statInfoByPort(BufferedReader reader) throws IOException {
        StringBuilder buf = new StringBuilder("UDP info:");
        String line;
        int cnt = 0;
        while ((line = reader.readLine()) != null) {
            String[] items = StringUtils.split(line);
            // A well-formed socket row splits into 13 fields: the local address is at index 1, the
            // inode at 9 and the drop count at 12.
            if (items.length == 13) {
                String localAddr = items[1];
                int idx = localAddr.indexOf(':');
                // The port is the hex after the first colon, so 0100007F:0807 gives 0807. The
                // pre-increment skips the colon and rejects an empty port.
                if (idx >= 0 && ++idx < localAddr.length()) {
                    String port = localAddr.substring(idx);
                    if (hexNetflowPorts.contains(port.toUpperCase())) {
                        buf.append('\n')
                                .append("local_addr=").append(items[1])
                                .append(" rem_addr=").append(items[2])
                                .append(" st=").append(items[3])
                                .append(" tx_queue:rx_queue=").append(items[4])
                                .append(" inode=").append(items[9])
                                .append(" drops=").append(items[12])
                        ;
                        ++cnt;
                    }
                    // Well-formed rows for other ports are skipped without logging.
                    continue;
                }
            }
            // Rows with any other field count, or with no port, are kept verbatim.
            ++cnt;
            buf.append('\n').append(line);
        }
        // Nothing is logged when no row was kept.
        if (cnt > 0) {
            log.info(buf);
        }
    }

    private boolean initNetflowPortsSet() {
        boolean isListChanged = false;
        // With no enabled ports the set stays empty, so it is rebuilt on every call and the header
        // line is logged each time.
        if (hexNetflowPorts.isEmpty() || pid != connectionContext.getPID()) {
            isListChanged = true;
            List<NetflowPort> netflowPorts = serverStaticConfig.getNetflowPorts();

            pid = connectionContext.getPID();
            hexNetflowPorts.clear();
            for (NetflowPort p : netflowPorts) {
                if (p.isEnabled()) {
                    hexNetflowPorts.add(String.format("%04X", p.getPort()));
                }
            }
        }
        return isListChanged;
    }

    @Override
    public void clear() {
        // Together these force the next initNetflowPortsSet call to rebuild the set.
        pid = -1;
        hexNetflowPorts.clear();
    }

}
