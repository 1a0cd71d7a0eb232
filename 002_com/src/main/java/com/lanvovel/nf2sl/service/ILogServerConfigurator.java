/*
 * Contract for applying log server settings: enabling one output, moving from an old to a new
 * server list, and forcing an update for one server type. Each call rolls back on any Throwable
 * except ConfigurationModificationException, on which the transaction still commits.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerType;

import java.io.IOException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface ILogServerConfigurator {

    @Transactional(rollbackFor = Throwable.class,
            noRollbackFor = ConfigurationModificationException.class)
    void enableOutput(long outputId, boolean enable) throws IOException;

    @Transactional(rollbackFor = Throwable.class,
            noRollbackFor = ConfigurationModificationException.class)
    void updateLogServers(List<LogServerDto> logServersOld, List<LogServerDto> logServersNew) throws IOException;

    @Transactional(rollbackFor = Throwable.class,
            noRollbackFor = ConfigurationModificationException.class)
    void forceUpdateLogServers(List<LogServerDto> logServers, LogServerType type) throws IOException;
}
