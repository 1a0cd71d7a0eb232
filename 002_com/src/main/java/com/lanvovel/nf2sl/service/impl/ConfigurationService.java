/*
 * Builds, checks, saves and exports the collector configuration and its list of log server
 * outputs. getConfiguration merges four sources into one Configuration: database records, stored
 * log servers, the server static config and the cached PCE static values. updateConfiguration
 * validates first, then writes server settings, pushes the change to the connected server and to
 * the local output services, and only after that saves records, encrypted log servers and
 * environment variables. Methods that talk to the server hold connectionContext's lock for their
 * whole run. Password properties are encrypted with a key kept in the DAO, which is created on
 * first use.
 */
package com.lanvovel.nf2sl.service.impl;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.coss.ITlvObjectFactory;
import com.lanvovel.nf2sl.coss.ServerInfo;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.StaticConfigurationException;
import com.lanvovel.nf2sl.coss.TlvObjectMetaInfo;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.AwsS3Property;
import com.lanvovel.nf2sl.data.dto.AzureBlobProperty;
import com.lanvovel.nf2sl.data.dto.AzureMonitorIngestionProperties;
import com.lanvovel.nf2sl.data.dto.AzureMonitorLogsProperty;
import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ConfigurationRecordDto;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.DiskOutputProperty;
import com.lanvovel.nf2sl.data.dto.ILogServerPropertyDef;
import com.lanvovel.nf2sl.data.dto.IPType;
import com.lanvovel.nf2sl.data.dto.KafkaProperty;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.OTelProperty;
import com.lanvovel.nf2sl.data.dto.OpenSearchProperty;
import com.lanvovel.nf2sl.data.dto.PreviewProperty;
import com.lanvovel.nf2sl.data.dto.ServerTraceLevel;
import com.lanvovel.nf2sl.data.dto.SignalFxProperty;
import com.lanvovel.nf2sl.data.dto.SplunkHecProperty;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.ILogServerConfigurator;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.IOutputService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.NetflowPort;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.StaticConfigurationObject;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.CertificateUtils;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.signalfx.shaded.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.crypto.keygen.KeyGenerators;

/**
 * Collector configuration and log servers config.
 */
public class ConfigurationService extends ConnectionAwareService
                                    implements IConfigurationService, ILogServerConfigurator
{
    /**
     * Shared logger for every method here; its category comes from the class passed to getLog.
     */
    private static final Log log = LogFactory.getLog(Configuration.class);

    /**
     * Port written into AWS S3 and disk outputs by validateCustomOutput. These outputs are
     * configured through properties rather than address and port, so the field gets this fixed
     * value.
     */
    private static final int DEFAULT_OUT_FAKE_PORT = 65535;

    /**
     * Starting value for the addresses given to AWS S3 and disk outputs that arrive without one.
     * fillAddress moves it past addresses already in use and writes the chosen one into the
     * output.
     */
    private static final int DEFAULT_OUT_FAKE_ADDR = -268435456;
    /**
     * Maximum number of distinct nfc_id values one output may filter on. It is checked after
     * duplicates have been merged.
     */
    private static final int NFC_ID_FILTER_MAX = 128;
    
    /**
     * Allowed site name characters are letters, digits, underscore, hyphen and dot. The star also
     * accepts an empty string, which validateConfiguration skips anyway.
     */
    private static final String NFO_SITE_PATTERN = "[a-zA-Z0-9_\\-.]*";


    //Netflow Ipfix Collector bin path
    private String nfcBin;

    // Configuration process module.
    private IConfigurationDao configurationDao;

    // NFO server static config service.
    private IServerStaticConfig serverConfig;

    /**
     * Supplies the id, name and type meta information that getStaticConfiguration uses to label
     * the cached PCE static values.
     */
    private ITlvObjectFactory tlvObjectFactory;

    // Application log manager.
    private IApplicationLogService appLogService;

    /**
     * Provides the peer nodes keyed by address. Their count shares the 64-output limit with
     * enabled outputs, and an enabled repeater may not point at one of them.
     */
    private INfoNodeService nodeService;

    // NFO output services.
    private IOutputService signalFxOutputService;
    /**
     * Each output service below gets its whole list of outputs through configure on every
     * startOutputClients call, including an empty list when it has none.
     */
    private IOutputService otelOutputService;
    private IOutputService kafkaOutputService;
    private IOutputService openSearchService;
    private IOutputService azureMonitorLogService;
    private IOutputService azureBlobService;
    private IOutputService azureMonitorIngestionService;
    private IOutputService previewOutputService;

    /**
     * When false, validateLogServers skips address resolution, the broadcast check and duplicate
     * detection for every output. All other output checks still run.
     */
    private boolean validateLogServers = true;
    
    
    @Override
    public String getNfcBin() {
        return nfcBin;
    }
    
    
    /**
     * Accepts only an existing directory and keeps its absolute form. Relative CA certificate
     * paths in validateSplunkHec and relative static configuration paths in setAbsolutePath are
     * resolved against it later.
     */
    @Override
    public void setNfcBin(String nfcBin)
    {
        File f = new File(nfcBin);
        if (!f.isDirectory()) {
            throw new IllegalArgumentException("Wrong NFO server bin path: " + nfcBin);
        }
        this.nfcBin = f.getAbsolutePath();
    }


    @Override
    public void setConfigurationDao(IConfigurationDao configurationDao) {
        this.configurationDao = configurationDao;
    }


    @Override
    public void setServerConfig(final IServerStaticConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
    
    @Required
    public void setTlvObjectFactory(ITlvObjectFactory tlvObjectFactory) {
        this.tlvObjectFactory = tlvObjectFactory;
    }


    @Override
    public void setApplicationLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }
    
    
    @Override
    public void setNodeService(final INfoNodeService nodeService) {
        this.nodeService = nodeService;
    }


    @Override
    public void setSignalFxOutputService(IOutputService signalFxOutputService)
    {
        this.signalFxOutputService = signalFxOutputService;
    }


    @Override
    public void setOtelOutputService(IOutputService otelOutputService) {
        this.otelOutputService = otelOutputService;
    }
    
    
    @Override
    public void setKafkaOutputService(IOutputService kafkaOutputService)
    {
        this.kafkaOutputService = kafkaOutputService;
    }


    @Override
    public void setOpenSearchService(IOutputService openSearchService)
    {
        this.openSearchService = openSearchService;
    }


    @Override
    public void setAzureMonitorLogsService(final IOutputService azureMonitorLogsService)
    {
        this.azureMonitorLogService = azureMonitorLogsService;
    }


    @Override
    public void setAzureBlobService(final IOutputService azureBlobService)
    {
        this.azureBlobService = azureBlobService;
    }


    @Override
    public void setAzureMonitorIngestionService(final IOutputService azureIngestionService)
    {
        this.azureMonitorIngestionService = azureIngestionService;
    }


    @Override
    public void setPreviewOutputService(IOutputService previewOutputService) {
        this.previewOutputService = previewOutputService;
    }


    @Override
    public void setValidateLogServers(boolean validateLogServers) {
        this.validateLogServers = validateLogServers;
    }


    /**
     * Builds a new Configuration on every call, in this order: database records, then stored log
     * servers, then the server static config (which also picks the tracing level), then DAO flags
     * and environment variables. Log server passwords stay in their stored, encrypted form;
     * getConfigurationDecrypted is the variant that decrypts them. No lock is taken here.
     */
    @Override
    public Configuration getConfiguration()
    {
        Configuration config = new Configuration();

        // Filling configuration from database.
        fillConfiguration(config);
        
        // Filling log servers list.
        fillLogServers(config);

        // Filling server configuration properties.
        fillServerConfiguration(config);
        
        // Filling keep-alive options and environment variables.
        config.setKeepAliveSrvRestartEnabled(configurationDao.isKeepAliveSrvRestartEnabled());
        config.setKeepTracingLevelAfterSvrRestart(configurationDao.isKeepTracingLevelAfterSvrRestart());
        config.setEnvironmentVariables(configurationDao.getEnvironmentVariables());
        
        return config;
    }


    /**
     * Same result as getConfiguration, but decrypts the password properties of the returned log
     * servers in place with the stored key. If no key exists yet, getEncryptor creates and saves
     * one first.
     */
    @Override
    public Configuration getConfigurationDecrypted()
    {
        Configuration config = getConfiguration();
        getEncryptor().decryptLogServers(config.getLogServers());
        return config;
    }
    
    
    @Override
    public List<SvrEnvVariable> getSvrEnvironmentVariables() {
        return configurationDao.getEnvironmentVariables();
        
    }


    /**
     * Exporting configuration to csv file,
     *
     * @return csv file in byte array, without charset BOM.
     */
    @Override
    public byte[] exportConfiguration()
    {
        // Rows are name,value pairs written in a fixed order: listener ports, then one row per log
        // server, then the scalar settings. A disabled listener port gets a leading '#', so port
        // 2055 that is switched off is written as "#2055".
        Configuration conf = getConfiguration();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The writer encodes text with the platform default charset. Closing it at the end of the
        // try block flushes buffered text into the byte stream, which has to happen before
        // toByteArray is read below.
        try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT))
        {
            // Exporting listener ports.
            if (conf.getNetflowPorts() != null) {
                for (NetflowPort p : conf.getNetflowPorts()) {
                    writeLine(writer, "Listener port", p.isEnabled() ? String.valueOf(p.getPort()) : "#" + p.getPort());
                }
            }
            
            // Exporting log servers config if present.
            if (conf.getLogServers() != null) {
                for (LogServerDto svr : conf.getLogServers())
                {
                    LogServerType type   = LogServerType.getById(svr.getServerType());
                    String        producer = getLogServerProducerStr(svr);
                    String        format   = String.format("%s %s:%d (%s output)", type , svr.getAddress(), svr.getPort(), producer);
                    writeLine(writer, "Log Server", format);
                }
            }

            writeLine(writer, "Enable NetFlow/IPFIX data processing", String.valueOf(conf.isDefaultConverterEnabled()));
            writeLine(writer, "Enable NetFlow/IPFIX options processing", String.valueOf(conf.isDefaultConverterShowOptions()));
            writeLine(writer, "Enable sFlow Sample Records processing", String.valueOf(conf.isSflowSampleRecordsEnabled()));
            writeLine(writer, "Enable sFlow Counter Records processing", String.valueOf(conf.isSflowCounterRecordsEnabled()));
            writeLine(writer, "Include header info for sFlow Sample Records", String.valueOf(conf.isSflowIncludeHeaderInfo()));
            writeLine(writer, "Original Flow Data syslog: NFO Server timestamp", String.valueOf(conf.isAddNfcTimestampToHeader()));
            writeLine(writer, "Original Flow Data syslog: NFO Server hostname", String.valueOf(conf.isAddNfcHostNameToHeader()));
            writeLine(writer, "Original Flow Data syslog: NFO Server hostname syslog body", String.valueOf(conf.isAddNfcHostNameToBody()));
            writeLine(writer, "Original Flow Data syslog: NFO Server NFv9 Source ID", String.valueOf(conf.isAddNfcIdToHeader()));
            writeLine(writer, "Original Flow Data syslog: NetFlow Exporter timestamp", String.valueOf(conf.isAddExporterTimestampToMsg()));
            writeLine(writer, "Original Flow Data syslog: NetFlow Exporter Source ID", String.valueOf(conf.isAddExporterSrcIdToMsg()));
            writeLine(writer, "NFO Modules generated syslog: NFO Server timestamp", String.valueOf(conf.isAddNfcTimestampToHeaderCron()));
            writeLine(writer, "NFO Modules generated syslog: NFO Server hostname", String.valueOf(conf.isAddNfcHostNameToHeaderCron()));
            writeLine(writer, "NFO Modules generated syslog: NFO Server hostname syslog body", String.valueOf(conf.isAddNfcHostNameToBodyCron()));
            writeLine(writer, "NFO Modules generated syslog: NFO Server NFv9 Source ID", String.valueOf(conf.isAddNfcIdToHeaderCron()));
            writeLine(writer, "Syslog message priority", String.valueOf(conf.isAddPri()));
            writeLine(writer, "Add control checksum to message", String.valueOf(conf.isAddChecksum()));
            writeLine(writer, "Original Flow Data json: NFO Server timestamp", String.valueOf(conf.isAddJsonOriginalFlowNfoTimestamp()));
            writeLine(writer, "Original Flow Data json: NFO Server hostname", String.valueOf(conf.isAddJsonOriginalFlowNfoHostName()));
            writeLine(writer, "Original Flow Data json: NFO Server NFv9 Source ID", String.valueOf(conf.isAddJsonOriginalFlowNfoId()));
            writeLine(writer, "Original Flow Data json: NetFlow Exporter timestamp", String.valueOf(conf.isAddJsonOriginalFlowExpTimestamp()));
            writeLine(writer, "Original Flow Data json: NetFlow Exporter Source ID", String.valueOf(conf.isAddJsonOriginalFlowExpId()));
            writeLine(writer, "NFO Modules generated json: NFO Server timestamp", String.valueOf(conf.isAddJsonCronNfoTimestamp()));
            writeLine(writer, "NFO Modules generated json: NFO Server hostname", String.valueOf(conf.isAddJsonCronNfoHostName()));
            writeLine(writer, "NFO Modules generated json: NFO Server NFv9 Source ID", String.valueOf(conf.isAddJsonCronNfoId()));
            writeLine(writer, "NFO Site Name", conf.getServerName());
            // The source ID is written through ByteUtils.toHexString, not through
            // byteArrayToString as in the database record built by getConfigurationList.
            writeLine(writer, "NFO Server NFv9 Source ID", ByteUtils.toHexString(conf.getNfSrcId()));
            writeLine(writer, "Statistics logging interval, sec", String.valueOf(conf.getStatLogInterval()));
            // getByCode has to map the stored level. Validation keeps the level between the ERROR
            // and FLOOD codes on the update path.
            writeLine(writer, "Tracing verbosity level", ServerTraceLevel.getByCode(conf.getTracingLevel()).toString());
            writeLine(writer, ServerConfigProperty.WT_COUNT.toString(), String.valueOf(conf.getWtCount()));
            writeLine(writer, ServerConfigProperty.KT_COUNT.toString(), String.valueOf(conf.getKtCount()));
            writeLine(writer, ServerConfigProperty.OT_COUNT.toString(), String.valueOf(conf.getOtCount()));
            writeLine(writer, ServerConfigProperty.MAX_QOS_QSIZE.toString(), String.valueOf(conf.getMaxQosSize()));
            writeLine(writer, "Keep tracing level after server restart", String.valueOf(conf.isKeepTracingLevelAfterSvrRestart()));
            writeLine(writer, "Enable restart NFO Server from keep-alive job", String.valueOf(conf.isKeepAliveSrvRestartEnabled()));
            // All environment variables go into one cell as the list's toString, not one row per
            // variable.
            writeLine(writer, "Environment variables", String.valueOf(conf.getEnvironmentVariables()));
            
        }
        catch (IOException e) {
            // An I/O failure is raised as the unchecked NfiException, with the original exception
            // kept as its cause.
            throw new NfiException("Configuration export failed: " + e.getMessage(), e);
        }

        return out.toByteArray();
    }


    /**
     * Writes one CSV record in which each argument becomes one field, formatted as
     * CSVUtils.CSV_FORMAT defines.
     */
    private void writeLine(CSVPrinter writer, String ... line) throws IOException {
        writer.printRecord(line);
    }


    /**
     * Filling configuration from database.
     *
     * @param config configuration for filling
     */
    private void fillConfiguration(Configuration config)
    {
        // Each stored record has a numeric id and a string value. Ids 7, 8, 15, 33 and 56 are the
        // ones getConfigurationList writes, and each is parsed back in the format that method
        // used.
        final List<ConfigurationRecordDto> list = configurationDao.getConfiguration();

        for (ConfigurationRecordDto dto : list) {

            // A value that fails to parse is logged and skipped. The field keeps whatever new
            // Configuration() set, so one bad row does not stop the rest from loading.
            try {
                switch (dto.getId()) {
                    case 7:
                        config.setNfSrcId(ByteUtils.stringToByteArray(dto.getValue()));
                        break;
                        
                    case 8:
                        config.setStatLogInterval(Integer.parseInt(dto.getValue()));
                        break;
                        
                    case 15:
                        config.setSyslogHdrFormatFlags(ByteUtils.stringToByteArray(dto.getValue()));
                        break;

                    case 33:
                        config.setDefaultConverterFlags(Integer.parseInt(dto.getValue()));
                        break;
                        
                    case 56:
                        // Id 56 is stored with Long.toHexString, which prints the unsigned form.
                        // parseUnsignedLong with radix 16 reverses it even for negative values: -1
                        // is stored as "ffffffffffffffff" and read back as -1.
                        config.setJsonFormatFlags(Long.parseUnsignedLong(dto.getValue(), 16));
                        break;

                    default:
                        // An unknown id is only warned about; loading continues with the next
                        // record.
                        log.warn("Unexpected configuration: " + dto.getId());
                }
            }
            catch (final Exception e) {
                log.warn("Wrong configuration storage format: " + dto.getValue(), e);
            }
        }
    }


    /**
     * Filling log servers list.
     *
     * @param config configuration for filling
     */
    private void fillLogServers(Configuration config) {
        
        // The DAO list has to be non-null, because isEmpty is called on it. It becomes the
        // configuration's list directly, so the keep-alive timing below is written onto those same
        // objects.
        config.setLogServers(configurationDao.getAllLogServers());
        
        if (!config.getLogServers().isEmpty()) {
            
            for (LogServerDto srv : config.getLogServers()) {
                
                // TCP keep-alive servers get the same fixed timing that validateKeepAlive assigns
                // on save: idle time 2*3600*1000, probe interval 75*1000 and 9 probes.
                if (srv.getProtocol() == IPType.TCP_KEEP_ALIVE.getId()) {
                    // Set keep-alive values
                    srv.setKeepAliveIdleTime(2 * 3600 * 1000);          // 7200000
                    srv.setKeepAliveProbesInterval(75 * 1000);          // 75000
                    srv.setKeepAliveProbesNumber(9);                    // 9 times
                }
            }
        }
    }


    /**
     * Copies listener ports, site name, the three thread counts and the QoS queue size from the
     * server static config. The tracing level has its own lookup, because the connected server may
     * hold a newer value.
     */
    private void fillServerConfiguration(Configuration config)
    {
        config.setNetflowPorts(serverConfig.getNetflowPorts());
        config.setServerName(serverConfig.getServerName());
        fillTracingLevel(config);
        config.setWtCount(serverConfig.getWorkThreadCount());
        config.setKtCount(serverConfig.getKronThreadCount());
        config.setOtCount(serverConfig.getOutThreadCount());
        config.setMaxQosSize(serverConfig.getMaxQosQueueSize());
    }


    private void fillTracingLevel(Configuration config) {
        
        /* 
         * First, check metadata from PCE. It contains actual trace level value.
         */
        IPceServer server = connectionContext.getServer();

        // Entry 24 of the PCE static configuration holds the tracing level as text.
        // refreshStaticConfiguration fills it and storeTracingLevel updates it after a change, so
        // when a server is known its value wins over the locally kept level.
        if (server != null) {
            final String traceLevelStr = server.getStaticConfiguration().get(24);
            
            if (StringUtils.isNotEmpty(traceLevelStr)) {
                
                try {
                    config.setTracingLevel(Byte.parseByte(traceLevelStr));
                    // Returning here skips the fallback below. A value that is not a byte number,
                    // such as "abc" or "300" (outside the byte range), raises
                    // NumberFormatException and falls through to the fallback.
                    return;
                }
                catch (final NumberFormatException e) {
                    log.warn("Unexpected tracing level: " + traceLevelStr);
                }
            }
        }
        
        /* 
         * Otherwise use the tracing level from the server static config.
         */
        ServerTraceLevel l = serverConfig.getTraceLevel();
        
        // If neither source gives a level, the Configuration keeps the level its constructor set.
        if (l != null) {
            config.setTracingLevel((byte)l.getCode());
        }
    }


    /**
     * The order matters. Validation runs before any write, so an IllegalArgumentException leaves
     * storage untouched. A null configOld is loaded only after validation, so validation then has
     * no previous configuration for restoring masked passwords or skipping unchanged checks. A
     * ConfigurationModificationException from the server is held until every local save is done
     * and then rethrown, so the settings the server did accept are still persisted.
     */
    @Override
    public void updateConfiguration(Configuration config, Configuration configOld) throws IOException, ConfigurationModificationException
    {
        connectionContext.lock();
        
        try {
            // The encryptor is created only when log servers are part of the update. crypto stays
            // null otherwise, and every later use of it sits behind the same non-null check on
            // getLogServers.
            final PasswordEncryptor crypto = config.getLogServers() != null ? getEncryptor() : null;

            // validate, trow IAE if wrong
            validateConfiguration(config, configOld, crypto);
            
            if (configOld == null) {
                configOld = getConfiguration();
            }

            // updateKeepTraceLevelAfterSvrRestart saves the level only when it did not change.
            // updateServerConfig handles the case where it changed, so the two calls together
            // cover both cases.
            updateKeepAliveSrvRestartEnabled(configOld, config);
            updateKeepTraceLevelAfterSvrRestart(configOld, config);

            updateServerConfig(configOld, config);
            
            ConfigurationModificationException noRollbackException = null;
            
            // The steps that talk to the server run only while connected. When disconnected, the
            // settings are still saved locally below.
            if (connectionContext.isConnected()) {
                
                if (config.getLogServers() != null) {
                    
                    for (LogServerDto svr : config.getLogServers()) {
                        // New log servers carry id 0. They get an id from the DAO before anything
                        // is sent, so the server, the local clients and the saved record all share
                        // the same id.
                        if (svr.getId() == 0) {
                            svr.setId(configurationDao.nextId());
                        }
                    }
                    
                    // Local outputs are configured from the new list before the server receives
                    // the updated configuration.
                    startOutputClients(config.getLogServers());
                }
                
                try {
                    // outputService is inherited from ConnectionAwareService and receives both the
                    // old and the new configuration.
                    outputService.updateConfiguration(configOld, config);
                }
                catch (ConfigurationModificationException e) {
                    noRollbackException = e;
                }
            }
            
            // Saves the five scalar records built by getConfigurationList.
            updateRuntimeConfig(config);

            if (config.getLogServers() != null) {
                // Encryption changes the caller's log server objects in place, so after this call
                // their password properties hold encrypted values.
                crypto.encryptLogServers(config.getLogServers());
                configurationDao.saveLogServers(config.getLogServers());
            }
            
            if (config.getEnvironmentVariables() != null) {
                configurationDao.saveEnvironmentVariables(config.getEnvironmentVariables());
            }
            
            // Logging to application log.
            logConfigurationChanges(configOld, config);
            
            if (noRollbackException == null) {
                log.info("Server configuration saved successfully");
            }
            else {
                // The held-back server rejection is rethrown here, after the changes have been
                // logged, so callers still see the failure even though the local data was saved.
                onConfigModificationException(noRollbackException);
            }
        }
        finally {
            connectionContext.unlock();
        }
    }
    
    
    /**
     * Switches one log server on or off by id. Nothing happens if the list is empty, the id is
     * unknown, or the output is already in the requested state.
     */
    @Override
    public void enableOutput(final long id, final boolean enabled) throws IOException
    {
        List<LogServerDto> logServers = configurationDao.getAllLogServers();

        if (CollectionUtils.isNotEmpty(logServers)) {
            
            List<LogServerDto> logServersOld = new ArrayList<>(logServers.size());
            LogServerDto logSvr = null; 
            
            for (LogServerDto out : logServers) {
                
                if (out.getId() == id) {
                    logSvr = out;
                    // The old list gets a clone of the target, taken before setEnabled, and the
                    // same objects for all other outputs. Without the clone both lists would share
                    // the changed object, and logLogServerChanges would see no difference.
                    logServersOld.add(out.clone());
                }
                else {
                    logServersOld.add(out);
                }
            }
            
            if (logSvr != null && logSvr.isEnabled() != enabled) {
                
                logSvr.setEnabled(enabled);

                // The lock is taken only after the DAO read, once it is certain that something
                // changes.
                connectionContext.lock();
                
                try {
                    ConfigurationModificationException noRollbackException = null;
                    
                    if (connectionContext.isConnected()) {
                        
                        PasswordEncryptor encryptor = getEncryptor();
                        // Passwords are decrypted in place before the list goes to the local
                        // clients and the server. The DAO call below stores only the enabled flag,
                        // so the decrypted values are not written back.
                        encryptor.decryptLogServers(logServers);
                        
                        startOutputClients(logServers);
                        
                        try {
                            outputService.updateLogServers(logServersOld, logServers);
                        }
                        catch (ConfigurationModificationException e) {
                            noRollbackException = e;
                        }
                    }
                    
                    // The flag is saved even when the server rejected the change. As in
                    // updateConfiguration, local state is kept and the rejection is rethrown
                    // afterwards.
                    configurationDao.enableLogServer(id, enabled);
                    logLogServerChanges(logServersOld, logServers, true);
                    // Sends the same refresh key that logConfigurationChanges sends after a full
                    // update.
                    appLogService.sendRefresh("cfg.href");

                    if (noRollbackException != null) {
                        onConfigModificationException(noRollbackException);
                    }
                }
                finally {
                    connectionContext.unlock();
                }
            }
        }
    }
    
    
    /**
     * This methods is used for re-sending log servers to PCE output module,
     * not for actual log servers configuration,
     * since, at DB, logServers are already saved by the time of this method execution.
     * 
     * @param logServersOld previous log servers configuration to be removed at output module
     * @param logServersNew updated log server configuration to be set at output module
     */
    @Override
    public void updateLogServers(List<LogServerDto> logServersOld, List<LogServerDto> logServersNew) throws IOException {
        
        // Does nothing when disconnected, and writes nothing to the database in either case.
        connectionContext.lock();
        
        try {
            if (connectionContext.isConnected()) {
                
                if (log.isDebugEnabled()) {
                    log.debug("Sending log servers to NFO: " + logServersNew);
                }
                
                outputService.updateLogServers(logServersOld, logServersNew);
            }
        } finally {
            connectionContext.unlock();
        }
    }
    
    
    /**
     * Asks the server which outputs it currently has, keeps those whose type id equals the given
     * type, and replaces them with the given list. Outputs of other types are not part of the old
     * list.
     */
    @Override
    public void forceUpdateLogServers(List<LogServerDto> logServers, LogServerType type) throws IOException {
        
        connectionContext.lock();
        
        try {
            if (connectionContext.isConnected()) {
                
                ServerInfo info = outputService.requestServerInfo();
                // Example: if the server reports one output of type A and two of type B, and type
                // is B, the old list holds those two B outputs. The match is exact on the type id.
                List<LogServerDto> logServersOld = info.getLogServers().stream().filter( out -> out.getServerType() == type.getId()).toList();
                
                if (log.isDebugEnabled()) {
                    log.debug("Force update log servers\nFrom: " + logServersOld + "\nTo: " + logServers);
                }
                outputService.updateLogServers(logServersOld, logServers);
            }
            
        } finally {
            connectionContext.unlock();
        }
    }
    
    
    /**
     * If the exception carries error logs, it is rethrown as it is. Otherwise a warning control
     * log with code 406 and the exception message is saved first. Both paths end by throwing, so a
     * caller never continues after this call.
     */
    private void onConfigModificationException(ConfigurationModificationException noRollbackException) {
        log.info("Server doesn't accept configuration, only accepted configuration parameters are saved.");
        
        if (CollectionUtils.isNotEmpty(noRollbackException.getErrorLogs())) {
            throw noRollbackException;
        }
        
        appLogService.saveCtrlLog(406, LogLevel.WARNING,
                "cfg.update.err", noRollbackException.getMessage());
        
        throw noRollbackException;
    }
    
    
    /**
     * Returns an encryptor over the stored key. If no key is stored, a random string key is
     * generated with Spring Security's KeyGenerators and saved, so later calls encrypt and decrypt
     * with the same key. Replacing or losing the stored key would leave the saved passwords
     * unreadable.
     */
    private PasswordEncryptor getEncryptor()
    {
        String key = configurationDao.getLogServerKey();
        
        if (key == null) {
            key = KeyGenerators.string().generateKey();
            configurationDao.saveLogServerKey(key);
        }
        
        return new PasswordEncryptor(key);
    }


    /**
     * Starting all outputs related to log server outputs.
     * @param logServers log servers list.
     */
    private void startOutputClients(List<LogServerDto> logServers)
    {
        // Splits the outputs into one list per local output service and passes each service its
        // list. Outputs the type marks as server outputs are skipped. Each configure call has its
        // own try block, so a failing service is recorded in the control log without stopping the
        // others.
        if (logServers == null) {
            return;
        }

        List<LogServerDto> sfOutputs               = new ArrayList<>();
        List<LogServerDto> otelOutputs             = new ArrayList<>();
        List<LogServerDto> kafkaOutputs            = new ArrayList<>();
        List<LogServerDto> openSearchOutputs       = new ArrayList<>();
        List<LogServerDto> azureMonitorLogsOutputs = new ArrayList<>();
        List<LogServerDto> azureBlobOutputs        = new ArrayList<>();
        List<LogServerDto> azureMonitorIngestionOutputs = new ArrayList<>();
        List<LogServerDto> previewOutputs          = new ArrayList<>();

        for (LogServerDto s : logServers) {

            final LogServerType type = LogServerType.getById(s.getServerType());

            if (type.isServerOutput()) {
                continue;	/* Server outputs are not local. */
            }
            
            // Kafka, Azure Blob and preview outputs are matched through LogServerType predicates
            // on the raw id. The other types are compared against a single enum constant. Kafka is
            // tested first.
            if (LogServerType.isKafka(s.getServerType())) {
                kafkaOutputs.add(s);
            }
            else if (type == LogServerType.SIGNALFX) {
                sfOutputs.add(s);
            }
            else if (type == LogServerType.OPEN_TELEMETRY) {
                otelOutputs.add(s);
            }
            else if (type == LogServerType.OPEN_SEARCH) {
                openSearchOutputs.add(s);
            }
            else if (type == LogServerType.AZURE_MONITOR_LOGS) {
                azureMonitorLogsOutputs.add(s);
            }
            else if (LogServerType.isAzureBlob(s.getServerType())) {
                azureBlobOutputs.add(s);
            }
            else if (type == LogServerType.AZURE_MONITOR_INGESTION) {
                azureMonitorIngestionOutputs.add(s);
            }
            else if (LogServerType.isPreview(s.getServerType())) {
                previewOutputs.add(s);
            }
            else {
                // A local type with no matching service is only warned about; it joins no list.
                log.warn("Unexpected custom output type: " + type);
            }
        }

        try {
            // Every service is configured, even with an empty list, so a service whose outputs
            // were all removed is still told about it.
            signalFxOutputService.configure(sfOutputs);
        }
        catch (final Exception e) {
            log.warn("SignalFX input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", LogServerType.SIGNALFX.toString(), e);
        }

        try {
            otelOutputService.configure(otelOutputs);
        }
        catch (final Exception e) {
            log.warn("OpenTelemetry input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", LogServerType.OPEN_TELEMETRY.toString(), e);
        }

        try {
            kafkaOutputService.configure(kafkaOutputs);
        }
        catch (final Exception e) {
            log.warn("Kafka input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", "Kafka", e);
        }

        try {
            openSearchService.configure(openSearchOutputs);
        }
        catch (final Exception e) {
            log.warn("OpenSearch input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", LogServerType.OPEN_SEARCH.toString(), e);
        }

        try {
            azureMonitorLogService.configure(azureMonitorLogsOutputs);
        }
        catch (final Exception e) {
            log.warn("AzureMonitorLogs input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", LogServerType.AZURE_MONITOR_LOGS.toString(), e);
        }

        try {
            azureBlobService.configure(azureBlobOutputs);
        }
        catch (final Exception e) {
            log.warn("Azure Blob Storage input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", "Azure Blob Storage", e);
        }

        try {
            azureMonitorIngestionService.configure(azureMonitorIngestionOutputs);
        }
        catch (final Exception e) {
            log.warn("AzureMonitorIngestion input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", LogServerType.AZURE_MONITOR_INGESTION.toString(), e);
        }

        try {
            previewOutputService.configure(previewOutputs);
        }
        catch (final Exception e) {
            log.warn("Preview input start failed", e);
            appLogService.saveCtrlLog(LogLevel.WARNING, "cfg.update.ctrlOutput.error", "Preview", e);
        }
    }


    /**
     * Writes the scalar records to the database and, at debug level, logs each saved record.
     */
    private void updateRuntimeConfig(Configuration config)
    {
        // Saving rest config to database.
        List<ConfigurationRecordDto> configList = getConfigurationList(config);
        configurationDao.saveConfiguration(configList);

        if (log.isDebugEnabled()) {
            for (ConfigurationRecordDto dto : configList) {
                log.debug("Save configuration: " + dto);
            }
        }
    }



    /**
     * Writes the flag to the DAO and to the live connection context, but only when its value
     * changed.
     */
    private void updateKeepAliveSrvRestartEnabled(Configuration configOld, Configuration config)
    {
        if (configOld.isKeepAliveSrvRestartEnabled() != config.isKeepAliveSrvRestartEnabled()) {
            configurationDao.setKeepAliveSrvRestartEnabled(config.isKeepAliveSrvRestartEnabled());
            connectionContext.setKeepAliveSrvRestartEnabled(config.isKeepAliveSrvRestartEnabled());
        }
    }
    
    
    /**
     * When the keep flag is switched on and the level stays the same, updateServerConfig persists
     * nothing, so the current level is saved here. A changed level is saved there instead.
     */
    private void updateKeepTraceLevelAfterSvrRestart(Configuration configOld, Configuration config) {
        
        if (configOld.isKeepTracingLevelAfterSvrRestart() != config.isKeepTracingLevelAfterSvrRestart()) {

            configurationDao.setKeepTracingLevelAfterSvrRestart(config.isKeepTracingLevelAfterSvrRestart());

            if (config.isKeepTracingLevelAfterSvrRestart() && configOld.getTracingLevel() == config.getTracingLevel()) {
                saveTraceLevel(config);
            }
        }
    }


    /**
     * Compares each server setting with configOld and writes only the values that changed to the
     * server static config.
     */
    private void updateServerConfig(final Configuration configOld, final Configuration configNew)
    {
        if (!Objects.equals(configOld.getServerName(), configNew.getServerName())) {
            serverConfig.setServerName(configNew.getServerName());
        }
        
        // Both port lists are sorted in place by port number, so equals ignores order: [2055,
        // 9995] and [9995, 2055] compare equal. Because both configurations are changed in place,
        // the later port comparison in logConfigurationChanges ignores order too.
        Comparator<NetflowPort> portCmp = Comparator.comparingInt(NetflowPort::getPort);
        
        configOld.getNetflowPorts().sort(portCmp);
        configNew.getNetflowPorts().sort(portCmp);
        
        if (!configOld.getNetflowPorts().equals(configNew.getNetflowPorts())) {
            serverConfig.setNetflowPorts(configNew.getNetflowPorts());
        }

        // A changed level goes into the static config only when it must survive a restart.
        // storeTracingLevel still updates the cached PCE value, so the next getConfiguration
        // reports the new level.
        if (configOld.getTracingLevel() != configNew.getTracingLevel()) {
            
            if (configNew.isKeepTracingLevelAfterSvrRestart()) {
                serverConfig.setTraceLevel(ServerTraceLevel.getByCode(configNew.getTracingLevel()));
            }
            
            storeTracingLevel(configNew);
        }

        if (configOld.getWtCount() != configNew.getWtCount()) {
            serverConfig.setWorkThreadCount(configNew.getWtCount());
        }
        
        if (configOld.getKtCount() != configNew.getKtCount()) {
            serverConfig.setKronThreadCount(configNew.getKtCount());
        }
        
        if (configOld.getOtCount() != configNew.getOtCount()) {
            serverConfig.setOutThreadCount(configNew.getOtCount());
        }

        if (configOld.getMaxQosSize() != configNew.getMaxQosSize()) {
            serverConfig.setMaxQosQueueSize(configNew.getMaxQosSize());
        }
        
        // While the server is stopped, the restart-required marker is cleared after the changes
        // are applied.
        if (connectionContext.getServerState() == ServerState.STOPPED) {
            serverConfig.resetRestartRequired();
        }
    }
    
    
    /**
     * Saves the default tracing level to the static config first. It then applies a new
     * Configuration through updateConfiguration with no old configuration, which loads the current
     * one for comparison after validation. The lock is taken here and again inside
     * updateConfiguration.
     */
    @Override
    public Configuration restoreDefaultConfiguration() throws IOException
    {
        connectionContext.lock();
        
        try {
            Configuration defConfiguration = new Configuration();
            saveTraceLevel(defConfiguration);
            updateConfiguration(defConfiguration, null);
            return defConfiguration;
        } finally {
            connectionContext.unlock();
        }
    }


    /*
     * Save trace level to server static configuration.
     */
    private void saveTraceLevel(Configuration conf) {
        
        // serverConfig.getTraceLevel must return non-null here. The static config is written only
        // when the codes differ.
        if (serverConfig.getTraceLevel().getCode() != conf.getTracingLevel()) {
            serverConfig.setTraceLevel(ServerTraceLevel.getByCode(conf.getTracingLevel()));
        }
    }


    /**
     * @throws IllegalArgumentException if validation error occurred.
     */
    private void validateConfiguration(Configuration config, Configuration configOld, final PasswordEncryptor crypto)
    {
        // Validate logging intervals.
        if (config.getStatLogInterval() < 1 || config.getStatLogInterval() > 3600) {
            throw new IllegalArgumentException(String.format("Wrong statistics logging: expected [%d-%d].", 1, 3600));
        }

        // Validate trace level.
        if (config.getTracingLevel() < ServerTraceLevel.ERROR.getCode() || config.getTracingLevel() > ServerTraceLevel.FLOOD.getCode()) {
            throw new IllegalArgumentException(String.format("Wrong tracing verbosity level: expected [%d-%d].",
                    ServerTraceLevel.ERROR.getCode(), ServerTraceLevel.FLOOD.getCode()));
        }

        if (ArrayUtils.getLength(config.getNfSrcId()) != 4) {
            throw new IllegalArgumentException("Wrong NFO Server Source ID format: expected 4 bytes in hexadecimal format (for example FFFF0001).");
        }
        
        // A null or empty name is allowed. Otherwise the whole name has to match the pattern, so
        // "site-1.a" passes and "site 1" fails.
        if (StringUtils.isNotEmpty(config.getServerName()) && !config.getServerName().matches(NFO_SITE_PATTERN)) {
            throw new IllegalArgumentException("Invalid site name. Please use only letters, numbers, dashes (-), underscores (_), or dots (.).");
        }
        
        validateServerIntProperty(ServerConfigProperty.WT_COUNT,    config.getWtCount());
        validateServerIntProperty(ServerConfigProperty.KT_COUNT,    config.getKtCount());
        validateServerIntProperty(ServerConfigProperty.OT_COUNT,    config.getOtCount());
        validateServerIntProperty(ServerConfigProperty.MAX_QOS_QSIZE,  config.getMaxQosSize());

        validateLogServers(config, configOld, crypto);
        
        validateSvrEnvironmentVariables(config);
    }
    
    
    /**
     * The range check is delegated to the property's own definition, and the message reports its
     * min and max.
     */
    private void validateServerIntProperty(ServerConfigProperty p, int value) {
        
        if (!p.isValid(value)) {
            throw new IllegalArgumentException("Property " + p + " value is invalid, expected value between " + p.getMin() + " and " + p.getMax());
        }
    }
    
    
    private void validateLogServers(final Configuration config, final Configuration configOld, final PasswordEncryptor crypto)
    {
        // Skipped when the update carries no log server list. Otherwise the order is: the limit
        // check, then validateCustomOutput (which may drop previews and fills ports, protocols,
        // addresses and names), then checks per server. Producer warnings are raised only when at
        // least one output is enabled.
        if (config.getLogServers() == null) {
            return;
        }
        
        Map<InetAddress, NfoPeer> lbPeers = nodeService.getInetAddressPeersMap();
        int enabledSize = getEnabledLogServersSize(config);
        validateAllOutputsLimit(lbPeers, enabledSize);
        
        Map<String, LogServerDto> addresses         = new HashMap<>();
        Collection<InetAddress>   broadcastAddresses = InetAddressUtils.getBroadcastAddresses();
        boolean                   hasSignalFxOutput  = false;

        validateCustomOutput(config);

        for (LogServerDto dto : config.getLogServers())
        {
            log.debug("Validate log server: " + dto);

            // An unknown protocol id or type id fails before any type-specific check runs.
            final IPType protocol = IPType.getById(dto.getProtocol());

            if (protocol == null) {
                throw new IllegalArgumentException(dto.getName() + " server unknown protocol: " + dto.getProtocol());
            }

            final LogServerType type = LogServerType.getById(dto.getServerType());

            if (type == null || type == LogServerType.NONE) {
                throw new IllegalArgumentException("Log server unknown type: " + dto.getServerType());
            }
            
            validateNfcIdFilter(dto);

            // At most one enabled SignalFx output is accepted; disabled ones do not count.
            if (type == LogServerType.SIGNALFX) {
                
                if (dto.isEnabled()) {
                    
                    if (hasSignalFxOutput) {
                        throw new IllegalArgumentException("Multiple Splunk Observability output not supported");
                    }
                    
                    hasSignalFxOutput = true;
                }
            }
            else if (type == LogServerType.REPEATER) {
                
                if (NativeUtils.IS_OS_WINDOWS) {
                    throw new IllegalArgumentException("NF Repeater log type is not supported on Windows OS");
                }
                
                // The repeater's port is set to 0. Its nfc_id filter, already normalized by
                // validateNfcIdFilter above, is then dropped.
                dto.setPort(0);
                
                if (protocol != IPType.UDP) {
                    throw new IllegalArgumentException("Repeater supports only UDP protocol");
                }

                dto.setNfcIdFilter(null);      // Repeater nfc_id filter is not applicable
            }
            else {
                
                // All other types need a valid port. ClickHouse and HEC must use HTTP or HTTPS,
                // while syslog and JSON must not use either.
                if (!InetAddressUtils.isValidPort(dto.getPort())) {
                    throw new IllegalArgumentException(dto.getAddress() + " not valid port number: " + dto.getPort());
                }
                
                if (type == LogServerType.CLICKHOUSE || type == LogServerType.HEC) {
                    
                    if (type == LogServerType.HEC) {
                        validateSplunkHec(dto, configOld);
                    }
                    
                    if (protocol != IPType.HTTP && protocol != IPType.HTTPS) {
                        throw new IllegalArgumentException(dto.getAddress() + ':' + dto.getPort() + ' ' + "invalid " + type + " output protocol: " + protocol + ". Expected HTTP or HTTPS.");
                    }
                }
                else if ((type == LogServerType.SYSLOG || type == LogServerType.JSON) && (protocol == IPType.HTTP || protocol == IPType.HTTPS)) {
                    throw new IllegalArgumentException(dto.getAddress() + ':' + dto.getPort() + ' ' + "invalid " + type + " output protocol: " + protocol + ". Expected UDP or TCP.");
                }
            }
            
            // Masked passwords are restored and decrypted after the type checks and before the
            // address checks. The address checks hash password values into duplicate keys, so they
            // need the real values.
            restorePasswords(dto, configOld, crypto);
            
            // Keep-alive timing is set for TCP keep-alive and cleared for every other protocol.
            validateKeepAlive(dto, protocol);

            if (validateLogServers) {
                validateInetAddress(addresses, dto, configOld, broadcastAddresses, lbPeers);
            }
        }

        if (enabledSize > 0) {
            validateOutputProducers(config, lbPeers);
        }
        else {
            log.debug("No enabled log servers");
        }
    }


    /* Validate all log servers. */
    private void validateAllOutputsLimit(final Map<InetAddress, NfoPeer> lbPeers, final int enabledSize)
    {
        // Peers and enabled outputs share a limit of 64. With no peers, 65 enabled outputs produce
        // the plain limit message. With 10 peers and 55 enabled outputs, the total is 65 and the
        // peer message is used.
        if (lbPeers.size() + enabledSize > 64) {
            
            final String err;
            
            if (lbPeers.isEmpty()) {
                err = appLogService.getMessage("cfg.update.logServer.limit.exceeded", enabledSize, 64);
            }
            else {
                err = appLogService.getMessage("central.peer.limit.exceeded", lbPeers.size() + enabledSize, lbPeers.size(), enabledSize, 64);
            }
            
            throw new IllegalArgumentException(err);
        }
    }


    /* Validate nfc_id filter list. */
    private void validateNfcIdFilter(final LogServerDto svr)
    {
        // Normalizes the comma-separated filter. A blank value becomes null; each id must be a
        // whole number from 1 to 65535; values are merged and sorted as strings in a TreeSet.
        // Example: " 12, 3,007, 12" becomes "12,3,7", because string order puts "12" before "3".
        // "0" or "70000" throws.
        if (StringUtils.isBlank(svr.getNfcIdFilter())) {
            svr.setNfcIdFilter(null);
        }
        else {
            final String[]        nfcIdFilter = StringUtils.split(svr.getNfcIdFilter(), ',');
            final Collection<String> nfcIdList = new TreeSet<>();
            
            for (String nfcId : nfcIdFilter) {
                
                nfcId = StringUtils.trimToNull(nfcId);
                
                if (nfcId != null) {
                    
                    try {
                        long id = Long.parseLong(nfcId);

                        if (id <= 0 || id > 0xFFFF) {
                            // This IllegalArgumentException is not a NumberFormatException, so it
                            // passes through the catch below unchanged.
                            throw new IllegalArgumentException("Invalid nfc_id: " + id);    // Should be 2 bytes value
                        }

                        nfcIdList.add(Long.toString(id));
                    }
                    catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid nfc_id: " + nfcId);
                    }
                }
            }
            
            if (nfcIdList.isEmpty()) {
                svr.setNfcIdFilter(null);
            }
            else {
                
                // The limit counts distinct values only, so a list with more than 128 entries can
                // pass if enough of them repeat.
                if (nfcIdList.size() > NFC_ID_FILTER_MAX) {
                    throw new IllegalArgumentException("Too many nfc_ids, maximum " + NFC_ID_FILTER_MAX + " values");
                }
                
                svr.setNfcIdFilter(String.join(",", nfcIdList));
            }
        }
    }


    /**
     * The first pass drops previews that have no source output, normalizes each output and records
     * the addresses outputs already have. The second pass gives outputs without an address the
     * next free one and names unnamed local outputs. Server outputs other than AWS S3 and disk are
     * left unchanged here.
     */
    private void validateCustomOutput(final Configuration config)
    {
        /* Filter previews with missing output source. */
        try {
            filterPreviewsWithoutSrcOutput(config.getLogServers());
        }
        catch (UnsupportedOperationException e) {
            final var logServers = new ArrayList<>(config.getLogServers());
            filterPreviewsWithoutSrcOutput(logServers);
            config.setLogServers(logServers);
        }
        
        final Map<Integer, LogServerDto> addresses = new HashMap<>();

        for (LogServerDto dto : config.getLogServers())
        {
            boolean mapAddress = false;

            if (LogServerType.isServerOutput(dto.getServerType())) {

                if (dto.getServerType() == LogServerType.AWS_S3.getId() ||
                    dto.getServerType() == LogServerType.DISK.getId()) {

                    // S3 and disk outputs get the fixed port and a fixed protocol, HTTPS for S3
                    // and UDP for disk, whatever the client sent.
                    dto.setPort(DEFAULT_OUT_FAKE_PORT);
                    
                    if (dto.getServerType() == LogServerType.AWS_S3.getId()) {
                        
                        dto.setProtocol(IPType.HTTPS.getId());
                        validateLogServerProperties(dto, AwsS3Property.values(), "AWS S3");
                    }
                    else if (dto.getServerType() == LogServerType.DISK.getId()) {
                        
                        dto.setProtocol(IPType.UDP.getId());
                        validateLogServerProperties(dto, DiskOutputProperty.values(), "Disk");
                    }
                    
                    mapAddress = true;
                }
            }
            else {
                
                if (LogServerType.isKafka(dto.getServerType())) {
                    validateLogServerProperties(dto, KafkaProperty.values(), "Kafka");
                }
                else if (dto.getServerType() == LogServerType.OPEN_SEARCH.getId()) {
                    validateLogServerProperties(dto, OpenSearchProperty.values(), LogServerType.OPEN_SEARCH.toString());
                }
                else if (dto.getServerType() == LogServerType.AZURE_MONITOR_LOGS.getId()) {
                    validateLogServerProperties(dto, AzureMonitorLogsProperty.values(), LogServerType.AZURE_MONITOR_LOGS.toString());
                }
                else if (LogServerType.isAzureBlob(dto.getServerType())) {
                    validateLogServerProperties(dto, AzureBlobProperty.values(), "Azure Blob Storage");
                }
                else if (dto.getServerType() == LogServerType.SIGNALFX.getId()) {
                    validateLogServerProperties(dto, SignalFxProperty.values(), LogServerType.SIGNALFX.toString());
                }
                else if (dto.getServerType() == LogServerType.OPEN_TELEMETRY.getId()) {
                    validateLogServerProperties(dto, OTelProperty.values(), LogServerType.OPEN_TELEMETRY.toString());
                }
                else if (dto.getServerType() == LogServerType.AZURE_MONITOR_INGESTION.getId()) {
                    validateLogServerProperties(dto, AzureMonitorIngestionProperties.values(), LogServerType.AZURE_MONITOR_INGESTION.toString());
                }
                else if (LogServerType.isPreview(dto.getServerType())) {
                    validateLogServerProperties(dto, PreviewProperty.values(), "Preview");
                }
                else {
                    throw new IllegalArgumentException("Invalid log server type: " + dto.getServerType());
                }
                
                // Every local output is stored as UDP, with port 20047 for syslog-style outputs
                // and 20048 for JSON-style ones. A type that is neither is rejected.
                dto.setProtocol(IPType.UDP.getId());

                if (LogServerType.isSyslogOutput(dto.getServerType())) {
                    dto.setPort(20047);
                }
                else if (LogServerType.isJsonOutput(dto.getServerType())) {
                    dto.setPort(20048);
                }
                else {
                    throw new IllegalArgumentException("Unexpected log server type: " + dto.getServerType());
                }
                
                mapAddress = true;
            }
            
            // Explicit addresses are registered before allocation starts, so fillAddress never
            // hands out an address already in use. If two outputs share an explicit address, the
            // later one overwrites the map entry.
            if (mapAddress && StringUtils.isNotEmpty(dto.getAddress())) {
                final int ip = InetAddressUtils.ip4StringToInt(dto.getAddress());
                addresses.put(ip, dto);
            }
        }

        // Searching for free address.
        int availableFakeAddr      = DEFAULT_OUT_FAKE_ADDR;
        // Local outputs draw addresses upward from this start, server outputs from the other
        // counter. The two counters advance independently but share one map of used addresses.
        int availableInternalAddr  = 2131755009;     // 127.16.0.1
        
        for (LogServerDto dto : config.getLogServers()) {

            final LogServerType t = LogServerType.getById(dto.getServerType());
            if (t == null) {
                continue;
            }
            
            if (t.isServerOutput()) {
                if (t == LogServerType.AWS_S3 || t == LogServerType.DISK) {
                    availableFakeAddr = fillAddress(dto, availableFakeAddr, addresses);
                }
            }
            else {
                availableInternalAddr = fillAddress(dto, availableInternalAddr, addresses);
                
                if (StringUtils.isEmpty(dto.getName()) && dto.getServerType() != LogServerType.SIGNALFX.getId()) {
                    
                    String namePrefix;
                    
                    if (LogServerType.isKafka(dto.getServerType())) {
                        namePrefix = "Kafka";
                    }
                    else if (LogServerType.isAzureBlob(dto.getServerType())) {
                        namePrefix = "Azure Blob Storage";
                    }
                    else if (LogServerType.isPreview(dto.getServerType())) {
                        namePrefix = "Preview";
                    }
                    else {
                        namePrefix = t.toString();
                    }
                    
                    int ip = InetAddressUtils.ip4StringToInt(dto.getAddress());
                    
                    dto.setName(namePrefix + ' ' + (ip - 2131755008));
                }
            }
        }
    }


    /**
     * Find preview outputs with missing source output, 
     * then remove them from the list.
     * @param logServers output list
     */
    private static void filterPreviewsWithoutSrcOutput(final List<LogServerDto> logServers)
    {
        // A preview is kept only if three things hold: its OUTPUT_REF parses to a nonzero id, no
        // earlier preview in this pass used that id, and a non-preview output with that id exists.
        // Two previews pointing at output 5 keep the first and remove the second. A preview
        // pointing at 0, at a missing id or at another preview is removed.
        final Set<Long> withPreview = new HashSet<>();
        
        logServers.removeIf(out -> {

            if (!LogServerType.isPreview(out.getServerType())) {
                return false;
            }

            final LogServerProperty src = out.findProperty(PreviewProperty.OUTPUT_REF);

            if (src != null) {
                
                try {
                    final long srcId = Long.parseLong(src.getValue());

                    if (srcId != 0) {
                        
                        if (withPreview.add(srcId)) {
                            
                            for (LogServerDto dto : logServers) {
                                if (dto.getId() == srcId && !LogServerType.isPreview(dto.getServerType())) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e) {
                    // An unparsable reference is only warned about, and the preview is then
                    // removed.
                    log.warn("Invalid preview outputRef property: " + src.getValue());
                }
            }
            
            log.info("Remove preview " + out.getName() + " id=" + out.getId() + ' ' + out);
            
            return true;
        });
    }


    private static int fillAddress(LogServerDto dto, int availableAddr, Map<Integer, LogServerDto> addresses) {
        
        if (StringUtils.isNotEmpty(dto.getAddress())) {
            return availableAddr;
        }
        
        for (int i = 0; i < 0xFFFF; i++) {
            
            if (!addresses.containsKey(availableAddr)) {
                
                dto.setAddress(InetAddressUtils.ip4ToString(availableAddr));
                addresses.put(availableAddr++, dto);
                break;
            }
            
            availableAddr++;
        }
        
        return availableAddr;
    }


    /* Masked password properties are taken from the previous configuration,
     * then all password properties are decrypted.
     * */
    private void restorePasswords(final LogServerDto dto, final Configuration configOld, final PasswordEncryptor crypto) {
        
        // Handles only existing outputs (id not 0) when a previous configuration and properties
        // exist. A password equal to the ten-star mask takes the value of the property with the
        // same id and type in the previous output. Every password property is then passed through
        // decryptLogServerProperty. If the previous output is not found, the method returns at
        // that point and leaves the remaining properties as they are.
        if (dto.getId() != 0 && configOld != null && !CollectionUtils.isEmpty(dto.getProperties())) {
            
            LogServerDto prev = null;
            
            for (LogServerProperty p : dto.getProperties()) {
                
                if (p.getType() == BaseType.PASSWORD) {
                    
                    if ("**********".equals(p.getValue())) {
                        
                        if (prev == null) {
                            prev = findLogServerById(configOld.getLogServers(), dto);
                            
                            if (prev == null) {
                                return;
                            }
                        }
                        
                        for (LogServerProperty p2 : prev.getProperties()) {
                            
                            if (p2.getId() == p.getId() && p2.getType() == p.getType()) {
                                p.setValue(p2.getValue());
                                break;
                            }
                        }
                    }
                    
                    crypto.decryptLogServerProperty(p);
                }
            }
        }
    }
    

    private void validateSplunkHec(final LogServerDto dto, final Configuration configOld)
    {
        // Validates the HEC properties first. For HTTPS only, it then checks the CA certificate
        // file, unless the previous output with the same id has identical properties. A relative
        // path is resolved against nfcBin. A missing or unreadable file throws; a file with no
        // certificates, or one that fails to parse, is only reported through onCertificateError.
        validateLogServerProperties(dto, SplunkHecProperty.values(), "HTTP Event Collector");
        
        if (dto.getProtocol() == IPType.HTTPS.getId()) {
            
            if (configOld != null) {
                
                final LogServerDto prevHec = findLogServerById(configOld.getLogServers(), dto);

                if (prevHec != null && prevHec.equalsProperties(dto)) {
                    return;
                }
            }
            
            LogServerProperty p = null;
            
            // Looks up the CACERT property by id; an absent or empty value ends the check without
            // error.
            for (LogServerProperty p2 : dto.getProperties()) {
                if (p2.getId() == SplunkHecProperty.CACERT.getId()) {
                    p = p2;
                    break;
                }
            }
            
            if (p == null || StringUtils.isEmpty(p.getValue())) {
                return;
            }
            
            File cacert = new File(p.getValue());
            
            if (!cacert.isAbsolute()) {
                cacert = new File(nfcBin, p.getValue());
            }
            
            if (!cacert.isFile() || !cacert.canRead()) {
                throw new IllegalArgumentException("CACert PEM file not found or doesn't have read permission: " + IOUtils.getCanonicalPath(cacert));
            }
            
            try {
                //read all x509 certs
                final Collection<X509Certificate> certs = CertificateUtils.readPemCertificates(cacert.getAbsolutePath());
                
                if (log.isDebugEnabled()) {
                    final StringBuilder bld = new StringBuilder("PEM file ").append(p.getValue()).append(", chain size ").append(certs.size());
                    
                    for (var cert : certs) {
                        bld.append('\n');
                        CertificateUtils.formatCert(bld, cert);
                    }
                    
                    log.debug(bld);
                }

                if (certs.isEmpty()) {
                    onCertificateError(dto, cacert, "file is empty or X509 certificates aren't defined");
                }
            }
            catch (Exception e) {
                onCertificateError(dto, cacert, (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
    }


    /**
     * Formats the localized certificate failure message from type, address, port, protocol,
     * producer, canonical path and reason, and writes it to the debug log. It does not throw, so
     * validation continues.
     */
    private void onCertificateError(final LogServerDto dto, final File pem, final String msg) {
        
        final LogServerType type     = LogServerType.getById(dto.getServerType());
        final IPType        protocol = IPType.getById(dto.getProtocol());
        final String        outputProducer = getLogServerProducerStr(dto);
        
        log.debug(appLogService.getMessage("cfg.update.hec.cacerts.failed", type, dto.getAddress(), dto.getPort(), protocol, outputProducer, IOUtils.getCanonicalPath(pem), msg));
    }


    private void validateLogServerProperties(final LogServerDto dto, final ILogServerPropertyDef[] propertyDefs, final String name)
    {
        // Checks each property against the definition array, which is indexed by property id,
        // copies the definition's type onto the property, and range-checks numbers and durations.
        // After use a slot is set to null, so a second property with the same id finds null and is
        // reported as a duplicate. The array is therefore used up and must be fresh for each call.
        // Properties end up sorted by id.
        if (CollectionUtils.isEmpty(dto.getProperties())) {
            throw new IllegalArgumentException(name + " configuration properties are missing");
        }
        
        for (Iterator<LogServerProperty> iterator = dto.getProperties().iterator(); iterator.hasNext(); ) {
            
            final LogServerProperty p   = iterator.next();
            final var               def = propertyDefs[p.getId()];
            
            if (def == null) {      // Duplicate property
                throw new IllegalArgumentException("Duplicate property: " + p.getId());
            }
            
            // A property whose definition has no type is removed from the output through the
            // iterator.
            if (def.getType() == null) {
                iterator.remove();
                continue;
            }
            
            p.setType(def.getType());
            
            switch (def.getType())
            {
                case NUMBER:
                    // NUMBER values must parse as a long and lie within the definition's min and
                    // max. A non-number throws NumberFormatException, which is itself an
                    // IllegalArgumentException.
                    final long v = Long.parseLong(p.getValue());
                    
                    if (v < def.getMin() || v > def.getMax()) {
                        throw new IllegalArgumentException(String.format("Invalid %s property %s: %s. Expected value from %d to %d", name, def, p.getValue(), def.getMin(), def.getMax()));
                    }
                    
                    break;

                case STRING:
                    break;
                
                case PASSWORD:
                    break;
                
                case DURATION:
                    // DURATION values are parsed to seconds by TimeUtils and checked against min
                    // and max. The error message shows the limits in duration form.
                    final var duration = TimeUtils.parseDurationSeconds(p.getValue());
                    
                    if (duration < def.getMin() || duration > def.getMax()) {
                        throw new IllegalArgumentException(String.format("Invalid %s property %s: %s. Expected value from %s to %s", name, def, p.getValue(), 
                                TimeUtils.formatDuration(def.getMin()), TimeUtils.formatDuration(def.getMax())));
                    }
                    
                    break;
                    
                // OUTPUT_FILTER may be empty or 0; any other value must be in range. With a range
                // of 1..100, "", "0" and "50" pass, and "150" fails.
                case OUTPUT_FILTER:
                    if (StringUtils.isNotEmpty(p.getValue())) {
                        
                        final long f = Long.parseLong(p.getValue());
                        
                        if ((f < def.getMin() || f > def.getMax()) && f != 0) {
                            throw new IllegalArgumentException(String.format("Invalid %s property %s: %s. Expected empty value, or 0, or from %d to %d", name, def, p.getValue(), def.getMin(), def.getMax()));
                        }
                    }
                    
                    break;
                
                default:
                    throw new IllegalArgumentException(String.format("Unexpected %s property type: %d", name, p.getId()));
            }
            
            // An empty output filter is allowed even when required.
            if (def.getType() != BaseType.OUTPUT_FILTER && def.isRequired() && StringUtils.isEmpty(p.getValue())) {
                onEmptyRequiredOutputProperty(name, def);
            }
            
            p.setType(def.getType());
            // Marks the slot as seen; the duplicate check above depends on it.
            propertyDefs[p.getId()] = null;
        }
        
        // Required properties that are completely missing fail only when the output is enabled, so
        // a disabled output can be saved without them.
        if (dto.isEnabled()) {
            
            for (var def : propertyDefs) {
                
                if (def != null && def.isRequired()) {
                    onEmptyRequiredOutputProperty(name, def);
                }
            }
        }
        
        dto.getProperties().sort(Comparator.comparingInt(LogServerProperty::getId));
    }


    private static void onEmptyRequiredOutputProperty(String name, ILogServerPropertyDef def)
    {
        throw new IllegalArgumentException(name + " property \"" + def + "\" is required");
    }


    /**
     * Only enabled outputs count toward the 64-output limit.
     */
    private int getEnabledLogServersSize(final Configuration config) {
        
        int size = 0;
        
        for (LogServerDto l : config.getLogServers()) {
            if (l.isEnabled()) {
                ++size;
            }
        }
        return size;
    }


    /**
     * Validates output producers of the log servers and warns
     * when enabled data types have no enabled output.
     */
    private void validateOutputProducers(final Configuration config, final Map<InetAddress, NfoPeer> lbPeers)
    {
        // Every output, enabled or not, must name a known producer other than NONE. Enabled
        // outputs then mark which kinds of data have a destination, and ALL marks all three.
        // Enabled repeaters only set hasRepeater. A missing destination produces a warning with
        // code 409 through the rollback-aware log call, not an error.
        boolean hasDefCvtProducer = false;
        boolean hasModulesProducer = false;
        boolean hasSFlowProducer = false;
        boolean hasRepeater = false;

        for (final LogServerDto dto : config.getLogServers()) {
            
            final LogServerOutputProducer producer = LogServerOutputProducer.getById(dto.getOutputProducer());

            if (producer == null || producer == LogServerOutputProducer.NONE) {
                throw new IllegalArgumentException("Log server unknown output provider: " + dto.getOutputProducer());
            }

            if (dto.isEnabled()) {
                
                if (dto.getServerType() == LogServerType.REPEATER.getId()) {
                    hasRepeater = true;
                    continue;
                }
                
                switch (producer)
                {
                    case DEF_CVT:
                        hasDefCvtProducer = true;
                        break;
                        
                    case MODULES:
                        hasModulesProducer = true;
                        break;
                        
                    case SFLOW:
                        hasSFlowProducer = true;
                        break;
                        
                    case ALL:
                        hasModulesProducer = true;
                        hasDefCvtProducer = true;
                        hasSFlowProducer = true;
                        break;
                        
                    default:
                        throw new IllegalArgumentException("Unexpected output producer type: " + producer);
                }
            }
        }

        if (config.isDefaultConverterEnabled() && !hasDefCvtProducer) {
            appLogService.saveCtrlLogRollbackSupport(409, LogLevel.WARNING, "cfg.update.logServer.no.default.cvt");
        }

        if (!hasModulesProducer) {
            /* Notice level is used if there is a repeater or central peers. */ 
            appLogService.saveCtrlLogRollbackSupport(409, ( hasRepeater || !lbPeers.isEmpty() ? LogLevel.NOTICE : LogLevel.WARNING), "cfg.update.logServer.no.modules");
        }

        if (config.isSflowSampleRecordsEnabled() || config.isSflowCounterRecordsEnabled()) {
            
            if (!hasSFlowProducer) {
                appLogService.saveCtrlLogRollbackSupport(409, LogLevel.WARNING, "cfg.update.logServer.no.sflow");
            }
        }
    }
    

    /**
     * @param addresses registered addresses.
     * @param dto should not be null.
     * @param configOld current collector configuration.
     * @param broadcastAddresses current network interface broadcast addresses.
     * @throws IllegalArgumentException if IP address is not valid,
     *          or it is duplicate and other log server of the same type
     */
    private void validateInetAddress(Map<String, LogServerDto> addresses, LogServerDto dto, 
            Configuration configOld, Collection<InetAddress> broadcastAddresses, 
            Map<InetAddress, NfoPeer> lbPeers)
    {
        // Resolves the address, applies the repeater and broadcast rules, builds a duplicate key
        // and registers it. A failed resolution is tolerated in two cases: an unchanged existing
        // output (disabled with an error log if it was enabled) and a disabled output. A new or
        // changed enabled output fails.
        String addressStr;
        
        try {
            // For a host name, getByName may do a DNS lookup, so validation can block while the
            // name resolves.
            final InetAddress addr = InetAddress.getByName(dto.getAddress());
            
            if (dto.getServerType() == LogServerType.REPEATER.getId()) {

                if (InetAddressUtils.isLocalAddress(addr)) {
                    throw new IllegalArgumentException("NF Repeater address can't be the same as NFO Server address (local address): " + dto.getAddress());
                }
                
                // An enabled repeater must not target an address that belongs to a known peer.
                if (dto.isEnabled()) {
                    final NfoPeer peer = lbPeers.get(addr);
                    
                    if (peer != null) {
                        throw new IllegalArgumentException(appLogService.getMessage("central.peer.repeater.conflict", peer.getName(), InetAddresses.toAddrString(addr)));
                    }
                }
            }
            
            if (broadcastAddresses.contains(addr)) {
                throw new IllegalArgumentException("Broadcast address can't be used as an output: " + dto.getAddress() + ':' + dto.getPort());
            }
            
            addressStr = formatOutputStringKey(addr.getHostAddress(), dto);
        }
        catch (final UnknownHostException e) {
            
            // An output counts as unchanged when it has a nonzero id and an old output equals it
            // with equal properties.
            if (configOld != null && configOld.getLogServers() != null && dto.getId() != 0 &&
                configOld.getLogServers().stream().anyMatch((svr) -> svr.equals(dto) && svr.equalsProperties(dto)))
            {
                if (dto.isEnabled()) {
                    dto.setEnabled(false);

                    final LogServerType type = LogServerType.getById(dto.getServerType());
                    appLogService.saveCtrlLogRollbackSupport(503, LogLevel.ERROR, "cfg.update.logServer.invalid", type, dto.getAddress(), dto.getPort());
                }
                
                // If log server hasn't been modified, proceed to duplicate check.
                addressStr = formatOutputStringKey(dto.getAddress(), dto);
            }
            else if (dto.isEnabled()) {
                throw new IllegalArgumentException("Log server \"" + dto.getAddress() + "\" is invalid or unreachable.", e);
            }
            else {
                // Disabled log server with invalid address, 
                // so proceed to duplicate check.
                addressStr = formatOutputStringKey(dto.getAddress(), dto);
            }
        }

        // Duplicates are handled in three ways. If either output is new (id 0), the save fails. If
        // both exist and the earlier one is enabled, the later enabled one is disabled with a 409
        // warning. If the earlier one is disabled, the later one takes its place in the map, so
        // further matches are compared with it.
        LogServerDto prevLogSvr = addresses.putIfAbsent(addressStr, dto);

        if (prevLogSvr != null) {
            
            log.warn("Duplicate address: " + addressStr);
            
            final String msg = appLogService.getMessage("cfg.update.logServer.duplicate", logServerToString(dto), logServerToString(prevLogSvr));
            
            if (dto.getId() == 0 || prevLogSvr.getId() == 0) {
            	throw new IllegalArgumentException(msg);
            }
            
            if (prevLogSvr.isEnabled()) {
                
                if (dto.isEnabled()) {
                    log.warn("Disable duplicate " + logServerToString(dto));
                    appLogService.saveAppLog(new ControllerLogDto(409, LogLevel.WARNING, msg));
                    dto.setEnabled(false);
                }
            }
            else {
                addresses.put(addressStr, dto);
            }
        }
    }

    
    /**
     * Builds the key that identifies duplicates. HEC gives address#port#SipHash of its token.
     * Other outputs with properties (previews excepted) give the type name followed by #value for
     * each key property, with password values hashed, so the address is not part of that key.
     * Outputs without properties give address#port#type#tag, where the tag is "upd" for UDP and
     * "tcp" for everything else.
     */
    private String formatOutputStringKey(String addr, final LogServerDto dto) {
        
        final LogServerType type = LogServerType.getById(dto.getServerType());

        if (!CollectionUtils.isEmpty(dto.getProperties()) && !LogServerType.isPreview(dto.getServerType())) {
            
            if (type == LogServerType.HEC) {
                return addr + '#' + dto.getPort() + '#' + Hashing.sipHash24().hashUnencodedChars(dto.findProperty(SplunkHecProperty.TOKEN).getValue());
            }

            final StringBuilder buf = new StringBuilder(type.toString());
            final IntFunction<ILogServerPropertyDef> propDefGetter = type.getPropDefGetter();
            
            for (LogServerProperty prop : dto.getProperties()) {
                
                try {
                    final ILogServerPropertyDef def = propDefGetter.apply(prop.getId());
                    
                    if (def != null && def.isKey()) {
                        buf.append("#");
                        
                        if (def.getType() == BaseType.PASSWORD) {
                            buf.append(Hashing.sipHash24().hashUnencodedChars(prop.getValue()));
                        }
                        else {
                            buf.append(prop.getValue());
                        }
                    }
                }
                catch (Exception e) {
                    // If a definition lookup fails, the error is logged and that property is left
                    // out of the key.
                    log.error("Unexpected exception during output key formatting", e);
                }
            }
            
            return buf.toString();
        }
        
        final String protocol = dto.getProtocol() == IPType.UDP.getId() ? "upd" : "tcp";
        return addr + '#' + dto.getPort() + '#' + type + '#' + protocol;
    }


    /**
     * Uses the same values as fillLogServers for TCP keep-alive. For every other protocol all
     * three fields are cleared to null.
     */
    private void validateKeepAlive(LogServerDto dto, IPType protocol) {
        
        if (protocol == IPType.TCP_KEEP_ALIVE) {
            dto.setKeepAliveIdleTime(2 * 3600 * 1000);          // idle time = 7200000
            dto.setKeepAliveProbesInterval(75 * 1000);          // probe interval = 75000
            dto.setKeepAliveProbesNumber(9);                    // 9 times
        }
        else {
            dto.setKeepAliveIdleTime(null);
            dto.setKeepAliveProbesInterval(null);
            dto.setKeepAliveProbesNumber(null);
        }
    }


    /**
     * Names must be unique, start with a letter or underscore, and continue with letters, digits
     * or underscores. "JAVA_OPTS" and "_x1" pass; "1X" and "MY-VAR" fail. Values are not checked.
     */
    private void validateSvrEnvironmentVariables(Configuration config) {
        
        if (CollectionUtils.isEmpty(config.getEnvironmentVariables())) {
            return;
        }
        
        Set<String> names = new HashSet<>();
        Pattern namePattern = Pattern.compile("[a-zA-Z_]+[a-zA-Z0-9_]*");
        
        for (SvrEnvVariable v : config.getEnvironmentVariables()) {
            
            if (!names.add(v.getName())) {
                throw new IllegalArgumentException("Duplicate NFO Server environment variable: " + v.getName());
            }
            
            if (!namePattern.matcher(v.getName()).matches()) {
                throw new IllegalArgumentException("NFO Server environment variable invalid format: " + v.getName());
            }
        }
    }


    /**
     * Changes only entry 24 of the cached static configuration, which fillTracingLevel reads
     * first; nothing is sent to the server here.
     */
    private void storeTracingLevel(final Configuration config) {
        
        final IPceServer server = connectionContext.getServer();

        if (server != null) {
            server.getStaticConfiguration().put(24, String.valueOf(config.getTracingLevel()));
        }
    }


    /**
     * Requests the static configuration, turns paths and the rotation code in it into readable
     * form, then replaces the cached map. On any failure the cached map is cleared, so
     * fillTracingLevel falls back to the server static config, and a StaticConfigurationException
     * is thrown. When disconnected it only logs a warning.
     */
    @Override
    public void refreshStaticConfiguration() throws StaticConfigurationException
    {
        connectionContext.lock();
        
        try {
            log.debug("Refreshing static configuration...");

            final IPceServer server = connectionContext.getServer();
            
            if (!connectionContext.isConnected()) {
                log.warn("PCE isn't connected");
                return;
            }
            
            try  {
                final Map<Integer, String> config = outputService.requestStaticConfiguration();
                

                processStaticConfigurationProperties(config);

                server.setStaticConfiguration(config);
                log.info("Static configuration refreshed");
            }
            catch (final Exception e) {
                server.getStaticConfiguration().clear();
                throw new StaticConfigurationException("Static configuration is not provided: " + e.getMessage(), e);
            }
        } finally {
            connectionContext.unlock();
        }
    }


    @Override
    public boolean isKeepAliveSrvRestartEnabled() {
        return configurationDao.isKeepAliveSrvRestartEnabled();
    }


    /**
     * Entries 5, 6 and 20 are made absolute paths. Entry 21 is changed from a code to a name: 1
     * Daily, 2 Weekly, 3 Monthly, any other number Unknown. A non-numeric value stays as it was
     * received.
     */
    private void processStaticConfigurationProperties(Map<Integer, String> config)
    {
        setAbsolutePath(config, 5);
        setAbsolutePath(config, 6);
        setAbsolutePath(config, 20);

        String rotation = config.get(21);
        
        if (rotation != null) {
            
            try {
                final byte b = Byte.parseByte(rotation);
                
                final String rotationName;
                
                switch (b)
                {
                    case 1:	rotationName = "Daily";		break;
                    case 2: rotationName = "Weekly";	break;
                    case 3: rotationName = "Monthly";	break;
                    default:
                        log.warn("Unexpected rotation frequency: " + b);
                        rotationName = "Unknown";
                }
                
                config.put(21, rotationName);
            }
            catch (Exception e) {
                log.warn("Unexpected rotation frequency: " + rotation);
            }
        }
    }
    
    
    /**
     * A path that does not start with the file separator is resolved against nfcBin and replaced
     * by its canonical path, or by its absolute path if that fails. A path that does not exist is
     * left unchanged and only warned about. Example: "conf/x.cfg" with nfcBin /opt/nfo/bin becomes
     * /opt/nfo/bin/conf/x.cfg if that file exists.
     */
    private void setAbsolutePath(Map<Integer, String> config, int tlvId)
    {
        String path = config.get(tlvId);
        
        if (path != null) {
        	
        	path = path.trim();
        	
            if (!path.startsWith(File.separator)) {
                File f = new File(nfcBin, path);
                
                if (f.exists()) {
                    try {
                        config.put(tlvId, f.getCanonicalPath());
                    }
                    catch (IOException e) {
                        config.put(tlvId, f.getAbsolutePath());
                    }
                }
                else {
                    log.warn("Path doesn't exists: " + f.getPath());
                }
            }
        }
        else {
            log.warn("Static configuration value is not provided: " + tlvId);
        }
    }


    /**
     * This method does not refresh static configuration,
     * so static configuration should be refreshed before by calling {@code refreshStaticConfiguration} method.
     *
     * @return current static configuration from PCE.
     */
    @Override
    public List<StaticConfigurationObject> getStaticConfiguration()
    {
        // Returns one entry per meta info from the factory, in the collection's iteration order.
        // The value is null when the cached map lacks that id or no server is known.
        IPceServer server = connectionContext.getServer();
        Map<Integer, String> config = server != null ? server.getStaticConfiguration() : Collections.emptyMap();
        
        final Collection<TlvObjectMetaInfo> metaInfos = tlvObjectFactory.getStaticConfigurationMetaInfos();
        final var staticConfigList = new ArrayList<StaticConfigurationObject>(metaInfos.size());
        
        for (var m : metaInfos) {
            staticConfigList.add(new StaticConfigurationObject(m.getName(), config.get(m.getId()), m.getType()));
        }

        return staticConfigList;
    }


    @Override
    public byte[] exportStaticConfiguration()
    {
        List<StaticConfigurationObject> conf = getStaticConfiguration();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Uses the same CSV layout as exportConfiguration, with one name,value row per static
        // entry.
        try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT))
        {
            for (var c : conf) {
                writeLine(writer, c.getName(), c.getValue());
            }
        }
        catch (IOException e) {
            throw new NfiException("Static configuration export failed: " + e.getMessage(), e);
        }

        return out.toByteArray();
    }


    private List<ConfigurationRecordDto> getConfigurationList(Configuration config)
    {
        // Produces the five records that fillConfiguration parses: 7 and 15 as byte arrays through
        // byteArrayToString, 8 and 33 in decimal, 56 in unsigned hex. Arrays.asList returns a
        // fixed-size list.
        return Arrays.asList(
            new ConfigurationRecordDto(7, ByteUtils.byteArrayToString(config.getNfSrcId())),
            new ConfigurationRecordDto(8, String.valueOf(config.getStatLogInterval())),
            new ConfigurationRecordDto(15, ByteUtils.byteArrayToString(config.getSyslogHdrFormatFlags())),
            new ConfigurationRecordDto(56, Long.toHexString(config.getJsonFormatFlags())),
            new ConfigurationRecordDto(33, String.valueOf(config.getDefaultConverterFlags()))
        );
    }


    private void logConfigurationChanges(Configuration configOld, Configuration configNew)
    {
        // A level change is logged only if it is kept across restarts or the server is connected.
        if (configOld.getTracingLevel() != configNew.getTracingLevel() && 
                (configNew.isKeepTracingLevelAfterSvrRestart() || connectionContext.isConnected())) {

            final ServerTraceLevel levelOld = ServerTraceLevel.getByCode(configOld.getTracingLevel());
            final ServerTraceLevel levelNew = ServerTraceLevel.getByCode(configNew.getTracingLevel());
            
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.traceLevel", levelOld, levelNew);
        }
        
        logBooleanConfigProperty("cfg.update.keepTraceLevel", configOld.isKeepTracingLevelAfterSvrRestart(), configNew.isKeepTracingLevelAfterSvrRestart());
        
        if (!Arrays.equals(configOld.getNfSrcId(), configNew.getNfSrcId())) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.nfSrcId",
                    ByteUtils.toHexString(configOld.getNfSrcId()), ByteUtils.toHexString(configNew.getNfSrcId()));
        }
        
        if (configOld.getStatLogInterval() != configNew.getStatLogInterval()) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.statLogInt", configOld.getStatLogInterval(), configNew.getStatLogInterval());
        }

        // The new name is trimmed to null before the comparison, so an old null name and a new ""
        // or "  " count as unchanged.
        if (!Objects.equals(configOld.getServerName(), StringUtils.trimToNull(configNew.getServerName()))) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.serverName", configOld.getServerName(), configNew.getServerName());
        }
        
        if (!configOld.getNetflowPorts().equals(configNew.getNetflowPorts())) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.nfPort", configOld.getNetflowPorts(), configNew.getNetflowPorts());
        }

        logIntConfigProperty(ServerConfigProperty.WT_COUNT,        configOld.getWtCount(),        configNew.getWtCount());
        logIntConfigProperty(ServerConfigProperty.KT_COUNT,        configOld.getKtCount(),        configNew.getKtCount());
        logIntConfigProperty(ServerConfigProperty.OT_COUNT,        configOld.getOtCount(),        configNew.getOtCount());
        logIntConfigProperty(ServerConfigProperty.MAX_QOS_QSIZE,   configOld.getMaxQosSize(),     configNew.getMaxQosSize());

        logBooleanConfigProperty("cfg.update.defCvt",                      configOld.isDefaultConverterEnabled(),   configNew.isDefaultConverterEnabled());
        logBooleanConfigProperty("cfg.update.defCvtShowOptions",           configOld.isDefaultConverterShowOptions(),     configNew.isDefaultConverterShowOptions());
        logBooleanConfigProperty("cfg.update.sFlowSampleRecEnabled",       configOld.isSflowSampleRecordsEnabled(),     configNew.isSflowSampleRecordsEnabled());
        logBooleanConfigProperty("cfg.update.sFlowCounterRecEnabled",      configOld.isSflowCounterRecordsEnabled(),     configNew.isSflowCounterRecordsEnabled());
        logBooleanConfigProperty("cfg.update.sFlowHeaderInfoEnabled",      configOld.isSflowIncludeHeaderInfo(),     configNew.isSflowIncludeHeaderInfo());
        logBooleanConfigProperty("cfg.update.addPri",                      configOld.isAddPri(),     configNew.isAddPri());
        logBooleanConfigProperty("cfg.update.addChecksum",                 configOld.isAddChecksum(),     configNew.isAddChecksum());
        logBooleanConfigProperty("cfg.update.addNfcTimestampToHeader",     configOld.isAddNfcTimestampToHeader(),   configNew.isAddNfcTimestampToHeader());
        logBooleanConfigProperty("cfg.update.addNfcHostNameToHeader",      configOld.isAddNfcHostNameToHeader(),   configNew.isAddNfcHostNameToHeader());
        logBooleanConfigProperty("cfg.update.addNfcHostNameToBody",        configOld.isAddNfcHostNameToBody(),   configNew.isAddNfcHostNameToBody());
        logBooleanConfigProperty("cfg.update.addNfcIdToHeader",            configOld.isAddNfcIdToHeader(),      configNew.isAddNfcIdToHeader());
        logBooleanConfigProperty("cfg.update.addExporterSrcIdToMsg",       configOld.isAddExporterSrcIdToMsg(),    configNew.isAddExporterSrcIdToMsg());
        logBooleanConfigProperty("cfg.update.addExporterTimestampToMsg",   configOld.isAddExporterTimestampToMsg(), configNew.isAddExporterTimestampToMsg());
        logBooleanConfigProperty("cfg.update.addNfcTimestampToHeaderCron", configOld.isAddNfcTimestampToHeaderCron(),   configNew.isAddNfcTimestampToHeaderCron());
        logBooleanConfigProperty("cfg.update.addNfcHostNameToHeaderCron",  configOld.isAddNfcHostNameToHeaderCron(),  configNew.isAddNfcHostNameToHeaderCron());
        logBooleanConfigProperty("cfg.update.addNfcHostNameToBodyCron",    configOld.isAddNfcHostNameToBodyCron(),   configNew.isAddNfcHostNameToBodyCron());
        logBooleanConfigProperty("cfg.update.addNfcIdToHeaderCron",        configOld.isAddNfcIdToHeaderCron(),       configNew.isAddNfcIdToHeaderCron());
        logBooleanConfigProperty("cfg.update.addJsonOriginalFlowNfoTimestamp", configOld.isAddJsonOriginalFlowNfoTimestamp(),   configNew.isAddJsonOriginalFlowNfoTimestamp());
        logBooleanConfigProperty("cfg.update.addJsonOriginalFlowNfoHostName",  configOld.isAddJsonOriginalFlowNfoHostName(),    configNew.isAddJsonOriginalFlowNfoHostName());
        logBooleanConfigProperty("cfg.update.addJsonOriginalFlowNfoId",        configOld.isAddJsonOriginalFlowNfoId(),          configNew.isAddJsonOriginalFlowNfoId());
        logBooleanConfigProperty("cfg.update.addJsonOriginalFlowExpId",        configOld.isAddJsonOriginalFlowExpId(),          configNew.isAddJsonOriginalFlowExpId());
        logBooleanConfigProperty("cfg.update.addJsonOriginalFlowExpTimestamp", configOld.isAddJsonOriginalFlowExpTimestamp(),   configNew.isAddJsonOriginalFlowExpTimestamp());
        logBooleanConfigProperty("cfg.update.addJsonCronNfoTimestamp",         configOld.isAddJsonCronNfoTimestamp(),           configNew.isAddJsonCronNfoTimestamp());
        logBooleanConfigProperty("cfg.update.addJsonCronNfoHostName",          configOld.isAddJsonCronNfoHostName(),            configNew.isAddJsonCronNfoHostName());
        logBooleanConfigProperty("cfg.update.addJsonCronNfoId",                configOld.isAddJsonCronNfoId(),                  configNew.isAddJsonCronNfoId());
        logBooleanConfigProperty("cfg.update.keepAliveSrvRestart", configOld.isKeepAliveSrvRestartEnabled(), configNew.isKeepAliveSrvRestartEnabled());

        // Logging log servers changes.
        logLogServerChanges(configOld.getLogServers(), configNew.getLogServers(), true);

        logEnvVariablesChanges(configOld.getEnvironmentVariables(), configNew.getEnvironmentVariables());

        appLogService.sendRefresh("cfg.href");
        
        // The static configuration refresh event is sent only when the server static config
        // reports an update and a server is known.
        if (serverConfig.wasConfigUpdated() && connectionContext.getServer() != null) {
            appLogService.sendRefresh("cfg.static.href");
        }
    }


    @Override
    public void logLogServerChanges(List<LogServerDto> oldLogServers, List<LogServerDto> newLogServers, boolean logUpdate)
    {
        // Matches old and new outputs by id. For each old output: if there is no match it is
        // logged as deleted; otherwise rename, filter change, enable change and property change
        // are logged, the first two and the last only when logUpdate is true. A new output with no
        // old match is logged as added when logUpdate is true or it is enabled, and if it was
        // added disabled a disabled line follows. A null new list logs nothing.
        if (newLogServers == null) {
            return;
        }
        
        for (LogServerDto oldSrv : oldLogServers) {
        	
            LogServerDto newSrv = findLogServerById(newLogServers, oldSrv);
            
            if (newSrv == null) {
                logLogServerDeleted(oldSrv);
                continue;
            }
            
            if (logUpdate && !Objects.equals(newSrv.getName(), oldSrv.getName())) {
                logLogServerRenamed(oldSrv, oldSrv.getName(), newSrv.getName());
            }
            
            if (logUpdate && !Objects.equals(newSrv.getNfcIdFilter(), oldSrv.getNfcIdFilter())) {
                logLogServerFilterChanged(newSrv);
            }
            
            if (oldSrv.isEnabled() != newSrv.isEnabled()) {
                logLogServer(oldSrv, newSrv.isEnabled());
            }
            
            if (logUpdate && !newSrv.equalsProperties(oldSrv)) {
            	logUpdateProperties(newSrv);
            }
        }
        
        for (LogServerDto newSrv : newLogServers) {
        	
            LogServerDto oldSrv = findLogServerById(oldLogServers, newSrv);
            
            if (oldSrv == null && (logUpdate || newSrv.isEnabled())) {
                logLogServerAdded(newSrv);
                
                if (!newSrv.isEnabled()) {
                    logLogServer(newSrv, false);
                }
            }
        }
    }


    private static LogServerDto findLogServerById(List<LogServerDto> servers, LogServerDto sample) {
    	
        // An output with id 0 never matches, so it is always reported as added.
        if (sample.getId() == 0) {
            return null;
        }
        
        for (LogServerDto svr : servers) {
        	
            if (svr.getId() == sample.getId()) {
                return svr;
            }
        }
        
        return null;
    }


    private void logEnvVariablesChanges(List<SvrEnvVariable> envVarsOld, List<SvrEnvVariable> envVarsNew)
    {
        // Compares the two lists by their string forms and, when they differ, logs the whole new
        // list once.
        if (envVarsNew == null) {
            return;
        }
        
        // String.valueOf turns a null old list into "null", so any non-null new list differs from
        // it.
        final String varsOld = String.valueOf(envVarsOld);
        final String varsNew = String.valueOf(envVarsNew);

        if (!varsNew.equals(varsOld)) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.envVars", varsNew);
        }
    }


    private void logBooleanConfigProperty(String msgCode, boolean valueOld, boolean valueNew)
    {
        // Logs "enabled" or "disabled" for the new value, and only when the value changed.
        if (valueOld != valueNew) {
            appLogService.saveCtrlLog(LogLevel.INFO, msgCode, valueNew ? "enabled" : "disabled");
        }
    }
    
    
    private void logIntConfigProperty(ServerConfigProperty p, int valueOld, int valueNew) {
        
        if (valueOld != valueNew) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.staticPropertyInt", p, valueOld, valueNew);
        }
    }
    
    
    private void logLogServer(LogServerDto srv, boolean enabled) {
        
        final LogServerType type = LogServerType.getById(srv.getServerType());
        
        // Server outputs are described by their destination string, local outputs by their name or
        // type.
        if (type.isServerOutput()) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer", type, formatDestinationString(srv), enabled ? "enabled" : "disabled");
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput", getOutputName(srv, type), enabled ? "enabled" : "disabled");
        }
    }


    private void logLogServerRenamed(LogServerDto srv, String oldName, String newName) {
        
        final LogServerType type = LogServerType.getById(srv.getServerType());
        
        if (type.isServerOutput()) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.renamed", type, formatDestinationString(srv), oldName, newName);
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput.renamed", type, oldName, newName);
        }
    }


    private void logLogServerFilterChanged(LogServerDto srv) {
        
        final LogServerType type = LogServerType.getById(srv.getServerType());
        
        if (type.isServerOutput()) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.filter.set", type, formatDestinationString(srv), srv.getNfcIdFilter());
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput.filter.set", type, srv.getNfcIdFilter());
        }
    }


    private void logLogServerAdded(LogServerDto srv) {
        
        final LogServerType type = LogServerType.getById(srv.getServerType());
        final IPType        protocol = IPType.getById(srv.getProtocol());
        final String        outputProducer = getLogServerProducerStr(srv);
        
        if (type.isServerOutput()) {

            if (CollectionUtils.isEmpty(srv.getProperties())) {
                appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.added", type, formatDestinationString(srv), protocol, outputProducer, srv.getNfcIdFilter());
            }
            else {
                appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.props.added", type, formatDestinationString(srv), protocol, outputProducer, srv.getNfcIdFilter(), srv.toStringProperties());
            }
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput.added", getOutputName(srv, type), outputProducer, srv.getNfcIdFilter(), srv.toStringProperties());
        }
    }


    private void logLogServerDeleted(LogServerDto srv) {
        
        final LogServerType type = LogServerType.getById(srv.getServerType());
        final IPType        protocol = IPType.getById(srv.getProtocol());
        final String        outputProducer = getLogServerProducerStr(srv);

        if (type.isServerOutput()) {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.deleted", type, formatDestinationString(srv), protocol, outputProducer);
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput.deleted", getOutputName(srv, type), outputProducer);
        }
    }


    private void logUpdateProperties(LogServerDto newSrv) {
        
        final LogServerType type = LogServerType.getById(newSrv.getServerType());
        final String        outputProducer = getLogServerProducerStr(newSrv);
        final String        props = newSrv.toStringProperties();

        if (type.isServerOutput()) {
            final IPType protocol = IPType.getById(newSrv.getProtocol());
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.logServer.props.updated", type, formatDestinationString(newSrv), protocol, outputProducer, props);
        }
        else {
            appLogService.saveCtrlLog(LogLevel.INFO, "cfg.update.ctrlOutput.updated", getOutputName(newSrv, type), outputProducer, props);
        }
    }
    
    
    static String formatDestinationString(final LogServerDto srv)
    {
        if (srv.getServerType() == LogServerType.AWS_S3.getId()) {
            
            String bucketName = null;
            String folder     = null;
            
            for (LogServerProperty p : srv.getProperties()) {
                
                if (p.getId() == AwsS3Property.BUCKET_NAME.getId()) {
                    bucketName = p.getValue();
                }
                else if (p.getId() == AwsS3Property.FOLDER.getId()) {
                    folder = p.getValue();
                }
                
                if (bucketName != null && folder != null) {
                    break;
                }
            }
            
            return "s3://" + bucketName + '/' + folder;
        }
        
        if (srv.getServerType() == LogServerType.DISK.getId()) {
            
            String fileName = null;
            String folder   = null;
            
            for (LogServerProperty p : srv.getProperties()) {
                
                if (p.getId() == DiskOutputProperty.FILE_NAME.getId()) {
                    fileName = p.getValue();
                }
                else if (p.getId() == DiskOutputProperty.FOLDER.getId()) {
                    folder = p.getValue();
                }
                
                if (fileName != null && folder != null) {
                    break;
                }
            }
            
            return "file:" + folder + '/' + fileName;
        }
        
        return srv.getAddress() + ':' + srv.getPort();
    }
    
    
	private static String getLogServerProducerStr(final LogServerDto srv) {
    	
        final LogServerOutputProducer producer = LogServerOutputProducer.getById(srv.getOutputProducer());
        // An unknown producer id is shown with NONE's name.
        return producer != null ? producer.getName() : LogServerOutputProducer.NONE.getName();
	}


	private static String getOutputName(final LogServerDto srv, final LogServerType type)
	{
	    // Falls back to the type's name when the output has no name of its own.
	    return StringUtils.isNotEmpty(srv.getName()) ? srv.getName() : type.toString();
	}
	
	
	private static String logServerToString(final LogServerDto srv)
	{
		// Used in duplicate messages. Server outputs show name, destination, protocol and
		// producer; local outputs show name and producer.
		final LogServerType type     = LogServerType.getById(srv.getServerType());
		final IPType        protocol = IPType.getById(srv.getProtocol());
		final String        outputProducer = getLogServerProducerStr(srv);

		if (type.isServerOutput()) {
			final String dest = formatDestinationString(srv);
			return getOutputName(srv, type) + ' ' + dest + ' ' + protocol + ' ' + outputProducer;
		}
		else {
			return getOutputName(srv, type) + ' ' + outputProducer;
		}
	}


    @Override
    public void disablePreviewOutputs() {
        // Fully delegated to the DAO; no server or output service is notified here.
        configurationDao.disablePreviewLogServers();
    }


    @Override
	public void onLicenseChanged(final License lic)
	{
	    // Sends the new license to the connected server while holding the lock. A failure is only
	    // logged, so the caller's license handling goes on.
	    connectionContext.lock();
        
        try {
    		if (connectionContext.isConnected()) {
                
    			try {
    				outputService.updateLicense(lic);
    			}
    			catch (final Exception e) {
    				log.warn("Default converter flags update failed", e);
    			}
    		}
        } finally {
            connectionContext.unlock();
        }
	}


	/**
	 * The remaining license events need no configuration action in this service, so their bodies
	 * are empty.
	 */
	@Override
	public void onLicenseNotFound() {
	}


	@Override
	public void onLicenseExpired() {
	}


	@Override
	public void onLicenseCheckoutFailed(LicenseException exc) {
	}


    @Override
    public void onBlocksExceeded(int observationInterval, LicenseViolations violations) {
    }
}
