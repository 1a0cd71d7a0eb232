package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;

/**
 * State shared by everyone using one connection: server, PID, handshake state, keep-alive counter
 * and a lock with wait and signal.
 */
public interface IConnectionContext {

	public static final int NO_PID = -1;
	
	void invalidate();
	
	void refresh(int pid, int connTimeout, int spid); 
	
	IPceServer getServer();
	
	void setServer(IPceServer server);
	
	int getPID();
	
	void setPID(int pid);
	
	Packet createPacket();
	
	int getAndIncrementKeepAliveCounter();
	
	void setKeepAliveCounter(int keepAliveCounter);
	
	ServerState getServerState();
	
	void setServerState(ServerState state);
	
	void setConnectedServer(IPceServer server);
	
	boolean isConnected(); 

	boolean isStarted();

	boolean isStarting();
	
	/**
	 * Can time out with LockTimeoutException. Each successful lock needs a matching unlock, best
	 * placed in a finally block.
	 */
	void lock() throws LockTimeoutException;
	
	void unlock();
	
	/**
	 * Waits at most timeout for signal to be called and can be interrupted.
	 */
	void await(long timeout) throws InterruptedException;
	
	void signal();
	
	String getErrorMessage();
	
	void setErrorMessage(String errorMessage);

	/**
	 * When keep alive server path is set then this flag indicates whether 
	 * server already connected (after sending PCE_CLIENT_CAPABILITIES)
	 * to keep alive server. Keep alive server could be restarted by NFO
	 * and fw agent will deliberately (and only when server did not send any
	 * response to it's request) make request to keep alive server.
	 * 
	 * IMPORTANT: this is specific application logic for setups where multiple NFO installations
	 * are connected to one FW agent.
	 * 
	 * This flag makes sense only to ClientCabilities command
	 * 
	 */
	boolean isKeepAliveSrvRestartEnabled();
	
	void setKeepAliveSrvRestartEnabled(boolean keepAlive);
}
