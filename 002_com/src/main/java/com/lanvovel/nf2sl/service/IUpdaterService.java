package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.exception.AgentException;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updaters management and operations.
 * 
 * 
 */
public interface IUpdaterService {

    /**
     * Every transactional method below sets rollbackFor = Throwable.class, so checked exceptions
     * roll back as well, unlike Spring's default of rolling back only on unchecked ones. Some
     * methods also set noRollbackFor: an AgentException from importDataRecords or
     * addDataSetOperations, or an EntityNotFoundException from getAgent, does not mark the
     * transaction for rollback. Only getAllUpdaters and getAllAgents() set a timeout, 30 seconds.
     * The certificate methods and restartUpdaterService declare no transaction.
     */
    @Required
    public void setUser(IUser user);

    @Required
    public void setUpdaterDao(IUpdaterDao dao);

    @Required
    public void setTemplateDao(ITemplateDao dao);

    @Required
    public void setServicesManager(IServicesManager servicesManager);

    @Required
    public void setPolicyModuleService(IPolicyModuleService policyModuleService);

    @Required
    public void setDataSetService(IDataSetService dataSetService);

    @Required
    public void setLogService(IApplicationLogService logService);

    @Required
    public void setListener(IAgentListener listener);

    /**
     * Two separate task collaborators are required, this updater task service and the scheduling
     * task manager below; leaving either out stops bean creation.
     */
    @Required
    public void setTaskService(IUpdaterTaskService taskService);

    @Required
    public void setTaskManager(ITaskManager taskManager);

    @Required
    public void setUpdaterMinVersion(String updaterMinVersion);

    /**
     * Like the minimum updater version, this is free text; nothing in the wiring checks it.
     */
    @Required
    public void setCtrlVersion(String ctrlVersion);

    @Required
    public void setApiVersion(int apiVersion);

    /**
     * Returns all updaters.
     * 
     * @return list of all updaters
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 30)
    public List<Updater> getAllUpdaters();

    /**
     * Returns UIDs of all updaters.
     * 
     * @return list of all updaters' uids
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<String> getAllUpdatersUIDs();

    /**
     * Returns updater with the given UID.
     * 
     * @param uid
     * @return updater with the given UID, or <b>null</b> if no updater was found
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Updater getUpdaterByUID(String uid);

    /**
     * Returns a list of uids hosting a walker associated with the agent with
     * the given id.
     * 
     * @param agentId
     * @return list of uids or <b>null</b> if no updater hosting the given agent was found
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<String> findUpdatersUIDsByAgentId(int agentId);

    /**
     * Returns all agents assigned to all updaters.
     * 
     * @return list of agents
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 30)
    public List<ConfigurableAgent> getAllAgents();

    /**
     * Returns all agents configured on the given updater.
     * @param uid
     * @return list of all configurable agents
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<ConfigurableAgent> getAllAgents(final String uid);

    /**
     * Retrieves an agent by its id.
     * 
     * @param agentId
     * if agentId param is {@link ConfigurableAgent#INTERNAL_TEMP_AGENT_ID} a new instance is created but NOT saved to the database. 
     * @return agent matching the criteria, or a new instance
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class, noRollbackFor = EntityNotFoundException.class)
    public ConfigurableAgent getAgent(int agentId);

    /**
     * Filters agents by ID.
     * 
     * @param begin
     * @param terminator
     * @return a filter result
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<ConfigurableAgent> findAgents(final int begin, final int terminator);

    /**
     * Finds agents filtered with service name and id.
     * 
     * @param serviceName
     * @param id
     * @return list of agents
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<ConfigurableAgent> findAgentsByService(final String serviceName, final int id);

    /**
     * Returns an operation key associated with the given agent.
     * 
     * @param agentId
     * @return agent operation key.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public String getAgentKey(int agentId);

    /**
     * Validates an updater and saves it to the database.
     * 
     * @param updater
     * @return updater
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Updater saveUpdater(final Updater updater);

    /**
     * The method correlates templates of source reference agent to generated list assigned to
     * a target reference agent.
     * 
     * @param agent
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void correlateTemplates(final ConfigurableAgentDto agent);

    /**
     * Removes an updater instance from the database. 
     * @param uuid
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void deleteUpdater(String uuid);

    /**
     * Resets runtime data of an agent.
     * 
     * @param agentId
     * 
     * @return an agent instance
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ConfigurableAgent resetAgent(final int agentId);

    /**
     * Updates an existing agent.
     * 
     * @param newAgent
     * @return an updated instance related to the persisted one
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ConfigurableAgent updateAgent(ConfigurableAgent newAgent);
    
    /**
     * Uploads a list of parameters for the agent specified with <b>agentId</b>.
     * 
     * @param agentId
     * @param paramId
     * @param inputStream
     * @throws IOException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void uploadAgentListParams(int agentId, int paramId, InputStream inputStream) throws IOException;

    /**
     * Posts a run now event to the updater agents served by uid. Updater agent must support
     * this interface in order for operation to be successful.
     * 
     * @param agentId
     * @param restart 
     * @return agent
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public ConfigurableAgent runNow(final int agentId, final boolean restart);

    /**
     * Stops agent if it is running and resets its state to ready.
     * 
     * @param agentId
     * @return agent
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public ConfigurableAgent stop(final int agentId);

    /**
     * Updates the status of the given agent.
     * 
     * @param agentId
     * @param updates
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateAgentStatus(int agentId, AgentStatus updates);

    /**
     * Validates agent against a global config referenced with assigned data recorder.
     * 
     * @param agent
     * @return agent instance
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ConfigurableAgent validateAgentStatus(final ConfigurableAgent agent);
    
    /**
     * Imports data records for the given agent from a stream.
     * 
     * @param agentId
     * @param is    
     * @throws AgentException 
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, noRollbackFor = { AgentException.class })
    public void importDataRecords(int agentId, InputStream is) throws AgentException;
    
    /**
     * Appends a list of operations to the agent specified in the list entry.
     * The implementation is responsible for verification of the number of dataset
     * modifications.
     * 
     * @param agentId
     * @param operations
     * @throws AgentException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, noRollbackFor = { AgentException.class })
    public void addDataSetOperations(final int agentId, final List<DataSetOps> operations) throws AgentException;
    
    /**
     * Returns list of top data records of <b>limit</b> size inserted in the time range defined with <b>offset</b> and
     * implied value of the current date.
     * 
     * @param updater
     * @param limit
     * @param offset
     * @return list of dtos
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<DataRecordDto> getDataRecordsList(Updater updater, int limit, long offset);

    /**
     * Replaces the ip address in the updater configuration with a loopback one if
     * the current address<br>
     * <ul>
     * <li>cannot be matched with any registered NICs</li>
     * <li>or is reserved, i.e. committed in an exceptional context and must be kept until further checks.</li>
     * </ul>
     * The rule is not applied if updater is registered with its name.
     * The method commits as well update of the corresponding local agent.
     * 
     * @param updater
     * @param isSecure
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void verifyUpdaterHost(Updater updater, boolean isSecure);

    /**
     * Lists the updater's installed certificates.
     * 
     * @param address updater's ip address (or name)
     * @return list certificates
     */
    public List<CertificateInfo> listCertificates(String address);

    /**
     * Uploads a certificate to an updater identified with a provided address.
     * Imports the loaded certificate to the updater's trustStore after a successful transmission.
     * 
     * @param address updater's ip address (or name)
     * @param upload   
     */
    public void importCertificate(String address, CertificateUpload upload);

    /**
     * Deletes a certificate from an updater identified with a provided address.
     * 
     * @param address updater's ip address (or name)
     * @param fileName
     */
    public void deleteCertificate(String address, String fileName);

    /**
     * Restarts the updater service.
     */
    public void restartUpdaterService();

    /**
     * Points the SNMP inventory of the updaters at its delivery targets.
     *
     * @return warnings about targets that can't be served
     */
    List<String> configureSnmpInventoryTargets();

    /**
     * @return true if the updaters were asked to deliver the SNMP inventory again
     */
    boolean redeliverSnmpInventory();

    /**
     * Drops the peer pool from the SNMP inventory delivery targets.
     */
    void releaseSnmpInventoryPoolTargets(int poolId);
}
