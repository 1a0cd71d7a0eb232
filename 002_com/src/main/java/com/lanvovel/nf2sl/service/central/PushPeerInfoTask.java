/*
 * Builds a status snapshot of this node, posts it to NFO Central, and applies configuration
 * archives that Central assigns back. On each run, the task fills a peer from system and runtime
 * statistics, logs in if needed, and posts it with a batch of pending log errors and the current
 * config tag. A successful post acknowledges that batch and records the answer time. If the
 * response assigns a different tag, the archive is downloaded to a temp file and imported on a
 * single-thread executor. An in-progress flag and a per-tag attempt counter, capped at five, guard
 * the import. The Builder gathers the collaborators, and cancel closes the collector, logs out and
 * stops the executor.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.client.INfiClient;
import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.client.exception.SessionTimeoutException;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.ISystemStatsProvider;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerConfigAssignment;
import com.lanvovel.nf2sl.service.entity.NfoPeerHeartbeat;
import com.lanvovel.nf2sl.service.entity.NfoPeerMetrics;
import com.lanvovel.nf2sl.service.entity.NfoStat;
import com.lanvovel.nf2sl.service.entity.PeerLogError;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushPeerInfoTask implements Runnable {

    private static final Log log = LogFactory.getLog(PushPeerInfoTask.class);

    // Log error notification interval
    private static final long ERRORS_INT_NANOS = TimeUnit.MINUTES.toNanos(5);

    /**
     * Resolved against the client's base URI; each heartbeat is posted here, and a 2xx body may
     * carry a config assignment.
     */
    private static final String PEER_INFO_RESOURCE = "/nfirapi/central/internal/peers";
    /**
     * Glob patterns handed to PeerLogErrorsCollector as the server log files it scans for errors.
     */
    private static final List<String> SERVER_ERROR_LOG_SPECS = List.of("nfc_server*.log");
    /**
     * Passed to the collector together with the per-push limit below; the limits only bound how
     * many errors the collector keeps and hands back.
     */
    private static final int MAX_PENDING_LOG_ERRORS = 300;
    private static final int MAX_ERRORS_PER_PUSH = 100;
    /**
     * When the attempt count for one tag reaches this, the tag is marked exhausted and is skipped
     * until Central assigns another tag or retry state is cleared.
     */
    private static final int CONFIG_APPLY_MAX_ATTEMPTS = 5;
    /**
     * Embedded in the id of the synthetic error reported after the final failed attempt, alongside
     * the tag.
     */
    private static final String CONFIG_APPLY_FAILED_ID_TOKEN = "cfg_apply_failed";
    private static final String PEER_CONTROLLER_SOURCE_PREFIX = "nfo_controller:";

    /**
     * Always formats in UTC, whatever the host's default zone, so error timestamps sent to Central
     * are comparable across peers.
     */
    private static final DateTimeFormatter PEER_ERROR_TIMESTAMP_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss,SSS 'UTC'")
            .withZone(ZoneOffset.UTC);

    /**
     * One worker thread, so at most one archive import runs at a time. The thread is non-daemon,
     * so the JVM waits for an import in progress. Its context class loader is set to this class's
     * loader instead of being inherited from the submitting thread.
     */
    private final ExecutorService configApplyExecutor = Executors.newSingleThreadExecutor(
            r -> {
                Thread thread = new Thread(r, "peer-config-apply");
                thread.setDaemon(false);
                thread.setContextClassLoader(PushPeerInfoTask.class.getClassLoader());
                return thread;
            });

    private final IApplicationLogService appLogService;
    private final ISystemStatsProvider systemStatsProvider;
    private final IStatisticsService statisticsService;
    private final IConnectionContext connectionContext;
    private final IConfigurationDao configDao;
    private final IConfigurationManager configManager;

    private final INfiClient client;

    private final PeerLogErrorsCollector peerLogErrorsCollector;
    private final NfoStat stat;
    private final NfoPeer peerTemplate;

    /**
     * Indexes into the runtime statistics list; -1 means not yet resolved. They are resolved once
     * and then reused, which relies on the list keeping the same order between calls.
     */
    private int statInputRatePos = -1;
    private int statProcessRatePos = -1;
    /**
     * Indexes of the "Dropped" counters, excluding SNMP ones, whose values are summed into the
     * drops metric.
     */
    private final List<Integer> statDropsPos = new ArrayList<>(8);

    /**
     * Set by the compare-and-set in checkAssignedConfig and cleared when the download fails or the
     * async import finishes, so two applies never overlap.
     */
    private final AtomicBoolean configApplyInProgress = new AtomicBoolean(false);
    /**
     * Guards configApplyRetryTag, configApplyRetryAttempts and configApplyRetryExhaustedTag, which
     * are touched from both the push thread and the apply thread.
     */
    private final Object configApplyRetryLock = new Object();

    // Last logged error occurrence time (nanos)
    private long lastErrorNanos;

    /**
     * nanoTime of the last successful post to NFO Central, 0 before the first one.
     */
    private volatile long lastAnswerNanos;
    /**
     * Maximum age of the last answer for getCentralConnected to report true.
     */
    private final long centralAnswerWaitNanos;

    /**
     * Written by the apply thread and read by the push thread as the fallback current tag, hence
     * volatile.
     */
    private volatile String lastAppliedTag;
    /**
     * Tag whose attempts are being counted; a different tag resets the counter.
     */
    private String configApplyRetryTag;
    private int configApplyRetryAttempts;
    /**
     * Set once the attempts for a tag run out; checkAssignedConfig skips a tag equal to this.
     */
    private String configApplyRetryExhaustedTag;

    /**
     * Builds the REST client immediately, so a bad URL or token makes Builder.build throw
     * NfiException. The statistics holder and the peer identity are created once and reused on
     * every run.
     */
    private PushPeerInfoTask(Builder builder) {
        this.appLogService = builder.appLogService;
        this.systemStatsProvider = builder.systemStatsProvider;
        this.statisticsService = builder.statisticsService;
        this.connectionContext = builder.connectionContext;
        this.configDao = builder.configDao;
        this.configManager = builder.configManager;
        this.centralAnswerWaitNanos = builder.centralAnswerWaitNanos;

        client = buildClient(builder.truststoreConfig, builder.node);
        peerLogErrorsCollector = new PeerLogErrorsCollector(
                configManager,
                SERVER_ERROR_LOG_SPECS,
                MAX_PENDING_LOG_ERRORS,
                MAX_ERRORS_PER_PUSH,
                true);

        stat = systemStatsProvider.newStat();
        peerTemplate = buildPeerTemplate(builder.node, builder.nfoVersion);
    }

    private void shutdown() {
        configApplyExecutor.shutdown();
    }

    /**
     * Catches every Throwable, so no failure escapes to the caller and each one is only logged at
     * warn level. A session timeout gets exactly one relogin and a re-post of the same snapshot; a
     * second timeout lands in the outer catch.
     */
    @Override
    public void run() {
        try {
            NfoPeer peer = buildPeer();
            if (!client.isLoggedIn()) {
                login();
            }
            try {
                postPeerInfoAndCheckConfig(peer);
            } catch (SessionTimeoutException e) {
                log.info("Session timeout, relogin ...");
                login();
                postPeerInfoAndCheckConfig(peer);
            }
        } catch (Throwable t) {
            log.warn("Peer info push failed: " + t);
        }
    }

    /**
     * True while NFO Central has answered a post within the answer wait interval.
     */
    public Boolean getCentralConnected() {
        long last = lastAnswerNanos;
        return last != 0 && System.nanoTime() - last <= centralAnswerWaitNanos;
    }

    /**
     * Stops error collection first, then ends the session, then shuts down the executor. Shutdown
     * does not interrupt an import already running.
     */
    public void cancel() {
        peerLogErrorsCollector.close();
        logout();
        shutdown();
    }

    /**
     * Identity fields come from the template, and status and metrics are fresh. Failures in either
     * metrics section are logged separately, so the peer is still sent with whatever metrics were
     * filled.
     */
    private NfoPeer buildPeer() {
        NfoPeer peer = new NfoPeer();
        peer.setUuid(peerTemplate.getUuid());
        peer.setVersion(peerTemplate.getVersion());
        peer.setName(peerTemplate.getName());
        IPceServer server = connectionContext.getServer();
        if (server != null) {
            peer.setServerStartTime(server.getStartTime());
        }
        peer.setServerStatus(connectionContext.getServerState().toString());
        NfoPeerMetrics metrics = new NfoPeerMetrics();
        peer.setMetrics(metrics);

        try {
            systemStatsProvider.updateStat(stat);
            metrics.setCpuLoadPct(stat.getAvgCpuLoad());
            // Example: 4 GiB used of 16 GiB gives "25.0". A zero total yields "NaN" or "Infinity"
            // from the division.
            metrics.setMemUsedPct(formatPercents(stat.getMemUsed(), stat.getMemTotal()));
            if (stat.getNfoProcess() != null) {
                metrics.setNfoCpuLoadPct(formatPercents(stat.getNfoCpuLoad()));
                metrics.setNfoMemUsedPct(formatPercents(stat.getNfoProcess().getResidentSetSize(), stat.getMemTotal()));
            }
        } catch (Exception e) {
            log.warn("System statistics update failed", e);
        }

        // Runtime statistics are only requested while connected to the server; otherwise those
        // metrics stay unset.
        if (connectionContext.isConnected()) {
            try {
                // NFO runtime statistics
                List<StatisticsItem<Long>> stats = statisticsService.getRuntimeStatistics();
                // Rescans only while either rate index is unresolved, clearing the drop indexes
                // first so a rescan cannot add duplicates. If a rate entry is absent, its index
                // stays -1, the get below throws, the catch logs a warning, and the scan runs
                // again next time.
                if (statInputRatePos < 0 || statProcessRatePos < 0) {
                    statDropsPos.clear();
                    for (int i = 0; i < stats.size(); i++) {
                        StatisticsItem<Long> item = stats.get(i);
                        if (item.getDescription().startsWith("Input rate")) {
                            statInputRatePos = i;
                        } else if (item.getDescription().startsWith("Processing rate")) {
                            statProcessRatePos = i;
                        } else if (item.getDescription().startsWith("Dropped") && !item.getDescription().contains(
                                "SNMP")) {
                            statDropsPos.add(i);
                        }
                    }
                }
                // Counter values are rendered as unsigned decimals.
                metrics.setInputRate(Long.toUnsignedString(stats.get(statInputRatePos).getValue()));
                metrics.setProcessRate(Long.toUnsignedString(stats.get(statProcessRatePos).getValue()));

                // Example: drop counters of 3 and 5 give "8".
                long drops = 0;
                for (int i : statDropsPos) {
                    drops += stats.get(i).getValue();
                }
                metrics.setDrops(Long.toUnsignedString(drops));
            } catch (Exception e) {
                log.warn("NFO statistics request failed", e);
            }
        }
        return peer;
    }

    /**
     * The token is decrypted with the node's token hash before being placed in the client config.
     * Any failure is written to the control log and rethrown, which aborts construction.
     */
    private INfiClient buildClient(X509Configuration truststoreConfig, NfoNodeDto node) {
        try {
            URI nfoUri = URI.create(
                    node.getUrl().matches("(?i)https?://.*") ? node.getUrl() : "https://" + node.getUrl());
            String token = new PasswordEncryptor(node.getTokenHash()).decrypt(node.getToken());
            ClientConfig config = new ClientConfig(nfoUri, "nfo_central", token, null, truststoreConfig, false);
            return new NfiClient(config);
        } catch (Exception e) {
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.client.bld.failed", e);
            throw new NfiException("NFO REST client build failed", e);
        }
    }

    /**
     * A ConnectionException is reported as an invalid token and other failures as a login failure.
     * Both reports are rate-limited by onError, and both exceptions are rethrown so the run stops.
     */
    private void login() {
        try {
            client.login();
        } catch (ConnectionException e) {
            onError("central.client.invalid.token");
            throw e;
        } catch (Exception e) {
            onError("central.client.login.failed", e);
            throw e;
        }
    }

    /**
     * Failures are only logged, so cancel still goes on to shut down the executor.
     */
    private void logout() {
        try {
            client.logout();
        } catch (Exception e) {
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.client.logout.failed", e);
        }
    }

    /**
     * Scanning before taking the batch lets errors found this run go out now. The batch is
     * acknowledged only after a successful post, so a failed post resends the same errors next
     * time. A session timeout propagates to run for the relogin.
     */
    private void postPeerInfoAndCheckConfig(NfoPeer peer) {
        peerLogErrorsCollector.scan();
        List<PeerLogError> errorBatch = peerLogErrorsCollector.getPendingErrorsBatch();
        try {
            PostPeerResult result = postPeerInfo(peer, errorBatch);
            if (!result.success()) {
                return;
            }
            // Recording the answer time marks Central as connected. Resetting lastErrorNanos lets
            // the next error be logged at once.
            lastAnswerNanos = System.nanoTime();
            peerLogErrorsCollector.ackPending(errorBatch);
            lastErrorNanos = 0;

            if (result.assignment() != null) {
                checkAssignedConfig(result.assignment().getConfigTag());
            }
        } catch (SessionTimeoutException e) {
            throw e;
        }
    }

    /**
     * Each heartbeat bundles the peer, the error batch and the current config tag. The response is
     * closed by try-with-resources. Session timeouts propagate so run can relogin; any other
     * exception becomes a rate-limited error and a failure result.
     */
    private PostPeerResult postPeerInfo(NfoPeer peer, List<PeerLogError> pendingErrors) {
        try (Response response = client.getResource(PEER_INFO_RESOURCE)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .post(Entity.json(new NfoPeerHeartbeat(
                        peer,
                        pendingErrors,
                        getCurrentConfigTag(appLogService.getNfoUUID())
                )))
        ) {
            return handlePeerPostResponse(response);
        } catch (SessionTimeoutException e) {
            throw e;
        } catch (Exception e) {
            onError("central.push.stats.exception", e);
            return PostPeerResult.failure();
        }
    }

    /**
     * A 2xx response is a success even if the body holds no readable assignment. A login redirect
     * means the session expired and is turned into SessionTimeoutException. Any other status is
     * reported once per error interval with its code.
     */
    private PostPeerResult handlePeerPostResponse(Response response) {
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            if (log.isTraceEnabled()) {
                log.trace("Send peer stats: " + response.getStatus());
            }
            return PostPeerResult.success(readAssignment(response));
        }

        if (client.isLoginRedirect(response)) {
            throw new SessionTimeoutException();
        }

        onError("central.push.stats.failed", response.getStatus());
        return PostPeerResult.failure();
    }

    /**
     * A parse failure returns null, so the post still counts as successful and errors are
     * acknowledged; only the config check is skipped.
     */
    private NfoPeerConfigAssignment readAssignment(Response response) {
        try {
            return response.readEntity(NfoPeerConfigAssignment.class);
        } catch (Exception e) {
            log.warn("Peer config assignment parse failed", e);
            return null;
        }
    }

    /**
     * Returns current configuration tag for this peer.
     * <p>
     * DB value is preferred. Fallback to in-memory value if DB lookup fails or returns no tag.
     */
    private String getCurrentConfigTag(String peerUuid) {
        String currentTag = null;
        try {
            currentTag = configDao.getPeerLastAppliedConfigTag(peerUuid);
        } catch (Exception e) {
            log.error("Check for peer last applied config failed", e);
        }
        if (StringUtils.isBlank(currentTag)) {
            currentTag = lastAppliedTag;
        }
        return StringUtils.trimToNull(currentTag);
    }

    /**
     * Called when no tag is assigned, when the assigned tag is already current, and after a
     * successful import.
     */
    private void clearConfigApplyRetryState() {
        synchronized (configApplyRetryLock) {
            configApplyRetryTag = null;
            configApplyRetryAttempts = 0;
            configApplyRetryExhaustedTag = null;
        }
    }

    /**
     * A blank tag is never treated as exhausted.
     */
    private boolean isConfigApplyRetryExhausted(String tag) {
        synchronized (configApplyRetryLock) {
            return StringUtils.isNotBlank(tag) && tag.equals(configApplyRetryExhaustedTag);
        }
    }

    /**
     * Example: the first call for "A" returns 1, later calls for "A" return 2, 3 and so on, and
     * the first call for "B" resets and returns 1.
     */
    private int startConfigApplyAttempt(String tag) {
        synchronized (configApplyRetryLock) {
            if (!StringUtils.equals(tag, configApplyRetryTag)) {
                configApplyRetryTag = tag;
                configApplyRetryAttempts = 0;
                configApplyRetryExhaustedTag = null;
            }
            return ++configApplyRetryAttempts;
        }
    }

    /**
     * Leaves the attempt count as is; only the exhausted marker matters from here on.
     */
    private void markConfigApplyRetryEnded(String tag) {
        synchronized (configApplyRetryLock) {
            configApplyRetryTag = tag;
            configApplyRetryExhaustedTag = tag;
        }
    }

    /**
     * Example: an IllegalStateException with message "x" gives "java.lang.IllegalStateException:
     * x"; a blank message gives the class name alone.
     */
    private String buildFailureSummary(Throwable failure) {
        if (failure == null) {
            return "unknown error";
        }
        String summary = failure.getClass().getName();
        String message = StringUtils.trimToNull(failure.getMessage());
        return message != null ? summary + ": " + message : summary;
    }

    private String buildFinalFailureMessage(String tag, Throwable failure) {
        return "NFO configuration tag '" + tag + "' failed to apply after "
                + CONFIG_APPLY_MAX_ATTEMPTS + " attempts. Last error: " + buildFailureSummary(failure);
    }

    /**
     * Logs locally and queues a synthetic error so Central learns of the failure with a later
     * heartbeat.
     */
    private void reportFinalConfigApplyFailure(String tag, Throwable failure) {
        String message = buildFinalFailureMessage(tag, failure);
        log.error(message, failure);
        peerLogErrorsCollector.offerOrReplaceDuplicate(
                buildFinalConfigApplyFailureError(tag, message)
        );
    }

    /**
     * The id joins the controller prefix, wall-clock millis, the failure token, the tag and the
     * unsigned nanoTime, so two failures in the same millisecond still get different ids.
     */
    private PeerLogError buildFinalConfigApplyFailureError(String tag, String message) {
        long now = System.currentTimeMillis();
        return new PeerLogError(
                "nfo_controller|" + now + "|" + CONFIG_APPLY_FAILED_ID_TOKEN
                        + "|" + tag + "|" + Long.toUnsignedString(System.nanoTime()),
                PEER_ERROR_TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(now)),
                PEER_CONTROLLER_SOURCE_PREFIX + PushPeerInfoTask.class.getSimpleName(),
                message
        );
    }

    /**
     * Runs on the push thread for download failures and on the apply thread for import failures.
     * Example: attempt 3 of 5 only logs a warning, while attempt 5 marks the tag exhausted and
     * reports the final failure.
     */
    private void handleConfigApplyFailure(String tag, int attempt, String peerUuid, Throwable failure) {
        if (attempt >= CONFIG_APPLY_MAX_ATTEMPTS) {
            markConfigApplyRetryEnded(tag);
            reportFinalConfigApplyFailure(tag, failure);
            return;
        }
        log.warn("Config archive apply attempt " + attempt + "/" + CONFIG_APPLY_MAX_ATTEMPTS
                + " failed: tag: " + tag + ", peer: " + peerUuid
                + ", error: " + buildFailureSummary(failure), failure);
    }

    /**
     * Checks run in order: blank tag, tag already current, apply running, tag exhausted. Only a
     * tag that passes all four is counted, downloaded and handed to the executor.
     */
    private void checkAssignedConfig(String tag) {
        tag = StringUtils.trimToNull(tag);
        if (tag == null) {
            clearConfigApplyRetryState();
            return;
        }

        String peerUuid = appLogService.getNfoUUID();
        String currentTag = getCurrentConfigTag(peerUuid);
        if (tag.equals(currentTag)) {
            clearConfigApplyRetryState();
            if (log.isDebugEnabled()) {
                log.debug("Assigned config tag is the same as current, skipping: tag: " + tag);
            }
            return;
        }

        // Cheap early exit; the compare-and-set further down is the real gate, because the flag
        // can change in between.
        if (configApplyInProgress.get()) {
            log.info("Config apply is already in progress, skipping new assigned tag: " + tag);
            return;
        }

        if (isConfigApplyRetryExhausted(tag)) {
            if (log.isDebugEnabled()) {
                log.debug("Config apply retry limit has been exhausted, skipping assigned tag: "
                        + tag);
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("New config assigned by Central: peer: " + peerUuid + ", current tag: " + currentTag
                    + ", assigned tag: " + tag);
        }

        if (!configApplyInProgress.compareAndSet(false, true)) {
            log.info("Config apply is already in progress, skipping assigned tag: " + tag);
            return;
        }

        // The attempt is counted before the download, so a failed download also uses up one of the
        // five attempts.
        int attempt = startConfigApplyAttempt(tag);
        boolean asyncScheduled = false;
        Path file = null;
        try (Response resp = client.getResource("/nfirapi/central/internal/config-archives/" + tag).request(
                "application/zip").get()) {
            if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                handleConfigApplyFailure(
                        tag,
                        attempt,
                        peerUuid,
                        new IllegalStateException("Config archive download failed with status " + resp.getStatus())
                );
                return;
            }

            // The archive is copied to a temp file so the response can be closed before the slower
            // import runs on another thread.
            file = Files.createTempFile("nfo_cfg_", ".zip");
            try (InputStream in = resp.readEntity(InputStream.class)) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            if (log.isDebugEnabled()) {
                log.info("Config archive downloaded from Central: tag: " + tag + ", bytes len: " + Files.size(file)
                        + ", peer: " + peerUuid
                );
            }

            // Ownership of "file" is transferred to the async task.
            final Path downloadedZip = file;
            // Nulling the local keeps the finally block from deleting a file now owned by the
            // async task; asyncScheduled keeps the flag held for that task to release.
            file = null;
            asyncScheduled = true;

            final String confTag = tag;
            CompletableFuture.runAsync(() -> {
                try {
                    log.info("Applying config archive: tag: " + confTag + ", attempt " + attempt
                            + "/" + CONFIG_APPLY_MAX_ATTEMPTS);
                    try (InputStream inArch = Files.newInputStream(downloadedZip)) {
                        configManager.importDumpPreservingNodeConfig(inArch, confTag);
                        // Set before the retry state is cleared, so the next heartbeat reports the
                        // new tag even if the DB lookup fails.
                        lastAppliedTag = confTag;
                        clearConfigApplyRetryState();
                    }
                    log.info("Config archive applied successfully: tag: " + confTag);
                } catch (Exception e) {
                    handleConfigApplyFailure(confTag, attempt, peerUuid, e);
                } finally {
                    // Runs on success and failure alike, so the temp archive is removed and the
                    // next assignment can proceed.
                    try {
                        Files.deleteIfExists(downloadedZip);
                    } catch (Exception e) {
                        log.warn("Tmp config archive delete failed: " + downloadedZip, e);
                    }
                    configApplyInProgress.set(false);
                    if (log.isDebugEnabled()) {
                        log.debug("Config apply lock released: tag: " + confTag + ", peer: " + peerUuid);
                    }
                }
            }, configApplyExecutor);
        } catch (Exception e) {
            // Failures while downloading, creating the temp file or copying count as a failed
            // attempt for this tag.
            handleConfigApplyFailure(tag, attempt, peerUuid, e);
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (Exception e) {
                    log.warn("Tmp config file delete failed: " + file, e);
                }
            }
            // Released here only when no async task took ownership; otherwise the task's finally
            // releases it.
            if (!asyncScheduled) {
                configApplyInProgress.set(false);
            }
        }
    }

    /**
     * Rate-limits control log entries by time since the last logged error, not the last
     * occurrence. Example: an error at 0 min is logged, one at 2 min is dropped, and one at 6 min
     * is logged. Zero means nothing has been logged since the last successful post.
     */
    private void onError(String msgCode, Object... args) {
        long nanos = System.nanoTime();
        if (lastErrorNanos == 0 || nanos - lastErrorNanos > ERRORS_INT_NANOS) {
            appLogService.saveCtrlLog(LogLevel.ERROR, msgCode, args);
            lastErrorNanos = nanos;
        }
    }

    /**
     * Built once; buildPeer copies these identity fields into each new snapshot.
     */
    private NfoPeer buildPeerTemplate(NfoNodeDto node, String nfoVersion) {
        NfoPeer peer = new NfoPeer();
        peer.setUuid(appLogService.getNfoUUID());
        peer.setVersion(nfoVersion);
        peer.setName(node.getName());
        return peer;
    }

    /**
     * Example: part 512 and total 2048 give 25.0 percent, formatted as "25.0". The decimal
     * separator follows the default locale.
     */
    private static String formatPercents(long part, long total) {
        return formatPercents((double)part / total * 100);
    }

    private static String formatPercents(double pct) {
        return String.format("%.1f", pct);
    }

    /**
     * Separates a failed post from a successful post that carries no assignment, which has success
     * true and a null assignment.
     */
    private record PostPeerResult(
            boolean success,
            NfoPeerConfigAssignment assignment
    ) {

        private static PostPeerResult success(NfoPeerConfigAssignment assignment) {
            return new PostPeerResult(true, assignment);
        }

        private static PostPeerResult failure() {
            return new PostPeerResult(false, null);
        }
    }

    /**
     * Collects collaborators for the private constructor. centralAnswerWaitNanos has no check and
     * defaults to 0, in which case getCentralConnected is true only when no time has passed since
     * the last answer.
     */
    public static class Builder {

        private IApplicationLogService appLogService;
        private ISystemStatsProvider systemStatsProvider;
        private IStatisticsService statisticsService;
        private IConnectionContext connectionContext;
        private X509Configuration truststoreConfig;
        private NfoNodeDto node;
        private String nfoVersion;
        private IConfigurationDao configDao;
        private IConfigurationManager configManager;
        private long centralAnswerWaitNanos;

        public Builder appLogService(IApplicationLogService appLogService) {
            this.appLogService = appLogService;
            return this;
        }

        public Builder systemStatsProvider(ISystemStatsProvider systemStatsProvider) {
            this.systemStatsProvider = systemStatsProvider;
            return this;
        }

        public Builder statisticsService(IStatisticsService statisticsService) {
            this.statisticsService = statisticsService;
            return this;
        }

        public Builder connectionContext(IConnectionContext connectionContext) {
            this.connectionContext = connectionContext;
            return this;
        }

        public Builder configDao(IConfigurationDao configDao) {
            this.configDao = configDao;
            return this;
        }

        public Builder configManager(IConfigurationManager configManager) {
            this.configManager = configManager;
            return this;
        }

        public Builder truststoreConfig(X509Configuration truststoreConfig) {
            this.truststoreConfig = truststoreConfig;
            return this;
        }

        public Builder node(NfoNodeDto node) {
            this.node = node;
            return this;
        }

        public Builder nfoVersion(String nfoVersion) {
            this.nfoVersion = nfoVersion;
            return this;
        }

        public Builder centralAnswerWaitNanos(long centralAnswerWaitNanos) {
            this.centralAnswerWaitNanos = centralAnswerWaitNanos;
            return this;
        }

        /**
         * The asserts run only with assertions enabled; otherwise a missing collaborator surfaces
         * later, in the constructor or during a run.
         */
        public PushPeerInfoTask build() {
            assert appLogService != null;
            assert systemStatsProvider != null;
            assert statisticsService != null;
            assert connectionContext != null;
            assert truststoreConfig != null;
            assert node != null;
            assert nfoVersion != null;
            assert configDao != null;
            assert configManager != null;

            return new PushPeerInfoTask(this);
        }
    }
}
