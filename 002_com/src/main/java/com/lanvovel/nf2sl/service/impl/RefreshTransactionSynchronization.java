package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.service.IApplicationLogService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;

/**
 * The synchronization collects URIs of changed resources (such as cfg.href etc.)
 * and sends a refresh signal after the transaction is committed.
 */
public class RefreshTransactionSynchronization extends TransactionSynchronizationAdapter {

    private final IApplicationLogService logService;
    /**
     * A linked set drops duplicate URIs across calls and keeps the order they were first added.
     */
    private final Set<URI> hrefs = new LinkedHashSet<URI>();

    public RefreshTransactionSynchronization(IApplicationLogService logService) {
        this.logService = logService;
    }
    
    public void addHrefs(Collection<URI> uriList) {
        hrefs.addAll(uriList);
    }

    @Override
    public void afterCommit() {
        // Only a commit sends the refresh; a rollback sends nothing. A copy is passed because the
        // set is cleared right after.
        logService.sendRefreshNoWait(new ArrayList<URI>(hrefs));
        hrefs.clear();
    }
}
