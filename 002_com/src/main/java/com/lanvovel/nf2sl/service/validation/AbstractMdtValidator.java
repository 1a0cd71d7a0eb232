/*
 * Shared base for the two MDT watch-list validators, which check each other: the endpoints list
 * (id 2) refers by name to entries in the TLS configurations list (id 1). Subclasses supply the
 * watch-list id and the validation, and read the other list's column through the injected data set
 * service.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IDataSetService;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

abstract class AbstractMdtValidator implements IServiceWatchListValidator {

    protected static final int TLS_WL_ID = 1;
    protected static final int ENDPOINT_WL_ID = 2;
    // index of TLS Config Name column in MDT TLS Configurations data set
    protected static final int TLS_NAME_IDX = 0;
    // index of TLS Config Name column in MDT Endpoints data set
    protected static final int ENDPOINT_TLS_NAME_IDX = 2;

    protected final IDataSetService dataSetService;

    protected AbstractMdtValidator(IDataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }

    @Override
    public String getServiceName() {
        return "mdt_service";
    }

    /**
     * Fetches this service's data set for wlId and collects the distinct non-empty values at
     * column recIdx, skipping comment records. A missing data set, or one with no records, gives
     * an empty set, so callers need no null check.
     */
    protected Set<String> getUniqueColumnValues(int wlId, int recIdx) {
        DataSetDto tlsDs = dataSetService.getDataSetForService(getServiceName(), wlId);
        return tlsDs != null && CollectionUtils.isNotEmpty(tlsDs.getDataRecords()) ?
               tlsDs.getDataRecords().stream()
                    .filter(rec -> !rec.isComment() && StringUtils.isNotEmpty(rec.getValue(recIdx)))
                    .map(rec -> rec.getValue(recIdx)).collect(Collectors.toSet()) :
               Collections.emptySet();
    }

}
