/*
 * Wraps a policy module so it can be used as a configurable module, with every accessor delegating
 * to an underlying PolicyModule. A PolicyModuleDto is first converted to a PolicyModule through
 * DtoUtils. The service name is the module's file name, and toString returns the module's name.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.util.List;

/**
 * Adapts {@code IPolicyModule} as {@link IConfigurableModule}.
 */
public class PolicyModuleProxy implements IConfigurableModule {

    private PolicyModule pm;

    /**
     * Only these two implementations are accepted; any other IPolicyModule type raises
     * NfiException naming its class.
     */
    private PolicyModuleProxy(IPolicyModule pm) {
        if (pm instanceof PolicyModule) {
            this.pm = (PolicyModule) pm;
        } else if (pm instanceof PolicyModuleDto) {
            this.pm = DtoUtils.dtoToPolicy((PolicyModuleDto) pm);
        } else {
            throw new NfiException("Unexpected module class: " + pm.getClass().getName());
        }
    }

    /**
     * Maps null to null, so callers can pass an optional module without a check.
     */
    public static PolicyModuleProxy proxy(IPolicyModule pm) {
        return pm != null ? new PolicyModuleProxy(pm) : null;
    }

    @Override
    public String getServiceName() {
        return pm.getFileName();
    }

    @Override
    public List<WatchListDto> getWatchLists() {
        return pm.getWatchLists();
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return pm.getCustomParams();
    }

    @Override
    public List<CronPolicyDto> getCronPolicies() {
        return pm.getCronPolicies();
    }

    /**
     * For DTO input this returns the PolicyModule produced by the conversion, not the DTO that was
     * passed in.
     */
    @Override
    public IService getOrigin() {
        return pm;
    }

    @Override
    public boolean isEnabled() {
        return pm.isEnabled();
    }

    @Override
    public String toString() {
        return pm.getName();
    }
}
