package com.lanvovel.nf2sl.service.validation;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MdtEndpointsValidator extends AbstractMdtValidator {

    private static final int ENDPOINT_ADDR_IDX = 0;
    private static final int ENDPOINT_PORT_IDX = 1;

    private static final String ALL_IFS = "0.0.0.0";

    public MdtEndpointsValidator(IDataSetService dataSetService) {
        super(dataSetService);
    }

    @Override
    public int getWatchListId() {
        return ENDPOINT_WL_ID;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        if(ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        // The names come from the TLS list fetched through dataSetService, not from ds.
        Set<String> availableTlsNames = getUniqueColumnValues(TLS_WL_ID, TLS_NAME_IDX);
        Map<InetAddress, NetworkInterface> addrMap = getNetworkInterfaces();
        Map<String, DataRecordDto> endpointsMap = new HashMap<>();
        Map<Integer, DataRecordDto> portMap = new HashMap<>();
        for(DataRecordDto rec : ds.getDataRecords()) {
            if(rec.isComment()) {
                continue;
            }
            int port = Integer.parseInt(rec.getValue(ENDPOINT_PORT_IDX));
            if(!InetAddressUtils.isValidPort(port)) {
                throw new WatchListException("The entered Listen Port (%s) in row %d is not valid."
                                             .formatted(rec.getValue(ENDPOINT_PORT_IDX), rec.getId()));
            }
            String addrStr = rec.getValue(ENDPOINT_ADDR_IDX);
            if(ALL_IFS.equals(addrStr)) {
                // any address
                DataRecordDto prev = endpointsMap.put(getAnyAddressKey(port), rec);
                if(prev == null) {
                    prev = portMap.get(port);
                }
                if(prev != null) {
                    onDuplicate(rec, prev);
                }
            } else {
                // check address validness
                InetAddress addr = InetAddresses.forString(addrStr);
                // Only addresses assigned to an interface of this host are accepted. A string that
                // is not an IP literal makes InetAddresses.forString throw
                // IllegalArgumentException before this check.
                if(!addrMap.containsKey(addr)) {
                    throw new WatchListException("Invalid Listen Address (%s) in row %d. This IP address is not configured on any local network interface of this machine."
                            .formatted(addrStr, rec.getId()));
                }
                // getHostAddress gives one text form per address, so different spellings of the
                // same IPv6 address produce the same key.
                DataRecordDto prev = endpointsMap.put(addr.getHostAddress() + '#' + port, rec);
                if(prev == null) {
                    prev = endpointsMap.get(getAnyAddressKey(port));
                }
                if(prev != null) {
                    onDuplicate(rec, prev);
                }
                portMap.putIfAbsent(port, rec);
            }
            // validate TLS name
            String tlsName = rec.getValue(ENDPOINT_TLS_NAME_IDX);
            if(StringUtils.isNotEmpty(tlsName) && !availableTlsNames.contains(tlsName)) {
                throw new WatchListException(
                        "Invalid TLS Configuration Name (%s) in row %d. This name does not exist in the defined list of MDT TLS Configurations."
                        .formatted(tlsName, rec.getId()));
            }
        }
    }

    private static String getAnyAddressKey(int port) {
        return ALL_IFS+'#'+port;
    }

    /**
     * Always throws, so the first conflicting pair ends validation.
     */
    private static void onDuplicate(DataRecordDto rec, DataRecordDto prev) {
        throw new WatchListException("Duplicate configuration detected. The combination of Listen Address and Port in row %d is identical to the configuration in row %d."
                .formatted(prev.getId(), rec.getId()));
    }

    /**
     * Maps every address of every interface to that interface; validate only uses the keys. A
     * SocketException is rethrown as WatchListException.
     */
    private static Map<InetAddress, NetworkInterface> getNetworkInterfaces() {
        try {
            final Map<InetAddress, NetworkInterface> addrMap = new HashMap<>();
            NetworkInterface.networkInterfaces().forEach(netIf -> {
                netIf.inetAddresses().forEach(a -> addrMap.put(a, netIf));
            });
            return addrMap;
        } catch (SocketException e) {
            throw new WatchListException("Network interfaces get failed", e);
        }
    }

}
