package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.IPType;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.signalfx.shaded.google.common.hash.Hasher;
import com.signalfx.shaded.google.common.hash.Hashing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogServerMapper {

    private static final Log log = LogFactory.getLog(LogServerMapper.class);

    public static final int SYSLOG_PORT = 20047;
    public static final int JSON_PORT = 20048;
    public static final int INTERNAL_START_ADDRESS = 0x7f100000; //127.16.0.0
    private static final int INTERNAL_END_ADDRESS = 0x7f10ffff; //127.16.255.255

    /**
     * A producer id that is missing here makes getAddress throw IllegalArgumentException.
     */
    private static final Map<Integer, String> PRODUCER_IP_MAP = Map.of(
            LogServerOutputProducer.MODULES.getId(), "127.17.0.1",
            LogServerOutputProducer.DEF_CVT.getId(), "127.17.0.2",
            LogServerOutputProducer.ALL.getId(), "127.17.0.3",
            LogServerOutputProducer.SFLOW.getId(), "127.17.0.4");

    /**
     * Maps each producer/filter key to its assigned address, while ADDRESSES records every
     * assigned int so that no two keys share one.
     */
    private static final Map<FilterKey, String> FILTER_MAP = new HashMap<>();
    private static final Set<Integer> ADDRESSES = new HashSet<>();

    public static LogServerDto map(LogServerDto logSvr) {
        // Server-type outputs pass through unchanged. Other types are copied rather than modified:
        // host and port are replaced, and the remaining fields are kept.
        if (LogServerType.isServerOutput(logSvr.getServerType())) {
            return logSvr;
        }

        int port;
        if (LogServerType.isSyslogOutput(logSvr.getServerType())) {
            port = SYSLOG_PORT;
        } else if (LogServerType.isJsonOutput(logSvr.getServerType())) {
            port = JSON_PORT;
        } else {
            throw new IllegalArgumentException("Unexpected log server type " + logSvr);
        }

        String address = getAddress(logSvr);
        LogServerDto res = new LogServerDto(logSvr.getId(), logSvr.getName(), address, port, logSvr.getServerType(),
                logSvr.getProtocol(), logSvr.getOutputProducer());
        res.setEnabled(logSvr.isEnabled());
        res.setProperties(logSvr.getProperties());
        res.setNfcIdFilter(logSvr.getNfcIdFilter());
        return res;
    }

    public static LogServerDto getCossLogServer(LogServerDto output) {
        assert !LogServerType.isServerOutput(output.getServerType());

        LogServerDto res;
        String address = getAddress(output);

        // Unlike map, the result is always UDP, is named by its kind and carries no properties.
        if (LogServerType.isJsonOutput(output.getServerType())) {
            res = new LogServerDto(getID(output, 1), "InternalJson",
                    address, JSON_PORT, LogServerType.JSON.getId(),
                    IPType.UDP.getId(), output.getOutputProducer());
        } else if (LogServerType.isSyslogOutput(output.getServerType())) {
            res = new LogServerDto(getID(output, 0), "InternalSyslog",
                    address, SYSLOG_PORT, LogServerType.SYSLOG.getId(),
                    IPType.UDP.getId(), output.getOutputProducer());
        } else {
            return null; // unknown internal type
        }

        res.setEnabled(output.isEnabled());
        res.setNfcIdFilter(output.getNfcIdFilter());
        return res;
    }

    /**
     * Counts collisions on the first probe and is read only by the debug message.
     */
    private static int cnt = 0;

    private static String getAddress(LogServerDto output) {
        String address;
        if (StringUtils.isEmpty(output.getNfcIdFilter())) {
            address = PRODUCER_IP_MAP.get(output.getOutputProducer());
            if (address == null) {
                throw new IllegalArgumentException("Unexpected producer " + output.getOutputProducer());
            }
        } else {
            FilterKey key = new FilterKey(output);
            address = FILTER_MAP.get(key);
            if (address == null) { // create new IP in 127.16.0.0/16 network
                // Takes the low 16 bits of the key hash. For example, 0x1234 gives 0x7f101234,
                // which is 127.16.18.52.
                int ip = 0x7f100000 | (key.hashCode() & 0x0000ffff);
                if (ADDRESSES.contains(ip)) {
                    log.debug(String.format("Output hash collision for ip: %08x %s %d", ip, output.getNfcIdFilter(), cnt++));
                }
                while (!ADDRESSES.add(ip)) {
                    log.debug(String.format("Output hash collision for ip: %08x", ip));
                    if (++ip > INTERNAL_END_ADDRESS) {
                        ip = INTERNAL_START_ADDRESS;
                    }
                }
                address = InetAddressUtils.ip4ToString(ip);
                // Later calls with an equal key reuse this address instead of probing again.
                FILTER_MAP.put(key, address);
            }
        }
        return address;
    }

    private static long getID(LogServerDto output, long type) {
        long id;
        // Without a filter, the id is twice the producer plus the type. For example, producer 3
        // gives 6 for syslog and 7 for JSON, so the two kinds never collide. With a filter, the
        // output's own id is reused.
        if (StringUtils.isEmpty(output.getNfcIdFilter())) {
            // double ID size to add type
            id = type + (((long) output.getOutputProducer()) << 1);
        } else {
            id = output.getId();
        }
        return id;
    }

    private static class FilterKey {

        final int outProducer;
        final String nfcIdFilter;
        final int hash;

        public FilterKey(LogServerDto output) {
            outProducer = output.getOutputProducer();
            nfcIdFilter = output.getNfcIdFilter();
            // Hashes the producer and each comma-separated id, parsed as an int and truncated to
            // short. A non-numeric entry throws NumberFormatException out of getAddress.
            Hasher h = Hashing.sipHash24().newHasher().putInt(output.getOutputProducer());
            for (String nfcId : StringUtils.split(nfcIdFilter, ',')) {
                h.putShort((short) Integer.parseInt(nfcId));
            }
            hash = h.hash().asInt();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the raw filter string, so equal keys always share the precomputed hash,
            // while "1,2" and "2,1" are distinct keys.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FilterKey nfcIdKey = (FilterKey) o;
            return outProducer == nfcIdKey.outProducer && nfcIdFilter.equals(nfcIdKey.nfcIdFilter);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

}
