/*
 * Adds the COSS connection context and output service to the session user inherited from
 * UserAwareService. Both are set from outside through setters and read back by subclasses or
 * callers. Nothing here checks that either is set before use.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.service.IConnectionAwareService;

/**
 * Base of the session services that talk to the flow engine over COSS.
 */
public abstract class ConnectionAwareService extends UserAwareService implements IConnectionAwareService {

    protected IConnectionContext connectionContext;

    protected ICossOutputService outputService;

    @Override
    public void setCossOutputService(ICossOutputService outputService) {
        this.outputService = outputService;
    }

    @Override
    public void setConnectionContext(IConnectionContext context) {
        this.connectionContext = context;
    }

    @Override
    public IConnectionContext getConnectionContext() {
        return connectionContext;
    }

    @Override
    public ICossOutputService getCossOutputService() {
        return outputService;
    }
}
