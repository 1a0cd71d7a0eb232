package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.Module;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;

/**
 * Validator of the settings (custom parameters, cron intervals) of one module.
 */
public interface IModuleValidator {

    int getModuleId();

    /**
     * @param moduleOld module state before the update
     * @param moduleNew module state to be validated
     */
    void validate(Module moduleOld, Module moduleNew) throws CustomParameterException, RuleModuleException;
}
