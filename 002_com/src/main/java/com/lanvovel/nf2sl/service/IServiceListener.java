/*
 * Lets listeners react when a service's watch-list status changes; each notification runs in a new
 * writable transaction that any Throwable rolls back.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Service;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface to notify listeners about changes in services.
 * 
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
public interface IServiceListener {
    void onWatchListStatusChanged( Service service, WatchListDto wlDef);
}
