/*
 * Manages the lifecycle of an external server process and the shared connection context that
 * tracks it. start and restart launch the process through the process manager, then wait on the
 * context until the server connects. After that they refresh and sync its configuration, store the
 * server record and notify listeners; a failed wait stops the process again and raises a
 * configuration exception. start, stop, restart and startServerIfRequired hold both this object's
 * monitor and the context lock for their whole run, and the private helpers they call take the
 * context lock again. License callbacks stop the server, either at once or after a delay.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dao.IServerDao;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ServerDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.INfcProcessManager;
import com.lanvovel.nf2sl.service.IServerConfigSynchronizer;
import com.lanvovel.nf2sl.service.IServerListener;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PceServer;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerService extends UserAwareService implements IServerService{
	
	private final static Log log = LogFactory.getLog(ServerService.class);

	private IServerDao serverDao;
	
	private final IConnectionContext connectionContext;

	private IConfigurationService configurationService;
	
	private IServerConfigSynchronizer srvCfgSynchronizer;
	
	private IApplicationLogService appLogService;
	
	private ITaskManager taskManager;
	
	private List<IServerListener> serverListeners;
	
	private INfcProcessManager processManager;

	/**
	 * Milliseconds for each single await on the context; with the defaults the startup wait lasts
	 * at most about 10 × 5000 = 50000 ms, and less if the process exits early.
	 */
	private long startupWaitTimeout = 5000;

	private int startupWaitNumber = 10;

	public ServerService(IConnectionContext connectionContext) {
		super();
		this.connectionContext = connectionContext;
	}

	@Override
	public IPceServer getServer() {
		// Returns null when nothing is stored; if conversion of the stored record fails, such as
		// on a bad address, a bare server carrying only id and pceId is returned instead.
		ServerDto dto = serverDao.getServer();
		if(dto != null){
			try {
				return DtoUtils.dtoToServer(dto);
			}catch(Exception e) {
				log.warn("Wrong address: "+e.getMessage(), e);
				return new PceServer(dto.getId(), dto.getPceId());
			}
		}
		return null;
	}
	
	@Override
	public void saveOrUpdateServer(IPceServer server) {
		// The stored server is deleted first, so this save replaces the earlier record.
		serverDao.deleteServer();
		ServerDto dto = DtoUtils.serverToDto(server);
		log.info("Save or update server: "+dto);
		serverDao.saveOrUpdateServer(dto);
		// Copies the id assigned by the DAO back to the caller's object.
		server.setId(dto.getId());
	}

	@Override
	public synchronized IPceServer getCurrentPceServer() {
		// Three cases: no server in the context but the process is running, so it is rebuilt from
		// the database; a server whose static configuration is empty, so that configuration is
		// refreshed; otherwise the context server is returned as is, or null when nothing runs.
		IPceServer currentServer = connectionContext.getServer();
		if(currentServer == null) {
			// isStarted also writes the current PID into the context as a side effect.
			if(isStarted()) {
				connectionContext.lock();
				try {
					ServerDto srvDto = serverDao.getServer();
					if(srvDto == null) {
						// A running process with no stored record is an inconsistent state, so it
						// is reported rather than guessed at.
						throw new UnexpectedServerStatusException("NFO server isn't found in database but running.");
					}
					try {
						currentServer = new PceServer(srvDto);
						// The context is cleared before the rebuilt server is attached, so no
						// state from an earlier connection stays behind.
						connectionContext.invalidate();
						connectionContext.setConnectedServer(currentServer);
						
						connectionContext.setKeepAliveSrvRestartEnabled(configurationService.isKeepAliveSrvRestartEnabled());
						
						configurationService.refreshStaticConfiguration();
						srvCfgSynchronizer.syncStaticConfig();
						srvCfgSynchronizer.syncLoadedModulesAndLogServers();
						
						notifyServerFound();
					}catch(UnknownHostException e) {
						log.warn(e, e);
						throw new UnexpectedServerStatusException("Server is connected but has wrong address: "+srvDto.getAddress());
					}
				}finally {
					connectionContext.unlock();
				}
			}
		}else if(currentServer.getStaticConfiguration().isEmpty()) {
			configurationService.refreshStaticConfiguration();
			// Re-read from the context so the caller gets whatever server the refresh left there.
			currentServer = connectionContext.getServer();
		}
		return currentServer;
	}

	@Override
	public synchronized IPceServer start() throws PceConfigurationException {
		log.debug("Starting NFO server..."); 
		connectionContext.lock();
		try {
			// Start refuses a connected server; restart is the path for replacing one.
			if(connectionContext.isConnected()) {
				throw new UnexpectedServerStatusException("NFO server is already started, please stop it first or restart.");
			}
			
			try {
				connectionContext.invalidate();
				// A PID of -1 means "not running" until isStarted or onServerStartSuccess records
				// a real one.
				connectionContext.setPID(-1);

				processManager.start(configurationService.getSvrEnvironmentVariables());
				
				// Blocks for up to startupWaitNumber × startupWaitTimeout ms and either returns
				// the connected server or throws.
				IPceServer srv = waitServerStartup();

				appLogService.saveCtrlLog(LogLevel.INFO, "srv.start");
                appLogService.sendRefresh("srv.href");
                return srv;
			}catch(NfiException e) {
				// The failure goes to the control log with code 503 and is rethrown; the lock is
				// still released by the finally block.
				appLogService.saveCtrlLog(503, LogLevel.WARNING, e.getMessage());
				throw e;
			}
		}finally {
			connectionContext.unlock();
		}
	}

	@Override
	public synchronized void startServerIfRequired() {
		//If no running server is found, listeners are notified and a stored server is restarted
		connectionContext.lock();
		try {
			try {
				// An exception here is only logged and treated like "no server found", so the code
				// falls through to the restart attempt.
				IPceServer svr = getCurrentPceServer();
				if(svr != null) {
					log.debug("Server is already started");
					return;
				}
			}catch(Exception e) {
				log.warn("Get current NFO server failed", e);
			}
			
			notifyServerNotFound();
			
			try {
				// The server is restarted only if a record is stored; restart failures are logged
				// and swallowed, so this method never throws from them.
				ServerDto svr = serverDao.getServer();
				if(svr != null) {
					restart();
				}else {
					return;
				}
			}catch(Exception e) {
				log.warn("NFO server start failed", e);
				return;
			}
		}finally {
			connectionContext.unlock();
		}
	}
	
	private void storeServer() {
		try {
			// A storage failure is only logged, so it does not undo a start that has already
			// succeeded.
			saveOrUpdateServer(connectionContext.getServer());
		}catch(Exception e) {
			log.warn(e.getMessage(), e);;
		}		
	}

	@Override
	public synchronized void stop() {
		stop(true);
	}
	
	private synchronized void stop(boolean logging) {
		log.debug("Stopping NFO server..."); 
		connectionContext.lock();
		try {
			// Stopping goes ahead even when not connected, so a process that never connected is
			// still stopped.
			if(!connectionContext.isConnected()) {
				log.warn("Server is already stopped.");
			}
			
			// Listeners are notified and the stored record deleted before the process is stopped.
			beforeServerStop();
			processManager.stop();					

			if(logging) {
				appLogService.saveCtrlLog(LogLevel.INFO, "srv.stop");
				appLogService.sendRefresh("srv.href");
			}
		}finally {
			connectionContext.unlock();
		}
	}

	@Override
	public synchronized IPceServer restart() throws PceConfigurationException {
		log.debug("Restarting NFO server..."); 
		connectionContext.lock();
		try {
			if(!connectionContext.isConnected()) {
				log.warn("Server is already stopped.");
			}
			
			try {
				beforeServerStop();
				// Restart also runs beforeServerStop, so listeners see a stop before the new
				// start.
				processManager.restart(configurationService.getSvrEnvironmentVariables());
				IPceServer srv = waitServerStartup();

				appLogService.saveCtrlLog(LogLevel.INFO, "srv.restart");
                appLogService.sendRefresh("srv.href");
                return srv;
			}catch(NfiException e) {
				appLogService.saveCtrlLog(503, LogLevel.WARNING, e.getMessage());
				throw e;
			}
		}finally {
			connectionContext.unlock();
		}	
	}

	@Override
	public synchronized boolean isStarted() {
		log.trace("Get NFO server status...");
		// The process manager returns a negative value when no process runs; otherwise that value
		// is cached as the PID.
		int pid = processManager.status();
		connectionContext.setPID(pid);
		return pid >= 0;
	}

	private IPceServer waitServerStartup() throws PceConfigurationException {
		connectionContext.lock();
		try {
			// This state is the start of the handshake; onServerStartFail reads the last state
			// reached to choose its message.
			connectionContext.setServerState(ServerState.WAIT_CONF_REQUEST);
			
	        // Each pass waits up to startupWaitTimeout ms; the loop ends early when the context
	        // reports a connection or the process is no longer running.
	        for(int i=0; i<startupWaitNumber && !connectionContext.isConnected(); i++) {
	        	try {
	        		connectionContext.await(startupWaitTimeout);
	        	}catch(InterruptedException e) {
	        		log.warn(e, e);
	        	}
	        	if(!isStarted()) {
	        		break;
	        	}
	        }
	        
	        // Static config is synced whether or not the server connected.
	        srvCfgSynchronizer.syncStaticConfig();

	        if(connectionContext.isConnected()) {
	        	return onServerStartSuccess();
	        }else {
	        	return onServerStartFail();
	        }
		}finally {
			connectionContext.unlock();
		}
	}

	private void beforeServerStop() {
		connectionContext.invalidate();
		connectionContext.setPID(-1);
        serverDao.deleteServer();
		notifyServerStop();		
	}

	private IPceServer onServerStartFail() {
		try {
	        // The state and error message are captured first because stop invalidates the context;
	        // the message is put back afterwards so the exception below can report it.
	        ServerState srvState = connectionContext.getServerState();
	        if(isStarted()) {
	        	log.warn("Server started with errors has to be stopped");
	        	String errMsg = connectionContext.getErrorMessage();
                stopServerIgnoreExceptions(false, true);
                connectionContext.setErrorMessage(errMsg);
	        }
	        
			// An error message takes precedence; otherwise the message names the handshake step
			// that was not reached, e.g. WAIT_CONF_ACK means the configuration was sent but not
			// accepted.
			if(connectionContext.getErrorMessage() != null){
				throw new PceConfigurationException("NetFlow Optimizer server not started: "+connectionContext.getErrorMessage());
			}else if(srvState == ServerState.WAIT_CONF_REQUEST){
				throw new PceConfigurationException("NetFlow Optimizer server not started: configuration hasn't been requested.");
			}else if(srvState == ServerState.WAIT_CONF_ACK){
				throw new PceConfigurationException("NetFlow Optimizer server not started: configuration hasn't been accepted.");
			}else if(srvState == ServerState.WAIT_MODULES_ACK){
				throw new PceConfigurationException("NetFlow Optimizer server not started: modules haven't been loaded.");
			}else{
				throw new PceConfigurationException("NetFlow Optimizer server not started.");
			}
		}finally {
			// Every path through this method throws, and the context is cleared in every case.
			connectionContext.invalidate();
		}
	}

	private IPceServer onServerStartSuccess() {
		try{
        	// If the configuration refresh or a start listener fails, the process is force-stopped
        	// without control logging and a configuration exception is thrown instead of
        	// returning.
        	configurationService.refreshStaticConfiguration();
        }catch(Exception e){
        	//statics hasn't been synced
        	log.warn("Static configuration can't be received.", e);
        	stopServerIgnoreExceptions(false, true);
			throw new PceConfigurationException("NetFlow Optimizer server not started: "+e.getMessage());
        }
        
        try {
        	notifyServerStart();
        }catch(Exception e) {
        	log.warn("Unexpected exception during server start listeners notification: "+e.getMessage(), e);
        	stopServerIgnoreExceptions(false, true);
			throw new PceConfigurationException("NetFlow Optimizer server not started: "+e.getMessage());
        }
        
        storeServer();
                
        // The PID is filled in only when it is still unknown, for example after start reset it to
        // -1.
        if(connectionContext.getPID() < 0) {
        	connectionContext.setPID(processManager.status());
        }
        
        return connectionContext.getServer();
	}

	private void notifyServerStart() {
		// No catch here: one failing listener ends the loop and the exception reaches the caller,
		// unlike notifyServerFound and notifyServerNotFound, which log each failure and go on.
		for(IServerListener l : serverListeners) {
			l.onServerStart();
		}
	}

	private void notifyServerStop() {
		for(IServerListener l : serverListeners) {
			l.onServerStop();
		}
	}
	
	private void notifyServerFound() {
		for(IServerListener l : serverListeners) {
			try {
				l.onServerFound();
			}catch(Exception e) {
				log.warn("onServerFound failed", e);
			}
		}
	}
	
	private void notifyServerNotFound() {
		for(IServerListener l : serverListeners) {
			try {
				l.onServerNotFound();
			}catch(Exception e) {
				log.warn("onServerNotFound failed", e);
			}
		}
	}
	
	/**
	 * force skips the running check; without it the server is stopped only when isStarted finds a
	 * live process.
	 */
	private synchronized void stopServerIgnoreExceptions(boolean logging, boolean force) {
		try {
			if(force || isStarted()) {
				stop(logging);
			}
		}catch(Exception e) {
			log.warn("Server can't be stopped", e);
		}
	}

	@Override
	public void onLicenseChanged(License lic) {
	}

	@Override
	public void onLicenseNotFound() {
		// The server is stopped at once with control logging, and only if it is running.
		stopServerIgnoreExceptions(true, false);
	}

	@Override
	public void onLicenseExpired() {
		// The stop runs on a task manager thread after a 60000 ms pause, so the callback returns
		// at once; an interrupt cuts the pause short and the stop still follows.
		taskManager.execute(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
		    		log.warn(e.getMessage(), e);
				}
				stopServerIgnoreExceptions(true, false);
			}
		});
	}
	
	@Override
	public void onLicenseCheckoutFailed(LicenseException exc) {
		// Same immediate, logged stop as for a missing license.
		stopServerIgnoreExceptions(true, false);
	}	
	
	@Override
	public void onBlocksExceeded(int observationInterval, LicenseViolations violations) {
	}

	@Override
	public void setServerDao(IServerDao serverDao) {
		this.serverDao = serverDao;
	}
	
	@Override
	public void setConfigurationService(IConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	@Override
	public void setProcessManager(INfcProcessManager processManager) {
		this.processManager = processManager;
	}

	@Override
	public void setSrvCfgSynchronizer(IServerConfigSynchronizer srvCfgSynchronizer) {
		this.srvCfgSynchronizer = srvCfgSynchronizer;
	}

	@Override
	public void setApplicationLogService(IApplicationLogService appLogService) {
		this.appLogService = appLogService;
	}

	@Override
	public void setTaskManager(ITaskManager taskManager) {
		this.taskManager = taskManager;
	}
	
	@Override
	public void setServerListeners(List<IServerListener> serverListeners){
		this.serverListeners = serverListeners;
	}

	@Override
	public void setStartupWaitTimeout(long startupWaitTimeout) {
		// Non-positive values are rejected with a warning and the previous value stays in place.
		if(startupWaitTimeout > 0) {
			this.startupWaitTimeout = startupWaitTimeout;
		}else {
			log.warn("Wrong startup wait timeout: "+startupWaitTimeout);
		}
	}

	@Override
	public void setStartupWaitNumber(int startupWaitNumber) {
		// Same rule as for the timeout: only positive counts are accepted.
		if(startupWaitNumber > 0) {
			this.startupWaitNumber = startupWaitNumber;
		}else {
			log.warn("Wrong startup wait number: "+startupWaitNumber);
		}
	}

}
