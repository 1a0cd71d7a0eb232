/*
 * Declares access to stored module states. Records are keyed by module id and state IP, and can be
 * found by period or as the latest one, deleted in bulk before a date, or filtered by a
 * permissions value. Each method declares its own transaction with rollback on any Throwable, and
 * only the put and delete methods are writable. NetFlow devices can also be listed and exported as
 * bytes.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IModuleStateDao;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.entity.NetFlowDevice;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to ModuleState entities.
 *
 */
public interface IModuleStateService extends IConnectionAwareService {

    @Required
    void setStateDao(IModuleStateDao stateDao);

    @Required
    void setDbManager(IDatabaseManager dbManager);

    @Required
    void setCossService(ICossOutputService service);

    /**
     * stateIp is passed as raw bytes, together with moduleId, to identify one state.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    ModuleStateDto getState(int moduleId, byte[] stateIp);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    ModuleStateDto findNext(int moduleId, int periodMin);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    ModuleStateDto findLast(int moduleId);

    /**
     * Unlike putStateUnique, this reports an outcome as a boolean.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    boolean putState(ModuleStateDto state);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void putStateUnique(ModuleStateDto state);

    /**
     * The boolean result reports the outcome of deleting the state that matches the module id and
     * IP.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    boolean deleteState(int moduleId, byte[] stateIp);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deleteStatesBefore(int moduleId, Date lastSeen);

    /**
     * Declared writable even though it returns states, so the fetch may change stored data within
     * the transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    List<ModuleStateDto> fetchStatesWithPermissions(int moduleId, int permissions);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<NetFlowDevice> getNetFlowDevices();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    byte[] exportNetFlowDevices();

}
