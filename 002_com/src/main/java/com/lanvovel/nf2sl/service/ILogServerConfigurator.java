package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ConfigurationModificationException;

import java.io.IOException;

import org.springframework.transaction.annotation.Transactional;

public interface ILogServerConfigurator {

    /**
     * A ConfigurationModificationException does not roll back the transaction; any other Throwable
     * does.
     */
    @Transactional(rollbackFor = Throwable.class,
            noRollbackFor = ConfigurationModificationException.class)
    void enableOutput(long outputId, boolean enable) throws IOException;
}
