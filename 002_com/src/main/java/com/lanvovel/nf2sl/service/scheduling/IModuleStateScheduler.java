/*
 * The contract for a connection-aware service that handles module state requests, needing a state
 * service, a thread pool and the connection context, as the @Required markers show. Each operation
 * takes a request sequence number and returns void, so any result has to reach the requester by
 * some means other than a return value.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.IConnectionAwareService;
import com.lanvovel.nf2sl.service.IModuleStateService;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Required;

public interface IModuleStateScheduler extends IConnectionAwareService {

    @Required
    void setStateService(IModuleStateService stateService);

    @Required
    void setThreadPool(ExecutorService threadPool);

    @Required
    @Override
    void setConnectionContext(IConnectionContext connectionContext);

    void getState(int reqSeqNum, int moduleId, byte[] oid);

    void findNext(int reqSeqNum, int moduleId, int index);

    void findLast(int reqSeqNum, int moduleId);

    void putState(int reqSeqNum, ModuleStateDto state);

    void putStateUnique(int reqSeqNum, ModuleStateDto state);

    void deleteState(int reqSeqNum, int moduleId, byte[] oid);
}
