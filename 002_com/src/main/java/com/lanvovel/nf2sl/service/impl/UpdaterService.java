/*
 * Keeps external updaters and their configurable agents in step with the stored configuration.
 * When an updater registers, saveUpdater merges the agents it reports with the stored ones. User
 * edits such as the cron expression, the enabled flag, the status and the data set are kept, each
 * agent gets a per-agent key, and each agent is checked against its policy module or service and
 * its watch list. User-facing edits (updateAgent, resetAgent, uploads, imports, run, stop) write
 * through updaterDao and dataSetService, then push the changed agent to updaters through
 * agentListener and block in waitUpdaterResponse until replies arrive or the timeout passes.
 * Updater error logs in those replies become an AgentException. Passwords are encrypted with the
 * agent key before storage and decrypted before being handed back, and every collaborator must be
 * injected through the setters before any other call.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.CronAgent;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.UpdaterDto;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IAgentListener;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.IUpdaterTaskListener;
import com.lanvovel.nf2sl.service.IUpdaterTaskService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;
import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.exception.AgentException;
import com.lanvovel.nf2sl.service.exception.CSVReadException;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.nf2sl.service.exception.IncompatibleVersionException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.ServiceNotFoundException;
import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.nf2sl.service.exception.UpdaterNotFoundException;
import com.lanvovel.nf2sl.service.exception.UserGroupException;
import com.lanvovel.nf2sl.service.exception.VersionException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.module.AbstractServiceManager;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;
import com.lanvovel.nf2sl.service.util.UpdaterRestarter;
import com.lanvovel.nf2sl.service.util.VersionUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;
import com.lanvovel.nf2sl.web.util.CronExprUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.security.crypto.keygen.StringKeyGenerator;

/**
 * The UpdaterService is responsible for the external updaters management.
 */
public class UpdaterService extends AbstractServiceManager implements IUpdaterService {

    /**
     * Shared by all instances of the class.
     */
    private static final Log log = LogFactory.getLog(UpdaterService.class);

    /**
     * The default timeout in seconds to wait for updater responses.
     */
    private static final int UPD_SYNC_RESPONSE_TIMEOUT_SEC = 120;
    
    /**
     * Upper limit on the records of a non-editable data set that getDataRecordsList will load;
     * above it that call throws instead of loading them.
     */
    private static final int MAX_LIST_RECORDS_COUNT = 10_000;
    
    /**
     * Static, so one restart at a time is allowed across every instance in the JVM.
     * restartUpdaterService sets it with compareAndSet, and it is cleared in restartUpdaterTask's
     * finally block or when scheduling the task throws.
     */
    private static final AtomicBoolean IS_SERVICE_RESTARTING = new AtomicBoolean();
    
    /**
     * Its role is checked by verifyUser, so it must be set before saveUpdater or
     * getDataRecordsList with role checking is called.
     */
    private IUser user;
    /**
     * Main store for updaters, agents, agent keys and agent-to-updater links; nearly every method
     * reads or writes through it.
     */
    private IUpdaterDao updaterDao;
    private IServicesManager servicesManager;
    private IPolicyModuleService policyModuleService;
    private IDataSetService dataSetService;
    private IApplicationLogService logService;
    /**
     * Sends agent changes, commands and certificate requests to updaters and returns the task ids
     * that waitUpdaterResponse waits on.
     */
    private IAgentListener agentListener;
    /**
     * Waits for and then removes the updater tasks created through agentListener.
     */
    private IUpdaterTaskService taskService;
    private ITaskManager taskManager;
    
    /**
     * Lower bound checked in checkUpdaterVersion: an updater version that compares below it, or
     * that cannot be parsed, is rejected.
     */
    private String updaterMinVersion;
    /**
     * Used in version error messages and compared with policy module versions in
     * checkNfoAndModuleCompatibility.
     */
    private String ctrlVersion;
    /**
     * Must equal the API version each updater reports exactly, or registration is refused.
     */
    private int apiVersion;

    @Override
    public void setUser(IUser user) {
        this.user = user;
    }
    
    @Override
    public void setUpdaterDao(IUpdaterDao updaterDao) {
        this.updaterDao = updaterDao;
    }

    @Override
    public void setServicesManager(IServicesManager servicesManager) {
        this.servicesManager = servicesManager;
    }

    @Override
    public void setPolicyModuleService(IPolicyModuleService policyModuleService) {
        this.policyModuleService = policyModuleService;
    }

    @Override
    public void setDataSetService(IDataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }

    @Override
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }

    @Override
    public void setListener(IAgentListener listener) {
        this.agentListener = listener;
    }

    @Override
    public void setTaskService(IUpdaterTaskService taskService) {
        this.taskService = taskService;
    }

    @Override
    public void setTaskManager(ITaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void setUpdaterMinVersion(String updaterMinVersion) {
        this.updaterMinVersion = updaterMinVersion;
    }

    @Override
    public void setCtrlVersion(String ctrlVersion) {
        this.ctrlVersion = ctrlVersion;
    }

    @Override
    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    @Override
    public List<Updater> getAllUpdaters() {
        // Each stored updater goes through dtoToUpdater, so every agent in the result also gets
        // its next execution time.
        List<UpdaterDto> dtos = updaterDao.getAllUpdaters();
        List<Updater> updaters = new ArrayList<>(dtos.size());
        for (UpdaterDto upd : dtos) {
            updaters.add(dtoToUpdater(upd));
        }
        return updaters;
    }

    @Override
    public List<String> getAllUpdatersUIDs() {
        return updaterDao.getAllUpdatersUIDs();
    }

    @Override
    public Updater getUpdaterByUID(String updaterUID) {
        UpdaterDto dto = updaterDao.getUpdaterByUID(updaterUID);
        // Goes through dtoToUpdater so the returned agents carry next execution times.
        return dtoToUpdater(dto);
    }
    
    @Override
    public List<String> findUpdatersUIDsByAgentId(int agentId) {
        return updaterDao.findUpdatersByAgentId(agentId);
    }
    
    @Override
    public List<ConfigurableAgent> getAllAgents() {
        List<ConfigurableAgentDto> dtos = updaterDao.getAllAgents();
        return dtoListToAgents(dtos);
    }
    
    @Override
    public List<ConfigurableAgent> getAllAgents(String updaterUID) {
        // The UID is resolved to the internal id first, so an unknown UID raises
        // UpdaterNotFoundException instead of yielding an empty list.
        Long updaterId = updaterDao.getUpdaterID(updaterUID);
        if (updaterId == null) {
            throw new UpdaterNotFoundException(updaterUID);
        }
        List<ConfigurableAgentDto> dtos = updaterDao.getAllAgents(updaterId);
        return dtoListToAgents(dtos);
    }
    
    @Override
    public ConfigurableAgent getAgent(int agentId) throws EntityNotFoundException {
        // The public lookup always loads the data records of each watch list data set.
        return getAgent(agentId, true);
    }
    
    /**
     * Loads the agent, optionally fills the records of its watch list data sets, converts it and
     * sets its next execution time. A missing agent raises EntityNotFoundException. Callers that
     * only send commands or check status pass false to skip reading the records.
     */
    private ConfigurableAgent getAgent(int agentId, boolean withDataRecords) {
        ConfigurableAgentDto dto = updaterDao.getAgent(agentId);
        if (dto == null) {
            throw new EntityNotFoundException("Agent not found: " + agentId);
        }
        if (withDataRecords) {
            fillConfigurationDataRecords(dto);
        }
        ConfigurableAgent a = DtoUtils.dtoToAgent(dto);
        fillNextExecTime(a);
        return a;
    }

    /**
     * Only watch lists whose data set is already stored (non-zero id) are filled; unsaved data
     * sets are skipped. A data set with no template first takes its watch list's template, so it
     * carries one when dataSetService fills its records. A null or empty watch list collection
     * does nothing.
     */
    private void fillConfigurationDataRecords(ConfigurableAgentDto agent) {
        if (CollectionUtils.isNotEmpty(agent.getWatchLists())) {
            for (WatchListDto wl : agent.getWatchLists()) {
                DataSetDto ds = wl.getDataSet();
                if (ds != null && ds.getId() != 0) {
                    if (ds.getTemplate() == null) {
                        ds.setTemplate(wl.getTemplate());
                    }
                    dataSetService.fillDataRecords(ds);
                }
            }
        }
    }
    
    /**
     * A next execution time is set only for agents with no watch list, or for agents that are
     * enabled with status ENABLED. A child agent (non-null parent id) uses its parent's cron
     * expression, read from the DAO. For example, a child of agent 7 is scheduled by
     * updaterDao.getAgentCronExpr(7). An empty expression leaves the time unset.
     */
    private void fillNextExecTime(ConfigurableAgent agent) {
        if ((agentWithoutWL(agent)) || 
                (agent.isEnabled() && agent.getStatus() == AgentStatus.ENABLED)) {
            String cronExpr = agent.getParentId() == null ? agent.getCronExpr() : 
                updaterDao.getAgentCronExpr(agent.getParentId());
            if (StringUtils.isNotEmpty(cronExpr)) {
                agent.setNextExecTime(CronExprUtils.getNextExecTime(cronExpr));
            }
        }
    }

    @Override
    public List<ConfigurableAgent> findAgents(int moduleId, int wlId) {
        // Goes through toConfigurableAgents, so the records of each stored watch list data set are
        // loaded into every agent found.
        List<ConfigurableAgentDto> agentDtos = updaterDao.findAgents(moduleId, wlId);
        return toConfigurableAgents(agentDtos);
    }
    
    @Override
    public List<ConfigurableAgent> findAgentsByService(String svcId, int wlId) {
        List<ConfigurableAgentDto> agentDtos = updaterDao.findAgentsByServiceId(svcId, wlId);
        return toConfigurableAgents(agentDtos);
    }

    /**
     * Fills the records for every agent before conversion. A null list skips the loop and is
     * passed straight to DtoUtils. Unlike dtoListToAgents, no next execution time is set here.
     */
    private List<ConfigurableAgent> toConfigurableAgents(List<ConfigurableAgentDto> agentDtos) {
        if (agentDtos != null) {
            for (ConfigurableAgentDto dto : agentDtos) {
                fillConfigurationDataRecords(dto);
            }
        }
        return DtoUtils.dtoListToAgents(agentDtos);
    }
    
    @Override
    public String getAgentKey(int agentId) {
        return updaterDao.getAgentKey(agentId);
    }

    /**
     * Order matters. The role and version are checked before anything is written. The updater is
     * matched by UID, then by address and host. Agents are merged onto the dto before the updater
     * is saved, so the merged list is what gets stored. Orphaned agents are removed, then empty
     * configuration data sets are created for the saved agents, and finally unused data sets and
     * templates are dropped. The returned copy has each agent's secrets decrypted with that
     * agent's own key.
     */
    @Override
    public Updater saveUpdater(Updater updater) {
        verifyUser();
        checkUpdaterVersion(updater);
        //update or create new.
        UpdaterDto dto = findUpdater(updater);
        if (dto == null) {
            log.debug("Creating new Updater: " + updater);
            dto = DtoUtils.updaterToDto(updater);
            dto.setId(0); //ensure insert is used, not update
        } else {
            log.debug("About to update the Updater: " + updater);
            //update main properties
            dto.setUpdaterUID(updater.getUpdaterUID());
            dto.setVersion(updater.getVersion());
            dto.setApiVersion(updater.getApiVersion());
            dto.setAddress(updater.getAddress());
            dto.setHost(updater.getHost());
        }
        // Updates dto's agent list in place, so updaterDao.saveUpdater on the next line stores the
        // merged agents.
        saveOrUpdateAgents(dto, updater.getAgents());
        updaterDao.saveUpdater(dto);
        // Removes agent rows that no updater refers to any more after this save.
        updaterDao.deleteAgentsWithoutUpdater();
        //create empty embedded configuration data sets.
        createEmptyConfigDataSets(dto);
        // Dropped after the merge and after new data sets are created, so sets and templates just
        // linked are still in use.
        deleteUnusedDataSetsAndTemplates();
        
        log.info("Updater sync success: " + dto);
        logService.saveCtrlLogRollbackSupport(LogLevel.INFO, "upd.updater.connected", 
                updater.getUpdaterUID(), updater.getVersion(), updater.getAddress());
        logService.sendRefresh("upd.agent.href", "upd.updater.href");
        
        // Built from the saved dto, not from the request, so it reflects the preserved user
        // settings and validated statuses.
        Updater res = DtoUtils.dtoToUpdater(dto);
        for (ConfigurableAgent a : res.getAgents()) {
            String key = updaterDao.getAgentKey(a.getId());
            // Each agent has its own key, so one PasswordEncryptor is built per agent.
            new PasswordEncryptor(key).decryptAgent(a);
        }
        return res;
    }

    @Override
    public void correlateTemplates(ConfigurableAgentDto agent) {
        correlateWLTemplates(agent);
    }

    /**
     * Gives every watch list without a data set an internal one with the watch list's template. It
     * is named uniquely from the agent id and watch list name, saved through dataSetService with
     * zero offsets, attached to the watch list and linked in the DAO. Agents with no watch list
     * collection are skipped.
     */
    private void createEmptyConfigDataSets(UpdaterDto dto) {
        for (ConfigurableAgentDto agentDto : dto.getAgents()) {
            if (agentDto.getWatchLists() == null) {
                continue;
            }
            for (WatchListDto wl : agentDto.getWatchLists()) {
                if (wl.getDataSet() != null) {
                    continue;
                }
                DataSetDto ds = new DataSetDto();
                ds.setName(getConfigDataSetName(agentDto, wl));
                ds.setTemplate(wl.getTemplate());
                ds.setInternal(true);
                dataSetService.saveOrUpdateDataSet(ds, 0, 0);
                wl.setDataSet(ds);
                updaterDao.assignDataSet(wl, agentDto.getId());
                log.debug("Data set is assigned to watch list: " + wl.getName());
            }
        }
    }

    /**
     * A positive result from compareVersions(min, reported) means the minimum ranks above the
     * reported version, so registration is refused. An unparsable version is treated the same way.
     * A missing version only logs a warning. The API version check runs in every case and requires
     * exact equality, e.g. controller API 3 against updater API 2 throws VersionException.
     */
    private void checkUpdaterVersion(Updater updater) {
        if (updater.getVersion() != null) {
            boolean incompatibleVer;
            try {
                incompatibleVer = VersionUtils.compareVersions(updaterMinVersion, updater.getVersion()) > 0;
            } catch (NumberFormatException e) {
                incompatibleVer = true;
            }
            if (incompatibleVer) {
                logService.saveCtrlLog(505, LogLevel.ERROR, 
                        "upd.updater.version.incompatible", 
                        ctrlVersion, updater.getVersion(), updaterMinVersion);
                throw new VersionException(String.format(
                        "Incompatible NFO %s and EDFN %s versions", ctrlVersion, updater.getVersion()));
            }
        } else {
            logService.saveCtrlLog(505, LogLevel.WARNING, "upd.updater.version.unknown", updaterMinVersion);
        }
        if (updater.getApiVersion() != apiVersion) {
            logService.saveCtrlLog(505, LogLevel.ERROR, "upd.api.conflict",
                    apiVersion, updater.getApiVersion());
            throw new VersionException(String.format(
                    "Incompatible NFO %d and EDFN %d REST API versions", 
                    apiVersion, updater.getApiVersion()));
        }
    }

    @Override
    public void deleteUpdater(String uid) {
        // An updater that agentListener still reports as available cannot be deleted.
        if (agentListener.isAvailable(uid)) {
            throw new UpdaterException("NFO External Data Feeder is "
                    + "currently connected and can't be removed. "
                    + "Please stop or uninstall it first.");
        }
        // The returned row supplies the version and address for the log entry below.
        UpdaterDto upd = updaterDao.deleteUpdaterByUID(uid);
        // Deleting the updater may leave data sets and templates nothing refers to, so they are
        // removed right away.
        deleteUnusedDataSetsAndTemplates();
        logService.saveCtrlLogRollbackSupport(LogLevel.INFO, "upd.updater.removed", 
                uid, upd.getVersion(), upd.getAddress());
        logService.sendRefresh("upd.agent.href", "upd.updater.href");
    }

    /**
     * Lookup by UID comes first; the address and host pair is used only when no updater has that
     * UID. The result is null when neither matches.
     */
    private UpdaterDto findUpdater(Updater updater) {
        UpdaterDto dto = updaterDao.getUpdaterByUID(updater.getUpdaterUID());
        if (dto == null) {
            dto = updaterDao.findUpdater(updater.getAddress(), updater.getHost());
        }
        return dto;
    }

    /**
     * An explicit iterator is used so nextAgent can drop agents without an id while looping. For a
     * known agent, its stored cron is kept when it differs from its stored default; otherwise the
     * reported cron is used. The stored enabled flag, status, data set and updater id always win.
     * An empty cron falls back to the default. Custom parameters, watch lists, the key and the
     * status are then settled in that order, and the list is sorted by id before being attached to
     * dto.
     */
    private void saveOrUpdateAgents(UpdaterDto dto, List<ConfigurableAgent> agents) {
        List<ConfigurableAgentDto> agentsNew = DtoUtils.agentsToDtoList(agents);
        Iterator<ConfigurableAgentDto> aIter = agentsNew.iterator();
        StringKeyGenerator keyGenerator = null;
        while (aIter.hasNext()) {
            ConfigurableAgentDto a = nextAgent(aIter);
            if (a == null) {
                continue;
            }
            log.debug("Processing " + a);
            ConfigurableAgentDto agentOld = updaterDao.getAgent(a.getId());
            if (agentOld != null) {
                if (!StringUtils.equals(agentOld.getCronExpr(), agentOld.getDefaultCronExpr())) {
                    //preserve user changes during sync with EDFN
                    a.setCronExpr(agentOld.getCronExpr());
                }
                a.setEnabled(agentOld.isEnabled());
                a.setStatus(agentOld.getStatus());
                a.setDataSet(agentOld.getDataSet());
                a.setUpdaterId(agentOld.getUpdaterId());
            } else {
                log.info("New agent: " + a);
            }
            // Covers new agents and known agents whose reported cron is blank.
            if (StringUtils.isEmpty(a.getCronExpr())) {
                a.setCronExpr(a.getDefaultCronExpr());
            }
            updateCustomParams(agentOld, a);
            updateWatchListParams(agentOld, a);
            // A key generator is created only for the first agent that lacks a key and is reused
            // for the rest of this sync.
            keyGenerator = generateAgentKey(keyGenerator, a);
            // Runs after the parameter and watch list merges, because it only sets ENABLED or
            // DISABLED when those did not leave INVALID or INVALID_WL.
            validateAgent(a);
            log.info(logService.getMessage("upd.agent.registered", 
                    a.getName(), a.getId()));
        }
        // Sorted by id, so the stored agent order does not depend on the order the updater
        // reported them in.
        agentsNew.sort(Comparator.comparingInt(CronAgent::getId));
        dto.setAgents(agentsNew);
    }

    /**
     * Existing keys are never replaced; a new random string key is stored only for agents without
     * one. The generator, possibly just created, is returned so the caller can pass it to the next
     * call.
     */
    private StringKeyGenerator generateAgentKey(StringKeyGenerator keyGenerator, 
            ConfigurableAgentDto a) {
        String key = updaterDao.getAgentKey(a.getId());
        if (key == null) {
            if (keyGenerator == null) {
                keyGenerator = KeyGenerators.string();
            }
            key = keyGenerator.generateKey();
            updaterDao.saveAgentKey(a.getId(), key);
        }
        return keyGenerator;
    }

    /**
     * Merges the reported custom parameters with the stored ones; a new agent has no stored ones,
     * so null is passed. Success clears an INVALID status to null so validateAgent can decide the
     * status afresh. Failure marks the agent INVALID and logs only on the change of status, so
     * repeated syncs of the same broken agent add no new entries.
     */
    private void updateCustomParams(ConfigurableAgentDto agentOld, 
            ConfigurableAgentDto agentNew) {
        try {
            List<CustomParameterDto> oldCustParams = (agentOld != null) ? 
                    agentOld.getCustomParams() : null;
                CustomParamUtils.updateCustomParameters(agentNew.getCustomParams(), 
                        oldCustParams);
                if (agentNew.getStatus() == AgentStatus.INVALID) {
                    //reset invalid status after successful parameters update
                    agentNew.setStatus(null);
                }
        } catch (CustomParameterException e) {
            log.warn("Wrong custom parameters", e);
            if (agentNew.getStatus() != AgentStatus.INVALID) {
                agentNew.setStatus(AgentStatus.INVALID);
                logService.saveCtrlLog(LogLevel.WARNING, 
                        "upd.agent.wrong.cust.params", agentNew.getName(), 
                        agentNew.getId(), e.getMessage());
            }
        }
    }

    /**
     * An empty dto stands for a missing stored agent, so updateWatchLists always gets a non-null
     * old agent. After the merge, the new agent takes the old agent's watch list collection,
     * sorted by id. On any exception the status becomes INVALID_WL, unless it is already INVALID.
     * The error is logged on every sync, unlike the custom parameter case.
     */
    private void updateWatchListParams(ConfigurableAgentDto agentOld, 
            ConfigurableAgentDto agentNew) {
        if (agentOld == null) {
            agentOld = new ConfigurableAgentDto();
        }
        try {
            updateWatchLists(agentOld, agentNew);
            agentNew.setWatchLists(agentOld.getWatchLists());
            if (agentNew.getWatchLists() != null) {
                agentNew.getWatchLists().sort(Comparator.comparingInt(WatchListDto::getId));
            }
            if (agentNew.getStatus() == AgentStatus.INVALID_WL) {
                //reset invalid status after successful parameters update
                agentNew.setStatus(null);
            }
        } catch (Exception e) {
            log.warn("Agent watch list parameters update failed", e);
            if (agentNew.getStatus() != AgentStatus.INVALID) {
                agentNew.setStatus(AgentStatus.INVALID_WL);
            }
            logService.saveCtrlLog(LogLevel.ERROR, 
                    "upd.agent.wl.params.update.failed", agentNew.getName(), 
                    agentNew.getId(), e.getMessage());
        }
    }
    
    /**
     * Validate attached watch lists.
     * @return actual watch list configuration
     */
    private WatchListDto validateAgent(ConfigurableAgentDto agent) {
        // Status rules in order. Agent id 1 is always DISABLED with no data set. A top-level agent
        // without a watch list becomes DISABLED unless invalid. Otherwise the watch list is looked
        // up through the service (when a service name is set) or the policy module. A missing
        // service, module or watch list sets NO_SERVICE, NO_MODULE or NO_WATCH_LIST and logs only
        // when the status changes. A found watch list turns a valid agent ENABLED or DISABLED and
        // drops a data set whose template no longer matches.
        WatchListDto wl;
        if (agent.getId() == 1) {
            agent.setStatus(AgentStatus.DISABLED);
            agent.setDataSet(null);
            return null;
        }
        // Child agents skip this branch even without a watch list id.
        if (agent.getParentId() == null && agentWithoutWL(agent)) {
            if (validAgent(agent)) {
                agent.setStatus(AgentStatus.DISABLED);
            }
            agent.setDataSet(null); //TODO: verify if setting to null is really needed
            return null;
        }
        if (agent.getServiceInternalName() != null) {
            try {
                long svcId = servicesManager.getServiceId(agent.getServiceInternalName());
                wl = servicesManager.getWatchList(svcId, agent.getWatchListId());
            } catch (ServiceNotFoundException e) {
                if (agent.getStatus() != AgentStatus.NO_SERVICE) {
                    agent.setStatus(AgentStatus.NO_SERVICE);
                    logService.saveCtrlLog(LogLevel.NOTICE, "upd.agent.wrong.service", 
                            agent.getName(), agent.getId(), agent.getServiceInternalName());
                }
                return null;
            }
        } else {
            // The agent's module id is the module's native id and must be mapped to the internal
            // id first.
            Long moduleId = policyModuleService.findModuleIdByNativeId(agent.getModuleId());
            if (moduleId == null) {
                if (agent.getStatus() != AgentStatus.NO_MODULE) {
                    agent.setStatus(AgentStatus.NO_MODULE);
                    logService.saveCtrlLog(LogLevel.NOTICE, "upd.agent.wrong.module", 
                            agent.getName(), agent.getId(), agent.getModuleId());
                }
                return null;
            }
            wl = policyModuleService.getWatchList(moduleId, agent.getWatchListId());
        }
        if (wl == null) {
            if (agent.getStatus() != AgentStatus.NO_WATCH_LIST) {
                agent.setStatus(AgentStatus.NO_WATCH_LIST);
                logService.saveCtrlLog(LogLevel.WARNING, "upd.agent.wrong.watchList", 
                        agent.getName(), agent.getId(), agent.getWatchListId());
            }
        } else {
            if (validAgent(agent)) {
                // Only module agents can be DISABLED here, when their module is disabled; service
                // agents always become ENABLED. For example, a valid module agent whose module is
                // disabled ends as DISABLED.
                AgentStatus status = (agent.getServiceInternalName() == null && 
                        !policyModuleService.isEnabled(agent.getModuleId())) ? 
                                AgentStatus.DISABLED : AgentStatus.ENABLED;
                agent.setStatus(status);
            }
            if (agent.getDataSet() != null && !TemplateUtils.equals(
                    agent.getDataSet().getTemplate(), wl.getTemplate())) {
                //data set is present yet template was changed => drop assigned data set
                log.warn("Assigned data set template and watch lists template "
                        + "are different");
                agent.setDataSet(null);
            }
        }
        // The watch list is returned only when it was found; every early exit returns null, which
        // updateDataSet then reports as a missing watch list.
        return wl;
    }

    /**
     * An agent with id 0 is removed from the list being iterated and null is returned, so the
     * caller skips it. Any other agent with a blank name gets "Agent " plus its id, e.g. "Agent
     * 42".
     */
    private ConfigurableAgentDto nextAgent(Iterator<ConfigurableAgentDto> aIter) {
        ConfigurableAgentDto a = aIter.next();
        if (a.getId() == 0) {
            log.warn("Agent id is not provided: " + a.getName());
            aIter.remove();
            return null;
        }
        checkAgentName(a);
        return a;
    }
    
    private void checkAgentName(ConfigurableAgentDto a) {
        if (StringUtils.isEmpty(a.getName())) {
            a.setName("Agent " + a.getId());
        }
    }

    /**
     * Configuration data set names are made unique from the agent id and the watch list name.
     */
    private String getConfigDataSetName(CronAgent a, WatchListDto wl) {
        return dataSetService.getUniqueDataSetName(a.getId(), wl.getName());
    }
    
    /**
     * Module agents use their module id as the name prefix; service agents pass a null prefix.
     */
    private String getDataSetName(CronAgent a, WatchListDto wl) {
        Object prefix = a.getServiceInternalName() == null ? a.getModuleId() : null;
        return dataSetService.getUniqueDataSetName(prefix, wl.getName());
    }
    
    /**
     * Puts every custom parameter back to its default value and the cron back to its default, then
     * saves both. The records of each watch list data set are cleared and saved. Updaters are told
     * synchronously, so the call blocks until they confirm or the timeout passes, and it throws if
     * any updater reports an error.
     */
    @Override
    public ConfigurableAgent resetAgent(int agentId) {
        ConfigurableAgentDto agent = updaterDao.getAgent(agentId);
        if (agent == null) {
            throw new EntityNotFoundException("Agent not found: " + agentId);
        }
        if (CollectionUtils.isNotEmpty(agent.getCustomParams())) {
            for (CustomParameterDto p : agent.getCustomParams()) {
                p.setValue(p.getDefaultValue());
            }
            updaterDao.updateCustomParameters(agent);
        }
        agent.setCronExpr(agent.getDefaultCronExpr());
        updaterDao.updateAgentFields(agent);
        if (CollectionUtils.isNotEmpty(agent.getWatchLists())) {
            for (WatchListDto wl : agent.getWatchLists()) {
                // Each watch list is expected to have a data set here.
                wl.getDataSet().setDataRecords(Collections.emptyList());
                dataSetService.saveOrUpdateDataSet(wl.getDataSet(), 0, 0);
            }
        }
        ConfigurableAgent res = DtoUtils.dtoToAgent(agent);
        fillNextExecTime(res);
        notifyAgentChanged(res, false);
        logService.saveCtrlLog(LogLevel.INFO, "upd.agent.reset", agent.getName(), agentId);
        logService.sendRefresh("upd.agent.href", "upd.updater.href");
        return res;
    }
    
    /**
     * Compares the request with the stored agent, loaded with its records, and writes only what
     * changed. Changed custom parameters are encrypted and saved. Cron and enabled are saved
     * together. Watch list data sets are saved in the callback. A new updater assignment is
     * applied to the parent of a child agent. Updaters are notified only when something changed.
     * The application log entries are saved after that notification, so they are not written when
     * notification throws.
     */
    @Override
    public ConfigurableAgent updateAgent(ConfigurableAgent agent) {
        ConfigurableAgent agentOld = getAgent(agent.getId());
        List<ApplicationLogDto> appLogs = new ArrayList<>();
        ParamChangeActionImpl changes = new ParamChangeActionImpl();
        
        boolean custParamsChanged = CustomParamUtils.validateCustomParameters(
                agentOld.getCustomParams(), agent.getCustomParams(), changes);
        // Conversion happens before the key is loaded, because the encryptor works on the dto form
        // of the custom parameters.
        ConfigurableAgentDto agentDtoNew = DtoUtils.agentToDto(agent);
        
        String key = updaterDao.getAgentKey(agent.getId());
        PasswordEncryptor encryptor = new PasswordEncryptor(key);
        
        if (custParamsChanged) {
            encryptor.encryptCustomParams(agentDtoNew);
            updaterDao.updateCustomParameters(agentDtoNew);
            log.debug("Update custom parameters for agent: " + agent.getId());
            for (ParamChangeActionImpl.Change c : changes.getChanges()) {
                appLogs.add(new ControllerLogDto(LogLevel.INFO, logService.getMessage(
                        "upd.agent.params.update", agentOld.getName(), agentOld.getId(), 
                        c.getName(), c.getOldValue(), c.getNewValue())));
            }
        }
        boolean fieldsChanged = false;
        if (!StringUtils.equals(agentOld.getCronExpr(), agent.getCronExpr())) {
            fieldsChanged = true;
            // Computed only for the log line.
            Date next = CronExprUtils.getNextExecTime(agent.getCronExpr());
            log.info("Update cron expr to '" + agent.getCronExpr() + "', next exec time:" + next);
            appLogs.add(new ControllerLogDto(LogLevel.INFO, logService.getMessage(
                    "upd.agent.cron.changed", agentOld.getName(), agentOld.getId(), 
                    agentOld.getCronExpr(), agent.getCronExpr())));
        }
        if (agentOld.isEnabled() != agent.isEnabled()) {
            fieldsChanged = true;
            log.info("Agent " + agentOld.getName() + " enabled=" 
                    + agent.isEnabled());
            appLogs.add(new ControllerLogDto(LogLevel.INFO, logService.getMessage(
                    agent.isEnabled() ? "upd.agent.enabled" : "upd.agent.disabled",
                            agentOld.getName(), agentOld.getId())));
        }
        // One DAO call writes both the cron expression and the enabled flag, so it runs once even
        // if both changed.
        if (fieldsChanged) {
            updaterDao.updateAgentFields(agentDtoNew);
        }
        //TODO: potential race condition?
        //save data set if changed 
        boolean wlChanged = WatchListUtils.validateWatchLists(agentOld.getWatchLists(), 
                agent.getWatchLists(), wl -> {
            // Only data sets that carry records are saved, and they must already be stored
            // (non-zero id). Their password values are encrypted with this agent's key, and they
            // are marked internal first.
            if (wl.getDataSet() != null && wl.getDataSet().getDataRecords() != null) {
                if (wl.getDataSet().getId() == 0) {
                    throw new WatchListException("Agent configuration list "
                            + "data set id is not provided");
                }
                encryptor.encryptDataSet(wl);
                wl.getDataSet().setInternal(true);
                dataSetService.saveOrUpdateDataSet(wl.getDataSet(), 0, 0);
            }
        });
        // Objects.equals covers null ids, so assigning to or removing from an updater both count
        // as changes.
        boolean updaterChanged = !Objects.equals(agent.getUpdaterId(), agentOld.getUpdaterId());
        if (updaterChanged) {
            // A child agent is moved together with its parent by reassigning the parent id.
            if (agentOld.getParentId() != null) {
                updaterDao.assignAgentToUpdater(agent.getUpdaterId(), agentOld.getParentId());
            } else {
                updaterDao.assignAgentToUpdater(agent.getUpdaterId(), agent.getId());
            }
        }
        // Reloaded without records because the submitted records are copied onto the result in the
        // next step instead of read back.
        ConfigurableAgent res = getAgent(agent.getId(), false);
        fillResponseAgentDataRecords(agent, res);
        if (custParamsChanged || fieldsChanged || wlChanged || updaterChanged) {
            notifyAgentChanged(res, false);
            logService.sendRefresh("upd.agent.href", "upd.updater.href");
        }
        for (ApplicationLogDto l : appLogs) {
            logService.saveAppLog(l);
        }
        // Separate entries are written for the updater the agent left and the one it joined;
        // either side may be absent.
        if (updaterChanged) {
            if (agentOld.getUpdaterId() != null) {
                String uid = updaterDao.getUpdaterUID(agentOld.getUpdaterId());
                logService.saveCtrlLog(LogLevel.INFO, "upd.agent.deassigned",
                        agentOld.getName(), uid);
            }
            if (agent.getUpdaterId() != null) {
                String uid = updaterDao.getUpdaterUID(agent.getUpdaterId());
                logService.saveCtrlLog(LogLevel.INFO, "upd.agent.assigned",
                        agentOld.getName(), uid);
            }
        }
        return res;
    }
    
    /**
     * Pairs watch lists by position, not by id, and copies records only where both sides have a
     * data set. Entries beyond the shorter list are left alone. For example, a result with three
     * lists and a request with two only updates the first two.
     */
    private void fillResponseAgentDataRecords(ConfigurableAgent agent, ConfigurableAgent res) {
        if (CollectionUtils.isNotEmpty(res.getWatchLists()) && 
                CollectionUtils.isNotEmpty(agent.getWatchLists())) {
            Iterator<WatchListDto> resIter = res.getWatchLists().iterator();
            Iterator<WatchListDto> iter = agent.getWatchLists().iterator();
            //both lists are walked in parallel, they may differ in size.
            while (resIter.hasNext() && iter.hasNext()) {
                WatchListDto resWL = resIter.next();
                WatchListDto wl = iter.next();
                if (resWL.getDataSet() != null && wl.getDataSet() != null) {
                    resWL.getDataSet().setDataRecords(wl.getDataSet().getDataRecords());
                }
            }
        }
    }

    /**
     * The watch list is found by id among the agent's lists and must already have a stored data
     * set, or EntityNotFoundException is thrown. The CSV replaces all records, with the total set
     * to the record count. Password columns are encrypted for storage and then decrypted back in
     * place, so the agent sent to updaters carries readable values. The custom parameters are
     * cleared before sending because only the records are meant to be delivered.
     */
    @Override
    public void uploadAgentListParams(int agentId, int listId, InputStream input) 
            throws IOException {
        ConfigurableAgent agent = getAgent(agentId, false);
        WatchListDto listDef = null;
        DataSetDto ds = null;
        for (WatchListDto wl : agent.getWatchLists()) {
            if (wl.getId() == listId) {
                listDef = wl;
                ds = wl.getDataSet();
                break;
            }
        }
        if (ds == null || ds.getId() == 0) {
            throw new EntityNotFoundException("Agent " + agentId + " list params " + 
                    listId + " not found");
        }
        //read data records from input stream.
        List<DataRecordDto> records = new ArrayList<>();
        // InputStreamReader without a charset uses the platform default. Closing the reader also
        // closes the caller's stream.
        try (Reader reader = new InputStreamReader(input)) {
            CSVUtils.readDataRecords(reader, records, 0);
        }
        log.debug("Read " + records.size() + " data records for agent " + 
                agentId + " list " + listId);
        //save to data base.
        ds.setDataRecords(records);
        ds.setSlotCount(0);
        // E.g. a file with 250 rows gives a total of 250; the slot count is reset to 0.
        ds.setTotal(records.size());
        ds.setInternal(true);
        if (WatchListUtils.hasPasswords(listDef.getTemplate())) {
            //encrypt all passwords before saving to data base.
            String key = updaterDao.getAgentKey(agent.getId());
            PasswordEncryptor encryptor = new PasswordEncryptor(key);
            encryptor.encryptDataSet(listDef);
            dataSetService.saveOrUpdateDataSet(ds, 0, 0);
            //decrypt data records back after saving.
            encryptor.decryptDataSet(listDef.getTemplate().getOriginTemplate(), ds);
        } else {
            dataSetService.saveOrUpdateDataSet(ds, 0, 0);
        }
        agent.getCustomParams().clear(); //this agent is processed to fill data records only.
        notifyAgentChanged(agent, false);
        logService.saveCtrlLog(LogLevel.INFO, "upd.agent.wl.params.uploaded", 
                agent.getName(), agent.getId(), listDef.getName());
        logService.sendRefresh("upd.agent.href", "upd.updater.href");
    }
    
    /**
     * Child agents are rejected. Module compatibility is checked only for real runs of module
     * agents (module id above 0), not for dry runs. The command travels in the cron expression
     * field of a minimal agent carrying only id, name and updater id, and is sent asynchronously.
     * The returned agent shows the current time as its next execution.
     */
    @Override
    public ConfigurableAgent runNow(int agentId, boolean dryRun) {
        ConfigurableAgent agent = getAgent(agentId, false);
        if (agent.getParentId() != null) {
            throw new IllegalArgumentException("Child agent doesn't support "
                    + "Run Now and Dry Run operations");
        }
        if (!dryRun && agent.getModuleId() > 0) {
            checkNfoAndModuleCompatibility(agent);
        }
        ConfigurableAgent toBeSend = new ConfigurableAgent();
        toBeSend.setId(agentId);
        toBeSend.setName(agent.getName());
        toBeSend.setUpdaterId(agent.getUpdaterId());
        // "dryRun" or "now" in place of a cron expression tells the updater what to do.
        toBeSend.setCronExpr(dryRun ? "dryRun" : "now");
        notifyAgentChanged(toBeSend, true);
        agent.setNextExecTime(new Date());
        return agent;
    }
    
    /**
     * Same pattern as runNow with the "stop" command, but the compatibility check applies whenever
     * the agent has a module. The returned next execution time is recomputed from the schedule.
     */
    @Override
    public ConfigurableAgent stop(int agentId) {
        ConfigurableAgent agent = getAgent(agentId, false);
        if (agent.getParentId() != null) {
            throw new IllegalArgumentException("Child agent doesn't support Stop operation");
        }
        if (agent.getModuleId() > 0) {
            checkNfoAndModuleCompatibility(agent);
        }
        ConfigurableAgent toBeSend = new ConfigurableAgent();
        toBeSend.setId(agentId);
        toBeSend.setName(agent.getName());
        toBeSend.setUpdaterId(agent.getUpdaterId());
        toBeSend.setCronExpr("stop");
        notifyAgentChanged(toBeSend, true);
        fillNextExecTime(agent);
        return agent;
    }
    
    /**
     * The module version is compared with the controller version by native module id; the module
     * is loaded only to name it in the error.
     */
    private void checkNfoAndModuleCompatibility(ConfigurableAgent agent) {
        String pmVersion = policyModuleService.getModuleVersionByNativeId(agent.getModuleId());
        if (VersionUtils.versionIncompatible(ctrlVersion, pmVersion)) {
            PolicyModule pm = policyModuleService.getModuleByNativeId(agent.getModuleId());
            throw new IncompatibleVersionException(logService.getMessage(
                    "pm.incompatible.version", pm.getName()));
        }
    }
    
    @Override
    public void updateAgentStatus(int agentId, AgentStatus status) {
        updaterDao.updateAgentStatus(agentId, status);
    }
    
    /**
     * Runs validateAgent on a dto copy and compares the statuses. The agent is saved and a new
     * object returned only when its status changed; otherwise the result is null, which callers
     * must read as "unchanged".
     */
    @Override
    public ConfigurableAgent validateAgentStatus(ConfigurableAgent a) {
        ConfigurableAgentDto dto = DtoUtils.agentToDto(a);
        validateAgent(dto); //verifies module and watch list existence.
        if (a.getStatus() != dto.getStatus()) { //status has been changed
            if (log.isDebugEnabled()) {
                log.debug("Agent " + a.getId() + " status changed from " + a.getStatus() + 
                        " to " + dto.getStatus());
            }
            updaterDao.saveAgent(dto);
            logService.sendRefresh("upd.agent.href", "upd.updater.href");
            return DtoUtils.dtoToAgent(dto);
        }
        return null;
    }
    
    /**
     * Goes through updateDataSet. An existing data set (id above 0) imports the stream using the
     * owning module's or service's id. Otherwise the new data set is assigned through the module
     * or service, and the agent is saved to keep the link. CSV read errors are rethrown unchanged.
     * Other failures are logged under a module or service message and wrapped in
     * WatchListException.
     */
    @Override
    public void importDataRecords(int agentId, InputStream input) 
            throws AgentException {
        updateDataSet(agentId, (a, wl, ds) -> {
            boolean isModuleAgent = a.getServiceInternalName() == null;
            try {
                if (ds.getId() > 0) {
                    dataSetService.importDataRecords(ds, input, 
                            isModuleAgent ? wl.getModule().getId() : wl.getService().getId(), 
                            wl.getId());
                } else {
                    if (isModuleAgent) {
                        policyModuleService.assignDataSetStream(a.getModuleId(), 
                                a.getWatchListId(), ds, input);
                    } else {
                        servicesManager.assignDataSetStream(wl.getService().getId(), 
                                a.getWatchListId(), ds, input);
                    }
                    updaterDao.saveAgent(a);
                }
            } catch (CSVReadException e) {
                log.warn(e.toString());
                throw e;
            } catch (Exception e) {
                if (isModuleAgent) {
                    logService.saveCtrlLog(LogLevel.WARNING, "upd.agent.wl.update.failed", 
                            wl.getModule().getModuleId(), a.getName(), e.getMessage());
                } else {
                    logService.saveCtrlLog(LogLevel.WARNING, "upd.agent.svc.wl.update.failed", 
                            wl.getService().getName(), a.getName(), e.getMessage());
                }
                throw new WatchListException("DataRecords import failed: " + e, e);
            }
        });
    }
    
    /**
     * Needs a data set that is already stored. The module or service owning the watch list is
     * wrapped in a proxy chosen by whether the agent names a service.
     */
    @Override
    public void addDataSetOperations(int agentId, List<DataSetOps> operations) 
            throws AgentException {
        updateDataSet(agentId, (a, wl, ds) -> {
            if (ds.getId() > 0) {
                IConfigurableModule proxy = a.getServiceInternalName() == null ? 
                        PolicyModuleProxy.proxy(wl.getModule()) : ServiceProxy.proxy(wl.getService());
                dataSetService.addDataSetOperations(proxy, wl, ds, operations);
            } else {
                throw new UpdaterException("DataSet not found for agent: " + a.getName());
            }
        });
    }
    
    /**
     * Loads the agent, resolves its watch list (updating its status in memory) and its data set,
     * then runs the action. When no watch list is found, the new status is saved, updaters are
     * told asynchronously, a refresh is sent and the AgentException is rethrown, so the action
     * never runs. A missing agent raises EntityNotFoundException.
     */
    private void updateDataSet(int agentId, IUpdateDataSetAction action) {
        ConfigurableAgentDto a = updaterDao.getAgent(agentId);
        if (a == null) {
            throw new EntityNotFoundException("Agent not found: " + agentId);
        }
        WatchListDto wl = validateAgent(a);
        DataSetDto ds;
        try {
            ds = getDataSet(a, wl);
        } catch (AgentException e) {
            updaterDao.saveAgent(a);
            //notify agent about changes when no watch list is found for it.
            notifyAgentChanged(getAgent(a.getId()), true);
            logService.sendRefresh("upd.agent.href", "upd.updater.href");
            throw e;
        }
        action.update(a, wl, ds);
        logService.sendRefresh("upd.agent.href", "upd.updater.href");
    }
    
    @Override
    public List<DataRecordDto> getDataRecordsList(Updater updater, int agentId, long dsId) {
        // The updater's host and role are checked before any data is read.
        verifyUpdaterHost(updater, true);
        DataSetDto ds = dataSetService.getDataSet(dsId);
        // Non-editable data sets have their records loaded here when the total is at most 10,000.
        // For example, a total of 5,000 is loaded, while 12,000 throws WatchListException.
        // Editable sets are used as getDataSet returns them.
        if (!ds.isEditable()) {
            String msg = "Agent data set " + ds.getName() + " too long: "
                    + ds.getTotal();
            if (ds.getTotal() > MAX_LIST_RECORDS_COUNT) {
                throw new WatchListException(msg);
            } else {
                log.debug(msg);
                ds.setDataRecords(dataSetService.getDataRecordsList(dsId));
            }
        }
        // Records are decrypted with the key of the requesting agent before they are returned.
        String key = updaterDao.getAgentKey(agentId);
        PasswordEncryptor encryptor = new PasswordEncryptor(key);
        encryptor.decryptDataSet(ds.getTemplate(), ds);
        return ds.getDataRecords();
    }
    
    /**
     * The updater must be known by UID, or UpdaterNotFoundException is thrown. Its stored address
     * and host must both match the reported ones, ignoring case; any difference is logged and
     * raises NfiException. Role checking is optional.
     */
    @Override
    public void verifyUpdaterHost(Updater updater, boolean verifyUserRole) {
        if (verifyUserRole) {
            verifyUser();
        }
        UpdaterDto originUpd = updaterDao.getUpdaterAddress(updater.getUpdaterUID());
        if (originUpd == null) {
            throw new UpdaterNotFoundException(updater.getUpdaterUID());
        }
        if (StringUtils.equalsIgnoreCase(originUpd.getAddress(), updater.getAddress()) && 
            StringUtils.equalsIgnoreCase(originUpd.getHost(), updater.getHost())) {
            return; //expected
        }
        logService.saveCtrlLog(403, LogLevel.ERROR, 
                "upd.updater.unexpected.host", updater.getUpdaterUID(), 
                updater.getHost(), updater.getAddress());
        throw new NfiException("Security exception, unexpected updater host: " + updater);
    }
    
    @Override
    public List<CertificateInfo> listCertificates(String updaterId) {
        // Each returned task id stands for one updater request, and every answer is waited on for
        // up to 60 seconds.
        List<TaskId> taskIds = agentListener.listCertificates(updaterId);
        List<ListElement<CertificateInfo>> contents = waitUpdaterResponse(taskIds, 60);
        List<CertificateInfo> certs = new ArrayList<>();
        // Item lists from all responses are merged into one list; responses without items are
        // skipped.
        for (ListElement<CertificateInfo> list : contents) {
            if (list.getItems() == null) {
                continue;
            }
            certs.addAll(list.getItems());
        }
        return certs;
    }

    @Override
    public void importCertificate(String updaterId, CertificateUpload cert) {
        // Waits only to surface updater errors as an AgentException; the response contents are
        // ignored.
        List<TaskId> taskIDs = agentListener.importCertificate(updaterId, cert);
        waitUpdaterResponse(taskIDs, 60);
    }

    @Override
    public void deleteCertificate(String updaterId, String alias) {
        // As with import, errors reported by updaters are raised as an AgentException.
        List<TaskId> taskIds = agentListener.deleteCertificate(updaterId, alias);
        waitUpdaterResponse(taskIds, 60);
    }
    
    /**
     * An updater of this version delivers only to the node it is registered with: it has no other
     * SNMP inventory targets to configure, deliver to again or release.
     */
    @Override
    public List<String> configureSnmpInventoryTargets() {
        return Collections.emptyList();
    }

    @Override
    public boolean redeliverSnmpInventory() {
        return false;
    }

    @Override
    public void releaseSnmpInventoryPoolTargets(int poolId) {
    }

    /**
     * Only the caller that flips the flag from false to true schedules the restart, and concurrent
     * callers get ExecutionException. If logging or scheduling throws, the flag is reset so a
     * later attempt can run; otherwise the task resets it when done.
     */
    @Override
    public void restartUpdaterService() {
        if (IS_SERVICE_RESTARTING.compareAndSet(false, true)) {
            try {
                logService.saveCtrlLog(LogLevel.INFO, "upd.restart.init");
                taskManager.execute(this::restartUpdaterTask);
            } catch (Throwable t) {
                IS_SERVICE_RESTARTING.set(false);
                throw t;
            }
        } else {
            throw new ExecutionException("EDFN is already restarting");
        }
    }
    
    /**
     * Runs on the task manager. Failures are logged, not rethrown, and the flag is always cleared
     * at the end.
     */
    private void restartUpdaterTask() {
        try {
            new UpdaterRestarter().restart();
            logService.saveCtrlLog(LogLevel.INFO, "upd.restart.success");
        } catch (Exception e) {
            logService.saveCtrlLog(LogLevel.ERROR, "upd.restart.failed", 
                    e.getMessage());
        } finally {
            IS_SERVICE_RESTARTING.set(false);
        }
    }
    
    /**
     * A missing watch list raises AgentException, while an invalid or disabled agent only produces
     * debug logs. A watch list data set that differs from the agent's replaces it: the old one is
     * deleted if nothing else uses it, and the agent is saved. Without one, the old set is deleted
     * and an unsaved set named by getDataSetName is attached. Its id is 0, which importDataRecords
     * treats as new and addDataSetOperations rejects.
     */
    private DataSetDto getDataSet(ConfigurableAgentDto a, WatchListDto wl) 
            throws WatchListException {
        if (wl == null) {
            throw new AgentException("Watch list not found.");
        }
        if (!a.getStatus().isValid()) {
            log.debug("Agent is invalid: " + a.getStatus());
        }
        if (!a.isEnabled()) {
            log.debug("Agent is disabled and shouldn't be scheduled! Ignore this warning if press Run Now for disabled agent.");
        }
        if (wl.getDataSet() != null) {
            if (!wl.getDataSet().equals(a.getDataSet())) {
                //remove old data set
                deleteDataSet(a);
                a.setDataSet(wl.getDataSet());
                updaterDao.saveAgent(a);
            }
            return wl.getDataSet();
        } else {
            //remove old data set, create empty data set.
            deleteDataSet(a);
            DataSetDto ds = new DataSetDto();
            ds.setName(getDataSetName(a, wl));
            a.setDataSet(ds);
            return ds;
        }
    }

    /**
     * The data set is deleted only when dataSetService reports it is not assigned anywhere else.
     */
    private void deleteDataSet(ConfigurableAgentDto a) {
        if (a.getDataSet() != null && 
            !dataSetService.isAssigned(a.getDataSet().getId())) {
            dataSetService.deleteDataSet(a.getDataSet().getId());
        }
    }
    
    private void deleteUnusedDataSetsAndTemplates() {
        dataSetService.deleteUnusedDataSets();
        policyModuleService.deleteUnusedWatchListTemplates();
    }
    
    /**
     * The timeout is computed from the agent before sending, then the call waits for every
     * resulting task.
     */
    private void notifyAgentChanged(ConfigurableAgent agent, boolean async) {
        int timeout = calculateWaitTimeout(agent, async);
        List<TaskId> taskIDs = agentListener.onAgentChanged(agent, async);
        waitUpdaterResponse(taskIDs, timeout);
    }
    
    /**
     * No task ids means no waiting and an empty result. Tasks are always removed after waiting,
     * even when waiting throws. A warning is logged with the number of ids still left in the list.
     * Any error logs collected from responses are joined into an AgentException; otherwise the
     * collected contents are returned.
     */
    private <T> List<T> waitUpdaterResponse(List<TaskId> taskIDs, int timeout) {
        if (CollectionUtils.isNotEmpty(taskIDs)) {
            UpdaterResponseListener<T> listener = new UpdaterResponseListener<>();
            try {
                taskService.waitTasks(taskIDs, listener, timeout);
            } finally {
                taskService.removeTasks(taskIDs);
            }
            if (!taskIDs.isEmpty()) {
                logService.saveCtrlLog(503, LogLevel.WARNING,
                        "upd.updater.confirmation.failed", taskIDs.size());
            }
            String err = listener.getAllErrors();
            if (err != null) {
                throw new AgentException(err);
            }
            return listener.getContents();
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * The base is 120 seconds. Synchronous calls add 10 seconds per record across all watch list
     * data sets, while asynchronous ones keep the base. For example, two lists with 30 and 5
     * records give 120 + 300 + 50 = 470 seconds.
     */
    private int calculateWaitTimeout(ConfigurableAgent agent, boolean async) {
        int timeout = UPD_SYNC_RESPONSE_TIMEOUT_SEC;
        if (!async && agent.getWatchLists() != null) {
            //confirmation timeout is calculated for synchronous tasks only, 
            //extend default timeout for each data record.
            for (WatchListDto wl : agent.getWatchLists()) {
                if (wl.getDataSet() != null && wl.getDataSet().getDataRecords() != null) {
                    timeout += wl.getDataSet().getDataRecords().size() * 10;
                }
            }
        }
        return timeout;
    }
    
    private void verifyUser() {
        // The role must equal "ROLE_UPDATER" exactly.
        if (!"ROLE_UPDATER".equals(user.getRole())) {
            throw new UserGroupException("Invalid user role: " + user.getRole());
        }
    }

    /**
     * Unlike toConfigurableAgents, records are not filled, but next execution times are.
     */
    private List<ConfigurableAgent> dtoListToAgents(List<ConfigurableAgentDto> dtos) {
        List<ConfigurableAgent> agents = DtoUtils.dtoListToAgents(dtos);
        agents.forEach(this::fillNextExecTime);
        return agents;
    }
    
    private Updater dtoToUpdater(UpdaterDto dto) {
        Updater u = DtoUtils.dtoToUpdater(dto);
        // A null agent list is left as is.
        if (u.getAgents() != null) {
            u.getAgents().forEach(this::fillNextExecTime);
        }
        return u;
    }

    private static boolean agentWithoutWL(CronAgent agent) {
        // A watch list id of 0 marks an agent that has no watch list.
        return agent.getWatchListId() == 0;
    }
    
    /**
     * Only INVALID and INVALID_WL count as invalid, so statuses such as NO_MODULE can still be
     * overwritten by validateAgent.
     */
    private static boolean validAgent(CronAgent agent) {
        return agent.getStatus() != AgentStatus.INVALID && 
               agent.getStatus() != AgentStatus.INVALID_WL;
    }
    
    /**
     * Callback for updateDataSet, run with the loaded agent, its resolved watch list and its
     * resolved data set.
     */
    private interface IUpdateDataSetAction {
        void update(ConfigurableAgentDto agent, WatchListDto watchList, DataSetDto dataSet);
    }
    
    /**
     * Collects the responses of one wait. Log messages whose code is neither 200 nor 0 count as
     * errors, and every non-null content is kept in arrival order.
     */
    private static class UpdaterResponseListener<T> 
            implements IUpdaterTaskListener<UpdaterTaskResponse<T>> {

        private final List<UpdaterLogDto> updaterLogs = new ArrayList<>();
        private final List<T> contents = new ArrayList<>();
        
        @Override
        public void onResponse(long taskId, UpdaterTaskResponse<T> response) {
            UpdaterLogDto msg = response.getLogMessage();
            if (msg != null && msg.getCode() != 200 && msg.getCode() != 0) {
                updaterLogs.add(response.getLogMessage());
            }
            if (response.getContent() != null) {
                contents.add(response.getContent());
            }
        }
        
        /**
         * Joins the errors as "[level] message", separated by spaces, adding a period where one is
         * missing. For example, ERROR "Bad key" and WARN "Timeout." give "[ERROR] Bad key. [WARN]
         * Timeout.". Returns null when there are none.
         */
        public String getAllErrors() {
            if (!updaterLogs.isEmpty()) {
                StringBuilder bld = new StringBuilder();
                for (UpdaterLogDto l : updaterLogs) {
                    if (bld.length() > 0) {
                        bld.append(' ');
                    }
                    bld.append('[').append(l.getLevel()).append("] ")
                       .append(l.getMessage());
                    if (bld.charAt(bld.length() - 1) != '.') {
                        bld.append('.');
                    }
                }
                return bld.toString();
            }
            return null;
        }
        
        public List<T> getContents() {
            return contents;
        }
        
    }
    
}
