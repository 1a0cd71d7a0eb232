package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ServerTraceLevel;
import com.lanvovel.nf2sl.service.entity.NetflowPort;
import com.lanvovel.nf2sl.service.entity.ServerProperty;

import java.util.List;

/**
 * Provides an interface for managing static configuration that was read from external config file
 * and is a part of PCE server configuration.
 */
public interface IServerStaticConfig {

	/**
	 * Gets the configuration names and values as a list of {@code Map.Entry} objects
	 *
	 * @return list of entries
	 */
	List<ServerProperty> getConfiguration();

	/**
	 * Gets ports configured for NetFlow data packets input
	 *
	 * @return list of netflow ports
	 */
	List<NetflowPort> getNetflowPorts();

	/**
	 * Sets ports configured for NetFlow data packets input
	 *
	 * @param ports list of netflow ports
	 */
	void setNetflowPorts(List<NetflowPort> ports);

	/**
	 * Gets a server name
	 *
	 * @return server name
	 */
	String getServerName();

	/**
	 * Sets a server name
	 *
	 * @param serverName a new server name to set
	 */
	void setServerName(String serverName);

	/**
	 * Gets a current trace level
	 *
	 * @return current trace level
	 */
	ServerTraceLevel getTraceLevel();

	/**
	 * Set new trace level
	 *
	 * @param traceLevel new trace level
	 */
	void setTraceLevel(ServerTraceLevel traceLevel);

	/**
	 * Gets PCE log directory
	 * @return PCE logging directory
	 */
	String getLogDir();

	/**
	 * Checks if server configuration was updated
	 *
	 * @return true or false
	 */
	boolean wasConfigUpdated();

	/**
	 * Checks if restart of the server is required after the configuration update
	 *
	 * @return true or false
	 */
	boolean isRestartRequired();

	void resetRestartRequired();

	int getWorkThreadCount();

	void setWorkThreadCount(int wtCount);

	int getKronThreadCount();

	void setKronThreadCount(int ktCount);

	int getOutThreadCount();

	void setOutThreadCount(int outCount);

	int getMaxQosQueueSize();

	void setMaxQosQueueSize(int size);

	Integer getConfigPort();

	void setConfigPort(Integer port);

	Integer getControllerPort();

	void setControllerPort(Integer port);

	/**
	 * Loads the configuration from PCE configuration file.
	 *
	 * @return true if configuration was changed and false otherwise
	 */
	boolean loadConfiguration();

	/**
	 * Stores the configuration to PCE configuration file.
	 */
	void storeConfiguration();
}
