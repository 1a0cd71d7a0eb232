/*
 * Merges vCenter credential rows held by up to three existing agents into one watch list of a
 * fourth agent. update loads each source agent through getAgent, which decrypts it, and then
 * builds one deduplicated row list with getDataRecords and appendRecords. The target agent gets a
 * single fresh watch list from createWL and is saved, and a newly generated key is stored for it.
 * saveDataSet then encrypts the merged rows with that key and attaches them. Nothing is written
 * when no source agent loads or when they hold no rows.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.keygen.KeyGenerators;

public class VCenterAgentUpdateAction implements IDataBaseUpdateAction {
    
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void update(Session session, ApplicationContext appContext) {
        IUpdaterDao dao = appContext.getBean(IUpdaterDao.class);
        IUpdaterService updService = appContext.getBean(IUpdaterService.class);
        IDataSetService dsService = appContext.getBean(IDataSetService.class);

        // getAgent returns null both when an agent does not exist and when loading it fails, so
        // every later step must accept null for any of these three agents.
        ConfigurableAgent netOps = getAgent(updService, 101801); //NetOps
        ConfigurableAgent microsegm = getAgent(updService, 102642); //Microsegmentation Planning
        ConfigurableAgent dfw = getAgent(updService, 101200); //DFW Rules

        if (netOps == null && microsegm == null && dfw == null) {
            log.debug("No vCenter agents found");
            return;
        }

        // The first agent's rows are copied into a new list, so appending does not change that
        // agent's own record list. These rows keep their original width; only rows taken from the
        // other two agents are resized to nine values.
        List<DataRecordDto> records = new ArrayList<>(getDataRecords(netOps));
        appendRecords(records, microsegm);
        appendRecords(records, dfw);

        log.debug("Total vCenters: " + records.size());

        if (records.isEmpty()) {
            return;
        }

        ConfigurableAgentDto dto = dao.getAgent(102640);
        // setWatchLists replaces the whole list, so the saved DTO holds only the new credentials
        // watch list.
        dto.setWatchLists(Collections.singletonList(createWL()));
        
        updService.correlateTemplates(dto);
        dao.saveAgent(dto);
        log.debug("Save agent " + dto.getId());

        // need to save key manually here to apply encryption for data sets
        String key = KeyGenerators.string().generateKey();
        dao.saveAgentKey(dto.getId(), key);

        // The rows are encrypted with the same key string that was just stored for the agent, and
        // getAgent decrypts agents with their stored key in the same way.
        saveDataSet(dao, dsService, dto, key, records);
    }

    /**
     * Loads an agent and, when a non-empty key is stored for it, decrypts it in place with
     * PasswordEncryptor so its rows are plain text before merging. EntityNotFoundException is
     * logged at info and any other exception at warn; both make the method return null.
     */
    private ConfigurableAgent getAgent(IUpdaterService svc, int id) {
        try {
            ConfigurableAgent agent = svc.getAgent(id);
            String key = svc.getAgentKey(agent.getId());
            if (StringUtils.isNotEmpty(key)) {
                PasswordEncryptor encryptor = new PasswordEncryptor(key);
                encryptor.decryptAgent(agent);
            }
            log.debug("Get agent: " + id);
            return agent;
        } catch (EntityNotFoundException e) {
            log.info("Agent not found: " + id);
        } catch (Exception e) {
            log.warn("Agent get failed: " + id, e);
        }
        return null;
    }

    /**
     * Adds each row of agent to records unless a row already there has the same values at index 0
     * and 1, the server and user name. StringUtils.equals treats two nulls as equal. Because
     * records grows inside the loop, duplicates within the same agent are dropped too. Example:
     * with ["vc1","admin","a"] present, ["vc1","admin","b"] is skipped and ["vc2","root","c"] is
     * added.
     */
    private void appendRecords(List<DataRecordDto> records, ConfigurableAgent agent) {
        for (DataRecordDto agentRecord : getDataRecords(agent)) {
            boolean append = true;
            String svrName = agentRecord.getValue(0);
            String usrName = agentRecord.getValue(1);
            for (DataRecordDto rec : records) {
                if (StringUtils.equals(svrName, rec.getValue(0)) // server name match the same
                        && StringUtils.equals(usrName, rec.getValue(1))) { // and user name matches the same
                    append = false;
                    break;
                }
            }
            if (append) {
                String[] values = agentRecord.getStringValues();
                // Arrays.copyOf sizes the row to the nine template fields, padding with null or
                // cutting off extra values; ["vc2","root","c"] becomes those three values followed
                // by six nulls.
                records.add(new DataRecordDto(Arrays.copyOf(values, 9)));
            }
        }
    }
    
    /**
     * Reads only the data set of the agent's first watch list. A null agent, no watch lists, or a
     * missing data set or record list all give an empty immutable list.
     */
    private List<DataRecordDto> getDataRecords(ConfigurableAgent agent) {
        if (agent == null) {
            return Collections.emptyList();
        }
        if (agent.getWatchLists() != null && !agent.getWatchLists().isEmpty()) {
            DataSetDto ds = agent.getWatchLists().get(0).getDataSet();
            if (ds!= null && ds.getDataRecords() != null) {
                log.debug(agent.getId() + " agent has " + ds.getDataRecords().size() + " vCenters configured");
                return ds.getDataRecords();
            }
        }
        log.debug(agent.getId() + ": no vCenters configured");
        return Collections.emptyList();
    }

    private void saveDataSet(IUpdaterDao dao, IDataSetService dsSvc, ConfigurableAgentDto agent, String key,
            List<DataRecordDto> records) {
        // Assumes the agent has at least one watch list; update guarantees this by setting the one
        // built by createWL before calling here.
        WatchListDto wl = agent.getWatchLists().get(0);
        DataSetDto ds = new DataSetDto();
        // The data set name is derived from the watch list name and made unique for this agent by
        // the data set service.
        ds.setName(dsSvc.getUniqueDataSetName(agent.getId(), wl.getName()));
        ds.setTemplate(wl.getTemplate());
        ds.setDataRecords(records);
        wl.setDataSet(ds);
        PasswordEncryptor encryptor = new PasswordEncryptor(key);
        // Encryption runs on the watch list before the data set is saved, so the records are
        // stored in encrypted form.
        encryptor.encryptDataSet(wl);
        dsSvc.saveOrUpdateDataSet(ds, 0L, 0);
        dao.assignDataSet(wl, agent.getId());
        log.debug("vCenter data set is assigned to a watch list: " + wl.getName());
    }

    /**
     * Builds a template of nine fields as three address, user name and password groups, for
     * vCenter, vShield and NSX. The nine labels follow the same order as the fields. The
     * fingerprint is computed only after setFields because it is derived from the template's
     * fields.
     */
    private static WatchListDto createWL() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                createSvrAddress(),
                createUserName(),
                createPassword(),
                
                createSvrAddress(),
                createUserName(),
                createPassword(),
                                
                createSvrAddress(),
                createUserName(),
                createPassword()
        ));
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));

        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl,
                Arrays.asList(
                        new WLFieldOption("vCenter server name"), 
                        new WLFieldOption("vCenter user name"), 
                        new WLFieldOption("vCenter password"), 
                        new WLFieldOption("vShield address (optional)"), 
                        new WLFieldOption("vShield user name (optional)"), 
                        new WLFieldOption("vShield password (optional)"), 
                        new WLFieldOption("NSX address (optional)"), 
                        new WLFieldOption("NSX user name (optional)"),
                        new WLFieldOption("NSX password (optional)")
                        ));
        return new WatchListDto(1, "vCenter, vShield, NSX credentials", wlTmpl);
    }

    /**
     * Server address field: a string type with length 512, twice the length of the user name and
     * password fields.
     */
    private static TemplateField createSvrAddress() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(82, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, 512);
    }

    private static TemplateField createUserName() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(371, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, 256);
    }

    /**
     * Unlike the other two fields, this one uses the password field type instead of the string
     * type.
     */
    private static TemplateField createPassword() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, 256);
    }

}
