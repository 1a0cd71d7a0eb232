package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.data.dao.IServerDao;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server service interface. Provides API for saving information about NetFlow Logic server 
 * and controlling PCE server (start, stop and restart).
 * 
 */
public interface IServerService extends ILicenseListener{
    
    /**
     * start, stop and restart run in writable transactions that roll back on any Throwable.
     * isStarted and the startup-wait setters have no transaction.
     */
    @Required
    void setServerDao( IServerDao serverDao );

    @Required
    public void setConfigurationService( IConfigurationService configurationService );
    
    @Required
    void setProcessManager( INfcProcessManager processManager );

    @Required
    void setSrvCfgSynchronizer( IServerConfigSynchronizer instance );

    @Required
    void setApplicationLogService( IApplicationLogService appLogService );

    /**
     * Listeners set here are notified of server events; policy module services are among the
     * IServerListener types.
     */
    @Required
    void setServerListeners( List<IServerListener> serverListeners );


    /**
     * Returns PCE server to which AURA will be connected.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    IPceServer getServer();

    /**
     * Saves reference to PCE server in database.
     * @param server The new PCE server to be stored in database.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void saveOrUpdateServer(IPceServer server);

    /**
     * Unlike getServer, this read is bounded by a 60-second transaction timeout.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 60)
    IPceServer getCurrentPceServer();

    /**
     * Starts PCE server if local agent is enabled in database. 
     */
    @Transactional(readOnly = false, rollbackFor=Throwable.class)
    void startServerIfRequired();

    /**
     * Starts PCE server. Since server is not started yet, null is returned as status of server.
     * @throws PceConfigurationException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    IPceServer start() throws PceConfigurationException;

    /**
     * Stops PCE server.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void stop();

    /**
     * Restarts PCE server. Since server is not started yet, null is returned as status of server.
     * @throws PceConfigurationException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    IPceServer restart() throws PceConfigurationException;

    /**
     * Checks current status of PCE server process.
     */
    public boolean isStarted();

    /**
     * Sets the timeout for checking the server status.
     * @param interval
     */
    public void setStartupWaitTimeout( long interval );
    
    /**
     * Sets number of attempts for waiting on server start.
     * @param number
     */
    public void setStartupWaitNumber( int number );

    /**
     * The license callbacks are redeclared so that each runs in a writable transaction that rolls
     * back on any Throwable.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor=Throwable.class)
    public void onLicenseNotFound();

    @Override
    @Transactional(readOnly = false, rollbackFor=Throwable.class)
    public void onLicenseExpired();

    @Override
    @Transactional(readOnly = false, rollbackFor=Throwable.class)
    public void onLicenseCheckoutFailed( LicenseException e );

	void setTaskManager(ITaskManager taskManager);
}
