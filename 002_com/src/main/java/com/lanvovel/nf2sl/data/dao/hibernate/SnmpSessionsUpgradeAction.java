/*
 * Database upgrade step that adds a port column to the "snmp_service" watch list with id 1 and
 * turns its community column into a credentials reference. update checks that this list exists,
 * has records and a three-field template, then saves a copy of the template with a port field
 * inserted before the community field. It rewrites the field options, adds a credentials watch
 * list with id 3 if there is none, and saves the service. updateDataRecords then shifts each
 * record's values and returns the distinct communities. The old template is deleted, and
 * credentials are saved for each community only if the credentials list was created in this run.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class SnmpSessionsUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {
    /**
     * Index where the port goes in the template fields, the field options and each record's
     * values.
     */
    private final int PORT_IDX = 2;
    /**
     * Index of the community value once the port has pushed it one place to the right.
     */
    private final int COMMUNITY_IDX = 3;
    /**
     * Port written into every existing record; 161 is the standard SNMP agent port.
     */
    private final int DEFAULT_PORT = 161;

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        IServicesDao serviceDao = appContext.getBean(IServicesDao.class);
        ITemplateDao tmplDao = appContext.getBean(ITemplateDao.class);

        ServiceDto svc = serviceDao.getServiceByInternalName("snmp_service");
        if (svc == null) {
            log.debug("SNMP service not found");
            return;
        }
        // Covers both a null and an empty list of watch lists.
        if (CollectionUtils.isEmpty(svc.getWatchLists())) {
            log.debug("SNMP service: no watch lists");
            return;
        }

        WatchListDto sessionsWL = findWatchList(svc, 1);

        if (sessionsWL == null) {
            log.debug("SNMP Sessions Watch list not found");
            return;
        }
        if (sessionsWL.getDataSet() == null) {
            log.debug("SNMP Sessions Data set not found");
            return;
        }
        if (sessionsWL.getDataSet().getTotal() == 0) {
            log.debug("SNMP Sessions Data set is empty");
            return;
        }
        TemplateDto tmpl = sessionsWL.getTemplate().getOriginTemplate();
        // Only the three-field layout is upgraded; a template that already has the port field has
        // four, so running the step a second time stops here.
        if (tmpl.getFields().size() != 3) {
            log.warn("SNMP Sessions template has unexpected fields size: " + tmpl.getFields().size());
            return;

        }
        // Kept before setId(0) so deleteTemplate can remove the old template at the end.
        long prevTmplId = tmpl.getId();
        session.evict(tmpl);
        tmpl.setId(0);
        tmpl.setName(getTmplName(tmplDao, "SNMP Sessions template"));
        // Inserting at index 2 turns [exporter, mgmt, community] into [exporter, mgmt, port,
        // community].
        tmpl.getFields().add(PORT_IDX, new TemplateField(new TmplFieldDefinitionDto(11), 2));
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        log.debug("Save SNMP Sessions template with Port");
        tmplDao.saveOrUpdateTemplate(tmpl);

        List<WLFieldOption> options = sessionsWL.getTemplate().getFieldOptions();
        // With no options stored, the three default names are built so that the insert and set
        // below have positions to work on.
        if (CollectionUtils.isEmpty(options)) {
            options = new ArrayList<WLFieldOption>(tmpl.getFields().size());
            options.add(new WLFieldOption("Exporter IP"));
            options.add(new WLFieldOption("SNMP Management IP"));
            options.add(new WLFieldOption("SNMP Community Name"));
            sessionsWL.getTemplate().setFieldOptions(options);
        }
        // Keeps the options in the same order as the fields; this moves the community option to
        // index 3.
        options.add(PORT_IDX, new WLFieldOption("SNMP Port"));
        // The column at index 3 now names a credentials entry, whose name saveCredentials sets
        // equal to the community string.
        options.set(COMMUNITY_IDX, new WLFieldOption("SNMP Credentials ID"));
        // Returns null when a list with id 3 already exists; update uses that to skip saving
        // credentials.
        WatchListDto credWL = addSnmpCredentialsWL(tmplDao, svc);


        log.debug("Update SNMP service");
        serviceDao.saveOrUpdateService(svc);
        Collection<String> communities = updateDataRecords(dataSetDao, sessionsWL);
        deleteTemplate(tmplDao, prevTmplId);
        // Credentials are created only along with a newly added credentials list, so they are
        // never saved a second time.
        if (credWL != null) {
            saveCredentials(appContext, communities);
        }
    }

    /**
     * Builds a ten-field template and ten option names in the same order, and appends a new watch
     * list with id 3 to the service. Nothing here saves the list itself; saveOrUpdateService in
     * update stores it afterwards.
     */
    private WatchListDto addSnmpCredentialsWL(ITemplateDao tmplDao, ServiceDto svc) {
        WatchListDto wl = findWatchList(svc, 3);
        if (wl != null) {
            log.warn("SNMP Credentials WL found");
            return null;
        }
        TemplateDto tmpl = new NFTemplateDto();
        tmpl.setName(getTmplName(tmplDao, "SNMP Credentials template"));
        // The field definitions and sizes follow the same order as the option names given to the
        // watch list template below.
        tmpl.setFields(Arrays.asList(
                new TemplateField(new TmplFieldDefinitionDto(100), 256),
                new TemplateField(new TmplFieldDefinitionDto(4), 1),
                new TemplateField(new TmplFieldDefinitionDto(100), 256),
                new TemplateField(new TmplFieldDefinitionDto(5), 1),
                new TemplateField(new TmplFieldDefinitionDto(55), 1),

                new TemplateField(new TmplFieldDefinitionDto(82), 256),
                new TemplateField(new TmplFieldDefinitionDto(60), 1),
                new TemplateField(new TmplFieldDefinitionDto(83), 256),
                new TemplateField(new TmplFieldDefinitionDto(60), 1),
                new TemplateField(new TmplFieldDefinitionDto(83), 256)
        ));
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        log.debug("Save " + tmpl.getName());
        tmplDao.saveOrUpdateTemplate(tmpl);

        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("SNMP Credentials ID"),
                new WLFieldOption("SNMP Version"),
                new WLFieldOption("SNMP Community Name"),
                new WLFieldOption("Security Model"),
                new WLFieldOption("Security Level"),
                new WLFieldOption("User Name"),
                new WLFieldOption("Auth Protocol"),
                new WLFieldOption("Auth Password"),
                new WLFieldOption("Privacy Protocol"),
                new WLFieldOption("Privacy Password")));
        wl = new WatchListDto(3,"SNMP Credentials", wlTmpl);
        svc.getWatchLists().add(wl);

        return wl;
    }

    private Collection<String> updateDataRecords(IDataSetDao dataSetDao, WatchListDto wl) {
        DataSetDto ds = wl.getDataSet();
        List<DataRecordDto> records = dataSetDao.getDataRecords(ds.getId());
        String portStr = String.valueOf(DEFAULT_PORT);
        // A TreeSet drops duplicates and sorts them, so each community gives exactly one
        // credentials entry.
        Set<String> communitySet = new TreeSet<String>();
        for (DataRecordDto rec : records) {
            String[] values = rec.getStringValues();
            // The copy adds one null slot at the end, which the next two assignments fill.
            values = Arrays.copyOf(values, values.length + 1);
            values[COMMUNITY_IDX] = values[PORT_IDX];
            values[PORT_IDX] = portStr;
            if (values[COMMUNITY_IDX].isEmpty()) {
                values[COMMUNITY_IDX] = "public";
            }
            communitySet.add(values[COMMUNITY_IDX]);
            rec.setStringValues(values);
        }
        ds.setDataRecords(records);
        ds.setTemplate(wl.getTemplate());
        // Only these two exact names are renamed; any other data set name is kept.
        if ("SNMP service watchlist: exporter IP, SNMP mgmt IP, community name".equals(ds.getName())
            || "SNMP service watchlist: Exporter IP, Management IP, Community Name".equals(ds.getName())) {
            log.debug("Rename data set: " + ds.getName());
            ds.setName("SNMP Sessions");
        }

        log.info("Add port " + DEFAULT_PORT + " to " + records.size() + " data records");
        log.info("Found " + communitySet.size() + " different communities");
        dataSetDao.saveOrUpdateDataSet(ds);
        return communitySet;
    }
    /**
     * Saves one credentials entry per community, with version byte 1 and both name and community
     * set to that string, so the values now in the record column match these names.
     */
    private void saveCredentials(ApplicationContext appContext, Collection<String> communities) {
        ISnmpService snmpService = appContext.getBean(ISnmpService.class);
        log.debug("Saving SNMP credentials...");
        for (String c : communities) {
            SnmpCredentials cred = new SnmpCredentials();
            cred.setVersion((byte) 1);
            cred.setName(c);
            cred.setCommunity(c);
            snmpService.saveOrUpdateCredentials(cred);
        }
        log.info("Save " + communities.size() + " credentials");
    }
    /**
     * Linear search of the service's watch lists by id; returns null when none matches.
     */
    private WatchListDto findWatchList(ServiceDto svc, int wlId) {
        for (WatchListDto wl : svc.getWatchLists()) {
            if (wl.getId() == wlId) {
                return wl;
            }
        }
        return null;
    }
}
