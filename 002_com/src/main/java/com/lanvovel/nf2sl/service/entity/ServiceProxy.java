/*
 * Adapts a Service to the IConfigurableModule interface, either wrapping an existing Service or
 * one that DtoUtils builds from a ServiceDto. Instances come only from the static proxy factories,
 * which return null for null input. Watch lists and custom parameters are read straight from the
 * wrapped service, and getOrigin returns that same service.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.util.List;

public class ServiceProxy implements IConfigurableModule {
  private static String SERVICE_NAME_PREFIX = "svc:";

  private Service service;

  private ServiceProxy(Service service) {
    this.service = service;
  }

  private ServiceProxy(ServiceDto serviceDto) {
    this.service = DtoUtils.dtoToService(serviceDto);
  }

  public static ServiceProxy proxy(Service service) {
    return service != null ? new ServiceProxy(service) : null;
  }

  public static ServiceProxy proxy(ServiceDto service) {
    return service != null ? new ServiceProxy(service) : null;
  }

  @Override
  public String getServiceName() {
    // Prefixes the wrapped service's internal name, so an internal name of web yields svc:web.
    return SERVICE_NAME_PREFIX + service.getInternalName();
  }

  @Override
  public List<WatchListDto> getWatchLists() {
    return service.getWatchLists();
  }

  @Override
  public List<CustomParameter> getCustomParams() {
    return service.getCustomParams();
  }

  @Override
  public List<CronPolicyDto> getCronPolicies() {
    return null;
  }

  @Override
  public IService getOrigin() {
    return service;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  public String toString() {
    return service.getName();
  }
}
