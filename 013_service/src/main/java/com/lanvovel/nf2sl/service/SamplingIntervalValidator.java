/*
 * Rejects a policy module update when its sampling expiry time, read from the second custom
 * parameter, is not strictly greater than the first cron policy's interval.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.Module;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SamplingIntervalValidator implements IRuleModuleValidator {

    private static final int SAMPLING_EXP_PARAM_IDX = 1;
    private static final int SAMPLING_CRON_IDX = 0;

    @Override
    public int getModuleId() {
        return 10002;
    }

    @Override
    public void validate(Module moduleOld, Module moduleNew) throws CustomParameterException, RuleModuleException {
        // Both casts throw ClassCastException unless the modules are PolicyModule instances.
        PolicyModule pmOld = (PolicyModule) moduleOld;
        PolicyModule pmNew = (PolicyModule) moduleNew;

        // An empty or null list on the new module falls back to the old one, so a partial update
        // is checked against stored values.
        List<CustomParameter> custParams = CollectionUtils.isEmpty(pmNew.getCustomParams()) ? pmOld.getCustomParams()
                : pmNew.getCustomParams();
        List<CronPolicyDto> cronPolicies = CollectionUtils.isEmpty(pmNew.getCronPolicies()) ? pmOld.getCronPolicies()
                : pmNew.getCronPolicies();

        // The parameter list needs at least two entries, and a non-numeric value throws
        // NumberFormatException.
        int samplingExpTime = Integer.parseInt(custParams.get(SAMPLING_EXP_PARAM_IDX).getValue());
        int cronInterval = cronPolicies.get(SAMPLING_CRON_IDX).getInterval();

        // Equality fails: an expiry of 300 against an interval of 300 is rejected, while 301
        // passes.
        if (samplingExpTime <= cronInterval) {
            throw new RuleModuleException(
                    String.format("%s parameter should be greater than %s data collection interval",
                            custParams.get(SAMPLING_EXP_PARAM_IDX).getDescription(),
                            cronPolicies.get(SAMPLING_CRON_IDX).getName()));
        }
    }

}
