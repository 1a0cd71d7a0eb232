/*
 * Data access for services, which also own watch lists. A service is found by numeric id or by
 * internal name, and its custom parameters can be saved on their own.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ServiceDto;

import java.util.List;

public interface IServicesDao extends IWatchListDao {

    ServiceDto getServiceByInternalName(String name);

    String getServiceInternalName(long id);

    Long getServiceIdByInternalName(String name);

    List<ServiceDto> getAllServices();

    ServiceDto getService(long id);

    void saveOrUpdateService(ServiceDto svc);

    void updateCustomParameters(ServiceDto svc);

    void deleteService(long id);
}
