/*
 * Callbacks a policy module service can notify when a module is enabled, disabled, uploaded or
 * deleted, or when a watch-list status changes.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each callback runs in a new writable transaction, so a failing listener rolls back only its own
 * work, and any Throwable triggers the rollback.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
public interface IPolicyModuleListener {
    
    public void onModuleEnabled(PolicyModuleDto module);

    public void onModuleDisabled(PolicyModuleDto module);

    public void onWatchListStatusChanged(IPolicyModule module, WatchListDto wlDef);
    
    public void onModuleDeleted(PolicyModuleDto upload);

    public void onModuleUploaded(PolicyModuleDto module);
}
