/*
 * Adds a trailing flag column to one module's watch list data set. A missing or empty data set, or
 * a template with more than one field, leaves everything unchanged. Otherwise the origin template
 * is detached, given one extra field, saved as a new template, and the watch list template is
 * pointed at it with a matching option label. Every record then gets a "0" appended, and the
 * previous template is deleted last.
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
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class ClientPortAggregationUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

	@Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
		final IDataSetDao dataSetDao = (IDataSetDao) appContext.getBean(IDataSetDao.class);
		final ITemplateDao tmplDao = (ITemplateDao) appContext.getBean(ITemplateDao.class);
		int mId = 10062;
		int wlId = 1;

		log.debug("About to upgrade module " + mId + " watch list " + wlId);
		final DataSetDto ds = dataSetDao.getDataSetForModule(mId, wlId);
		if (ds == null || ds.getTotal() == 0) {
			log.debug("No data set or empty, nothing to upgrade");
			return;
		}
		final WatchListTemplate wlTmpl = ds.getTemplate();
		if (hasAggregationColumn(wlTmpl)) {
			log.debug("Watch list already has client port aggregate column");
			return;
		}
		TemplateDto tmpl = wlTmpl.getOriginTemplate();
		// The old id is kept so that template can be deleted once the watch list no longer refers
		// to it.
		long prevTmplId = tmpl.getId();
		// Detaching first keeps the changed field list from being flushed back into the existing
		// template row.
		session.evict(tmpl);
		List<TemplateField> fields = new ArrayList<>(tmpl.getFields().size() + 1);
		fields.addAll(tmpl.getFields());
		// aggregation flag field to the end
		fields.add(new TemplateField(new TmplFieldDefinitionDto(4), 1));
		tmpl.setFields(fields);

		tmpl = saveTemplate(tmplDao, tmpl);

		// The option label is added together with the field so the two lists stay the same length.
		wlTmpl.getFieldOptions().add(new WLFieldOption("Do not aggregate clients"));
		wlTmpl.setOriginTemplate(tmpl);
		log.debug("Update WL template");
		session.update(wlTmpl);
		// The flush happens before the records change and the old template is deleted, so the
		// watch list already refers to the new template.
		session.flush();

		updateDataRecords(dataSetDao, ds);
		deleteTemplate(tmplDao, prevTmplId);
	}

	private void updateDataRecords(IDataSetDao dataSetDao, DataSetDto ds) {
		for (DataRecordDto dr : ds.getDataRecords()) {
			var values = dr.getStringValues();
			// Each record grows by one value; ["a","b"] becomes ["a","b","0"].
			values = Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = "0"; // set aggregation value to 'false' to all records
			dr.setStringValues(values);
		}
		log.info("Adding zero aggregation flags to " + ds.getDataRecords().size() + " data records");
		dataSetDao.saveOrUpdateDataSet(ds);
	}

	private boolean hasAggregationColumn(WatchListTemplate wlTmpl) {
		// A template with one field is upgraded; a template with two or more fields counts as
		// already upgraded.
		return wlTmpl.getFields().size() > 1;
	}
}
