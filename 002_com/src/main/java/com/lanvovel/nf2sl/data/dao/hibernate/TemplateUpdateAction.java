/*
 * Adds one column to a data set by giving it a new template that has an extra field, and by
 * inserting a default value into every record at the same position. The template copy is renamed,
 * then deduplicated by fingerprint, so an identical stored template is reused instead of saved.
 * The old template is deleted at the end, unless a watch list or data set still points to it.
 * getDataSet checks a supplied data set before insertColumn runs, and insertColumn does nothing
 * when given null.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class TemplateUpdateAction {
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Returns the name unchanged if it is free; otherwise it tries suffixes built from the
     * original name. Example: if "A" and "A (1)" are taken, the loop checks "A (1)" and then
     * returns "A (2)".
     */
    protected String getTmplName(ITemplateDao tmplDao, String name) {
        String tmplName = name;
        int i = 1;
        while (tmplDao.hasTemplate(tmplName)) {
            log.debug("WL template name is already used: " + tmplName);
            tmplName = name + " (" + i + ")";
            i++;
        }
        return tmplName;
    }

    /**
     * The fingerprint decides reuse: a stored template with the same fingerprint is returned and
     * the candidate is dropped unsaved. Otherwise the id is reset to 0 so the candidate is stored
     * as a new row under a unique name.
     */
    protected TemplateDto saveTemplate(ITemplateDao tmplDao, TemplateDto candidate) {
        final String fgp = TemplateUtils.calcStringFingerprint(candidate);
        TemplateDto tmpl = tmplDao.getTemplateByFingerprint(fgp);
        if (tmpl == null) {
            candidate.setId(0L);
            candidate.setFingerprint(fgp);
            candidate.setName(getTmplName(tmplDao, candidate.getName()));
            tmplDao.saveOrUpdateTemplate(candidate);
            log.debug("Save template: " + candidate);
            return candidate;
        } else {
            log.debug("Use template: " + tmpl.getId() + " fgp=" + fgp);
            return tmpl;
        }
    }

    /**
     * The template is removed only when neither a watch list nor a data set still references it.
     */
    protected void deleteTemplate(ITemplateDao tmplDao, long prevTmplId) {
        if (tmplDao.hasWatchList(prevTmplId)) {
            log.debug("Previous template " + prevTmplId + " is used by another watch list");
            return;
        }
        if (tmplDao.hasDataSet(prevTmplId)) {
            log.debug("Previous template " + prevTmplId + " is used by another data set");
            return;
        }
        log.debug("Delete previous template: " + prevTmplId);
        tmplDao.deleteTemplate(prevTmplId);
    }

    /**
     * Returns null if any check fails: no set, no records, no template or fields, or a field count
     * other than expectedTmplSize. Only an empty record list is logged at debug rather than error.
     */
    protected DataSetDto getDataSet(final Supplier<DataSetDto> dsSupplier, int expectedTmplSize) {
        DataSetDto ds = dsSupplier.get();
        if (ds == null) {
            log.error("Data set not found");
            return null;
        }
        if (ds.getDataRecords() == null || ds.getDataRecords().isEmpty()) {
            log.debug("No data records");
            return null;
        }
        if (ds.getTemplate() == null || ds.getTemplate().getFields() == null) {
            log.error("No template");
            return null;
        }
        if (ds.getTemplate().getFields().size() != expectedTmplSize) {
            log.error("Invalid watch list template size=" + ds.getTemplate().getFields().size() + " fgp=" + ds.getTemplate().getFingerprint());
            return null;
        }
        return ds;
    }

    /**
     * Expects the data set's template and its origin template to be non-null, and columnIdx to be
     * between 0 and the current field count.
     */
    protected void insertColumn(Session session, ApplicationContext appContext, DataSetDto ds,
                                int columnIdx, String columnName, String defaultValue, int fldId, int fldLength) {
        if (ds == null) {
            return;
        }
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

        TemplateDto tmpl = ds.getTemplate().getOriginTemplate();
        long prevTmplId = tmpl.getId();
        // Detaching the template first means the id, name and field changes below do not update
        // the existing row; the copy is saved as a new template instead.
        session.evict(tmpl);

        tmpl.setId(0L);
        tmpl.setName(getTmplName(tmplDao, tmpl.getName() + " new"));
        tmpl.getFields().add(columnIdx, new TemplateField(new TmplFieldDefinitionDto(fldId), fldLength));
        // If the fingerprint matches a stored template, that template is attached and the renamed
        // copy is never saved.
        ds.getTemplate().setOriginTemplate(saveTemplate(tmplDao, tmpl));

        List<WLFieldOption> options = ds.getTemplate().getFieldOptions();
        // A null or empty option list is left as it is; only an existing list gets the new entry
        // at the same index.
        if (CollectionUtils.isNotEmpty(options)) {
            options.add(columnIdx, new WLFieldOption(columnName));
        }

        log.debug("Update WL template");
        session.update(ds.getTemplate());
        // Flushing writes the template change before the records are rewritten.
        session.flush();

        for (DataRecordDto dr : ds.getDataRecords()) {
            String[] values = dr.getStringValues();
            // Existing values from columnIdx onward shift right. Example: ["a","b"] with "x"
            // inserted at 1 becomes ["a","x","b"].
            values = (String[]) ArrayUtils.insert(columnIdx, values, new String[]{defaultValue});
            dr.setStringValues(values);
        }
        log.info("Adding " + columnName + " to " + ds.getDataRecords().size() + " data records");

        dataSetDao.saveOrUpdateDataSet(ds);

        // prevTmplId was captured before the id was reset to 0, so this targets the old template.
        deleteTemplate(tmplDao, prevTmplId);
    }
}
