package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.web.entity.AgentTaskResult;

/**
 * The 'broadcast' callback interface should be used in order to broadcast messages and notifications.
 * 
 */
public interface IClientBroadcaster {
    /**
     * Broadcast the 'message'.
     * 
     * @param message the message to be broadcasted. Can build a complex data structure.
     */
    void broadcast(Object message);

    void onAgentTaskStatusChange(AgentTaskResult taskResult);

    void cleanAgentTaskStatuses(String updaterId);
}
