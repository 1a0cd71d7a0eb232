/*
 * Turns module state requests into asynchronous jobs. Each public method submits a lambda to the
 * injected thread pool and returns at once; the job calls the state service and then answers
 * through the inherited outputService, echoing reqSeqNum. The reply codes used are 0 on success, 2
 * when nothing is found or deleted, 17 for a DataIntegrityViolationException in putStateUnique,
 * and 22 for any other failure. A failure to send a reply is only logged: connect and socket
 * timeout errors without a stack trace, everything else with one. If the pool runs jobs in
 * parallel, replies may leave in a different order from the requests.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.StateAction;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.IModuleStateService;
import com.lanvovel.nf2sl.service.impl.ConnectionAwareService;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;

public class ModuleStateScheduler extends ConnectionAwareService implements IModuleStateScheduler {
    private static final Log log = LogFactory.getLog(ModuleStateScheduler.class);

    private IModuleStateService stateService;
    private ExecutorService threadPool;

    @Override
    public void setStateService(IModuleStateService stateService) {
        this.stateService = stateService;
    }

    @Override
    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    @Override
    public void getState(int reqSeqNum, int moduleId, byte[] oid) {
        threadPool.execute(() -> {
            ModuleStateDto state = null;
            // Starts at 22, so an exception from getState keeps the failure code and the reply
            // carries no data.
            int retCode = 22;
            try {
                state = stateService.getState(moduleId, oid);
                // A null state means not found and is answered with code 2 and null data.
                retCode = state != null ? 0 : 2;
            } catch (Exception e) {
                // The DTO is built only to put the module id and oid into the log message.
                log.warn("GET failed: " + new ModuleStateDto(moduleId, oid, null, null), e);
            }
            byte[] data = state != null ? state.getData() : null;
            try {
                outputService.sendModuleState(reqSeqNum, retCode, StateAction.GET, null, data, null);
            } catch (ConnectException | SocketTimeoutException e) {
                log.warn("Get state failed: " + e);
            } catch (Exception e) {
                log.warn("Get state failed", e);
            }
        });
    }

    @Override
    public void findNext(int reqSeqNum, int moduleId, int index) {
        threadPool.execute(() -> {
            // Index 0 is reported as FIND_FIRST and any other index as FIND_NEXT; the failure
            // reply uses the same action.
            StateAction action = (index == 0) ? StateAction.FIND_FIRST : StateAction.FIND_NEXT;
            ModuleStateDto state;
            try {
                state = stateService.findNext(moduleId, index);
            } catch (Exception e) {
                log.warn("FIND failed for module " + moduleId + ", index " + index, e);
                sendFindFailure(reqSeqNum, action);
                return;
            }
            // The reply carries index + 1 as the position to ask for next; for example, a request
            // with index 3 is answered with 4. sendState drops the index when no state is found.
            sendState(reqSeqNum, action, state, index + 1);
        });
    }

    @Override
    public void findLast(int reqSeqNum, int moduleId) {
        threadPool.execute(() -> {
            ModuleStateDto state;
            try {
                state = stateService.findLast(moduleId);
            } catch (Exception e) {
                log.warn("FIND_LAST failed for module " + moduleId, e);
                sendFindFailure(reqSeqNum, StateAction.LAST);
                return;
            }
            // A LAST reply carries index 0 whenever a state is found.
            sendState(reqSeqNum, StateAction.LAST, state, 0);
        });
    }

    @Override
    public void putState(int reqSeqNum, ModuleStateDto state) {
        threadPool.execute(() -> {
            int retCode = 0;
            try {
                stateService.putState(state);
            } catch (Exception e) {
                log.warn("POST failed: " + state, e);
                // Any store failure becomes code 22, and the reply is still sent.
                retCode = 22;
            }
            try {
                outputService.sendModuleState(reqSeqNum, retCode, StateAction.POST, null, null, null);
            } catch (ConnectException | SocketTimeoutException e) {
                log.warn("Put state failed: " + e);
            } catch (Exception e) {
                log.warn("Put state failed", e);
            }
        });
    }

    @Override
    public void putStateUnique(int reqSeqNum, ModuleStateDto state) {
        threadPool.execute(() -> {
            int retCode = 0;
            try {
                stateService.putStateUnique(state);
            } catch (DataIntegrityViolationException e) {
                log.warn("Duplicate state: " + state + "\n" + e.getMessage());
                retCode = 17;
            } catch (Exception e) {
                log.warn("POST_UNIQUE failed: " + state, e);
                retCode = 22;
            }
            try {
                outputService.sendModuleState(reqSeqNum, retCode, StateAction.POST_UNIQUE, null, null, null);
            } catch (ConnectException | SocketTimeoutException e) {
                log.warn("Put unique state failed: " + e);
            } catch (Exception e) {
                log.warn("Put unique state failed", e);
            }
        });
    }

    @Override
    public void deleteState(int reqSeqNum, int moduleId, byte[] oid) {
        threadPool.execute(() -> {
            int retCode;
            try {
                boolean res = stateService.deleteState(moduleId, oid);
                // A false result from deleteState is answered with code 2.
                retCode = (res) ? 0 : 2;
            } catch (Exception e) {
                log.warn("DELETE failed: " + new ModuleStateDto(moduleId, oid, null, null), e);
                retCode = 22;
            }
            try {
                outputService.sendModuleState(reqSeqNum, retCode, StateAction.DELETE, null, null, null);
            } catch (ConnectException | SocketTimeoutException e) {
                log.warn("Delete state failed: " + e);
            } catch (Exception e) {
                log.warn("Delete state failed", e);
            }
        });
    }

    /**
     * Answers a find request whose lookup failed with code 22 and no data.
     */
    private void sendFindFailure(int seqNum, StateAction action) {
        try {
            outputService.sendModuleState(seqNum, 22, action, null, null, null);
        } catch (Exception e) {
            log.warn("Find state failed", e);
        }
    }

    /**
     * The shared reply path for the find methods. A found state sends code 0 with its oid, data
     * and the given index, while a null state sends code 2 with oid, data and index all null.
     */
    private void sendState(int seqNum, StateAction action, ModuleStateDto state, Integer index) {
        int retCode;
        byte[] oid;
        byte[] data;
        if (state != null) {
            retCode = 0;
            oid = state.getOid();
            data = state.getData();
        } else {
            retCode = 2;
            oid = null;
            data = null;
            index = null;
        }
        try {
            outputService.sendModuleState(seqNum, retCode, action, oid, data, index);
        } catch (ConnectException | SocketTimeoutException e) {
            log.warn("Find state failed: " + e);
        } catch (Exception e) {
            log.warn("Find state failed", e);
        }
    }
}
