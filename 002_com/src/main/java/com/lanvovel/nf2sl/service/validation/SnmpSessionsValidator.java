/*
 * Checks the SNMP session records of snmp_service watch list 1: export IPs in column 0 must be
 * unique, and each session's credential name in column 3 is looked up in the names from
 * SnmpCredentialsAware. An unknown name only logs a warning with the management IP from column 1,
 * so it never fails validation.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class SnmpSessionsValidator extends SnmpCredentialsAware {

    private static final int SESSIONS_EXP_IP_IDX = 0;
    private static final int SESSIONS_MGMT_IP_IDX = 1;
    private static final int SESSIONS_CRED_NAME_IDX = 3;


    @Override
    public String getServiceName() {
        return "snmp_service";
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        ValidationUtils.validateIPUniqueness(ds, SESSIONS_EXP_IP_IDX);

        Set<String> names = getCredentialsNames();
        if (CollectionUtils.isEmpty(names)) {
            // When no credentials are defined, no warnings are logged at all.
            return;
        }

        // Warn if some session becomes unattached instead of preventing SvcMgr Configuration
        for (DataRecordDto session : ds.getDataRecords()) {
            String credId = session.getValue(SESSIONS_CRED_NAME_IDX);
            if (!names.contains(credId)) {
                logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.credentials.notfound"
                        , credId, session.getValue(SESSIONS_MGMT_IP_IDX));
                // Adding the name means each missing name is reported once: with names {a} and
                // sessions using a, x, x, there is one warning for x.
                names.add(credId);
            }
        }
    }
}
