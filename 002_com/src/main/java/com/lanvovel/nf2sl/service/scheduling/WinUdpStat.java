/*
 * Runs the Windows netstat command for UDP, first over IPv4 and then over IPv6, and logs at info
 * level the block running from the "UDP Statistics" header up to "Active Connections". The output
 * is read through ProcessUtils with a limit of 5000, and any failure becomes a warning. logUdpInfo
 * and clear do nothing.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.util.ProcessUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WinUdpStat implements IUdpStat {
    
    /**
     * Entries are written under ResourceUsageTask's logger category, not this class's.
     */
    private static final Log log = LogFactory.getLog(ResourceUsageTask.class);

    private static final String START_LINE = "UDP Statistics";
    private static final String END_LINE = "Active Connections";

    @Override
    public void logUdpStat() {
        logUpdStat("netstat", "-s", "-p", "udp");
        logUpdStat("netstat", "-s", "-p", "udpv6");
    }

    private void logUpdStat(String ... cmd) {
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            String stat = ProcessUtils.readProcessOutput(p, null, 5000);
            String[] lines = StringUtils.split(stat, '\n');

            StringBuilder buf = new StringBuilder();
            int i;
            
            // Finds the header line case-insensitively and steps i past it. With no header, i ends
            // at lines.length and the next loop does nothing.
            for(i = 0; i < lines.length; i++) {
                String l = lines[i];
                if(l.regionMatches(true, 0, START_LINE, 0, START_LINE.length())) {
                    buf.append(l.trim());
                    i++;
                    break;
                }
            }

            // Collects trimmed lines that are not blank, each on its own line, until a line
            // starting with END_LINE.
            for(; i < lines.length; i++) {
                String l = lines[i].trim();
                if(!l.isEmpty()) {
                    if(l.regionMatches(true, 0, END_LINE, 0, END_LINE.length())) {
                        break;
                    }
                    buf.append('\n').append(l);
                }
            }
            
            // An empty buf means no header was found, so the raw output is logged unfiltered.
            if(buf.length() != 0) {
                log.info(buf);
            } else {
                log.info(stat);
            }
        } catch(Throwable t) {
            log.warn("UDP stat failed: " + t);
        }
    }
    
    @Override
    public void logUdpInfo() {
    }

    @Override
    public void clear() {
    }

}
