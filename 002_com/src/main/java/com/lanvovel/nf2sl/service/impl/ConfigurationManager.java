/*
 * Starts the application's services in a fixed order, builds a plain-text configuration preview,
 * writes zip dumps of the database and chosen home paths, and imports such dumps. Every service is
 * looked up from the Spring context at call time, so setApplicationContext must run before any
 * other method, and the beans it returns change after a refresh. An import unzips to a temp
 * folder, checks the version, dumps the current config as a backup, stops the server and database,
 * and copies files onto homePath. It then refreshes the context and reruns initApp. The peer
 * variant wraps this by saving and reapplying local tables and truststores, with rollback steps in
 * its finally block.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ICossInputService;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dao.IDatabaseManagerDao;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.data.dto.NfoPeerConfigApplyLogDto;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IDatabaseController;
import com.lanvovel.nf2sl.service.IDatabaseManager;
import com.lanvovel.nf2sl.service.ILicenseService;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.IPackageService;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpOidService;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.ZipService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.NetflowPort;
import com.lanvovel.nf2sl.service.entity.NfoNodeConfig;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpTrap;
import com.lanvovel.nf2sl.service.exception.VersionException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.SpringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.util.FileSystemUtils;

/**
 * Provides functionality to dump and import NFO configurations.
 */
public class ConfigurationManager extends ZipService implements IConfigurationManager, ApplicationContextAware {

    /**
     * Archive folder that holds files relative to homePath. On import only this subtree is copied
     * back onto homePath, and the database copy is stored under it as hsqldb/data/.
     */
    private static final String ROOT = "flowintegrator/";
    /**
     * Marks paths that live outside homePath. The dump drops everything before this name in the
     * entry name, and import copies this subtree to the sibling directory
     * homePath/../nfi-updater/.
     */
    private static final String EDFN_ROOT = "nfi-updater/";
    /**
     * Initial capacity of the preview builder only; the builder grows past it as needed.
     */
    private static final int PREV_LEN = 512;

    /**
     * Tables whose rows are read from the peer's own database before an import and reinserted
     * afterwards, so the imported dump does not replace them. The order matters: the restore
     * script deletes in the reverse of PEER_CLEARED_TABLES followed by this list, so these tables
     * are emptied first, from FLOW_MEASUREMENT_DATE back to NFO_NODE_CONFIG.
     */
    private static final List<String> PEER_PRESERVED_TABLES = List.of(
            "NFO_NODE_CONFIG",
            "NFO_PEER_CFG_APPLY_LOG",
            "USER",
            "LICENSE_PEER",
            "LICENSE_USAGE",
            "APP_LOG",
            "FLOW_MEASUREMENT_TIME",
            "FLOW_MEASUREMENT_DATE"
    );
    /**
     * Tables the restore script empties but never refills. They are placed before the preserved
     * tables in the delete list, so after reversal they are deleted last: NFO_PEER_POOL, NFO_PEER,
     * then NFO_CFG_ARCHIVE.
     */
    private static final List<String> PEER_CLEARED_TABLES = List.of(
            "NFO_CFG_ARCHIVE",
            "NFO_PEER",
            "NFO_PEER_POOL"
    );

    /**
     * Paths relative to homePath that are copied aside before a peer import and copied back after
     * the archive is extracted, so the peer keeps its own copies over any in the dump.
     */
    private static final List<String> PEER_LOCAL_FILES = List.of(
            "tomcat/data/nfo_central_truststore.jks",
            "tomcat/data/license_manager_truststore.jks"
    );

    /**
     * Schema name used to qualify every DELETE and INSERT in the restore script, so the script
     * runs the same whichever schema is current.
     */
    private static final String SCHEMA = "NF2SL";
    /**
     * Upper-case, semicolon-free form of the dump line that selects the schema, compared against
     * each normalized script line.
     */
    private static final String NF2SL_SCHEMA_LINE = "SET SCHEMA NF2SL";

    /**
     * DAO used for low-level work: copying the database for dumps, and scripting or running SQL
     * files for the peer overlay. It is a different object from the IDatabaseManager bean that
     * initDB uses.
     */
    private final IDatabaseManagerDao dbManager;
    private final IDatabaseController dbController;
    private final String homePath;
    private final String nfoVersion;
    /**
     * Paths relative to homePath that are added to each dump. An entry that contains EDFN_ROOT is
     * stored from that name onward rather than under ROOT.
     */
    private final List<String> pathList;
    /**
     * Set by Spring after construction. It is refreshed in place after an import, so each getter
     * returns the new beans from then on.
     */
    private ConfigurableApplicationContext context;

    /**
     * Only stores its arguments; nothing that needs beans can run until setApplicationContext has
     * supplied the context.
     */
    public ConfigurationManager(IDatabaseManagerDao dbManager,
                                IDatabaseController dbController,
                                String homePath,
                                String nfoVersion,
                                List<String> pathList) {
        this.homePath = homePath;
        this.nfoVersion = nfoVersion;
        this.pathList = pathList;
        this.dbManager = dbManager;
        this.dbController = dbController;
    }

    @Override
    public String getHomePath() {
        return homePath;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast requires a configurable context because refreshContextAfterImport calls
        // refresh(); any other context type fails here with ClassCastException.
        this.context = (ConfigurableApplicationContext) applicationContext;
    }

    /**
     * Full startup sequence. It runs at startup and again inside refreshContextAfterImport after
     * every import. The database comes first because license, package, service and user setup all
     * read it, and the server starts only after node init and CoSS setup.
     */
    @Override
    public void initApp() {
        // Init database needed for all other services
        final DatabaseInitResult initResult = initDB();

        // init license service after db is created
        final ILicenseService licenseService = LicenseService.getInstance();
        // License init and the violation check run before package sync, on the freshly initialized
        // database.
        licenseService.init(context);
        licenseService.checkLicenseViolation();

        final IPackageService pkgService = getPackageService();
        // Synchronize packages in the db with the actual installed.
        final Set<Integer> installedModules = pkgService.synchronizeAllPackages();

        // remove inactive packages, i.e. older versions of the current version.
        pkgService.removeDeprecatedPackages();

        // A failed dependency check is only logged, so startup continues with possibly
        // inconsistent modules.
        try {
            // validate module dependencies to notice inconsistency between dataset and policy converter packages
            pkgService.validateModulesDependencies();
        } catch (final Exception e) {
            log.error("Module dependencies validation failed, some policy-converter pairs may be inconsistent", e);
        }

        // initialize services defaults
        final IServicesManager svcManager = getServicesManager();
        // add missing services
        svcManager.synchronizeServices();
        // A failure to upload default data sets is logged and skipped, for the same reason as
        // above.
        try {
            // add missing datasets defined by default
            svcManager.uploadDefaultDataSets();
        } catch (final Exception e) {
            log.error("Services default data sets upload failed", e);
        }

        final IUserService userService = getUserService();
        // set temporary default admin password if required
        userService.checkPasswordResetRequirement(initResult.isFirstStart());
        userService.configureSSO();

        // disable preview outputs
        getConfigService().disablePreviewOutputs();

        // initialize CoSS
        final IServerStaticConfig svrCfg = getServerStaticConfig();
        // Ports from the static config replace the CoSS defaults only when set; a null keeps the
        // default. Both ports are applied before the input service is started.
        final ICossConnection cossConnection = getCossConnection();
        final Integer pcePort = svrCfg.getConfigPort();
        if (pcePort != null) {
            log.debug("Overwrite PCE port: " + pcePort);
            cossConnection.setDefaultPcePort(pcePort);
        }
        final ICossInputService cossInputSvc = getCossInputService();
        final Integer ctrlPort = svrCfg.getControllerPort();
        if (ctrlPort != null) {
            log.debug("Overwrite controller listener port: " + ctrlPort);
            cossInputSvc.setPort(ctrlPort);
        }
        cossInputSvc.start();

        // OID group sync runs only when package sync reported module id 10103. A null result from
        // package sync skips it.
        if (installedModules != null && installedModules.contains(10103)) {
            getSnmpOidService().synchronizeGroups();
        }

        final INfoNodeService nodeService = getNfoNodeService();
        // must be before starting the server
        nodeService.init();

        // start server
        getServerService().startServerIfRequired();

        // Tasks are scheduled only after the server start call. The node task is scheduled last,
        // after nodeService.init() has already run.
        getTaskManager().scheduleAllTasks();

        nodeService.scheduleNodeTask();
    }

    /**
     * Builds lines of the form "- label: value" grouped under section titles. Items that fail or
     * are missing show "unavailable", "not available" or "none" rather than aborting, so one
     * broken service does not hide the rest of the preview.
     */
    @Override
    public String buildConfigPreview() {
        final StringBuilder out = new StringBuilder(PREV_LEN);

        // A missing node config still yields output: the label becomes "Node name" with value
        // "N/A", and the mode becomes "Unknown".
        final NfoNodeConfig nodeConfig = getNfoNodeService().getNfoNodeConfig("nfo_central");
        final NfoNodeMode mode = nodeConfig != null
                ? nodeConfig.getMode()
                : null;
        appendPreviewItem(out, mode == NfoNodeMode.PEER
                ? "Peer name"
                : "Node name", StringUtils.defaultIfBlank(nodeConfig != null
                ? nodeConfig.getName()
                : null, "N/A"));
        appendPreviewItem(out, "Mode", formatMode(mode));

        // Configuration and agents are loaded once because several items share them. A load
        // failure leaves null, which those items show as "unavailable".
        final Configuration configuration = loadPreviewDependency("configuration", () -> getConfigService().getConfiguration());
        final List<ConfigurableAgent> agents = loadPreviewDependency("updater agents", () -> getUpdaterService().getAllAgents());
        // Services are resolved once, before any section is written. A null result makes the
        // status "not available" and the watch lists "none".
        final ServiceDto mdtService = findService("mdt_service");
        final ServiceDto snmpService = findService("snmp_service");

        appendPreviewSection(out, "Inputs");
        appendPreviewItem(out, "Flow/IPFIX ports", configuration != null
                ? formatNetflowPorts(configuration.getNetflowPorts())
                : "unavailable");
        // The supplier form runs the lookup inside appendPreviewItem, so an exception from the
        // SNMP service becomes "unavailable" for this item only.
        appendPreviewItem(out, "SNMP traps", () -> formatTrapInputs(getSnmpService().getAllTraps()));
        appendPreviewItem(out, "Cloud inputs", agents != null
                ? formatCloudInputs(agents)
                : "unavailable");

        appendPreviewSection(out, "Output");
        appendPreviewItem(out, "Outputs", configuration != null
                ? formatOutputs(configuration.getLogServers())
                : "unavailable");

        appendPreviewSection(out, "Enabled modules");
        appendPreviewItem(out, "Packages/modules", () -> formatEnabledPackages(getPackageService().getAllPackages()));

        appendPreviewSection(out, "MDT service");
        appendPreviewItem(out, "Status", () -> formatServiceStatus(mdtService));
        appendPreviewItem(out, "Watch lists", () -> formatWatchLists(mdtService != null
                ? mdtService.getWatchLists()
                : null));

        appendPreviewSection(out, "SNMP service");
        appendPreviewItem(out, "Status", () -> formatServiceStatus(snmpService));
        appendPreviewItem(out, "Watch lists", () -> formatWatchLists(snmpService != null
                ? snmpService.getWatchLists()
                : null));
        appendPreviewItem(out, "Credential profiles", () -> formatSnmpCredentials(getSnmpService().getAllCredentials(true)));
        appendPreviewItem(out, "Traps", () -> formatSnmpTrapStats(getSnmpService().getAllTraps()));
        appendPreviewItem(out, "Auto-discovery", agents != null
                ? formatSnmpAutoDiscovery(agents)
                : "unavailable");

        // Trimming drops the trailing newline that the last item always leaves.
        final String preview = StringUtils.trimToEmpty(out.toString());
        if (preview.isEmpty()) {
            throw new IllegalStateException("Configuration preview is empty");
        }
        return preview;
    }

    /**
     * Writes a timestamped zip under homePath/conf-backup, records a NOTICE app-log entry that
     * names the file, and returns that entry. importDumpNoRefreshInternal also calls it to back up
     * the current state before overwriting.
     */
    @Override
    public ApplicationLogDto dumpConfig() throws IOException {
        final Path backupDir = Path.of(homePath, "conf-backup");
        if (Files.notExists(backupDir)) {
            IOUtils.createDirectories(backupDir, log);
        }
        // Fields are zero-padded local year, month, day, then hour, minute, second, for example
        // nfo_cfg_<yyyyMMdd>_<HHmmss>.zip.
        final Path backup = backupDir.resolve(String.format("nfo_cfg_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS.zip", new Date()));

        try (OutputStream out = Files.newOutputStream(backup)) {
            dump(out);
        }
        log.info("Configuration dump created: " + backup);

        final IApplicationLogService logService = getApplicationLogService();
        final ApplicationLogDto msg = new ControllerLogDto(LogLevel.NOTICE, logService.getMessage(
            "cfg.dump.complete",
            backup.toAbsolutePath().normalize().toString()));
        // If saving hits DataIntegrityViolationException, the message sequence is realigned
        // through the DAO and the save is retried once. A second failure propagates to the caller.
        try {
            logService.saveAppLog(msg);
        } catch (DataIntegrityViolationException e) {
            log.warn("Failed to save message to APP_LOG. Trying to restart nf2sl.message_seq and retry", e);
            getConfigurationDao().checkMessageSeqAfterPeerRestore();
            logService.saveAppLog(msg);
        }
        return msg;
    }

    /**
     * Closing the ZipOutputStream inside dump also closes the caller's stream, so the stream
     * cannot be written to after this returns.
     */
    @Override
    public void exportDump(OutputStream output) throws IOException {
        // config + db dump (hsqldb/data)
        dump(output);
    }

    /**
     * Applies a dump on a peer while keeping its own tables and truststores. Flags record how far
     * the steps got, so the catch and finally blocks undo only what is still pending. On success
     * the order is: back up files, script the local tables, extract the dump, restore the files,
     * start the database, run the overlay, record success, stop the database, and refresh.
     */
    @Override
    public void importDumpPreservingNodeConfig(InputStream input, String appliedTag) throws IOException {
        Path localRestoreScript = null;
        ImportDumpState importState = null;
        PeerLocalFilesBackup peerLocalFilesBackup = null;
        boolean peerLocalFilesRestored = false;
        boolean dbStartedForOverlay = false;
        boolean refreshDone = false;
        // Both values are captured before anything changes. serverWasRunning is used in finally to
        // restart the server if it was running at the start.
        final String peerUuid = getApplicationLogService().getNfoUUID();
        final boolean serverWasRunning = (getConnectionContext().getServerState() != ServerState.STOPPED);

        // The previous tag is used only in log lines; a lookup failure or a missing DAO just
        // leaves it null.
        String prevTag = null;
        try {
            final IConfigurationDao dao = getConfigurationDao();
            if (dao != null) {
                prevTag = dao.getPeerLastAppliedConfigTag(peerUuid);
            }
        } catch (final Exception e) {
            log.debug("Previous peer config tag lookup failed", e);
        }
        final long applyStartMs = System.currentTimeMillis();

        log.info("Peer config apply started: peer: "+ peerUuid + ", previous tag: " + prevTag + ", new  tag: " + appliedTag);
        try {
            // Backup peer-local files (truststores) before import/rollback.
            peerLocalFilesBackup = backupPeerLocalFiles();
            // Export peer-local tables to a temporary restore script and restore them after import.
            localRestoreScript = exportPeerLocalTablesRestoreScript();
            // Extract the incoming dump without refreshing the context yet.
            importState = importDumpNoRefreshInternal(input);
            // Restore peer-local files after extracting dump files from the incoming archive.
            restorePeerLocalFiles(peerLocalFilesBackup);
            // Marks the files as restored so the catch and finally blocks do not copy them again.
            peerLocalFilesRestored = true;

            // Start the DB temporarily to overlay peer-local tables on top of the imported config.
            log.info("Starting db temporarily for peer-local overlay restore");
            // importDumpNoRefreshInternal left the database stopped. It is started here on the
            // imported data so the script can delete rows and reinsert the peer's own.
            dbController.startDatabase();
            log.info("DB started, now applying peer-local overlay script");
            dbStartedForOverlay = true;
            restorePeerLocalTablesFromScript(localRestoreScript);
            // restorePeerLocalTablesFromScript has already deleted the temp files, so the variable
            // is cleared and the finally cleanup skips it.
            localRestoreScript = null;
            // The same DAO call that dumpConfig uses after an APP_LOG save conflict; it runs here
            // because APP_LOG rows were just reinserted.
            checkMessageSeqAfterPeerRestore();

            // The success row is written while the database is up and after the overlay, so the
            // DELETE in the restore script does not remove it.
            savePeerConfigApplyResult(appliedTag, true, null);

            // Stop DB again before the context refresh.
            dbController.stopDatabase();
            dbStartedForOverlay = false;

            // After refresh, refreshDone stops finally from starting the database again, since
            // initApp has already brought everything up.
            refreshContextAfterImport(importState);
            refreshDone = true;
            log.info("Peer config apply completed: new config tag: " + appliedTag + ", total (seconds): " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - applyStartMs));
        } catch (final IOException | RuntimeException e) {
            log.warn("Peer config apply failed: peer: " + peerUuid + ", previous tag: " + prevTag + ", new tag: " + appliedTag, e);
            if (!peerLocalFilesRestored) {
                restorePeerLocalFiles(peerLocalFilesBackup);
                peerLocalFilesRestored = true;
            }
            try {
                savePeerConfigApplyResult(appliedTag, false, e.toString());
            } catch (final Exception ex) {
                log.warn("Failed to save peer config apply result ", ex);
            }
            throw e;
        } finally {
            // Also covers Errors that skipped the catch block, so the saved truststores are put
            // back on every exit path.
            if (!peerLocalFilesRestored) {
                restorePeerLocalFiles(peerLocalFilesBackup);
                peerLocalFilesRestored = true;
            }
            cleanupPeerLocalFilesBackup(peerLocalFilesBackup);
            cleanupPeerLocalRestoreTemp(localRestoreScript);
            // Still true only when a failure happened between starting the database for the
            // overlay and stopping it.
            if (dbStartedForOverlay) {
                try {
                    log.info("Stopping temporary DB after failed peer-local overlay restore");
                    dbController.stopDatabase();
                    dbStartedForOverlay = false;
                } catch (final Exception e) {
                    log.warn("Failed to stop DB after failed peer config apply", e);
                }
            }
            // Without a completed refresh, the database may be left stopped by the import. It is
            // started again, and the server is restarted if it was running at the start. The
            // context itself is not refreshed on this path.
            if (!refreshDone) {
                try {
                    log.info("Starting DB back after failed peer config apply");
                    dbController.startDatabase();
                    if (serverWasRunning && getConnectionContext().getServerState() == ServerState.STOPPED) {
                        getServerService().start();
                    }
                } catch (final Exception e) {
                    log.warn("Failed to restore DB after failed peer config apply", e);
                }
            }
        }
    }

    // TODO: consolidate and centralize functionality of the temp directory management
    private Path exportPeerLocalTablesRestoreScript() throws IOException {
        // Both files live in one fresh temp directory, and cleanupPeerLocalRestoreTemp later
        // removes them through the local script's parent directory.
        final Path tempDir = Files.createTempDirectory("nfo-peer-local-");
        final Path fullScript = tempDir.resolve("full-db-script.sql");
        final Path localScript = tempDir.resolve("peer-local-restore.sql");

        // On any failure the partial files are removed and the original Throwable is rethrown; on
        // success the caller owns the returned path.
        try {
            dbManager.scriptDatabase(fullScript.toAbsolutePath().normalize().toString());
            buildPeerLocalRestoreScript(fullScript, localScript);
        } catch (final Throwable t) {
            cleanupPeerLocalRestoreTemp(localScript);
            throw t;
        }

        return localScript;
    }

    /**
     * Reads the full database script line by line and tracks whether the current schema is NF2SL.
     * It keeps the raw INSERT lines for preserved tables, then writes the output in this order:
     * one UPDATE, the DELETEs, then the schema-qualified INSERTs.
     */
    private void buildPeerLocalRestoreScript(final Path fullScript, final Path localScript) throws IOException {
        final Set<String> localTables = new HashSet<>();
        for (final String table : PEER_PRESERVED_TABLES) {
            if (StringUtils.isNotBlank(table)) {
                localTables.add(table.toUpperCase(Locale.ROOT));
            }
        }
        final List<String> inserts = new ArrayList<>();
        boolean inNf2slSchema = false;

        try (final BufferedReader br = Files.newBufferedReader(fullScript)) {
            String line;
            while ((line = br.readLine()) != null) {
                String curLine = line.trim();
                // Dump lines may end with ';'. Normalize to avoid breaking schema tracking.
                if (curLine.endsWith(";")) {
                    curLine = curLine.substring(0, curLine.length() - 1).trim();
                }
                final String curLineUp = curLine.toUpperCase(Locale.ROOT);

                // The current schema is set by name only (e.g. "SET SCHEMA NF2SL"), possibly quoted.
                if (curLineUp.equals(NF2SL_SCHEMA_LINE) || curLineUp.equals("SET SCHEMA \"" + SCHEMA + "\"")) {
                    inNf2slSchema = true;
                    continue;
                }

                // Any other SET SCHEMA <otherSchema> switches out of our schema.
                if (curLineUp.startsWith("SET SCHEMA ")) {
                    inNf2slSchema = false;
                    continue;
                }

                // Capture only INSERTs that are effectively inside the NF2SL schema scope.
                if (inNf2slSchema && line.startsWith("INSERT INTO ")) {
                    final String tableName = extractInsertedTableName(line);
                    if (tableName != null && localTables.contains(tableName)) {
                        inserts.add(line);
                    }
                }
            }
        }

        // An empty result is only logged; the script still holds all the DELETEs, so applying it
        // leaves the preserved tables empty.
        if (inserts.isEmpty()) {
            log.warn("Peer local restore script is empty. No INSERTs found for tables: " + PEER_PRESERVED_TABLES);
        }

        try (final BufferedWriter bw = Files.newBufferedWriter(localScript)) {
            // Nullify DATA_SET references to USER first, so the local users can be removed.
            if (PEER_PRESERVED_TABLES.contains("USER")) {
                bw.write("UPDATE NF2SL.DATA_SET SET USER_ID = NULL;");
                bw.newLine();
            }

            // Ensure preserved local tables don't keep duplicate rows after restore apply (and safe re-apply).
            final List<String> deleteTables = new ArrayList<>();
            deleteTables.addAll(PEER_CLEARED_TABLES);
            deleteTables.addAll(PEER_PRESERVED_TABLES);
            // Reverse deletion order
            Collections.reverse(deleteTables);
            for (final String table : deleteTables) {
                if (StringUtils.isBlank(table)) {
                    continue;
                }
                final String t = table.trim().toUpperCase(Locale.ROOT);
                bw.write("DELETE FROM " + SCHEMA + '.' + t + ';');
                bw.newLine();
            }
            // Rewrite local table inserts to be schema-qualified so the restore script does not depend
            // on the currently selected schema.
            for (final String insert : inserts) {
                // A missing trailing semicolon is added, so each statement stands alone on its own
                // line.
                String stmt = rewriteInsertToQualifiedNf2sl(insert);
                stmt = stmt.trim();
                if (!stmt.endsWith(";")) {
                    stmt = stmt + ';';
                }
                bw.write(stmt);
                bw.newLine();
            }
        }
        log.info("Peer local restore script created: " + localScript
            + ", preservedTables: [" + PEER_PRESERVED_TABLES + "]"
            + ", clearedTables: [" + PEER_CLEARED_TABLES + "]"
            + ", inserts (size): " + inserts.size());
    }

    /**
     * Returns the line unchanged when it lacks the prefix, has no space after the table name, has
     * an empty name, or already contains a dot. This keeps names such as NF2SL.APP_LOG from being
     * qualified twice.
     */
    private String rewriteInsertToQualifiedNf2sl(final String insertLine) {
        // Input example:  INSERT INTO "APP_LOG" VALUES(...)
        // Output example: INSERT INTO NF2SL."APP_LOG" VALUES(...)
        final String prefix = "INSERT INTO ";
        if (insertLine == null || !insertLine.startsWith(prefix)) {
            return insertLine;
        }
        final int tableStart = prefix.length();
        final int tableEnd = insertLine.indexOf(' ', tableStart);
        if (tableEnd < 0) {
            return insertLine;
        }
        final String tableName = insertLine.substring(tableStart, tableEnd).trim();
        if (tableName.isEmpty()) {
            return insertLine;
        }
        // Already schema-qualified
        if (tableName.indexOf('.') >= 0) {
            return insertLine;
        }
        return prefix + SCHEMA + '.' + tableName + insertLine.substring(tableEnd);
    }

    /**
     * Trace: for INSERT INTO "NF2SL"."APP_LOG" VALUES(...), the token up to the first space is
     * "NF2SL"."APP_LOG". The part after the first dot is "APP_LOG", and stripping the quotes and
     * upper-casing gives APP_LOG, which is then looked up in the preserved set.
     */
    private String extractInsertedTableName(final String insertLine) {
        // Examples:
        //  INSERT INTO "APP_LOG" VALUES(...)
        //  INSERT INTO NF2SL.APP_LOG VALUES(...)
        //  INSERT INTO "NF2SL"."APP_LOG" VALUES(...)
        final String prefix = "INSERT INTO ";
        if (insertLine == null) {
            return null;
        }
        final String line = insertLine.trim();
        if (!line.startsWith(prefix)) {
            return null;
        }

        final int start = prefix.length();
        final int end = line.indexOf(' ', start);
        if (end < 0) {
            return null;
        }

        String token = line.substring(start, end).trim();

        // If schema-qualified, keep only the part after the first dot.
        final int dot = token.indexOf('.');
        if (dot >= 0) {
            token = token.substring(dot + 1);
        }

        // Strip surrounding quotes if present.
        if (token.startsWith("\"") && token.endsWith("\"") && token.length() >= 2) {
            token = token.substring(1, token.length() - 1);
        }

        return token.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Runs the script, then deletes the temp files whether it succeeded or not. A failure from
     * runScript propagates to the peer import's catch block.
     */
    private void restorePeerLocalTablesFromScript(final Path localRestoreScript) {
        if (localRestoreScript == null) {
            return;
        }

        try {
            dbManager.runScript(localRestoreScript.toAbsolutePath().normalize().toString());
            log.info("Peer local tables restored from script: " + localRestoreScript);
        } finally {
            cleanupPeerLocalRestoreTemp(localRestoreScript);
        }
    }

    private void checkMessageSeqAfterPeerRestore() {
        getConfigurationDao().checkMessageSeqAfterPeerRestore();
    }

    /**
     * Removes only the two known file names and then the directory. A directory that still holds
     * other entries makes deleteIfExists throw, and that is logged at debug level only.
     */
    private void cleanupPeerLocalRestoreTemp(final Path localRestoreScript) {
        if (localRestoreScript == null) {
            return;
        }

        try {
            Files.deleteIfExists(localRestoreScript);
            final Path tempDir = localRestoreScript.getParent();
            if (tempDir != null) {
                Files.deleteIfExists(tempDir.resolve("full-db-script.sql"));
                Files.deleteIfExists(tempDir);
            }
        } catch (final Exception e) {
            log.debug("Peer local restore temp cleanup failed", e);
        }
    }

    /**
     * Copies each existing peer-local file into a temp folder, using a flat name with '/' replaced
     * by '_' (tomcat/data/nfo_central_truststore.jks becomes
     * tomcat_data_nfo_central_truststore.jks). Missing files are left out of the map and so are
     * not restored later. Any exception returns null, which makes restore and cleanup do nothing
     * while the import goes on.
     */
    private PeerLocalFilesBackup backupPeerLocalFiles() {
        try {
            final Path dir = Files.createTempDirectory("nfo-peer-local-files-");
            final Map<Path, Path> files = new HashMap<>();

            for (final String rel : PEER_LOCAL_FILES) {
                final Path src = Path.of(homePath, rel).toAbsolutePath().normalize();
                if (!Files.isRegularFile(src)) {
                    continue;
                }
                final Path dst = dir.resolve(rel.replace('/', '_'));
                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                files.put(src, dst);
            }
            return new PeerLocalFilesBackup(dir, files);
        } catch (final Exception e) {
            log.warn("Failed to backup local files", e);
            return null;
        }
    }

    /**
     * Each file is copied back on its own, so one failure is logged and does not stop the others.
     * The parent directory is created first in case it is absent.
     */
    private void restorePeerLocalFiles(final PeerLocalFilesBackup backup) {
        if (backup == null || backup.files() == null || backup.files().isEmpty()) {
            return;
        }

        for (final Map.Entry<Path, Path> e : backup.files().entrySet()) {
            try {
                final Path target = e.getKey();
                final Path source = e.getValue();
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (final Exception ex) {
                log.warn("Failed to restore local file: " + e.getKey(), ex);
            }
        }
    }

    private void cleanupPeerLocalFilesBackup(final PeerLocalFilesBackup backup) {
        if (backup == null) {
            return;
        }
        try {
            FileSystemUtils.deleteRecursively(backup.tmpDir());
        } catch (final Exception e) {
            log.debug("local files backup cleanup failed", e);
        }
    }

    /**
     * tmpDir is deleted by cleanupPeerLocalFilesBackup; files maps each absolute original path to
     * its saved copy.
     */
    private record PeerLocalFilesBackup(Path tmpDir, Map<Path, Path> files) {
    }

    /**
     * backupMsg is saved to the app log only after the refresh, when the database is up again.
     * serverStoppedTime is non-null only if the import stopped the server, and it is used to date
     * the stop message.
     */
    private record ImportDumpState(ApplicationLogDto backupMsg, Date serverStoppedTime) {
    }

    /**
     * Unlike Supplier, this lets preview lookups throw checked exceptions; appendPreviewItem
     * catches them.
     */
    @FunctionalInterface
    private interface PreviewSupplier {
        String get() throws Exception;
    }

    /**
     * Returns null when the bean cannot be resolved. savePeerConfigApplyResult and the
     * previous-tag lookup check for that null.
     */
    private IConfigurationDao getConfigurationDao() {
        try {
            return context.getBean(IConfigurationDao.class);
        } catch (final Exception e) {
            log.warn("IConfigurationDao is not available", e);
            return null;
        }
    }

    /**
     * A null or empty tag records nothing. Every failure, including a stopped database, is logged
     * and never thrown, so callers can use this in error paths.
     */
    private void savePeerConfigApplyResult(final String tag, final boolean success, final String message) {
        if (StringUtils.isEmpty(tag)) {
            return;
        }
        try {
            final IConfigurationDao dao = getConfigurationDao();
            if (dao == null) {
                return;
            }
            final NfoPeerConfigApplyLogDto dto = new NfoPeerConfigApplyLogDto();
            dto.setPeerUuid(getApplicationLogService().getNfoUUID());
            dto.setConfigTag(tag);
            dto.setAppliedDate(new Date());
            dto.setSuccess(success);
            dto.setMessage(message);
            dao.savePeerConfigApplyLog(dto);
            log.info("Peer config apply result saved: tag=" + tag + ", success=" + success);
        } catch (final Exception e) {
            log.warn("Peer config apply result save failed", e);
        }
    }

    /**
     * Leaves the database stopped and the context stale on success; the caller must refresh it or
     * start the database again. The version check runs before the backup dump, so a mismatched
     * archive changes nothing. The backup is taken while the database still runs because dump
     * copies it. The temp folder is removed on every path.
     */
    private ImportDumpState importDumpNoRefreshInternal(final InputStream input) throws IOException {
        Date serverStoppedTime = null;
        // Create tmp folder and unzip the received file into it
        final Path dest = Files.createTempDirectory("nfo-config-");
        try {
            unzip(input, dest.toFile());
            log.info("Unzip dump: " + dest);
            // Check NFO version
            checkNfoVersion(dest);
            // Back up the current configuration before applying the imported one
            final ApplicationLogDto backupMsg = dumpConfig();
            // Stop the server to release DB connections
            if (getConnectionContext().getServerState() != ServerState.STOPPED) {
                getServerService().stop();
                // The stop time is kept so the stop message can be logged with the right time once
                // the database is back after the refresh.
                serverStoppedTime = new Date();
            }
            // Reconfigure/restart database
            dbController.stopDatabase();
            // Copy files back
            PathUtils.copyDirectory(dest.resolve(ROOT), Path.of(homePath), StandardCopyOption.REPLACE_EXISTING);
            log.info("NFO config dump extracted");
            // Copy NFI Updater
            final Path edfnSrc = dest.resolve(EDFN_ROOT);
            if (Files.isDirectory(edfnSrc)) {
                // Just in case check that the local instance contains such directory
                final Path edfnDst = Path.of(homePath, "../" + EDFN_ROOT);
                if (Files.isDirectory(edfnDst)) {
                    PathUtils.copyDirectory(edfnSrc, edfnDst, StandardCopyOption.REPLACE_EXISTING);
                    log.info("EDFN config dump extracted");
                }
            }
            return new ImportDumpState(backupMsg, serverStoppedTime);
        } catch (final Throwable t) {
            log.error("Configuration dump import failed", t);
            // A rethrown Throwable from the try keeps the method signature at IOException by
            // Java's precise-rethrow rule.
            throw t;
        } finally {
            FileSystemUtils.deleteRecursively(dest.toFile());
        }
    }

    /**
     * refresh() rebuilds the beans on the imported files, then initApp runs the full startup
     * again. Log entries are written last because they need the restarted database: the backup
     * notice, the stop message dated to the stop time when there is one, and the applied notice.
     */
    private void refreshContextAfterImport(final ImportDumpState state) {
        log.info("Refreshing application context. " + context);
        context.refresh();
        // invoke the refresh hooks explicitly
        try {
            SpringUtils.onRefresh(context);
        } catch (final Exception e) {
            log.warn("onRefresh failed", e);
        }

        // License state is invalidated before initApp, which runs LicenseService init again on the
        // new context.
        LicenseManager.getInstance().invalidate();
        initApp();

        final IApplicationLogService logSvc = getApplicationLogService();
        logSvc.saveAppLog(state.backupMsg);
        if (state.serverStoppedTime != null) {
            final ApplicationLogDto svrStopMsg = new ControllerLogDto(LogLevel.INFO, logSvc.getMessage("srv.stop"));
            svrStopMsg.setDate(state.serverStoppedTime);
            logSvc.saveAppLog(svrStopMsg);
        }
        logSvc.saveCtrlLog(LogLevel.NOTICE, "cfg.dump.applied");
    }

    @Override
    public void importDump(final InputStream input) throws IOException {
        log.info("Importing configuration...");

        final boolean serverWasRunning = (getConnectionContext().getServerState() != ServerState.STOPPED);

        ImportDumpState state = null;
        try {
            state = importDumpNoRefreshInternal(input);
            refreshContextAfterImport(state);
        } catch (final Throwable t) {
            log.error("Configuration dump import failed", t);
            try {
                dbController.startDatabase();
            } catch (final Exception e) {
                log.warn("Failed to restore DB after failed configuration import", e);
            }
            throw t;
        } finally {
            // Start the server again if it was running before the import but is stopped now
            if (serverWasRunning && getConnectionContext().getServerState() == ServerState.STOPPED) {
                // start NFO server (may throw exception if it already running)
                getServerService().start();
            }
        }
    }

    @Override
    protected boolean excludeDir(final File dir) {
        // Do not back up any "bak" or "backup" dirs
        return "bak".equals(dir.getName()) || "backup".equals(dir.getName());
    }

    @Override
    protected boolean excludeFile(final File file) {
        // Do not back up the updater keystore and truststore
        return file.getPath().endsWith(EDFN_ROOT + "conf/.updater_keystore")
            || file.getPath().endsWith(EDFN_ROOT + "conf/.updater_truststore");
    }

    /**
     * Extracts file entries only. Directory entries are skipped, and FileUtils.copyToFile creates
     * the parent folders. An entry whose canonical path leaves dest, such as "../x", is logged and
     * skipped. destPath ends with a separator so that a sibling folder such as dest-other does not
     * pass the prefix test. closeEntry runs in finally for every entry, including skipped ones.
     */
    private void unzip(final InputStream input, final File dest) throws IOException {
        final String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null; ) {
                try {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    final File target = new File(dest, entry.getName());
                    // Skip entries that would be extracted outside of the destination directory
                    if (!target.getCanonicalPath().startsWith(destPath)) {
                        log.warn("Skipping zip entry outside of the destination directory: " + entry.getName());
                        continue;
                    }
                    FileUtils.copyToFile(zipIn, target);
                } finally {
                    zipIn.closeEntry();
                }
            }
        }
    }

    /**
     * The release file from the archive is trimmed and must equal nfoVersion exactly. A missing or
     * unreadable file raises VersionException with the "unknown version" message instead of the
     * IOException.
     */
    private void checkNfoVersion(final Path destDir) {
        try {
            final String version = PathUtils.readString(destDir.resolve(ROOT + "server/etc/nfi-release"),
                    StandardCharsets.ISO_8859_1);
            log.info("NFO version to import: " + version);
            if (!Objects.equals(StringUtils.trimToEmpty(version), nfoVersion)) {
                throw new VersionException("Different NFO versions, configuration cannot be applied");
            }
        } catch (final IOException e) {
            throw new VersionException("Unknown NFO configuration version");
        }
    }

    /**
     * Copies the database to a temp folder and zips it under flowintegrator/hsqldb/data/, then
     * adds each pathList entry. For example, conf is stored as flowintegrator/conf, and
     * ../nfi-updater/conf is cut at index 3 to nfi-updater/conf. Paths that do not exist are
     * skipped silently. The temp copy is removed in finally.
     */
    private void dump(final OutputStream output) throws IOException {
        final Path dbTmtDir = Files.createTempDirectory("nfo-db-");
        try {
            // create tmp and copy db to it
            dbManager.copyDatabase(dbTmtDir.toString() + File.separatorChar);

            // use 8k buffer for file copy
            final byte[] buffer = new byte[8192];

            // Zip files and dirs
            //noinspection resource
            try (final ZipOutputStream zipOut = new ZipOutputStream(output)) {
                zipDir(zipOut, buffer, dbTmtDir.toFile(), ROOT + "hsqldb/data/");
                for (final String path : pathList) {
                    final File f = new File(homePath, path);

                    // for the path from external directory, remove "../" prefix,
                    // so /opt/nf2sl/nfi-updater/conf will be scanned to nfi-updater/conf/
                    final int edfnRootIndex = path.indexOf(EDFN_ROOT);
                    final String zipEntryName = edfnRootIndex < 0 ? ROOT + path : path.substring(edfnRootIndex);
                    if (f.isFile()) {
                        zipFile(zipOut, buffer, f, zipEntryName);
                    } else if (f.isDirectory()) {
                        zipDir(zipOut, buffer, f, zipEntryName);
                    }
                }
            }
        } finally {
            // clean up
            FileSystemUtils.deleteRecursively(dbTmtDir);
        }
    }

    /**
     * A blank line separates sections. Because the node items are always written first, every
     * section here gets one.
     */
    private void appendPreviewSection(final StringBuilder out, final String title) {
        if (!out.isEmpty()) {
            out.append('\n');
        }
        out.append(title).append('\n');
    }

    /**
     * A blank value prints as "none", so no line ends with an empty value.
     */
    private void appendPreviewItem(final StringBuilder out, final String label, final String value) {
        out.append("- ").append(label).append(": ").append(StringUtils.defaultIfBlank(value, "none")).append('\n');
    }

    /**
     * The supplier's result is trimmed and blank becomes "none". Any exception becomes
     * "unavailable", with a warning that names the label.
     */
    private void appendPreviewItem(final StringBuilder out, final String label, final PreviewSupplier supplier) {
        try {
            appendPreviewItem(out, label, StringUtils.defaultIfBlank(StringUtils.trimToNull(supplier.get()), "none"));
        } catch (final Exception e) {
            log.warn("Failed to build configuration preview item: " + label, e);
            appendPreviewItem(out, label, "unavailable");
        }
    }

    /**
     * Supplier cannot throw checked exceptions, so only runtime failures reach here; they turn
     * into null, which the callers show as "unavailable".
     */
    private <T> T loadPreviewDependency(final String label, final Supplier<T> loader) {
        try {
            return loader.get();
        } catch (final Exception e) {
            log.warn("Failed to load configuration preview dependency: " + label, e);
            return null;
        }
    }

    /**
     * The three known modes have fixed labels. Any other constant is lower-cased and then
     * capitalized, so a name like SOME_MODE shows as "Some_mode".
     */
    private String formatMode(final NfoNodeMode mode) {
        if (mode == null) {
            return "Unknown";
        }
        return switch (mode) {
            case CENTRAL -> "Central";
            case PEER -> "Peer";
            case STANDALONE -> "Standalone";
            default -> StringUtils.capitalize(mode.name().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Ports are sorted and de-duplicated within each group. Enabled 9995 and 2055 with disabled
     * 4739 gives "enabled 2055, 9995; disabled 4739". A port that is listed both enabled and
     * disabled appears in both groups.
     */
    private String formatNetflowPorts(final List<NetflowPort> ports) {
        if (CollectionUtils.isEmpty(ports)) {
            return "none";
        }
        final SortedSet<Integer> enabled = new TreeSet<>();
        final SortedSet<Integer> disabled = new TreeSet<>();
        for (final NetflowPort port : ports) {
            if (port.isEnabled()) {
                enabled.add(port.getPort());
            } else {
                disabled.add(port.getPort());
            }
        }
        final List<String> enabledPorts = enabled.stream().map(String::valueOf).toList();
        final List<String> disabledPorts = disabled.stream().map(String::valueOf).toList();
        return formatEnabledDisabled(enabledPorts, disabledPorts);
    }

    /**
     * Same grouping as for flow ports, applied to the trap listener ports.
     */
    private String formatTrapInputs(final List<SnmpTrap> traps) {
        if (CollectionUtils.isEmpty(traps)) {
            return "none";
        }
        final SortedSet<Integer> enabled = new TreeSet<>();
        final SortedSet<Integer> disabled = new TreeSet<>();
        for (final SnmpTrap trap : traps) {
            if (trap.isEnabled()) {
                enabled.add(trap.getPort());
            } else {
                disabled.add(trap.getPort());
            }
        }
        final List<String> enabledPorts = enabled.stream().map(String::valueOf).toList();
        final List<String> disabledPorts = disabled.stream().map(String::valueOf).toList();
        return formatEnabledDisabled(enabledPorts, disabledPorts);
    }

    /**
     * Lists enabled agents whose names match a cloud keyword, and prefers top-level ones (null
     * parent id). For example, an enabled parent "AWS" with an enabled child "AWS VPC logs" shows
     * only "AWS"; if the parent is disabled, the child's name is shown. The case-insensitive set
     * keeps only the first of "aws" and "AWS".
     */
    private String formatCloudInputs(final List<ConfigurableAgent> agents) {
        if (CollectionUtils.isEmpty(agents)) {
            return "none";
        }
        final SortedSet<String> topLevelNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final SortedSet<String> fallbackNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final ConfigurableAgent agent : agents) {
            if (agent == null || !agent.isEnabled()) {
                continue;
            }
            final String name = StringUtils.trimToNull(agent.getName());
            if (name == null || !isCloudInput(name)) {
                continue;
            }
            fallbackNames.add(name);
            if (agent.getParentId() == null) {
                topLevelNames.add(name);
            }
        }
        final SortedSet<String> names = topLevelNames.isEmpty()
                ? fallbackNames
                : topLevelNames;
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    /**
     * Case-insensitive substring test: "Azure NSG logs" matches on both azure and nsg, and any
     * name containing "cloud" matches.
     */
    private boolean isCloudInput(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("aws")
                || lower.contains("azure")
                || lower.contains("gcp")
                || lower.contains("google cloud")
                || lower.contains("oci")
                || lower.contains("oracle cloud")
                || lower.contains("cloud")
                || lower.contains("vpc")
                || lower.contains("vcn")
                || lower.contains("nsg");
    }

    /**
     * Lists keep the order given and any duplicate names; null entries are skipped.
     */
    private String formatOutputs(final List<LogServerDto> outputs) {
        if (CollectionUtils.isEmpty(outputs)) {
            return "none";
        }
        final List<String> enabled = new ArrayList<>();
        final List<String> disabled = new ArrayList<>();
        for (final LogServerDto out : outputs) {
            if (out == null) {
                continue;
            }
            final String name = buildOutputName(out);
            if (out.isEnabled()) {
                enabled.add(name);
            } else {
                disabled.add(name);
            }
        }
        return formatEnabledDisabled(enabled, disabled);
    }

    /**
     * The name falls back to the type's text, then to "Output". For server-type outputs, a
     * non-blank destination from ConfigurationService is added in parentheses after the name.
     */
    private String buildOutputName(final LogServerDto out) {
        if (out == null) {
            return "Output";
        }
        final LogServerType type = LogServerType.getById(out.getServerType());
        final String name = StringUtils.defaultIfBlank(out.getName(), type != null
                ? type.toString()
                : "Output");
        if (type != null && type.isServerOutput()) {
            final String destination = ConfigurationService.formatDestinationString(out);
            if (StringUtils.isNotBlank(destination)) {
                return name + " (" + destination + ')';
            }
        }
        return name;
    }

    /**
     * Only packages whose status equals 1 are listed, sorted case-insensitively. The file name is
     * used when the package name is blank.
     */
    private String formatEnabledPackages(final List<PackageDto> packages) {
        if (CollectionUtils.isEmpty(packages)) {
            return "none";
        }
        final SortedSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final PackageDto pkg : packages) {
            if (pkg.getStatus() != 1) {
                continue;
            }
            final String name = StringUtils.defaultIfBlank(pkg.getName(), pkg.getFileName());
            if (StringUtils.isNotBlank(name)) {
                names.add(name);
            }
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    /**
     * Lookup failures become null so that preview building never stops on a missing service.
     */
    private ServiceDto findService(final String internalName) {
        if (StringUtils.isBlank(internalName)) {
            return null;
        }
        try {
            return getServicesManager().getService(internalName);
        } catch (final Exception e) {
            log.warn("Failed to resolve service for preview: " + internalName, e);
            return null;
        }
    }

    /**
     * A service counts as enabled when at least one of its watch lists is enabled; no watch lists
     * means "disabled".
     */
    private String formatServiceStatus(final ServiceDto svc) {
        if (svc == null) {
            return "not available";
        }
        final List<WatchListDto> watchLists = svc.getWatchLists();
        if (CollectionUtils.isEmpty(watchLists)) {
            return "disabled";
        }
        return (watchLists.stream().anyMatch(WatchListDto::isEnabled))
                ? "enabled"
                : "disabled";
    }

    /**
     * Each entry is name=record count, with "WL <id>" when the name is blank. For example, enabled
     * "Blocklist" with 12 records and disabled "Test" with 0 give "enabled Blocklist=12; disabled
     * Test=0".
     */
    private String formatWatchLists(final List<WatchListDto> watchLists) {
        if (CollectionUtils.isEmpty(watchLists)) {
            return "none";
        }
        final List<String> enabled = new ArrayList<>();
        final List<String> disabled = new ArrayList<>();
        for (final WatchListDto wl : watchLists) {
            final String name = StringUtils.defaultIfBlank(wl.getName(), "WL " + wl.getId());
            final String entry = name + '=' + countRecords(wl.getDataSet());
            if (wl.isEnabled()) {
                enabled.add(entry);
            } else {
                disabled.add(entry);
            }
        }
        return formatEnabledDisabled(enabled, disabled);
    }

    /**
     * A positive total wins; otherwise the size of the loaded records is used. For example, a
     * total of 0 with 3 loaded records gives 3, and null records give 0.
     */
    private long countRecords(final DataSetDto ds) {
        if (ds == null) {
            return 0;
        }
        final long total = ds.getTotal();
        if (total > 0) {
            return total;
        }
        return CollectionUtils.isEmpty(ds.getDataRecords())
                ? 0
                : ds.getDataRecords().size();
    }

    /**
     * Versions 2, 2 and 3 give "3 total; versions: v2c, v3; v3 present: yes". The count covers
     * every profile, while the versions are de-duplicated.
     */
    private String formatSnmpCredentials(final List<SnmpCredentials> credentials) {
        if (CollectionUtils.isEmpty(credentials)) {
            return "none";
        }
        boolean hasV3 = false;
        final SortedSet<String> versions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final SnmpCredentials cred : credentials) {
            versions.add(formatSnmpVersion(cred.getVersion()));
            hasV3 = hasV3 || (cred.getVersion() == 3);
        }
        return credentials.size() + " total; versions: " + String.join(", ", versions) + "; v3 present: " + (hasV3
                ? "yes"
                : "no");
    }

    /**
     * Values other than 1 to 3 print as "v" followed by the number, for example 0 prints as v0.
     */
    private String formatSnmpVersion(final byte version) {
        return switch (version) {
            case 1 -> "v1";
            case 2 -> "v2c";
            case 3 -> "v3";
            default -> "v" + version;
        };
    }

    /**
     * The count covers trap entries while ports are de-duplicated, so two enabled traps on port
     * 162 give "2 enabled / 2 total (ports: 162)". The port part is left out when none are
     * enabled.
     */
    private String formatSnmpTrapStats(final List<SnmpTrap> traps) {
        if (CollectionUtils.isEmpty(traps)) {
            return "none";
        }
        final long enabledCount = traps.stream().filter(SnmpTrap::isEnabled).count();
        final SortedSet<Integer> enabledPorts = traps.stream()
                .filter(SnmpTrap::isEnabled)
                .map(SnmpTrap::getPort)
                .collect(TreeSet::new, TreeSet::add, TreeSet::addAll);
        final String ports = enabledPorts.isEmpty()
                ? ""
                : " (ports: " + enabledPorts.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ')';
        return enabledCount + " enabled / " + traps.size() + " total" + ports;
    }

    /**
     * The preview takes the auto-discovery state from the first agent whose id is 100; with no
     * such agent it shows "unavailable".
     */
    private String formatSnmpAutoDiscovery(final List<ConfigurableAgent> agents) {
        if (CollectionUtils.isEmpty(agents)) {
            return "unavailable";
        }
        for (final ConfigurableAgent agent : agents) {
            if (agent != null && agent.getId() == 100) {
                return formatAgent(agent);
            }
        }
        return "unavailable";
    }

    /**
     * The status is appended in parentheses only when it is present and not valid, for example
     * "enabled (<status>)".
     */
    private String formatAgent(final ConfigurableAgent agent) {
        if (agent == null) {
            return "unavailable";
        }
        final StringBuilder out = new StringBuilder(agent.isEnabled()
                ? "enabled"
                : "disabled");
        if (agent.getStatus() != null && !agent.getStatus().isValid()) {
            out.append(" (").append(agent.getStatus()).append(')');
        }
        return out.toString();
    }

    /**
     * Each group is written only when it is non-empty, joined by "; ". Enabled [a, b] with
     * disabled [] gives "enabled a, b", and both empty gives "none".
     */
    private String formatEnabledDisabled(final List<String> enabled, final List<String> disabled) {
        if (CollectionUtils.isEmpty(enabled) && CollectionUtils.isEmpty(disabled)) {
            return "none";
        }
        final StringBuilder out = new StringBuilder();
        if (CollectionUtils.isNotEmpty(enabled)) {
            out.append("enabled ").append(String.join(", ", enabled));
        }
        if (CollectionUtils.isNotEmpty(disabled)) {
            if (!out.isEmpty()) {
                out.append("; ");
            }
            out.append("disabled ").append(String.join(", ", disabled));
        }
        return out.toString();
    }

    /**
     * Initializes database.
     *
     * @return initialization DTO that contains information about data creation.
     */
    private DatabaseInitResult initDB() {
        final IDatabaseManager dbMng = getDbManager();
        // Makes one retry after a failure; if the retry also fails, the exception propagates and
        // initApp stops.
        try {
            return dbMng.initDB();
        } catch (final Exception e) {
            log.warn("DB init failed, try again", e);
            return dbMng.initDB();
        }
    }

    /**
     * @return ApplicationLogService, needed to log actions
     */
    private IApplicationLogService getApplicationLogService() {
        return context.getBean(IApplicationLogService.class);
    }

    /**
     * Like the other getters, this resolves the bean from the context on each call, so results
     * follow a refresh. A missing bean throws from getBean.
     */
    private ICossConnection getCossConnection() {
        return context.getBean(ICossConnection.class);
    }

    private ICossInputService getCossInputService() {
        return context.getBean(ICossInputService.class);
    }

    private IPackageService getPackageService() {
        return context.getBean(IPackageService.class);
    }

    private IServicesManager getServicesManager() {
        return context.getBean(IServicesManager.class);
    }

    /**
     * @return DatabaseManager.
     */
    private IDatabaseManager getDbManager() {
        // Service bean used only by initDB, separate from the dbManager DAO field.
        return context.getBean(IDatabaseManager.class);
    }

    private IUserService getUserService() {
        return context.getBean(IUserService.class);
    }

    private IServerService getServerService() {
        return context.getBean(IServerService.class);
    }

    private ITaskManager getTaskManager() {
        return context.getBean(ITaskManager.class);
    }

    private IServerStaticConfig getServerStaticConfig() {
        return context.getBean(IServerStaticConfig.class);
    }

    private IConfigurationService getConfigService() {
        return context.getBean(IConfigurationService.class);
    }

    private IConnectionContext getConnectionContext() {
        return context.getBean(IConnectionContext.class);
    }

    private INfoNodeService getNfoNodeService() {
        return context.getBean(INfoNodeService.class);
    }

    private ISnmpOidService getSnmpOidService() {
        return context.getBean(ISnmpOidService.class);
    }

    private ISnmpService getSnmpService() {
        return context.getBean(ISnmpService.class);
    }

    private IUpdaterService getUpdaterService() {
        return context.getBean(IUpdaterService.class);
    }

}
