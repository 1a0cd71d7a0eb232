/*
 * Reads and writes services and their watch lists through HibernateTemplate. Most lookups run
 * inside executeWithNativeSession and evict what they return, which detaches it so a caller's
 * changes are not flushed on their own. Writes go through saveOrUpdateService,
 * updateCustomParameters, updateWatchList and bulk HQL statements. A watch list is addressed by
 * its service id plus its watch list id, and the template and data set lookups follow that watch
 * list's associations.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class ServicesDao extends HibernateCommonDao implements IServicesDao {

    public ServicesDao() {
    }

    public ServiceDto getServiceByInternalName(final String name) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            ServiceDto dto = (ServiceDto) session.createQuery("from ServiceDto where internalName = ?0")
                    .setParameter(0, name, StringType.INSTANCE).uniqueResult();
            evict(session, dto);
            return dto;
        });
    }

    /**
     * Only the name column is selected, not the entity; the result is null when no service has
     * this id.
     */
    public String getServiceInternalName(final long id) {
        return getHibernateTemplate().executeWithNativeSession(session ->
                (String) session.createQuery("select internalName from ServiceDto where id = ?0")
                        .setParameter(0, id, LongType.INSTANCE).uniqueResult());
    }

    /**
     * Returns a boxed Long, so a name with no matching service gives null rather than a default
     * number.
     */
    public Long getServiceIdByInternalName(final String name) {
        return getHibernateTemplate().executeWithNativeSession(session ->
                (Long) session.createQuery("select id from ServiceDto where internalName = ?0")
                        .setParameter(0, name, StringType.INSTANCE).uniqueResult());
    }

    public List<ServiceDto> getAllServices() {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // The list is sorted by name, and each element is evicted before the list is returned.
            List<ServiceDto> list = session.createQuery("from ServiceDto order by name").list();
            for (ServiceDto svc : list) {
                evict(session, svc);
            }
            return list;
        });
    }

    public ServiceDto getService(long id) {
        ServiceDto dto = getHibernateTemplate().get(ServiceDto.class, id);
        evict(dto);
        return dto;
    }

    public void saveOrUpdateService(final ServiceDto svc) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            session.saveOrUpdate(svc);
            // The flush writes the pending insert or update before evict runs; evicting first
            // would drop unflushed changes to svc.
            session.flush();
            evict(session, svc);
            return null;
        });
    }

    public void updateCustomParameters(final ServiceDto svc) {
        // CollectionUtils treats null and empty the same, so a service without custom parameters
        // issues no query.
        if (CollectionUtils.isNotEmpty(svc.getCustomParams())) {
            getHibernateTemplate().executeWithNativeSession(session -> {
                // The named query is built once and reused: svcId stays bound while id and value
                // are rebound and executed once per parameter, so a service with three parameters
                // issues three updates.
                Query q = session.getNamedQuery("updateServiceCustomParameters");
                q.setParameter("svcId", svc.getId(), LongType.INSTANCE);
                for (CustomParameterDto p : svc.getCustomParams()) {
                    q.setParameter("id", p.getId(), IntegerType.INSTANCE);
                    q.setParameter("value", p.getValue(), StringType.INSTANCE);
                    q.executeUpdate();
                }
                return null;
            });
        }
    }

    public void deleteService(long id) {
        update("delete from ServiceDto where id = ?0", id);
    }

    public WatchListDto getWatchList(final long serviceId, final int watchListId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Both keys must match, because a watch list id is only unique within its service.
            WatchListDto wl = (WatchListDto) session.createQuery("from ServiceWatchListDto where service.id = ?0 and id = ?1")
                    .setParameter(0, serviceId, LongType.INSTANCE)
                    .setParameter(1, watchListId, IntegerType.INSTANCE).uniqueResult();
            if (wl != null) {
                session.evict(wl);
                // Evicting the watch list does not detach its template and data set here, so each
                // is evicted explicitly to keep the whole returned graph detached.
                session.evict(wl.getTemplate());
                evict(session, wl.getDataSet());
            }
            return wl;
        });
    }

    public WatchListTemplate getWatchListTemplate(final long serviceId, final int watchListId) {
        // Unlike getAssignedDataSet, this method does not evict the template it returns.
        return getHibernateTemplate().executeWithNativeSession(session -> (WatchListTemplate) session.createQuery(
                "select wl.template from ServiceWatchListDto wl where wl.service.id = ?0 and wl.id = ?1")
                .setParameter(0, serviceId, LongType.INSTANCE)
                .setParameter(1, watchListId, IntegerType.INSTANCE)
                .uniqueResult());
    }

    public DataSetDto getAssignedDataSet(final long svcId, final int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            DataSetDto ds = (DataSetDto) session.createQuery(
                    "select wl.dataSet from ServiceWatchListDto wl where wl.service.id = ?0 and wl.id = ?1")
                    .setParameter(0, svcId, LongType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            evict(session, ds);
            return ds;
        });
    }

    public void updateWatchList(final WatchListDto wl) {
        // Session update reattaches a detached watch list, such as one returned by getWatchList,
        // and schedules its state to be written.
        getHibernateTemplate().update(wl);
    }

    public void enableWatchList(final long serviceId, final int wlId, final boolean enabled) {
        // Bulk HQL update whose parameters bind in the order enabled, service id, watch list id;
        // it bypasses entities already loaded in a session.
        update("update ServiceWatchListDto set enabled = ?0 where service.id = ?1 and id = ?2", enabled, serviceId, wlId);
    }
}
