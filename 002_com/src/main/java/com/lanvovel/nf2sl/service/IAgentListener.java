package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;

import java.util.List;

/**
 * Interface used as a callback during processing of the agent configurations data model.
 *
 */
public interface IAgentListener {
    /**
     * This method is called each time an Agent is added, changed or removed.
     *
     * @param agent the agent configuration
     * @param force force the agent reconfigure, i.e. the agent has changed but still has the same type.
     * @return the list of tasks started by the method. Can be empty, but never null.
     */
    List<TaskId> onAgentChanged(ConfigurableAgent agent, boolean force);

    /**
     * Request logs from the agents.
     *
     * @return the list of tasks started by the method. Can be empty, but never null.
     */
    List<TaskId> requestLogs();

    /**
     * Requests the list of certificates from the agent.
     *
     * @param agentId target agent id
     * @return the list of tasks started by the method. Can be empty, but never null.
     */
    List<TaskId> listCertificates(String agentId);

    /**
     * Sends a certificate (and a private key for PKCS12 keystore) to the agent.
     * @param agentId target agent id
     * @param upload a wrapper with a certificate content
     * @return the list of tasks started by the method. Can be empty, but never null.
     */
    List<TaskId> importCertificate(String agentId, CertificateUpload upload);

    /**
     * Removes the certificate from the agent.
     * @param agentId target agent id
     * @param certificate certificate identification data
     * @return the list of tasks started by the method. Can be empty, but never null.
     */
    List<TaskId> deleteCertificate(String agentId, String certificate);

    /**
     * Indicates whether the agent is running and has established connection.
     * @param agentId target agent id
     * @return true if the agent is available
     */
    boolean isAvailable(String agentId);
}
