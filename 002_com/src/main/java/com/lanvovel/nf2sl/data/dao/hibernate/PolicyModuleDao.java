/*
 * Reads and writes policy modules and the records tied to them through the Spring Hibernate
 * template: content policy ranks, watch lists, dependencies, packages and custom validators.
 * Lookups use two different identifiers, the entity id and a separate native moduleId column, and
 * several methods translate between them. Most module loaders then set a template on every content
 * policy, looked up by fingerprint through the injected template DAO. Many reads detach their
 * results from the session by eviction or by clearing it. Bulk HQL updates and deletes are
 * followed by a flush where later work in the same session depends on them.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.CustomValidatorDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DependencyDto;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.hibernate.type.BooleanType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Required;

public class PolicyModuleDao extends HibernateCommonDao implements IPolicyModuleDao {

    /**
     * Every content policy template lookup goes through this DAO, so it must be set before any
     * module loader runs.
     */
    private ITemplateDao templateDao;

    @Required
    public void setTemplateDao(ITemplateDao templateDao) {
        this.templateDao = templateDao;
    }

    @Override
    public List<ContentPolicyRank> getAllContentPolicies() {
        // Only policies of enabled modules are returned, grouped by fingerprint and ranked within
        // each group by priority.
        return find("from ContentPolicyRank " +
                "where module.enabled = true " +
                "order by fingerprint, priority, module.moduleId, id");
    }

    @Override
    public PolicyModuleDto getModuleByNativeModuleId(int moduleId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // uniqueResult returns null when no module has this native id and throws if more than
            // one does. The null result passes through unchanged.
            PolicyModuleDto dto = (PolicyModuleDto) session
                    .createQuery("from PolicyModuleDto where moduleId = ?0")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .uniqueResult();
            evict(session, dto);
            // Templates are set after the evict call here, while getModule sets them before its
            // evict.
            fillContentPoliciesTemplates(dto);
            return dto;
        });
    }

    @Override
    public Long getModuleIdByNativeId(int moduleId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (Long) session
                    .createQuery("select id from PolicyModuleDto where moduleId = ?0")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public Integer getNativeIdById(long id) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (Integer) session
                    .createQuery("select moduleId from PolicyModuleDto where id = ?0")
                    .setParameter(0, id, LongType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public PolicyModuleDto getModuleByName(String name) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Both sides are lowercased, so the match ignores case; a null name fails on
            // toLowerCase before any query runs.
            PolicyModuleDto dto = (PolicyModuleDto) session
                    .createQuery("from PolicyModuleDto where lower(name) = ?0")
                    .setParameter(0, name.toLowerCase(), StringType.INSTANCE)
                    .uniqueResult();
            evict(session, dto);
            fillContentPoliciesTemplates(dto);
            return dto;
        });
    }

    @Override
    public Long getModuleIdByFileName(String fileName) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (Long) session
                    .createQuery("select id from PolicyModuleDto where fileName = ?0")
                    .setParameter(0, fileName, StringType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public PolicyModuleDto getModule(long moduleId) {
        // get returns null for an unknown id, and fillContentPoliciesTemplates skips a null
        // module.
        final PolicyModuleDto dto = (PolicyModuleDto) getHibernateTemplate().get("PolicyModuleDto", moduleId);
        fillContentPoliciesTemplates(dto);
        evict(dto);
        return dto;
    }

    @Override
    public List<PolicyModuleDto> getAllModules() {
        final List<PolicyModuleDto> list = find("from PolicyModuleDto order by name");
        fillContentPoliciesTemplates(list);
        return list;
    }

    @Override
    public List<PolicyModuleDto> getEnabledModules(boolean enabled) {
        // The flag is matched exactly, so passing false returns the disabled modules rather than
        // all of them.
        final List<PolicyModuleDto> list =
                find("from PolicyModuleDto where enabled = ?0 order by name", enabled);
        fillContentPoliciesTemplates(list);
        return list;
    }

    @Override
    public List<PolicyModuleDto> getModulesWithWL() {
        // Unlike the other module lists, these results get no templates set on their content
        // policies.
        return find("select p from PolicyModuleDto p where exists elements(p.watchLists)");
    }

    @Override
    public boolean isEnabled(int moduleId) {
        // Boolean.TRUE.equals turns a missing module, or a null enabled value, into false instead
        // of an unboxing error.
        return Boolean.TRUE.equals(getHibernateTemplate().executeWithNativeSession(session -> {
            return (Boolean) session
                    .createQuery("select enabled from PolicyModuleDto where moduleId = ?0")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .uniqueResult();
        }));
    }

    @Override
    public void saveOrUpdateModule(PolicyModuleDto module) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            session.saveOrUpdate("PolicyModuleDto", module);
            // Flushing first writes the pending insert or update while the module is still
            // attached to the session.
            session.flush();
            evict(session, module);
            return null;
        });
    }

    @Override
    public void enableModule(long id, boolean enable) {
        // enableDate is set to now on both enabling and disabling.
        update("update PolicyModuleDto set enabled = ?0, enableDate = ?1 " +
                "where id = ?2", enable, new Date(), id);
    }

    @Override
    public void updateCronIntsAndCustParams(PolicyModuleDto module) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            // CollectionUtils.isNotEmpty also covers a null collection, so a module without custom
            // parameters runs no query.
            if (CollectionUtils.isNotEmpty(module.getCustomParams())) {
                // One named query is reused: moduleId is bound once, and id and value are rebound
                // and executed once per parameter.
                final Query q = session.getNamedQuery("updatePolicyModuleCustomParameters");
                q.setParameter("moduleId", module.getId(), LongType.INSTANCE);
                for (CustomParameterDto p : module.getCustomParams()) {
                    q.setParameter("id", p.getId(), IntegerType.INSTANCE);
                    q.setParameter("value", p.getValue(), StringType.INSTANCE);
                    q.executeUpdate();
                }
            }
            if (CollectionUtils.isNotEmpty(module.getCronPolicies())) {
                final Query q = session.getNamedQuery("updatePolicyModuleCronIntervals");
                q.setParameter("moduleId", module.getId(), LongType.INSTANCE);
                for (CronPolicyDto p : module.getCronPolicies()) {
                    q.setParameter("id", p.getId(), IntegerType.INSTANCE);
                    q.setParameter("interval", p.getInterval(), IntegerType.INSTANCE);
                    q.executeUpdate();
                }
            }
            return null;
        });
    }

    @Override
    public void deleteModule(long moduleId) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            // The four named deletions keyed by the module id run first in the same session, and
            // the module row is deleted last. Bulk HQL deletes bypass the session cache, so any
            // loaded copies stay in memory.
            session.getNamedQuery("deleteContentPolicies")
                    .setParameter(0, moduleId, LongType.INSTANCE).executeUpdate();
            session.getNamedQuery("deleteCronPolicies")
                    .setParameter(0, moduleId, LongType.INSTANCE).executeUpdate();
            session.getNamedQuery("deleteWatchLists")
                    .setParameter(0, moduleId, LongType.INSTANCE).executeUpdate();
            session.getNamedQuery("deleteCustomParameters")
                    .setParameter(0, moduleId, LongType.INSTANCE).executeUpdate();
            session.createQuery("delete from PolicyModuleDto where id = ?0")
                    .setParameter(0, moduleId, LongType.INSTANCE).executeUpdate();
            return null;
        });
    }

    @Override
    public void setTempUniqueFields() {
        // Because each row has its own id, every module ends up with a distinct name and fileName
        // equal to its id as text.
        update("update PolicyModuleDto set fileName = cast(id as string), name = cast(id as string)");
    }

    @Override
    public List<Long> findAllSdkModulesIds() {
        return find("select id from PolicyModuleDto where sdk = ?0", true);
    }

    @Override
    public String getModuleVersionByNativeId(int moduleId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (String) session
                    .createQuery("select version from PolicyModuleDto where moduleId = ?0")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public List<ContentPolicyRank> findContentPoliciesByFingerprint(String fingerprint) {
        // Same ordering as getAllContentPolicies, but for one fingerprint, so priority order
        // within the list is the rank.
        return find("from ContentPolicyRank where fingerprint = ?0 " +
                "and module.enabled = true order by priority, module.moduleId, id", fingerprint);
    }

    @Override
    public void updateContentPolicies(List<ContentPolicyRank> policies) {
        if (policies != null) {
            // A null list skips the saves, but the flush still runs.
            policies.forEach(p -> getHibernateTemplate().saveOrUpdate(p));
        }
        getHibernateTemplate().flush();
    }

    @Override
    public void contentPoliciesRankDefragmentation() {
        // Within each fingerprint, policies of enabled modules sort ahead of disabled ones before
        // priorities are renumbered.
        final List<ContentPolicyRank> policies = find("from ContentPolicyRank " +
                "order by fingerprint, module.enabled desc, priority, module.moduleId, id");
        String fprint = null;
        int priority = 1;
        boolean changed = false;
        for (ContentPolicyRank p : policies) {
            // A new fingerprint restarts numbering at 1. Example: one fingerprint with priorities
            // 2, 5, 9 becomes 1, 2, 3, and the next fingerprint starts again at 1.
            if (fprint == null || !fprint.equals(p.getFingerprint())) {
                fprint = p.getFingerprint();
                priority = 1;
            }
            if (p.getPriority() != priority) {
                p.setPriority(priority);
                changed = true;
            }
            priority++;
        }
        if (changed) {
            // All loaded policies are saved, not only the renumbered ones, and only when at least
            // one priority changed.
            updateContentPolicies(policies);
            logger.debug("Content policies rank changed");
        }
    }

    @Override
    public List<WatchListDto> findWatchLists(long dataSetId, boolean onlyEnabled) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            List<? extends WatchListDto> queryResult;
            // The enabled filter binds true only in this branch; otherwise module watch lists are
            // taken regardless of module state.
            if (onlyEnabled) {
                queryResult = session.createQuery("from ModuleWatchListDto where module != null " +
                        "and dataSet.id = ?0 and module.enabled = ?1 order by module.id asc, id asc")
                        .setParameter(0, dataSetId, LongType.INSTANCE)
                        .setParameter(1, onlyEnabled, BooleanType.INSTANCE).list();
            } else {
                queryResult = session.createQuery("from ModuleWatchListDto where module != null " +
                        "and dataSet.id = ?0 order by module.id asc, id asc")
                        .setParameter(0, dataSetId, LongType.INSTANCE).list();
            }
            final List<WatchListDto> res = new ArrayList<>(queryResult);
            if (onlyEnabled) {
                queryResult = session.createQuery("from ConverterWatchListDto where cvtModule != null " +
                        "and dataSet.id = ?0 and cvtModule.enabled = ?1 " +
                        "order by cvtModule.id asc, id asc")
                        .setParameter(0, dataSetId, LongType.INSTANCE)
                        .setParameter(1, onlyEnabled, BooleanType.INSTANCE).list();
            } else {
                queryResult = session.createQuery("from ConverterWatchListDto where cvtModule != null " +
                        "and dataSet.id = ?0 order by cvtModule.id asc, id asc")
                        .setParameter(0, dataSetId, LongType.INSTANCE).list();
            }
            res.addAll(queryResult);
            // Service watch lists are never filtered by onlyEnabled. The result lists module,
            // converter and service watch lists in that order.
            queryResult = session.createQuery("from ServiceWatchListDto where service != null " +
                    "and dataSet.id = ?0 order by service.id asc, id asc")
                    .setParameter(0, dataSetId, LongType.INSTANCE).list();
            res.addAll(queryResult);
            // clear detaches every entity in the session, including those in the returned list.
            session.clear();
            return res;
        });
    }

    @Override
    public WatchListDto getWatchList(long moduleId, int watchListId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            final WatchListDto wl = (WatchListDto) session
                    .createQuery("from ModuleWatchListDto where module.id = ?0 and id = ?1")
                    .setParameter(0, moduleId, LongType.INSTANCE)
                    .setParameter(1, watchListId, IntegerType.INSTANCE)
                    .uniqueResult();
            if (wl != null) {
                // The watch list and its template are detached directly with session.evict, while
                // the data set goes through the evict helper.
                session.evict(wl);
                session.evict(wl.getTemplate());
                evict(session, wl.getDataSet());
            }
            return wl;
        });
    }

    @Override
    public WatchListTemplate getWatchListTemplate(long moduleId, int watchListId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (WatchListTemplate) session.createQuery(
                    "select wl.template from ModuleWatchListDto wl " +
                            "where wl.module.id = ?0 and wl.id = ?1")
                    .setParameter(0, moduleId, LongType.INSTANCE)
                    .setParameter(1, watchListId, IntegerType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public DataSetDto getAssignedDataSet(long moduleId, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            final DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from ModuleWatchListDto wl " +
                            "where wl.module.id = ?0 and wl.id = ?1")
                    .setParameter(0, moduleId, LongType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE)
                    .uniqueResult();
            evict(session, ds);
            return ds;
        });
    }

    @Override
    public void updateWatchList(WatchListDto wl) {
        getHibernateTemplate().update(wl);
    }

    @Override
    public void enableWatchList(long moduleId, int wlId, boolean enable) {
        // Only module watch lists are affected; converter and service watch lists have no
        // counterpart here.
        update("update ModuleWatchListDto set enabled = ?0 where module.id = ?1 and id = ?2",
                enable, moduleId, wlId);
    }

    @Override
    public void saveDependency(DependencyDto dep) {
        getHibernateTemplate().save(dep);
    }

    @Override
    public void deleteDependencies(long policyId) {
        update("delete from DependencyDto where policyModuleId = ?0", policyId);
    }

    @Override
    public List<DependencyDto> getAllDependencies() {
        return find("from DependencyDto order by policyModuleId");
    }

    @Override
    public List<Integer> getEnabledModules(Collection<Integer> pIds) {
        // A null or empty collection returns at once, so no query runs with an empty in list.
        if (CollectionUtils.isEmpty(pIds)) return Collections.emptyList();
        // Returns native moduleIds, not entity ids, and only for enabled modules among those
        // given.
        return find("select pm.moduleId from PolicyModuleDto pm " +
                "where pm.enabled = true and pm.moduleId in (?0)", pIds);
    }

    @Override
    public List<PackageDto> getAllPackages() {
        // Internal packages are left out, and each returned package gets its status computed from
        // its modules.
        List<PackageDto> packages = find("from PackageDto where internal = false order by name");
        for (PackageDto pkg : packages) {
            setPackageStatus(pkg);
        }
        return packages;
    }

    private void setPackageStatus(PackageDto pkg) {
        if (pkg == null) {
            return;
        }
        int enabledCount = 0;
        int modulesSize = 0;
        // Rule and converter modules are counted together. Example: 2 of 3 rule modules and 1
        // converter module enabled gives 3 of 4, so status 2. A package with no modules gets
        // status 0.
        if (CollectionUtils.isNotEmpty(pkg.getRuleModules())) {
            // Rule modules also get their content policy templates set here as a side effect.
            fillContentPoliciesTemplates(pkg.getRuleModules());
            for (PolicyModuleDto p : pkg.getRuleModules()) {
                if (p.isEnabled()) enabledCount++;
            }
            modulesSize += pkg.getRuleModules().size();
        }
        if (CollectionUtils.isNotEmpty(pkg.getConverterModules())) {
            for (ConverterModuleDto c : pkg.getConverterModules()) {
                if (c.isEnabled()) enabledCount++;
            }
            modulesSize += pkg.getConverterModules().size();
        }
        // status: 0 - no module enabled, 1 - all modules enabled, 2 - some modules enabled
        if (enabledCount == 0) {
            pkg.setStatus(0);
        } else if (enabledCount == modulesSize) {
            pkg.setStatus(1);
        } else {
            pkg.setStatus(2);
        }
    }

    @Override
    public void savePackage(PackageDto dto) {
        getHibernateTemplate().saveOrUpdate(dto);
        getHibernateTemplate().flush();
    }

    @Override
    public void deletePackage(int id) {
        update("delete PackageDto where id = ?0", id);
        // The flush follows the bulk delete so later work in this session sees the package gone.
        getHibernateTemplate().flush();
    }

    @Override
    public List<Long> getUnpackedPolices() {
        return findByNamedQuery("findUnpackedPoliciesIds");
    }

    @Override
    public PackageDto getPackage(int id) {
        // A missing package gives null, which setPackageStatus skips.
        PackageDto pkg = getHibernateTemplate().get(PackageDto.class, id);
        setPackageStatus(pkg);
        return pkg;
    }

    @Override
    public PackageDto getPackageByFileName(String fileName) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (PackageDto) session.createQuery("from PackageDto where fileName = ?0")
                    .setParameter(0, fileName, StringType.INSTANCE)
                    .uniqueResult();
        });
    }

    @Override
    public boolean hasDependencies(long moduleId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // setMaxResults(1) keeps uniqueResult from throwing when a module has several
            // dependencies; any non-null row means at least one.
            return session.createQuery("select 1 from DependencyDto where policyModuleId = ?0")
                    .setParameter(0, moduleId, LongType.INSTANCE)
                    .setMaxResults(1)
                    .uniqueResult();
        }) != null;
    }

    @Override
    public void deleteUnusedWatchListTemplates() {
        // Removes templates referenced neither by a module watch list nor by a data set. The count
        // of deleted rows is logged.
        final int res = update("delete from WatchListTemplate t where " +
                "not exists (select 1 from ModuleWatchListDto wl where wl.template.dtoId = t.dtoId) and " +
                "not exists (select 1 from DataSet ds where ds.template.dtoId = t.dtoId)");
        getHibernateTemplate().flush();
        logger.info(res + " WatchListTemplates without references removed.");
    }

    @Override
    public List<CustomValidatorDto> getAllValidators() {
        return find("from CustomValidatorDto");
    }

    @Override
    public List<CustomValidatorDto> getValidatorsByPkgId(int pkgId) {
        return find("from CustomValidatorDto where packageId = ?0", pkgId);
    }

    @Override
    public void deletePkgValidators(int pkgId) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            final int res = session.createQuery("delete from CustomValidatorDto where packageId = ?0")
                    .setParameter(0, pkgId, IntegerType.INSTANCE)
                    .executeUpdate();
            if (logger.isTraceEnabled()) {
                logger.trace("Remove " + res + " WL validators for rule set " + pkgId);
            }
            // The session is flushed and cleared only when rows were deleted. Clearing detaches
            // every entity in this session, not just validators.
            if (res > 0) {
                session.flush();
                session.clear();
            }
            return null;
        });
    }

    @Override
    public void saveValidator(CustomValidatorDto validator) {
        saveAndEvict(validator);
    }

    private void fillContentPoliciesTemplates(List<PolicyModuleDto> modules) {
        for (PolicyModuleDto m : modules) {
            fillContentPoliciesTemplates(m);
        }
    }

    /**
     * A null module is skipped, but its content policy collection is iterated directly and must
     * not be null.
     */
    private void fillContentPoliciesTemplates(PolicyModuleDto module) {
        if (module != null) {
            for (ContentPolicyDto p : module.getContentPolicies()) {
                p.setTemplate(templateDao.getTemplateByFingerprint(p.getFingerprint()));
            }
        }
    }

    /**
     * All evictions share one native session, using the single-module evict helper for each entry.
     */
    private void evict(List<PolicyModuleDto> mList) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            for (PolicyModuleDto dto : mList) {
                evict(session, dto);
            }
            return null;
        });
    }
}
