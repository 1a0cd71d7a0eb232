/*
 * Keeps the server's static configuration as an ordered list of ServerProperty entries read from
 * one file, where commented-out entries are kept and written back. Each setter first calls
 * loadConfiguration, which rereads the file only while there are no unsaved edits, then validates,
 * edits the list in place and raises configUpdated. storeConfiguration renames the file to a .bak
 * copy, writes the list, and renames the copy back if the write fails. The constructor first swaps
 * in a file left with the .backup extension, then loads. Every public method that touches the list
 * or the flags locks on the instance.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.ServerTraceLevel;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.NetflowPort;
import com.lanvovel.nf2sl.service.entity.ServerProperty;
import com.lanvovel.nf2sl.service.exception.ServerConfigurationException;
import com.lanvovel.nf2sl.service.io.ServerStaticConfigReader;
import com.lanvovel.nf2sl.service.io.ServerStaticConfigWriter;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerStaticConfig implements IServerStaticConfig {
	
	private static final Log log = LogFactory.getLog(ServerStaticConfig.class); 
	/**
	 * The .bak copy is made by each store and is also used by loadConfiguration when the main file
	 * is missing; the .backup file is only checked for in the constructor.
	 */
	private static final String BACKUP_EXT = ".bak";
	private static final String  APP_UPDATE_BAK_EXT = ".backup";
	
	private final String srvConfigFile;
	/**
	 * Entries appear in file order, including commented ones. load replaces the whole list, while
	 * setters change it in place.
	 */
	private List<ServerProperty> props;
	/**
	 * Stays true from a setter's change until a load or a completed store. While it is true,
	 * loadConfiguration leaves the list alone so that unsaved edits survive.
	 */
	private volatile boolean configUpdated = false;
	/**
	 * Raised by every setter except setTraceLevel and cleared only by resetRestartRequired, not by
	 * a store.
	 */
	private volatile boolean restartRequired = false;
	
	public ServerStaticConfig(String srvConfigFile) {
		this.srvConfigFile = srvConfigFile;
		
		// A failed restore is only logged so that loading still runs. loadConfiguration may still
		// throw if neither the file nor its backup can be read.
		try {
			restoreConfigurationAfterAppUpdate();
		} catch (Exception e) {
			log.error("Previous configuration update failed", e);
		}
		
		loadConfiguration();
	}

	
	/**
	 * With file X, the steps are: delete X.bak, rename X to X.bak, then rename X.backup to X. If
	 * the delete or the first rename fails, it returns with nothing moved. If the last rename
	 * fails, X.bak is moved back to X.
	 */
	private void restoreConfigurationAfterAppUpdate() {
		File updateBackup = new File(srvConfigFile + APP_UPDATE_BAK_EXT);
		if (! updateBackup.isFile()) 
			return;
		
		log.debug("Restoring server config from " + updateBackup.getName());
		File cfgFile = new File(srvConfigFile);
		File backup = new File(srvConfigFile + BACKUP_EXT);
		
		//remove previous backup if it exists
		if (backup.isFile()) {
			log.debug("Delete previous backup: " + backup.getName());
			if (! backup.delete()) {
				log.error("Server configuration file backup deletion failed.");
				return;
			}
		}
		
		// When X is missing, the .backup file is still moved into place, and no .bak exists for a
		// rollback.
		if (cfgFile.isFile()) {
			if (!cfgFile.renameTo(backup)) {
				log.error("Server configuration file backup failed.");
				return;
			} else if (log.isDebugEnabled()) {
				log.debug("Server configuration file backed up into " + backup.getName());
			}
		} else 
			log.warn("Server configuration file is not found");
		
		if (! updateBackup.renameTo(cfgFile)) {
			log.error(updateBackup.getName() + " rename failed");
			if (backup.isFile()) {
				if (! backup.renameTo(cfgFile)) {
					log.warn("Server configuration file restore from backup failed.");
				} else {
					log.debug("Server configuration file restored from backup.");
				}
			} else {
				log.error("Server config backup is not found!");
			} 
		}
	}
	
	
	@Override
	public synchronized List<ServerProperty> getConfiguration() {
		// The view reflects setters' in-place edits. After a reload replaces the list, a view
		// obtained earlier keeps showing the old list.
		return Collections.unmodifiableList(props);
	}
	
	
	@Override
	public synchronized List<NetflowPort> getNetflowPorts() {
		return getNetflowPorts(props);
	}
	
	
	/**
	 * Commented NF_PORT entries count as disabled ports. For example, "#NF_PORT 2056" and "NF_PORT
	 * 2055" give [2055 enabled, 2056 disabled]. A non-numeric value makes parseInt throw.
	 */
	private List<NetflowPort> getNetflowPorts(List<ServerProperty> props) {
		final List<NetflowPort> ports = new ArrayList<>(8);
		
		final Iterator<ServerProperty> iter = props.iterator();
		ServerProperty e;
		while ( (e = getNextEntry(iter, "NF_PORT", false)) != null) 
				ports.add(new NetflowPort(Integer.parseInt(e.getValue()), !e.isComment()));
		
		ports.sort(Comparator.comparingInt(NetflowPort::getPort));
		return ports;
	}
	
	
	@Override
	public synchronized void setNetflowPorts(List<NetflowPort> ports) {
		loadConfiguration();
		
		if (CollectionUtils.isEmpty(ports)) 
			onEmptyPorts();
			
		int size = 0;
		Set<Integer> portsSet = new HashSet<>();
		for (NetflowPort p : ports) {
			if (! InetAddressUtils.isValidPort(p.getPort())) 
				throw new ServerConfigurationException("NetFlow Port is not valid: " + p.getPort());
			if (! portsSet.add(p.getPort())) 
				throw new ServerConfigurationException("Duplicate NetFlow Port: " + p.getPort());
			if (p.isEnabled()) size++;
		}
		if (size == 0) 
			onEmptyPorts();
		if (size > 8) 
			throw new ServerConfigurationException("NFO server can have maximum 8 input ports.");
		
		// Every NF_PORT entry, commented or not, is removed. The new ones are appended at the end
		// of the list in port order. Note that the caller's list is sorted in place.
		deleteAll(props, "NF_PORT", false);
		ports.sort(Comparator.comparingInt(NetflowPort::getPort));
		
		for (NetflowPort p : ports) {
			log.info("Add " + p);
			// A disabled port is stored as a commented entry, which is how getNetflowPorts reads
			// it back.
			props.add(new ServerProperty("NF_PORT", String.valueOf(p.getPort()), !p.isEnabled()));
		}
		
		configUpdated = true;
		restartRequired = true;		
	}
	
	
	/**
	 * Always throws, so the calls above never fall through.
	 */
	private void onEmptyPorts() {
		throw new ServerConfigurationException("Please provide at least one input NetFlow port.");
	}
	
	
	@Override
	public synchronized String getServerName() {
		return getServerName(props);
	}
	
	
	/**
	 * Only the first uncommented SVR_ID counts. The result is null when there is none.
	 */
	private String getServerName(List<ServerProperty> props) {
		ServerProperty srvName = getNextEntry(props.iterator(), "SVR_ID", true);
		return srvName != null ? srvName.getValue() : null;
	}
	
	
	@Override
	public synchronized void setServerName(String name) {
		loadConfiguration();
		
		// The name is trimmed, so a name of only whitespace is rejected as empty.
		if (name != null) 
			name = name.trim();		
		if (StringUtils.isEmpty(name)) 
			throw new ServerConfigurationException("NFO server name can't be empty.");
		
		log.info("Update server name: " + name);
		
		// Only the first uncommented SVR_ID is changed. Other SVR_ID entries stay as they are.
		ServerProperty srvName = getNextEntry(props.iterator(), "SVR_ID", true);
		if (srvName != null) 
			srvName.setValue(name);
		else 
			props.add(new ServerProperty("SVR_ID", name));
		
		configUpdated = true;
		restartRequired = true;
	}
	
	
	@Override
	public synchronized ServerTraceLevel getTraceLevel() {
		Iterator<ServerProperty> iter = props.iterator();
		return getTraceLevel(iter);
	}
	
	
	@Override
	public synchronized void setTraceLevel(ServerTraceLevel level) {
		loadConfiguration();
		
		if (level == null || level == ServerTraceLevel.UNKNOWN)
			throw new IllegalArgumentException("Trace level is not provided");
		
		ServerProperty tlProp = new ServerProperty(level.getName());
		ListIterator<ServerProperty> iter = props.listIterator();
		ServerTraceLevel l = getTraceLevel(iter);
		
		if (l != null) 
			iter.set(tlProp);
		else
			props.add(tlProp);
		
		configUpdated = true;
	}
	
	
	@Override
	public synchronized int getWorkThreadCount() {
		return getInt(ServerConfigProperty.WT_COUNT, props);
	}
	
	
	@Override
	public void setWorkThreadCount(int wtCount) {
		setInt(ServerConfigProperty.WT_COUNT, wtCount);
	}
	
	
	@Override
	public synchronized int getKronThreadCount() {
		return getInt(ServerConfigProperty.KT_COUNT, props);
	}
	
	
	@Override
	public void setKronThreadCount(int ktCount) {
		setInt(ServerConfigProperty.KT_COUNT, ktCount);
	}
	
	
	@Override
	public synchronized int getOutThreadCount() {
		return getInt(ServerConfigProperty.OT_COUNT, props);
	}
	
	
	@Override
	public void setOutThreadCount(int outCount) {
		setInt(ServerConfigProperty.OT_COUNT, outCount);		
	}
	
	
	@Override
	public synchronized int getMaxQosQueueSize() {
		return getInt(ServerConfigProperty.MAX_QOS_QSIZE, props);
	}
	
	
	@Override
	public void setMaxQosQueueSize(int size) {
		setInt(ServerConfigProperty.MAX_QOS_QSIZE, size);
	}


	@Override
	public synchronized Integer getConfigPort() {
		return getInt(ServerConfigProperty.CONFIG_PORT, props);
	}

	
	@Override
	public void setConfigPort(Integer port) {
		setInt(ServerConfigProperty.CONFIG_PORT, port);
	}


	@Override
	public synchronized Integer getControllerPort() {
		return getInt(ServerConfigProperty.CONTROLLER_PORT, props);
	}

	
	@Override
	public void setControllerPort(Integer port) {
		setInt(ServerConfigProperty.CONTROLLER_PORT, port);
	}


	/**
	 * The first uncommented entry is parsed. Without one, the enum's default is used.
	 */
	private Integer getInt(ServerConfigProperty p, List<ServerProperty> props) {
		ServerProperty prop = getNextEntry(props.iterator(), p.name(), true);
		return prop != null ? Integer.parseInt(prop.getValue()) : p.getDefaultValue();
	}
	
	
	/**
	 * A null value removes every uncommented entry for the key, so getInt falls back to the
	 * default, while commented ones stay. Both flags are raised even when entries are removed.
	 */
	private synchronized void setInt(ServerConfigProperty p, Integer val) {
		loadConfiguration();
		
		if (val != null) {
			if (! p.isValid(val)) 
				throw new ServerConfigurationException("Invalid " + p + ": " + val);
			log.info("Update " + p + ": " + val);
			ServerProperty prop = getNextEntry(props.iterator(), p.name(), true);
			
			if (prop != null) 
				prop.setValue(val.toString());
			else 
				props.add(new ServerProperty(p.name(), val.toString()));
		} else 
			deleteAll(props, p.name(), true);
		
		configUpdated = true;
		restartRequired = true;
	}
	
	
	@Override
	public synchronized String getLogDir() {
		ServerProperty logDir = getNextEntry(props.iterator(), "LOG_DIR", true);
		return logDir != null ? logDir.getValue() : null;
	}
	
	
	@Override
	public synchronized boolean wasConfigUpdated() {
		return configUpdated;
	}

	
	@Override
	public synchronized boolean isRestartRequired() {
		return restartRequired;
	}
	
	
	@Override
	public synchronized void resetRestartRequired() {
		restartRequired = false;
	}


	@Override
	public synchronized boolean loadConfiguration() {
		if (configUpdated) 
			return false; //no overwrite
		
		if (log.isDebugEnabled()) 
			log.debug("Loading server configuration from " + srvConfigFile);
		
		try {
			Reader input;
			try {
				input = new FileReader(srvConfigFile);
			} catch (FileNotFoundException e) {
				log.warn("Server configuration file not found");
				File backup = new File(srvConfigFile + BACKUP_EXT);
				if (backup.isFile()) {
					File cfgFile = new File(srvConfigFile);
					if (backup.renameTo(cfgFile)) {
						log.info("Server configuration file restored from backup");
						input = new FileReader(cfgFile);
					} else {
						log.warn("Server configuration file restore failed");
						throw e;
					}
				} else 
					throw e;
			}
				
			try {
				return load(input);
			} finally {
				closeIgnoreException(input);
			}

		} catch (Exception e) {
			throw new ServerConfigurationException("Server configuration file read failed: " + e.getMessage(), e);
		}
	}


	@Override
	public synchronized void storeConfiguration() {
		if (log.isDebugEnabled())
			log.debug("Storing server configuration into " + srvConfigFile  + " ...");
		   
		File cfgFile = new File(srvConfigFile);
		File backup = new File(srvConfigFile + BACKUP_EXT);
		
		//remove previous backup if it exists
		if (backup.isFile()) {
			log.debug("Delete previous backup");
			if (! backup.delete()) 
				throw new ServerConfigurationException("Server configuration file backup deletion failed.");
		}
		
		if (! cfgFile.renameTo(backup)) 
			throw new ServerConfigurationException("Server configuration file backup failed.");
		else  if (log.isDebugEnabled())
			log.debug("Server configuration file backed up into " + backup.getPath());
		
		//save
		try {
			Writer output = new FileWriter(cfgFile);
			try {
				store(output);
				// Closing here lets a close error reach the catch and trigger the restore. The
				// close in finally then only logs.
				output.close();
			} finally {
				closeIgnoreException(output);
			}
		} catch (Exception e) {
			// The .bak copy is renamed over the partly written file. If writing failed before
			// store finished, configUpdated stays true and the edits remain in memory.
			if (backup.isFile()) {
				if (! backup.renameTo(cfgFile)) 
					log.warn("Server configuration file restore from backup failed.");
				else 
					log.debug("Server configuration file restored from backup.");
			}
			throw new ServerConfigurationException("Server configuration file write failed: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * The new list is compared with the old one by list equality to detect edits made outside this
	 * class.
	 */
	private synchronized boolean load(Reader input) throws IOException {
		final List<ServerProperty> oldProps = props;
		props = readProperties(input);
		configUpdated = false;
		logConfiguration();
	
		if (CollectionUtils.isNotEmpty(oldProps) &&
						! oldProps.equals(props)) {
			log.debug("Server configuration has been changed externally");
			return true;
		} 
		return false;
	}	
	
	
	private List<ServerProperty> readProperties(Reader input) throws IOException {
		ServerStaticConfigReader reader = newServerConfigReader(input);
		try {
			return reader.readConfig();
		} finally {
			closeIgnoreException(reader);
		}
	}
	
	
	/**
	 * configUpdated is cleared only after the writer has written and closed without error.
	 */
	private synchronized void store(Writer output) throws IOException {
		logConfiguration();
		ServerStaticConfigWriter writer = newServerConfigWriter(output);
		try {
			writer.writeConfig(props);
			writer.close();
			configUpdated = false;
			log.info("Server configuration saved");
		} finally {
			closeIgnoreException(writer);
		}
	}
	
	
	private void logConfiguration() {
		if (log.isDebugEnabled()) 
			log.debug(toString());
	}
	
	
	/**
	 * Advances the iterator passed in, so repeated calls with the same iterator resume after the
	 * last match. This leaves the iterator just past the returned entry for remove or set. With
	 * noComment false, commented entries match too.
	 */
	private ServerProperty getNextEntry(Iterator<ServerProperty> iter, String key, boolean noComment) {
		while (iter.hasNext()) {
			ServerProperty prop = iter.next();
			if (key.equals(prop.getKey()) )
						if (!noComment || !prop.isComment())
							return prop;
		}
		return null;
	}
	
	
	/**
	 * Keys without the TRACE_ prefix, or that map to UNKNOWN, are skipped. Commented entries are
	 * not excluded here.
	 */
	private ServerTraceLevel getTraceLevel(Iterator<ServerProperty> iter) {
		while (iter.hasNext()) {
			ServerProperty p = iter.next();
			if (p.getKey() == null || ! p.getKey().startsWith("TRACE_")) 
				continue;
			
			ServerTraceLevel l = ServerTraceLevel.getByName(p.getKey());
			if (l != ServerTraceLevel.UNKNOWN)
				return l;
		}
		return null;
	}
	
	
	/**
	 * Each remove acts on the entry that getNextEntry has just returned.
	 */
	private void deleteAll(List<ServerProperty> list, String key, boolean noComment) {
		Iterator<ServerProperty> iter = list.iterator();
		while (getNextEntry(iter, key, noComment) != null) 
			iter.remove();
	}
	
	
	/**
	 * This reader factory and the writer factory below are protected so that a subclass can supply
	 * other readers and writers.
	 */
	protected ServerStaticConfigReader newServerConfigReader(Reader input) {
		return new ServerStaticConfigReader(input);
	}
	
	
	protected ServerStaticConfigWriter newServerConfigWriter(Writer output) {
		return new ServerStaticConfigWriter(output);
	}
	
	
	private void closeIgnoreException(Closeable stream) {
		try {
			stream.close();
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
	} 
	
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Configuration {\n");
		for (ServerProperty p : props) {
			if (p.isComment())
				buf.append('#');
			buf.append(p.getKey());
			if (p.getValue() != null)
				buf.append(' ').append(p.getValue());
			buf.append("\n");
		}
		buf.append('}');
		return buf.toString();
	}



}
