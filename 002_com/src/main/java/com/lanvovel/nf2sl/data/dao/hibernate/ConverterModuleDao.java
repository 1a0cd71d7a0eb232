/*
 * Reads and writes converter modules, their converters, custom parameters and watch lists through
 * Hibernate, mostly as one HQL query per method run in a native session. Lookups return null when
 * nothing matches and go through uniqueResult, which throws if more than one row matches.
 * Single-module lookups and saves pass the entity to the inherited evict helper before returning
 * it. getModuleByNativeModuleId and findConverterModules then set each converter's template by
 * asking the injected templateDao for the converter's fingerprint, so templateDao must be set
 * before either is called. The dependency queries pick modules to switch on or off from
 * DependencyDto rows that link policy modules to converter modules.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Required;

public class ConverterModuleDao extends HibernateCommonDao implements IConverterModuleDao {
	/**
	 * Required dependency, used only by fillConvertersTemplates to look up a template for each
	 * converter fingerprint.
	 */
	private ITemplateDao templateDao;

	@Required
	public void setTemplateDao(ITemplateDao templateDao) {
		this.templateDao = templateDao;
	}
	
	@Override
	public ConverterModuleDto getModuleByNativeModuleId(final int moduleId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			ConverterModuleDto dto = (ConverterModuleDto) session
			.createQuery("from ConverterModuleDto where moduleId = ?0")
			.setParameter(0, moduleId, IntegerType.INSTANCE)
			.uniqueResult();
			// fillConvertersTemplates runs after this and skips a null module, so a moduleId with
			// no row needs no separate check.
			evict(session, dto);
			fillConvertersTemplates(dto);
			return dto;
		});
	}

	@Override
	public Long getModuleIdByNativeId(final int moduleId) {
		return getHibernateTemplate().executeWithNativeSession(session -> (Long) session
		.createQuery("select id from ConverterModuleDto where moduleId = ?0")
		.setParameter(0, moduleId, IntegerType.INSTANCE)
		.uniqueResult());
	}

	@Override
	public Integer getNativeIdById(final long id) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			return (Integer) session
			.createQuery("select moduleId from ConverterModuleDto where id = ?0")
			.setParameter(0, id, LongType.INSTANCE)
			.uniqueResult();
		});
	}

	@Override
	public ConverterModuleDto getModuleByName(final String name) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			ConverterModuleDto dto = (ConverterModuleDto) session
			.createQuery("from ConverterModuleDto where lower(name) = ?0")
			.setParameter(0, name.toLowerCase(), StringType.INSTANCE)
			.uniqueResult();
			evict(session, dto);
			return dto;
		});
	}

	@Override
	public Long getModuleIdByFileName(final String fileName) {
		return getHibernateTemplate().executeWithNativeSession(session -> (Long) session
		.createQuery("select id from ConverterModuleDto where fileName = ?0")
		.setParameter(0, fileName, StringType.INSTANCE)
		.uniqueResult());
	}

	@Override
	public ConverterModuleDto getModule(long moduleId) {
		// Looks up by entity name and primary key; HibernateTemplate.get returns null when no row
		// has that id.
		ConverterModuleDto dto = (ConverterModuleDto) getHibernateTemplate().get("ConverterModuleDto", moduleId);
		evict(dto);
		return dto;
	}

	@Override
	public List<ConverterModuleDto> getAllModules() {
		return find("from ConverterModuleDto order by name");
	}

	@Override
	public List<ConverterModuleDto> getEnabledModules(boolean enabledOnly) {
		// Filters on equality, so passing false returns only disabled modules, not every module.
		return find("from ConverterModuleDto where enabled = ?0 order by name", enabledOnly);
	}

	@Override
	public List<ConverterModuleDto> getModulesWithWL() {
		// Keeps only modules whose watchLists collection has at least one element.
		return find("select c from ConverterModuleDto c where exists elements(c.watchLists)");
	}

	@Override
	public List<ConverterDto> getConvertersByDfsIds(Collection<Integer> dfsIds) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			// Keeps only converters whose output template has at least one field, so a dfsId with
			// no such converter is missing from the result.
			return session.createQuery(
				"from ConverterDto where dfsId in (:dfsIdList) " +
				"and exists elements(outputTemplate.fields) " +
				"order by dfsId").
				setParameterList("dfsIdList", dfsIds).list();
		} );
	}

	@Override
	public List<Integer> getDfsIdsWithOutputTemplate(Collection<Integer> dfsIds) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			// Same filter as getConvertersByDfsIds, but returns only the matching dfsIds in
			// ascending order.
			return session.createQuery("select dfsId from ConverterDto where dfsId in (:dfsIdList) " +
					"and exists elements(outputTemplate.fields) " +
					"order by dfsId").
					setParameterList("dfsIdList", dfsIds).list();
		} );
	}

	@Override
	public ConverterDto getConverterByDfsId(final int dfsId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			return (ConverterDto) session
			.createQuery("from ConverterDto where dfsId = ?0")
			.setParameter(0, dfsId, IntegerType.INSTANCE)
			.uniqueResult();
		} );
	}

	@Override
	public void saveOrUpdateModule(final ConverterModuleDto converter) {
		getHibernateTemplate().executeWithNativeSession(session -> {
			session.saveOrUpdate(ConverterModuleDto.class.getSimpleName(), converter);
			// The flush sends the insert or update to the database before the entity is passed to
			// evict.
			session.flush();
			evict(session, converter);
			return null;
		});
	}

	@Override
	public void enableModule(long id, boolean enable) {
		// enableDate is stamped with the current time whether the module is being enabled or
		// disabled.
		update("update ConverterModuleDto set enabled = ?0, enableDate = ?1 where id = ?2", enable, new Date(), id);
	}

	@Override
	public void updateCustomParams(final ConverterModuleDto module) {
		// CollectionUtils.isEmpty is true for both null and empty, so no session is opened when
		// there is nothing to write.
		if (CollectionUtils.isEmpty(module.getCustomParams())) {
			return;
		}

		getHibernateTemplate().executeWithNativeSession(session -> {
			Query query = session.getNamedQuery("updateConverterModuleCustomParameters");
			// The named query is built once and moduleId bound once; only id and value are
			// rebound, with one executeUpdate for each parameter.
			query.setParameter("moduleId", module.getId(), LongType.INSTANCE);

			for (CustomParameterDto param : module.getCustomParams()) {
				query.setParameter("id", param.getId(), IntegerType.INSTANCE);
				query.setParameter("value", param.getValue(), StringType.INSTANCE);
				query.executeUpdate();
			}
			return null;
		});
	}

	@Override
	public void deleteModule(long moduleId) {
		update("delete from ConverterModuleDto where id = ?0", moduleId);
	}

	@Override
	public void setTempUniqueFields() {
		// Sets every module's fileName and name to its own id as text, so id 42 gets "42" for both
		// and no two rows share either value.
		update("update ConverterModuleDto set fileName = cast(id as string), name = cast(id as string)");
	}

	@Override
	public List<Long> findAllSdkModulesIds() {
		return find("select id from ConverterModuleDto where sdk = ?0", true);
	}

	@Override
	public String getModuleVersionByNativeId(final int moduleId) {
		return getHibernateTemplate().executeWithNativeSession(session -> (String) session
		.createQuery("select version from ConverterModuleDto where moduleId = ?0")
		.setParameter(0, moduleId, IntegerType.INSTANCE)
		.uniqueResult());
	}

	@Override
	public List<ConverterModuleDto> findConverterModules(String fingerprint) {
		// A null fingerprint would make both equality tests fail to match, so it is rejected
		// instead.
		if (fingerprint == null)
			throw new IllegalArgumentException("Fingerprint can't be null");

		// The same fingerprint is bound twice, for ?0 and ?1; a module matches through its own
		// fingerprint or through any of its converters.
		List<ConverterModuleDto> modules = find(
			"from ConverterModuleDto m "
			+"where m.fingerprint = ?0 "
				+ "or exists(select 1 from m.converters c where c.fingerprint = ?1)",
			fingerprint, fingerprint);
		fillConvertersTemplates(modules);
		return modules;
	}

	@Override
	public List<ConverterModuleDto> findConverterModulesToBeEnabled(long policyId) {
		// Returns the currently disabled modules that the given policy module depends on.
		return find(
				"from ConverterModuleDto cvt "
				+ "where cvt.id in (select d.converterModuleId from DependencyDto d where d.policyModuleId = ?0) "
				+ "and cvt.enabled = ?1",
			policyId, false);
	}


	@Override
	public List<ConverterModuleDto> findConverterModulesToBeDisabled(long policyId) {
		// Returns enabled modules the policy depends on that no enabled policy module depends on;
		// while the given policy is itself enabled its own rows match the not-exists clause, so
		// its modules only appear once it is disabled.
		return find(
				"from ConverterModuleDto cm "
				+ "where cm.id in "
				+ "    (select d.converterModuleId from DependencyDto d where d.policyModuleId = ?0) "
				+ "and cm.enabled = ?1 "
				+ "and not exists "
				+ "    (select 1 from PolicyModuleDto pm, DependencyDto d2 "
				+ "        where pm.id = d2.policyModuleId "
				+ "        and pm.enabled = true and d2.converterModuleId = cm.id)",
			policyId, true);
	}


	@Override
	public List<ConverterModuleDto> findIndependentConverterModules() {
		// Modules with no DependencyDto row at all, meaning no policy module refers to them.
		return find(
				"from ConverterModuleDto cm "
				+ "where not exists (select 1 from DependencyDto d where d.converterModuleId = cm.id)");
	}

	@Override
	public List<Integer> getEnabledModules(Collection<Integer> cIds) {
		// A null or empty id collection returns an empty list without building an empty in-list.
		if (CollectionUtils.isEmpty(cIds)) {
			return Collections.emptyList();
		}
		// Matches and returns native moduleId values, not primary keys; only ids of enabled
		// modules come back.
		return find(
				"select cm.moduleId from ConverterModuleDto cm "
				+ "where cm.enabled = true "
				+ "and cm.moduleId in (?0)",
			cIds);

	}

	@Override
	public boolean hasDependencies(final long moduleId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			// setMaxResults(1) keeps uniqueResult from throwing when several dependency rows
			// exist; any row gives a non-null result and thus true.
			return (session
				.createQuery("select 1 from DependencyDto where converterModuleId = ?0")
				.setParameter(0, moduleId, LongType.INSTANCE)
				.setMaxResults(1)
				.uniqueResult()) != null;
		});
	}

	private void fillConvertersTemplates(List<ConverterModuleDto> modules) {
		for (ConverterModuleDto dto : modules) {
			fillConvertersTemplates(dto);
		}
	}

	/**
	 * Issues one templateDao lookup per converter; getConverters must be non-null for a non-null
	 * module.
	 */
	private void fillConvertersTemplates(ConverterModuleDto module) {
		if (module != null) {
			for (ConverterDto converter : module.getConverters()) {
				converter.setTemplate(templateDao.getTemplateByFingerprint(converter.getFingerprint()));
			}
		}
	}

	@Override
	public WatchListDto getWatchList(final long moduleId, final int watchListId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			// The query names ConverterWatchListDto and casts the result to WatchListDto; both
			// moduleId and watchListId must match.
			WatchListDto wl = (WatchListDto) session
				.createQuery("from ConverterWatchListDto where cvtModule.id = ?0 and id = ?1")
				.setParameter(0, moduleId, LongType.INSTANCE)
				.setParameter(1, watchListId, IntegerType.INSTANCE)
				.uniqueResult();
			if (wl != null) {
				session.evict(wl);
				// The watch list, its template and its data set are each evicted separately.
				session.evict(wl.getTemplate());
				evict(session, wl.getDataSet());
			}
			return wl;
		});
	}


	@Override
	public WatchListTemplate getWatchListTemplate(final long moduleId, final int watchListId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			// Unlike getWatchList, the template is returned without being passed to evict.
			return (WatchListTemplate) session
				.createQuery("select wl.template from ConverterWatchListDto wl where wl.cvtModule.id = ?0 and wl.id = ?1")
				.setParameter(0, moduleId, LongType.INSTANCE)
				.setParameter(1, watchListId, IntegerType.INSTANCE)
				.uniqueResult();
		});
	}

	@Override
	public DataSetDto getAssignedDataSet(final long moduleId, final int wlId) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			DataSetDto ds = (DataSetDto) session
				.createQuery("select wl.dataSet from ConverterWatchListDto wl where wl.cvtModule.id = ?0 and wl.id = ?1")
				.setParameter(0, moduleId, LongType.INSTANCE)
				.setParameter(1, wlId, IntegerType.INSTANCE)
				.uniqueResult();
			// ds is null when no watch list matches both ids or the matching one has no data set.
			evict(session, ds);
			return ds;
		});
	}

	@Override
	public void updateWatchList(WatchListDto wl) {
		// Uses Hibernate update, which attaches the given watch list to the session and schedules
		// an update of its row by id.
		getHibernateTemplate().update(wl);
	}

	@Override
	public void enableWatchList(long moduleId, int wlId, boolean enabled) {
		// Only the watch list that has both this id and this module id is changed; no match
		// changes no row.
		update("update ConverterWatchListDto set enabled = ?0 where cvtModule.id = ?1 and id = ?2",
			enabled, moduleId, wlId);
	}
}
