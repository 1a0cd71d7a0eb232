/*
 * Validates the SNMP trap input list, watch list 4 of snmp_service. Records that are not comments
 * must have distinct port values at index 0, with at most 128 distinct ports. A refresh
 * notification is sent after a successful check, for an empty list and on deletion; a thrown
 * exception skips it.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Required;

public class SnmpTrapInputsValidator implements IServiceWatchListValidator {

    private static final int NF2SL_SNMP_TRAPS_PORTS_MAX = 128;

    private static final int WL_PORT_IDX = 0;

    private IApplicationLogService logService;

    @Override
    public String getServiceName() {
        return "snmp_service";
    }

    @Override
    public int getWatchListId() {
        return 4;
    }

    @Required
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // An empty list is valid, so the refresh is still sent.
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            sendRefresh();
            return;
        }

        Set<String> ports = new HashSet<>();
        for (DataRecordDto session : ds.getDataRecords()) {
            // Comment records are skipped, so a commented-out duplicate port is not reported.
            if (session.isComment()) {
                continue;
            }

            // Ports are compared as strings, so "161" and "0161" are treated as different ports.
            String port = session.getValue(WL_PORT_IDX);
            if (!ports.add(port)) {
                throw new WatchListException("Duplicate port: " + port);
            }
        }

        // The limit is checked after the loop, so a duplicate is reported first; 129 distinct
        // ports fail here.
        if (ports.size() > NF2SL_SNMP_TRAPS_PORTS_MAX) {
            throw new WatchListException("SNMP trap ports number limit exceeded, maximum "
                    + " " + NF2SL_SNMP_TRAPS_PORTS_MAX + ", but actual " + ports.size());
        }

        sendRefresh();
    }

    @Override
    public void onDelete() {
        sendRefresh();
    }

    private void sendRefresh() {
        logService.sendRefresh("svc.snmp.trap.href");
    }
}
