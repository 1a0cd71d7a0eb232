/*
 * Declares the configuration service contract. It carries Spring-injected collaborators: the
 * configuration DAO, the log service, the node service and a set of output services. It also
 * declares the transactional operations for reading, exporting, updating and restoring the
 * configuration. Static configuration is refreshed and read through separate methods that carry no
 * transaction annotation here. Setters marked `@Required` must be populated when the bean is
 * configured.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.coss.StaticConfigurationException;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.StaticConfigurationObject;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

public interface IConfigurationService extends IConnectionAwareService, ILicenseListener {

	String getNfcBin();

	@Required
	void setNfcBin(String nfcBin);

	@Required
	void setConfigurationDao(IConfigurationDao configurationDao);

	@Required
	void setServerConfig(IServerStaticConfig serverConfig);

	@Required
	void setApplicationLogService(IApplicationLogService applicationLogService);

	@Required
	void setNodeService(INfoNodeService nodeService);

	@Required
	void setSignalFxOutputService(IOutputService signalFxOutputService);
	
	@Required
	void setOtelOutputService(IOutputService otelOutputService);
	
	@Required
	void setKafkaOutputService(IOutputService kafkaOutputService);
	
	@Required
	void setOpenSearchService(IOutputService openSearchService);
	
	@Required
	void setAzureMonitorLogsService(IOutputService azureMonitorLogsService);
	
	@Required
	void setAzureBlobService(IOutputService azureBlobService);
	
	@Required
	void setAzureMonitorIngestionService(IOutputService azureMonitorIngestionService);

	@Required
	void setPreviewOutputService(IOutputService previewOutputService);
	
	void setValidateLogServers(boolean validate);

	@Transactional(readOnly = true, rollbackFor = { Throwable.class }, timeout = 30)
	Configuration getConfiguration();

	/**
	 * Declared read-write, unlike `getConfiguration`, although both share the 30-second timeout.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class }, timeout = 30)
	Configuration getConfigurationDecrypted();

	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	List<SvrEnvVariable> getSvrEnvironmentVariables();

	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	byte[] exportConfiguration();

	/**
	 * Spring commits instead of rolling back when `ConfigurationModificationException` is thrown,
	 * so work done before that exception persists, while any other throwable rolls back.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class }, noRollbackFor = { ConfigurationModificationException.class })
	void updateConfiguration(Configuration oldConfiguration, Configuration newConfiguration)
			throws IOException, ConfigurationModificationException;

	/**
	 * Restoring defaults follows the same commit rule as `updateConfiguration` when a
	 * `ConfigurationModificationException` escapes.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class }, noRollbackFor = { ConfigurationModificationException.class })
	Configuration restoreDefaultConfiguration() throws IOException;

	/**
	 * No transaction attribute is declared for this method, nor for the two static configuration
	 * accessors below.
	 */
	void refreshStaticConfiguration() throws StaticConfigurationException;

	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	boolean isKeepAliveSrvRestartEnabled();

	List<StaticConfigurationObject> getStaticConfiguration();

	byte[] exportStaticConfiguration();

	/**
	 * `noRollbackFor` covering `Throwable` means the logging transaction commits even when an
	 * exception escapes, so a failure does not discard already written log entries.
	 */
	@Transactional(readOnly = false, noRollbackFor = { Throwable.class })
	void logLogServerChanges(List<LogServerDto> oldLogServers, List<LogServerDto> newLogServers, boolean updateMode);
	
	/**
	 * Shares the commit-on-any-exception rule of `logLogServerChanges`.
	 */
	@Transactional(readOnly = false, noRollbackFor = { Throwable.class })
	void disablePreviewOutputs();

}
