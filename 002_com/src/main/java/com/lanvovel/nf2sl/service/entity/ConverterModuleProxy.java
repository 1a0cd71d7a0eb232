/*
 * Wraps a ConverterModule so that code configuring modules through IConfigurableModule can treat
 * it like any other module. Most methods forward to the wrapped entity. The exceptions are cron
 * policies, which are returned as null, and the update section type, which is the converter one. A
 * DTO is first turned into an entity by DtoUtils.dtoToConverter, and the proxy then holds that
 * entity.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.util.List;

/**
 * Adapts a converter module as {@link IConfigurableModule}. Both factories return null for null
 * input.
 */
public class ConverterModuleProxy implements IConfigurableModule {

    private final ConverterModule cm;

    private ConverterModuleProxy(ConverterModule cm) {
        this.cm = cm;
    }

    public static ConverterModuleProxy proxy(ConverterModule cm) {
        return cm != null ? new ConverterModuleProxy(cm) : null;
    }

    public static ConverterModuleProxy proxy(ConverterModuleDto cm) {
        return cm != null ? new ConverterModuleProxy(DtoUtils.dtoToConverter(cm)) : null;
    }

    @Override
    public String getServiceName() {
        // The service name is the module's file name, not its display name, which toString returns
        // instead.
        return cm.getFileName();
    }

    @Override
    public List<WatchListDto> getWatchLists() {
        return cm.getWatchLists();
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return cm.getCustomParams();
    }

    @Override
    public List<CronPolicyDto> getCronPolicies() {
        // Converter modules carry no cron policies here, so callers must handle a null list rather
        // than an empty one.
        return null;
    }

    @Override
    public IService getOrigin() {
        return cm;
    }

    @Override
    public boolean isEnabled() {
        return cm.isEnabled();
    }

    @Override
    public int getUpdateCfgTlvType() {
        // Replaces the interface default, POLICY_MODULE_UPDATE_TLV (27), with the converter
        // section type (26).
        return CONVERTER_MODULE_UPDATE_TLV;
    }

    @Override
    public String toString() {
        return cm.getName();
    }
}
