/*
 * Base for output services that start or stop log output as the server state changes, with
 * subclasses supplying start and stop. Spring sets the configuration DAO, the application log
 * service and the UDP syslog server pool through required setters. A nested wrapper sends output
 * log messages to the application control log. decryptOutput decrypts log server entries using a
 * key from configuration, and destroy calls stop.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IOutputService;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.IUdpSyslogServerPool;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Common logic for Log output servers.
 *
 */
public abstract class AbstractOutputService implements IOutputService, DisposableBean {

    protected final Log log = LogFactory.getLog(getClass());

    protected IConfigurationDao configDao;
    protected IApplicationLogService appLogService;
    protected IUdpSyslogServerPool udpServerPool;
    /**
     * Built at construction, before the setters run, so its methods work only once appLogService
     * has been set.
     */
    protected final ILogService outputLogService = new LogServiceWrapper();


    @Required
    public void setConfigDao(IConfigurationDao configDao) {
        this.configDao = configDao;
    }

    @Required
    public void setAppLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Required
    public void setUdpServerPool(IUdpSyslogServerPool udpServerPool) {
        this.udpServerPool = udpServerPool;
    }

    protected abstract void start();

    protected abstract void stop();

    protected void decryptOutput(List<LogServerDto> outputs) {
        String key = configDao.getLogServerKey();
        // With no configured key, the entries are left as they are and not decrypted.
        if (key != null) {
            new PasswordEncryptor(key).decryptLogServers(outputs);
        }
    }

    @Override
    public void onChange(Integer pid, ServerState state) {
        // WAIT_CONF_REQUEST leads to start and STOPPED leads to stop; any other state is ignored,
        // and the pid is never used.
        if (state == ServerState.WAIT_CONF_REQUEST) {
            start();
        } else if (state == ServerState.STOPPED) {
            stop();
        }
    }

    @Override
    public void onServerFound() {
        // Finding a server also starts output, so start can be reached both here and through
        // onChange.
        start();
    }

    @Override
    public void onServerNotFound() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    /**
     * Spring calls this on context shutdown, so output stops along with the container.
     */
    public void destroy() throws Exception {
        stop();
    }


    protected class LogServiceWrapper implements ILogService {

        @Override
        public void info(String msg) {
            // The three severities become INFO, WARNING and ERROR control log entries.
            appLogService.saveCtrlLog(LogLevel.INFO, msg);
        }

        @Override
        public void warn(String msg) {
            appLogService.saveCtrlLog(LogLevel.WARNING, msg);
        }

        @Override
        public void error(String msg) {
            appLogService.saveCtrlLog(LogLevel.ERROR, msg);
        }
    }
}
