/*
 * Applies a one-off schema upgrade to several existing watch lists, inserting or removing one
 * template column. `update` fetches each watch list's data set: SNMP service lists 1 and 6,
 * modules 10701 and 10103, and agent 100 lists 1 and 2. It hands each one to `modifyWatchlist`,
 * and any data set that `getDataSet` returns as null is skipped. `modifyWatchlist` saves a
 * modified copy of the origin template and shifts the field options the same way. It then saves
 * the watch list and rewrites every data record's string values at the same index, and deletes the
 * previous template last.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class SnmpTypeUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

	@Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
		IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
		updateSnmpService(session, appContext, dataSetDao, 1);
		updateSnmpService(session, appContext, dataSetDao, 6);
		updateModule10701(session, appContext, dataSetDao);
		updateModule10103(session, appContext, dataSetDao);
		// Unlike every other call, this one passes insert as false, so column 3 is removed from
		// agent list 1 rather than added.
		updateAgent(session, appContext, dataSetDao, "Auto-discovery networks template", 1, 7, 3, false);
		updateAgent(session, appContext, dataSetDao, "Group mapping template", 2, 4, 3, true);
	}
	
	private void updateSnmpService(Session session, ApplicationContext appContext,
			IDataSetDao dataSetDao, int wlId) {
		log.debug("Updating SNMP devices watch list " + wlId);
		// The second argument is the expected template size handed to `getDataSet`, which differs
		// per source (6 here, 9 and 4 for the modules).
		DataSetDto ds = getDataSet(()->dataSetDao.getDataSetForService("snmp_service", wlId), 6);
		if (ds == null) {
			return;
		}
		modifyWatchlist(session, appContext, dataSetDao, ds, "SNMP devices template: " + wlId, 100, 64, 5, true);
	}
	
	private void updateModule10701(Session session, ApplicationContext appContext,
			IDataSetDao dataSetDao) {
		log.debug("Updating 10701 watch list 1");
		DataSetDto ds = getDataSet(()->dataSetDao.getDataSetForModule(10701, 1), 9);
		if (ds == null) {
			return;
		}
		modifyWatchlist(session, appContext, dataSetDao, ds, "10701 devices template", 100, 64, 2, true);
	}
	
	private void updateModule10103(Session session, ApplicationContext appContext,
			IDataSetDao dataSetDao) {
		log.debug("Updating OID sets: add rule expr");
		DataSetDto ds = getDataSet(()->dataSetDao.getDataSetForModule(10103, 1), 4);
		if (ds == null) {
			return;
		}
		modifyWatchlist(session, appContext, dataSetDao, ds, "10103OID Set template", 100, 1023, 4, true);
	}
	
	private void updateAgent(Session session, ApplicationContext appContext,
			IDataSetDao dataSetDao, String tmplName, int wlId, int expectedTmplSize, int idx, boolean insert) {
		log.debug("Updating Auto-discovery agent watch list " + wlId);
		DataSetDto ds = getDataSet(()->dataSetDao.getDataSetForAgent(100, wlId), expectedTmplSize);
		if (ds == null) {
			return;
		}
		modifyWatchlist(session, appContext, dataSetDao, ds, tmplName, 94, 64, idx, insert);
	}
	
	/**
	 * `fldIdx` and `fldLen` describe the new field's definition and length and are only used on
	 * insert, while `idx` is the column position shared by template fields, field options and
	 * record values. Example: updating the group mapping template inserts field definition 94 with
	 * length 64 at position 3.
	 */
	private void modifyWatchlist(Session session, ApplicationContext appContext, IDataSetDao dataSetDao, DataSetDto ds, 
			String tmplName, int fldIdx, int fldLen, int idx, boolean insert) {
		ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

		TemplateDto tmpl = ds.getTemplate().getOriginTemplate();
		long prevTmplId = tmpl.getId();
		// Evicting detaches the loaded template, so edits to the id, name and fields below are not
		// flushed onto the row still identified by `prevTmplId`.
		session.evict(tmpl);
		tmpl.setId(0L);
		tmpl.setName(getTmplName(tmplDao, tmplName));

		if (insert) {
			tmpl.getFields().add(idx, new TemplateField(new TmplFieldDefinitionDto(fldIdx), fldLen));
		} else {
			tmpl.getFields().remove(idx);
		}
		saveTemplate(tmplDao, tmpl);
		
		// Options are shifted at the same index as the fields so that option n keeps describing
		// field n, and a null or empty option list is left untouched.
		List<WLFieldOption> options = ds.getTemplate().getFieldOptions();
		if (CollectionUtils.isNotEmpty(options)) {
			if (insert) {
				options.add(idx, new WLFieldOption("Type"));
			} else {
				options.remove(idx);
			}
		}
		log.debug("Update WL template");
		session.update(ds.getTemplate());
		// The flush writes the watch list template before the data records are rewritten and
		// before the old template is deleted.
		session.flush();

		if (insert) {
			dataRecordsAddTypeColumn(dataSetDao, ds, idx);
		} else {
			dataRecordsRemoveColumn(dataSetDao, ds, idx);
		}
		// The previous template is removed only after the watch list and its records have been
		// saved.
		deleteTemplate(tmplDao, prevTmplId);
	}
	
	private void dataRecordsAddTypeColumn(IDataSetDao dataSetDao, DataSetDto ds, int idx) {
		for (DataRecordDto dr : ds.getDataRecords()) {
			String[] values = dr.getStringValues();
			// Shifts later values right by one, so [a,b,c,d] with idx 3 becomes [a,b,c,"",d],
			// keeping record columns aligned with the inserted template field.
			values = ArrayUtils.insert(idx, values, "");
			dr.setStringValues(values);
		}
		log.info("Adding empty type to " + ds.getDataRecords().size() + " data records");
		dataSetDao.saveOrUpdateDataSet(ds);
	}

	private void dataRecordsRemoveColumn(IDataSetDao dataSetDao, DataSetDto ds, int idx) {
		for (DataRecordDto dr : ds.getDataRecords()) {
			String[] values = dr.getStringValues();
			// Drops the value at idx, so [a,b,c,d] with idx 3 becomes [a,b,c]. `ArrayUtils.remove`
			// throws if a record has no value at that index.
			values = ArrayUtils.remove(values, idx);
			dr.setStringValues(values);
		}
		log.info("Remove group column from " + ds.getDataRecords().size() + " data records");
		dataSetDao.saveOrUpdateDataSet(ds);
	}
}
