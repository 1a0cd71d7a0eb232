/*
 * Database upgrade step that adds a community-name column, filled with "public", to the single
 * watch list of the service with internal name "snmp_service". update fetches the DAOs from the
 * Spring context and returns early, changing nothing, unless that service has exactly one watch
 * list whose data set holds records. It then detaches the list's origin template from the
 * Hibernate session, clears its id, renames it, appends one field and saves it. Next it adds a
 * matching field option and saves the service, then rewrites every record in updateDataRecords.
 * Only after that does it delete the previous template, whose id it kept before clearing it.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class SnmpCommunityUpdateAction extends TemplateUpdateAction implements IDataBaseUpdateAction {
    /**
     * Internal name used to look up the service this upgrade changes.
     */
    private final String SNMP_SVC_NAME = "snmp_service";
    /**
     * Value written into the new last column of every existing record.
     */
    private final String DEFAULT_COMMUNITY_NAME = "public";

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        IServicesDao serviceDao = appContext.getBean(IServicesDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);
        ServiceDto svc = serviceDao.getServiceByInternalName(SNMP_SVC_NAME);
        if (svc == null) {
            log.debug("SNMP service not found");
            return;
        }
        // Zero watch lists or more than one both skip the upgrade.
        if (svc.getWatchLists() == null || svc.getWatchLists().size() != 1) {
            log.debug("SNMP service incorrect watch list");
            return;
        }
        WatchListDto wl = svc.getWatchLists().get(0);
        if (wl.getDataSet() == null) {
            log.debug("SNMP Data set not found");
            return;
        }
        // An empty data set skips the whole upgrade, so the template is not changed either.
        if (wl.getDataSet().getTotal() == 0) {
            log.debug("SNMP Data set is empty");
            return;
        }
        TemplateDto tmpl = wl.getTemplate().getOriginTemplate();
        // Taken before setId(0) overwrites it; deleteTemplate needs it at the end.
        long prevTmplId = tmpl.getId();
        // Detaching keeps the edits below from being flushed into the old template row while it is
        // still in use.
        session.evict(tmpl);

        tmpl.setId(0);
        tmpl.setName(getTmplName(tmplDao, "SNMP service watchlist template"));
        // Appended at the end because updateDataRecords writes the matching value into the last
        // array slot.
        tmpl.getFields().add(new TemplateField(new TmplFieldDefinitionDto(100), 256));
        // Recomputed after the field list has changed.
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        log.debug("Save SNMP service WL template with community name column");
        tmplDao.saveOrUpdateTemplate(tmpl);

        // Appended so the options stay in the same order as the fields, with the new one last.
        wl.getTemplate().getFieldOptions().add(new WLFieldOption("SNMP Community Name"));

        log.debug("Update SNMP service");
        serviceDao.saveOrUpdateService(svc);
        updateDataRecords(dataSetDao, wl);
        // Runs last, once the service and the data set already point at the new template.
        deleteTemplate(tmplDao, prevTmplId);

    }

    private void updateDataRecords(IDataSetDao dataSetDao, WatchListDto wl) {
        DataSetDto ds = wl.getDataSet();
        List<DataRecordDto> records = dataSetDao.getDataRecords(ds.getId());
        for (DataRecordDto rec : records) {
            String[] values = rec.getStringValues();
            values = Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = DEFAULT_COMMUNITY_NAME;
            rec.setStringValues(values);
        }
        ds.setDataRecords(records);
        ds.setTemplate(wl.getTemplate());
        // Only this exact name is updated; data sets with any other name keep it.
        if ("snmp service watchlist: exporter IP, snmp mgmt IP".equals(ds.getName())) {
            ds.setName("SNMP service watchlist: exporter IP, SNMP mgmt IP, community name");
        }
        log.info("Add \"" + DEFAULT_COMMUNITY_NAME + "\" community name to " + records.size() + " data records");
        dataSetDao.saveOrUpdateDataSet(ds);
    }

}
