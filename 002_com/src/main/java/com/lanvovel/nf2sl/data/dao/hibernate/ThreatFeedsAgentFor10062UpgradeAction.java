/*
 * Upgrades the configuration list of one threat-feeds agent, found by a fixed agent id, to a
 * four-column template. update loads the agent, its first watch list and that list's data set, and
 * returns early with a log entry when any of them is missing or empty, or when the watch-list
 * template already has four or more fields. Otherwise it saves a new template of four string
 * fields and points the watch-list template at it with matching field options. It then flushes,
 * widens every data record by one trailing value, saves the data set and deletes the previous
 * origin template last.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IDataSetService;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * The upgrade script replaces the threat feeds list template with one that has
 * a new "Pattern IPv6" column and extends every entry in the list with an
 * empty value for that column.
 */
public class ThreatFeedsAgentFor10062UpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IUpdaterDao dao = appContext.getBean(IUpdaterDao.class);
        IDataSetService dsService = appContext.getBean(IDataSetService.class);
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

        ConfigurableAgentDto agent = dao.getAgent(1006217);
        if (agent == null) {
            log.debug("Threat feeds agent not found");
            return;
        }
        if (agent.getWatchLists() == null || agent.getWatchLists().isEmpty()) {
            log.warn("Threat feeds agent: no watch lists");
            return;
        }
        WatchListDto wl = agent.getWatchLists().get(0);
        // The checks short-circuit, so getId and getTotal are only called on a non-null data set;
        // an id of 0 or a total of 0 are both treated as "no list".
        if (wl.getDataSet() == null || wl.getDataSet().getId() == 0 || wl.getDataSet().getTotal() == 0) {
            log.debug("Threat feeds configuration list is empty");
            return;
        }
        DataSetDto ds = dsService.getDataSet(wl.getDataSet().getId());
        if (ds == null) {
            log.warn("Threat feeds configuration data set not found");
            return;
        }
        if (ds.getDataRecords() == null || ds.getDataRecords().isEmpty()) {
            log.warn("Threat feeds configuration data set is empty");
            return;
        }

        WatchListTemplate wlTmpl = wl.getTemplate();
        // This makes the upgrade idempotent: four fields means an earlier run already added the
        // extra column, and a second run would otherwise append another value to every record.
        if (wlTmpl.getFields().size() >= 4) {
            log.warn("Threat feeds configuration list template has been already updated");
            return;
        }
        // The old reference must be taken before setOriginTemplate overwrites it, because it is
        // needed for the final delete.
        TemplateDto tmplOld = wlTmpl.getOriginTemplate();
        TemplateDto tmpl = saveTemplate(tmplDao, getTemplate());
        wlTmpl.setOriginTemplate(tmpl);
        wlTmpl.setFieldOptions(getFieldOptions());
        // The flush writes the repointed template before the records are widened and saved.
        session.update(wlTmpl);
        session.flush();

        log.debug("Update threat feeds 10062 template");

        updateDataRecords(ds);
        saveDataSet(dataSetDao, ds);

        // The old template is removed only after the watch-list template points at the new one and
        // the data set has been saved.
        deleteTemplate(tmplDao, tmplOld.getId());
    }

    private void updateDataRecords(DataSetDto ds) {
        for (DataRecordDto dr : ds.getDataRecords()) {
            String[] values = dr.getStringValues();
            // Arrays.copyOf keeps the existing values and pads the new last slot with null, so
            // ["a","b","c"] becomes ["a","b","c",null].
            dr.setStringValues(Arrays.copyOf(values, values.length + 1));
        }
    }

    private void saveDataSet(IDataSetDao dsDao, DataSetDto ds) {
        log.info("Threat feeds 10062 configuration list: update " + ds.getDataRecords().size() + " data records");
        dsDao.saveOrUpdateDataSet(ds);
    }

    private static TemplateDto getTemplate() {
        // The field order must match the labels in getFieldOptions position for position, and the
        // records' value order.
        TemplateDto tmpl = new NFTemplateDto();
        tmpl.setName("Threat feeds 10062 configuration");
        tmpl.setFields(List.of(
                createStringField(64),   // List name
                createStringField(1024), // Feed file/URL
                createStringField(1024), // Pattern
                createStringField(1024)  // Pattern IPv6
        ));
        return tmpl;
    }

    private static List<WLFieldOption> getFieldOptions() {
        return List.of(
                new WLFieldOption("List name"),
                new WLFieldOption("Feed file/URL"),
                new WLFieldOption("Pattern"),
                new WLFieldOption("Pattern IPv6")
        );
    }

    private static TemplateField createStringField(int length) {
        // All four fields share the same definition id and string type and differ only in length.
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }
}
