package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.List;

/**
 * What the flow engine is configured with for a module or service: its library name, watch
 * lists, custom parameters and cron intervals.
 */
public interface IConfigurableModule {

    /**
     * Configuration update section of rule modules and services.
     */
    int POLICY_MODULE_UPDATE_TLV = 27;

    /**
     * Configuration update section of converter modules.
     */
    int CONVERTER_MODULE_UPDATE_TLV = 26;

    String getServiceName();

    List<WatchListDto> getWatchLists();

    List<CustomParameter> getCustomParams();

    List<CronPolicyDto> getCronPolicies();

    IService getOrigin();

    boolean isEnabled();

    /**
     * The section type that carries configuration updates for this module.
     */
    default int getUpdateCfgTlvType() {
        return POLICY_MODULE_UPDATE_TLV;
    }
}
