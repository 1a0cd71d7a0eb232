/*
 * Appends one flag column to a single module's watch list data set. It builds a template with the
 * origin template's fields plus one extra field and points the watch list template at it with a
 * new field option. It then appends "0" to every data record and deletes the old template.
 * Subclasses supply the module and watch list ids and may override the field name and definition
 * id.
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

public abstract class AbstractPortAggregationUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

    protected abstract int getModuleId();

    protected abstract int getWatchListId();

    protected String getFieldName() {
        return "Do not aggregate clients";
    }

    protected int getFieldDefinitionId() {
        return 4;
    }

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

        int mId = getModuleId();
        int wlId = getWatchListId();

        log.debug("About to upgrade module " + mId + " watch list " + wlId);

        DataSetDto ds = dataSetDao.getDataSetForModule(mId, wlId);

        // A missing data set and one whose total is zero both end the upgrade with no change, so
        // an empty module is left untouched.
        if (ds == null || ds.getTotal() == 0) {
            log.debug("No data set or empty, nothing to upgrade");
            return;
        }

        WatchListTemplate wlTmpl = ds.getTemplate();

        if (hasAggregationColumn(wlTmpl)) {
            log.debug("Watch list already has client port aggregate column");
            return;
        }

        TemplateDto tmpl = wlTmpl.getOriginTemplate();

        long prevTmplId = tmpl.getId();

        // Detaching the loaded template stops the session from flushing the field edits below onto
        // its existing row; prevTmplId keeps that row's id for deletion at the end.
        session.evict(tmpl);

        List<TemplateField> fields = new ArrayList<>(tmpl.getFields().size() + 1);

        fields.addAll(tmpl.getFields());

        // The new field is placed last, which is why updateDataRecords appends its value at the
        // end of each record's array.
        fields.add(new TemplateField(new TmplFieldDefinitionDto(getFieldDefinitionId()), 1));

        tmpl.setFields(fields);

        tmpl = saveTemplate(tmplDao, tmpl);

        wlTmpl.getFieldOptions().add(new WLFieldOption(getFieldName()));

        wlTmpl.setOriginTemplate(tmpl);

        log.debug("Update WL template");

        session.update(wlTmpl);

        session.flush();

        updateDataRecords(dataSetDao, ds);

        // The previous template is removed only after the watch list template has been repointed
        // to the saved one and flushed.
        deleteTemplate(tmplDao, prevTmplId);
    }

    private void updateDataRecords(IDataSetDao dataSetDao, DataSetDto ds) {
        for (DataRecordDto dr : ds.getDataRecords()) {
            String[] values = dr.getStringValues();
            // Each record grows by one slot holding "0", e.g. ["a", "b"] becomes ["a", "b", "0"],
            // matching the field appended to the template.
            values = Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = "0";
            dr.setStringValues(values);
        }

        log.info("Adding zero aggregation flags to " + ds.getDataRecords().size() + " data records");

        dataSetDao.saveOrUpdateDataSet(ds);
    }

    /**
     * Any watch list template with more than one field counts as already upgraded; with exactly
     * one field the upgrade goes ahead.
     */
    private boolean hasAggregationColumn(WatchListTemplate wlTmpl) {
        return wlTmpl.getFields().size() > 1;
    }
}
