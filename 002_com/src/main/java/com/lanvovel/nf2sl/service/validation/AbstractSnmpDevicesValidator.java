/*
 * Checks a data set of SNMP device sessions and normalizes it before use. First it checks that the
 * IP in column 0 is unique. It then warns about credential names in column 3 that are not among
 * the known names. Finally it cleans up the semicolon-separated group list in column 4 and checks
 * each group with a SnmpDeviceGroupsValidator built on the injected snmpService. The
 * empty-data-set path, the end of a completed validation and onDelete all send a refresh for the
 * SNMP group link.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractSnmpDevicesValidator extends SnmpCredentialsAware {

    /**
     * Column positions in each session record: exported IP, management IP and credential name.
     */
    private static final int SESSIONS_EXP_IP_IDX = 0;
    private static final int SESSIONS_MGMT_IP_IDX = 1;
    private static final int SESSIONS_CRED_NAME_IDX = 3;
    private ISnmpService snmpService;

    @Override
    public String getServiceName() {
        return "snmp_service";
    }

    @Required
    public void setSnmpService(ISnmpService snmpService) {
        this.snmpService = snmpService;
    }

    @Override
    public void validate(final DataSetDto ds) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            // Nothing to validate, only the groups link is refreshed
            refreshGroups();
            return;
        }
        ValidationUtils.validateIPUniqueness(ds, SESSIONS_EXP_IP_IDX);

        // If this set is empty, the credential check is skipped for every record, so nothing is
        // logged when no credentials are defined.
        final Set<String> names = getCredentialsNames();
        final SnmpDeviceGroupsValidator groupValidator = new SnmpDeviceGroupsValidator(snmpService);

        for (DataRecordDto session : ds.getDataRecords()) {
            String credId = session.getValue(SESSIONS_CRED_NAME_IDX);
            if (!names.isEmpty() && !names.contains(credId)) {
                logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.credentials.notfound",
                        credId, session.getValue(SESSIONS_MGMT_IP_IDX));
                // Adding the unknown name after warning means later records with the same name are
                // not reported again in this run.
                names.add(credId);
            }

            final String groupName = session.getValue(4);
            if (StringUtils.isNotEmpty(groupName)) {
                // Example: "a; b;;a " splits to "a", " b", "a " (adjacent separators give no empty
                // token), then trims, drops empties and removes duplicates to "a;b". The peek
                // checks each distinct group once, and it runs because collect pulls every
                // element.
                final String[] groups = StringUtils.split(groupName, ';');
                final String groupNameNew = Arrays.stream(groups)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty()).distinct()
                        .peek(s -> groupValidator.validate(s, true))
                        .collect(Collectors.joining(String.valueOf(';')));
                // The record is only written when normalization changed the text, so clean input
                // is left untouched.
                if (!Objects.equals(groupName, groupNameNew)) {
                    session.setValue(4, groupNameNew);
                }
            }
        }
        refreshGroups();
    }

    @Override
    public void onDelete() {
        refreshGroups();
    }

    private void refreshGroups() {
        logService.sendRefresh("svc.snmp.group.href");
    }
}
