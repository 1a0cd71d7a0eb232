/*
 * Adds a trailing comment column to the data sets of a fixed set of module and watch list pairs. A
 * pair is skipped when its data set is missing or empty, or already ends with the comment field.
 * Otherwise a copy of the origin template with one extra field is saved, and the watch list
 * template is pointed at it with an added "Comment" option. A null value is then appended to every
 * data record, and finally the previous template is deleted through the inherited helpers.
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

public class DataSetCommentsUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {
    /**
     * Each entry is a module id followed by a watch list id; subclasses can supply other pairs by
     * overriding getModuleWL.
     */
    private final int[][] moduleWL = {
            {10011, 1},
            {10011, 2},
            {10014, 1},
            {10014, 2},
            {10014, 3},
            {10014, 4},
            {10017, 1},
            {10017, 2},
            {10040, 2}
    };
    /**
     * COMMENT_STR_SIZE is the size given to the added field, and COMMENT_STR_IE is the field
     * definition id it uses, which hasCommentColumn checks for.
     */
    private final int COMMENT_STR_SIZE = 64;
    private final int COMMENT_STR_IE = 94;

    protected int[][] getModuleWL() {
        return moduleWL;
    }

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = (IDataSetDao)appContext.getBean(IDataSetDao.class);
        ITemplateDao tmplDao = (ITemplateDao) appContext.getBean(ITemplateDao.class);

        for (int[] entry : getModuleWL()) {
            int mId = entry[0];
            int wlId = entry[1];
            log.debug("About to upgrade module " + mId + " watch list " + wlId);
            DataSetDto ds = dataSetDao.getDataSetForModule(mId, wlId);
            // A total of 0 means there are no records to extend, so such a data set is left alone.
            if (ds == null || ds.getTotal() == 0) {
                log.debug("No data set or empty, nothing to upgrade");
            } else {
                WatchListTemplate wlTmpl = ds.getTemplate();
                if (hasCommentColumn(wlTmpl)) {
                    log.debug("Watch list already has comment column");
                } else {
                    TemplateDto tmpl = wlTmpl.getOriginTemplate();
                    // The old id is captured before tmpl is replaced by saveTemplate's result, so
                    // it can still be deleted at the end.
                    long prevTmplId = tmpl.getId();

                    //make update in template on a copy of its fields collection
                    session.evict(tmpl);
                    session.evict(tmpl.getFields());
                    // The copied list keeps the old fields in order and places the comment field
                    // last, matching the position of the value appended to each record.
                    List<TemplateField> fields = new ArrayList<>(tmpl.getFields().size() + 1);
                    fields.addAll(tmpl.getFields());
                    fields.add(new TemplateField(new TmplFieldDefinitionDto(COMMENT_STR_IE), COMMENT_STR_SIZE));
                    tmpl.setFields(fields);
                    tmpl = saveTemplate(tmplDao, tmpl);

                    //make update in WL template
                    wlTmpl.getFieldOptions().add(new WLFieldOption("Comment"));
                    wlTmpl.setOriginTemplate(tmpl);
                    log.debug("Update WL template");
                    session.update(wlTmpl);
                    session.flush();

                    // Records are extended only after the watch list template has been flushed,
                    // and the old template is deleted last, once nothing here still points at it.
                    updateDataRecords(dataSetDao, ds);
                    deleteTemplate(tmplDao, prevTmplId);
                }
            }
        }
    }

    /**
     * Every record grows by one trailing null, for example ["a","b"] becomes ["a","b",null], and
     * the whole data set is then saved in a single call.
     */
    private void updateDataRecords(IDataSetDao dataSetDao, DataSetDto ds) {
        //add additional empty comment field to each record
        for (DataRecordDto dr : ds.getDataRecords()) {
            String[] values = dr.getStringValues();
            values = Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = null;
            dr.setStringValues(values);
        }

        log.info("Adding empty comments to " + ds.getDataRecords().size() + " data records");
        dataSetDao.saveOrUpdateDataSet(ds);
    }

    /**
     * Only the last field and the last option are checked, and both lists are expected to be
     * non-empty.
     */
    private boolean hasCommentColumn(WatchListTemplate wlTmpl) {
        List<TemplateField> fields = wlTmpl.getFields();
        return (COMMENT_STR_IE == fields.get(fields.size() -1).getField().getId())
                && ("Comment".equals(((WLFieldOption) wlTmpl.getFieldOptions().get(wlTmpl.getFieldOptions().size() -1)).getName()));
    }
}
