/*
 * Base for watch list validators that need the names of SNMP credentials. It loads the records of
 * list 3 of snmp_service through the DAO and collects the first value of each record. Both the DAO
 * and the log service must be injected before use.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Required;

public abstract class SnmpCredentialsAware implements IServiceWatchListValidator {

    private static final int CRED_NAME_IDX = 0;

    protected IDataSetDao dataSetDao;

    protected IApplicationLogService logService;


    @Required
    public void setDataSetDao(IDataSetDao dataSetDao) {
        this.dataSetDao = dataSetDao;
    }

    @Required
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }


    protected Set<String> getCredentialsNames() {
        List<DataRecordDto> credentials = dataSetDao.getDataRecordsForService("snmp_service", 3);
        // A null or empty list logs a warning and returns an immutable empty set, so callers must
        // not add to the result.
        if (CollectionUtils.isEmpty(credentials)) {
            logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.credentials.empty");
            return Collections.emptySet();
        } else {
            // The set drops duplicate names, and the result holds each name once.
            Set<String> names = new HashSet<>();
            for (DataRecordDto cred : credentials) {
                names.add(cred.getValue(CRED_NAME_IDX));
            }
            return names;
        }
    }
}
