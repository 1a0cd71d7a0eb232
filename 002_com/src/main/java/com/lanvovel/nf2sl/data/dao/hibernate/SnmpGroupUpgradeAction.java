/*
 * Upgrades stored SNMP watch list layouts by widening their templates and data. For watch list 1
 * of the SNMP service and watch list 1 of policy module 10103, it detaches the origin template,
 * appends columns, saves it as a new template, extends the field options, saves the owning service
 * or module, pads every data record with nulls and finally deletes the old template. Each branch
 * returns quietly on any missing piece or unexpected column count, and the second branch still
 * runs when the first stops early.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IServiceDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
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

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Adds Group and Comment columns to SNMP Sessions Watch List
 * Adds Group column to Custom OID Sets Policy Module WL
 */
public class SnmpGroupUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

    /**
     * The session is used only to evict templates; the DAOs come from the Spring context.
     */
    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

        // Add Group and Comment columns to SNMP Sessions WL
        updateSnmpSessions(session, appContext, dataSetDao, tmplDao);
        
        // Add Group column to Custom OID Sets PM
        updateOidSets(session, appContext, dataSetDao, tmplDao);
    }
    
    private void updateSnmpSessions(Session session, ApplicationContext appContext, IDataSetDao dataSetDao,
            ITemplateDao tmplDao)
    {
        IServicesDao serviceDao = appContext.getBean(IServicesDao.class);
        ServiceDto svc = serviceDao.getServiceByInternalName("snmp_service");
        if(svc == null) {
            log.debug("SNMP service not found");
            return;
        }
        if(CollectionUtils.isEmpty(svc.getWatchLists())) {
            log.debug("SNMP service: no watch lists");
            return;
        }
        
        final int SNMP_SESSIONS_WL_ID = 1;
        WatchListDto wl = findWatchList(svc, SNMP_SESSIONS_WL_ID);
        if(wl == null) {
            log.error("SNMP Sessions Watch list not found");
            return;
        }
        if(wl.getDataSet() == null) {
            log.debug("SNMP Sessions Data set not found");
            return;
        }
        // An empty data set stops this branch before any template work, so a watch list without
        // records keeps its old template.
        if(wl.getDataSet().getTotal() == 0) {
            log.debug("SNMP Sessions Data set is empty");
            return;
        }
        // Exactly four fields is the only layout upgraded; after one run the template has six, so
        // a rerun logs an error here and changes nothing.
        if(wl.getTemplate().getFields().size() != 4) {
            // Unexpected template exists
            log.error("Invalid SNMP Sessions watch list template: " + wl.getTemplate().getFingerprint());
            return;
        }

        // backup previous template id
        TemplateDto tmpl = wl.getTemplate().getOriginTemplate();
        long prevTmplId = tmpl.getId();
        // Evicting detaches the template so that resetting its id and adding fields are not
        // flushed onto the old row; saveOrUpdateTemplate then stores it as a new template, while
        // prevTmplId keeps the old id for deletion.
        session.evict(tmpl);

        // save new template: add group and comment columns
        tmpl.setId(0);
        tmpl.setName(getTmplName(tmplDao, "SNMP Sessions template"));
        tmpl.getFields().add(new TemplateField(new TmplFieldDefinitionDto(100), 64));
        tmpl.getFields().add(new TemplateField(new TmplFieldDefinitionDto(100), 256));
        // The fingerprint is recomputed after both fields are added, so it reflects the six-column
        // layout.
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        log.debug("Save SNMP Sessions template with group and comment: " + tmpl.getFingerprint());
        tmplDao.saveOrUpdateTemplate(tmpl);
        List<WLFieldOption> options = wl.getTemplate().getFieldOptions();
        // Field options are extended only when some already exist; a null or empty list is left as
        // it is.
        if(CollectionUtils.isNotEmpty(options)) {
            options.add(new WLFieldOption("Group"));
            options.add(new WLFieldOption("Comment"));
        }
        log.debug("Update SNMP service");
        serviceDao.saveOrUpdateService(svc);
        
        updateSnmpSessionsDataRecords(dataSetDao, wl);
        // The old template is removed only after the service, the records and the data set have
        // been saved against the new one.
        deleteTemplate(tmplDao, prevTmplId);
    }

    
    private void updateSnmpSessionsDataRecords(IDataSetDao dataSetDao, WatchListDto wl) {
        DataSetDto ds = wl.getDataSet();
        List<DataRecordDto> records = dataSetDao.getDataRecords(ds.getId());
        for(DataRecordDto dr : records) {
            String[] values = dr.getStringValues();
            // The records are reloaded by data set id, and each value array grows by two null
            // entries, e.g. a, b, c, d becomes a, b, c, d, null, null, matching the six template
            // columns.
            values = Arrays.copyOf(values, values.length + 2);
            values[values.length - 1] = null;
            values[values.length - 2] = null;
            dr.setStringValues(values);
        }
        ds.setDataRecords(records);
        ds.setTemplate(wl.getTemplate()); // set not original template but with Group and Comment columns
        log.info("Adding empty group and comment to "+ds.getDataRecords().size()+" data records");
        dataSetDao.saveOrUpdateDataSet(ds);
    }    

    
    private void updateOidSets(Session session, ApplicationContext appContext, IDataSetDao dataSetDao,
            ITemplateDao tmplDao)
    {
        IPolicyModuleDao moduleDao = appContext.getBean(IPolicyModuleDao.class);
        // The Custom OID Sets module is looked up by its native module id; if it is missing, only
        // this branch ends.
        PolicyModuleDto m = moduleDao.getModuleByNativeModuleId(10103);
        if(m == null) {
            log.debug("SNMP Custom OID Sets module not found");
            return;
        }
        if(CollectionUtils.isEmpty(m.getWatchLists())) {
            log.debug("SNMP Custom OID Sets module: no watch lists");
            return;
        }
        
        final int SNMP_OIDS_WL_ID = 1;
        WatchListDto wl = findWatchList(m, SNMP_OIDS_WL_ID);
        if(wl == null) {
            log.error("SNMP Custom OID Sets watch list not found");
            return;
        }
        if(wl.getDataSet() == null) {
            log.debug("SNMP Custom OID Sets data set not found");
            return;
        }
        if(wl.getDataSet().getTotal() == 0) {
            log.debug("SNMP Custom OID Sets data set is empty");
            return;
        }
        // Three fields is the pre-upgrade layout here; after one run there are four, so reruns
        // stop at this check.
        if(wl.getTemplate().getFields().size() != 3) {
            // Unexpected template exists
            log.error("Invalid SNMP Custom OID Sets watch list template: " + wl.getTemplate().getFingerprint());
            return;
        }

        // backup previous template id
        TemplateDto tmpl = wl.getTemplate().getOriginTemplate();
        long prevTmplId = tmpl.getId();
        session.evict(tmpl);
        
        // Add group column
        tmpl.setId(0);
        tmpl.setName(getTmplName(tmplDao, "SNMP OID Sets template"));
        // Only one column is added in this branch, so the fingerprint below covers four fields.
        tmpl.getFields().add(new TemplateField(new TmplFieldDefinitionDto(100), 64));
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        log.debug("Save SNMP OID Sets template with device group: " + tmpl.getFingerprint());
        tmplDao.saveOrUpdateTemplate(tmpl);
        List<WLFieldOption> options = wl.getTemplate().getFieldOptions();
        if(CollectionUtils.isNotEmpty(options)) {
            options.add(new WLFieldOption("Device Group"));
        }
        log.debug("Update SNMP Custom OID Sets module");
        moduleDao.saveOrUpdateModule(m);
        
        updateSnmpOidSetsDataRecords(dataSetDao, wl);
        // As in the sessions branch, the superseded template is deleted only after the module and
        // the records are saved.
        deleteTemplate(tmplDao, prevTmplId);
    }

    
    private void updateSnmpOidSetsDataRecords(IDataSetDao dataSetDao, WatchListDto wl) {
        DataSetDto ds = wl.getDataSet();
        List<DataRecordDto> records = dataSetDao.getDataRecords(ds.getId());
        for(DataRecordDto dr : records) {
            String[] values = dr.getStringValues();
            // Each record gains one trailing null, e.g. x, y, z becomes x, y, z, null, matching
            // the four-column template.
            values = Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = null;
            dr.setStringValues(values);
        }
        ds.setDataRecords(records);
        ds.setTemplate(wl.getTemplate()); // set not original template but with Device Group column
        log.info("Adding empty device group to "+ds.getDataRecords().size()+" data records");
        dataSetDao.saveOrUpdateDataSet(ds);
    }      

    
    /**
     * Searches the watch lists of a service or module linearly by id and returns null when none
     * matches, which both callers log as an error; callers first make sure the list is not empty.
     */
    private WatchListDto findWatchList(IServiceDto svc, int wlId) {
        for(WatchListDto wl : svc.getWatchLists()) {
            if(wl.getId() == wlId)
                return wl;
        }
        return null;
    }

}
