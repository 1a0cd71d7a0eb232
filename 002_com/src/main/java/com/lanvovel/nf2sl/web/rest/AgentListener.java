/*
 * Relays policy module, agent and server state events to the connected updaters over Atmosphere
 * broadcasters, keyed by updater id. Module events walk the module's watch lists, load the agents
 * bound to each, set or revalidate their status, and push each changed agent to every updater
 * assigned to it. Pushes are either asynchronous, one broadcast with no task, or synchronous, one
 * task per Atmosphere resource whose ids are returned so callers can follow the replies.
 * Certificate and log requests use the synchronous path, and certificate requests throw when the
 * updater has no open connection. The four services are injected through required setters and must
 * be set before any event arrives.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.coss.IServerStateListener;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IAgentListener;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IPolicyModuleListener;
import com.lanvovel.nf2sl.service.IServiceListener;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.IUpdaterTaskService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.service.exception.AgentException;
import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.web.entity.ActionElement;
import com.lanvovel.nf2sl.web.entity.ActionType;
import com.lanvovel.nf2sl.web.entity.CertificateDelete;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.UpdaterTask;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.Broadcaster;
import org.springframework.beans.factory.annotation.Required;

/**
 * Listener of policy module and watch list status changes.
 */
public class AgentListener implements IPolicyModuleListener, IServiceListener, IAgentListener, IServerStateListener {

    private static final Log log = LogFactory.getLog(AgentListener.class);

    private IUpdaterService updaterService;
    private IUpdaterTaskService updaterTaskService;
    private IApplicationLogService logService;
    private ITaskManager taskManager;

    @Required
    public void setUpdaterService(IUpdaterService updaterService) {
        this.updaterService = updaterService;
    }

    @Required
    public void setUpdaterTaskService(IUpdaterTaskService updaterTaskService) {
        this.updaterTaskService = updaterTaskService;
    }

    @Required
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }

    @Required
    public void setTaskManager(ITaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void onModuleEnabled(PolicyModuleDto dto) {
        onModuleStatusChanged(dto, AgentStatus.ENABLED);
    }

    @Override
    public void onModuleDisabled(PolicyModuleDto dto) {
        onModuleStatusChanged(dto, AgentStatus.DISABLED);
    }

    @Override
    public void onWatchListStatusChanged(IPolicyModule pm, WatchListDto wl) {
    }

    @Override
    public void onModuleDeleted(PolicyModuleDto dto) {
        onModuleStatusChanged(dto, AgentStatus.NO_MODULE);
    }

    @Override
    public void onModuleUploaded(PolicyModuleDto dto) {
        onModuleStatusChanged(dto, null);
    }

    /**
     * A null or empty watch list collection does nothing; otherwise the changed flag is carried
     * across all watch lists so the UI refresh is sent at most once per module event.
     */
    private void onModuleStatusChanged(PolicyModuleDto dto, AgentStatus status) {
        if (CollectionUtils.isNotEmpty(dto.getWatchLists())) {
            boolean agentsChanged = false;
            for (WatchListDto wl : dto.getWatchLists()) {
                agentsChanged = onWatchListChanged(dto, wl, status, agentsChanged);
            }
            if (agentsChanged) {
                logService.sendRefresh("upd.agent.href", "upd.updater.href");
            }
        }
    }

    /**
     * A null status means the module was uploaded, so each agent's status is revalidated rather
     * than overwritten. Returns the incoming flag unchanged when no agents are bound, and true
     * once any agent was changed.
     */
    private boolean onWatchListChanged(IPolicyModule pm, WatchListDto wl, AgentStatus status,
            boolean agentsChanged) {
        List<ConfigurableAgent> agents = updaterService.findAgents(pm.getModuleId(), wl.getId());
        if (CollectionUtils.isEmpty(agents)) {
            return agentsChanged;
        }
        for (ConfigurableAgent a : agents) {
            if (status != null) {
                // change status
                if (a.getStatus().isValid()) {
                    updaterService.updateAgentStatus(a.getId(), status);
                    a.setStatus(status);
                    onAgentChanged(a, true);
                    agentsChanged = true;
                }
            } else {
                // module is changed, check the status
                ConfigurableAgent updatedAgent = updaterService.validateAgentStatus(a);
                // A non-null result is treated as a status change and is what gets pushed, not the
                // original agent.
                if (updatedAgent != null) {
                    onAgentChanged(updatedAgent, true);
                    agentsChanged = true;
                }
            }
        }
        return agentsChanged;
    }

    @Override
    public void onWatchListStatusChanged(Service svc, WatchListDto wl) {
    }

    /**
     * With async true every updater gets one untracked broadcast and the result is null; with
     * async false the result holds the task ids of every reachable resource, possibly empty. An
     * unassigned agent is still processed after the warning.
     */
    @Override
    public List<TaskId> onAgentChanged(ConfigurableAgent agent, boolean async) {
        // Agent id 1 is exempt from the unassigned warning.
        if (agent.getUpdaterId() == null && agent.getId() != 1) {
            log.warn("Agent " + agent.getId() + " without updater assigned");
            logService.saveCtrlLog(LogLevel.WARNING, "upd.agent.not.assigned", agent.getName());
        }

        // Updater UIDs are read before the agent is decrypted, so the lookup sees the stored
        // agent.
        List<String> updaterIDs = updaterService.findUpdatersUIDsByAgentId(agent.getId());
        List<TaskId> taskIDs = async ? null : new ArrayList<>(updaterIDs.size());
        // decrypt password before sending it to updaters
        decryptAgent(agent);
        clearUnnecessaryAgentInfo(agent);

        for (String uid : updaterIDs) {
            List<TaskId> updTaskIDs = sendMessage(uid, agent, async);
            if (!async && updTaskIDs != null) {
                taskIDs.addAll(updTaskIDs);
            }
        }
        return taskIDs;
    }

    /**
     * Each updater gets a synchronous logs request. Unreachable ones are logged and skipped
     * instead of failing the call, so the result holds ids only from reachable updaters.
     */
    @Override
    public List<TaskId> requestLogs() {
        List<String> updaters = updaterService.getAllUpdatersUIDs();
        List<TaskId> taskIDs = new ArrayList<>(updaters.size());
        for (String uid : updaters) {
            List<TaskId> updTaskIDs = sendMessage(uid, new ActionElement(ActionType.LOGS_REQUEST), false);
            if (updTaskIDs != null) {
                taskIDs.addAll(updTaskIDs);
            }
        }
        return taskIDs;
    }

    @Override
    public List<TaskId> listCertificates(String uid) {
        // The trailing true makes an unreachable updater throw an UpdaterException rather than
        // return null.
        return sendMessage(uid, new ActionElement(ActionType.CERT_REQUEST), false, true);
    }

    @Override
    public List<TaskId> importCertificate(String uid, CertificateUpload cert) {
        return sendMessage(uid, cert, false, true);
    }

    @Override
    public List<TaskId> deleteCertificate(String uid, String alias) {
        return sendMessage(uid, new CertificateDelete(alias), false, true);
    }

    @Override
    public boolean isAvailable(String updaterId) {
        Broadcaster b = AsyncUtils.getUpdaterBroadcaster(updaterId);
        return isBroadcasterAvailable(b);
    }

    /**
     * Other states are ignored. The broadcast runs through the task manager, so this returns
     * before any updater is contacted.
     */
    @Override
    public void onChange(Integer pid, ServerState state) {
        if (state == ServerState.STOPPED || state == ServerState.STARTED) {
            // start a task to send the message
            taskManager.execute(() -> {
                // for EDFN
                ServerStatus svrStatus = new ServerStatus(pid, state.toString());
                // for updaters
                List<String> updaters = updaterService.getAllUpdatersUIDs();
                updaters.forEach(uid -> {
                    Broadcaster b = AsyncUtils.getUpdaterBroadcaster(uid);
                    if (isBroadcasterAvailable(b)) {
                        // Server status messages carry no task id, so no reply is tracked.
                        b.broadcast(new UpdaterTask(svrStatus, null));
                    } else {
                        log.info(uid + " EDFN is unavailable");
                    }
                });
            });
        }
    }

    private <T> List<TaskId> sendMessage(String updaterId, T content, boolean async) {
        return sendMessage(updaterId, content, async, false);
    }

    /**
     * Example: an updater with three open resources in synchronous mode gets three tasks and three
     * targeted broadcasts, returning three ids. Asynchronous sends and unavailable updaters return
     * null; when unavailable the method throws if throwExcOnUnavailable is set, otherwise it
     * writes a warning log entry with code 503.
     */
    private <T> List<TaskId> sendMessage(String updaterId, T content, boolean async,
            boolean throwExcOnUnavailable) {
        Broadcaster b = AsyncUtils.getUpdaterBroadcaster(updaterId);
        if (isBroadcasterAvailable(b)) {
            if (!async) {
                // create a task for each atmosphere resource of the updater
                List<TaskId> taskIdList = new ArrayList<>(b.getAtmosphereResources().size());
                for (AtmosphereResource r : b.getAtmosphereResources()) {
                    TaskId taskId = updaterTaskService.createTask();
                    // The task id travels with the message so a reply can be matched to its task.
                    b.broadcast(new UpdaterTask(content, Long.valueOf(taskId.getId())), r);
                    taskIdList.add(taskId);
                }
                return taskIdList;
            } else {
                b.broadcast(new UpdaterTask(content, null));
            }
        } else if (throwExcOnUnavailable) {
            throw new UpdaterException(logService.getMessage("upd.updater.unavailable", updaterId));
        } else {
            logService.saveCtrlLog(503, LogLevel.WARNING, "upd.updater.unavailable", updaterId);
        }
        return null;
    }

    /**
     * An updater counts as available only with a broadcaster holding at least one connected
     * resource.
     */
    private boolean isBroadcasterAvailable(Broadcaster b) {
        return b != null && !b.getAtmosphereResources().isEmpty();
    }

    /**
     * With no stored key, or an empty one, the agent is left as it is.
     */
    private void decryptAgent(ConfigurableAgent a) {
        String key = updaterService.getAgentKey(a.getId());
        if (StringUtils.isNotEmpty(key)) {
            PasswordEncryptor encryptor = new PasswordEncryptor(key);
            encryptor.decryptAgent(a);
        }
    }

    private void clearUnnecessaryAgentInfo(ConfigurableAgent a) {
        a = cloneAgent(a);
        // Null or empty custom parameter and watch list collections skip their loops.
        if (CollectionUtils.isNotEmpty(a.getCustomParams())) {
            for (CustomParameter p : a.getCustomParams()) {
                p.setDescription(null);
                p.setDefaultValue(null);
            }
        }
        if (CollectionUtils.isNotEmpty(a.getWatchLists())) {
            for (WatchListDto wl : a.getWatchLists()) {
                wl.setTemplate(null);
                wl.setName(null);
                DataSetDto ds = wl.getDataSet();
                // A watch list without a data set only has its own template and name cleared.
                if (ds != null) {
                    ds.setTemplate(null);
                    ds.setUser(null);
                    ds.setName(null);
                    ds.setModifiedDate(null);
                }
            }
        }
    }

    /**
     * Wraps the checked clone failure in an unchecked AgentException so callers need not declare
     * it.
     */
    private ConfigurableAgent cloneAgent(ConfigurableAgent agent) {
        try {
            return agent.clone();
        } catch (CloneNotSupportedException e) {
            throw new AgentException("Agent clone failed: " + e.getMessage(), e);
        }
    }
}
