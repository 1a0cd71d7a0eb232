package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ModuleDto;

/**
 * processModule fills the given DTO in place and returns nothing, so its changes are visible to
 * the caller.
 */
public interface IGetModuleProcessor {

    int getModuleId();

    /**
     * process module DTO
     * after returning back {@code ModuleDto} from NFC to NFM
     * the processMethod can populate {@literal transient} fields
     *
     * @param module {@code ModuleDto} to populate {@literal transient} fields
     */
    void processModule(ModuleDto module);
}
