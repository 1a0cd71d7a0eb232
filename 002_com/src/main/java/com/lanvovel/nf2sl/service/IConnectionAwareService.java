package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Service, which interact with COSS directly and whic needs connection to it
 */
public interface IConnectionAwareService {
    /**
     * Implementations need both the output service and the connection context injected.
     */
    @Required
    void setCossOutputService(ICossOutputService outputService);

    @Required
    void setConnectionContext(IConnectionContext context);

    public IConnectionContext getConnectionContext();

    public ICossOutputService getCossOutputService();
}
