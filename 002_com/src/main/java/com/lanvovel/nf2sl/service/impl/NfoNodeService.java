/*
 * Runs this node's role (standalone, NFO Central or NFO Peer) and, as Central, caches the
 * registered peers that drive load balancer pools, log server outputs, EDFN tokens, config
 * archives and SNMP device assignment. scheduleTask takes the mode from the stored node record and
 * schedules either the Central peer-records and SNMP rebalance tasks or the Peer push task. Peer
 * pushes update the caches through saveNfoPeer and the savePeer* methods. Pool membership lives in
 * the load balancer watch lists 1 (IPv4) and 2 (other addresses) and is mirrored into each cached
 * peer's pool id. SNMP work is coalesced onto one task manager worker, and post-commit side
 * effects go through afterCommit.
 */
package com.lanvovel.nf2sl.service.impl;

import com.google.common.collect.Maps;
import com.google.common.net.InetAddresses;
import com.lanvovel.client.INfiClient;
import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.ssl.PeerTruststores;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IPType;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.NfoConfigArchiveDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.data.dto.NfoPeerDevices;
import com.lanvovel.nf2sl.data.dto.NfoPeerDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerPoolDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerTokenDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.ILogServerConfigurator;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.INfoCentralRestorer;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.INfoPeerRecordsUpdater;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.ISystemStatsProvider;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.IWatchListListener;
import com.lanvovel.nf2sl.service.central.INodeListener;
import com.lanvovel.nf2sl.service.central.NfoCentralTask;
import com.lanvovel.nf2sl.service.central.PeerDevices;
import com.lanvovel.nf2sl.service.central.PeerLogs;
import com.lanvovel.nf2sl.service.central.PoolLogsArchive;
import com.lanvovel.nf2sl.service.central.PushPeerInfoTask;
import com.lanvovel.nf2sl.service.central.SnmpAssignment;
import com.lanvovel.nf2sl.service.central.SnmpAssignmentRegistry;
import com.lanvovel.nf2sl.service.central.SnmpAssignmentService;
import com.lanvovel.nf2sl.service.central.SnmpInventoryFingerprint;
import com.lanvovel.nf2sl.service.central.SnmpInventoryRedelivery;
import com.lanvovel.nf2sl.service.central.SnmpPeerLiveness;
import com.lanvovel.nf2sl.service.central.SnmpPoolTransitions;
import com.lanvovel.nf2sl.service.central.SnmpSliceApplier;
import com.lanvovel.nf2sl.service.concurrent.NamedThreadFactory;
import com.lanvovel.nf2sl.service.entity.AccessToken;
import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPeer;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.NfoConfigArchiveInfo;
import com.lanvovel.nf2sl.service.entity.NfoNodeConfig;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerConfigState;
import com.lanvovel.nf2sl.service.entity.NfoPeerContext;
import com.lanvovel.nf2sl.service.entity.NfoPeerMetrics;
import com.lanvovel.nf2sl.service.entity.NfoPeerSnmpStats;
import com.lanvovel.nf2sl.service.entity.NfoPeerStatus;
import com.lanvovel.nf2sl.service.entity.PeerDeviceCounters;
import com.lanvovel.nf2sl.service.entity.PeerLogError;
import com.lanvovel.nf2sl.service.entity.PeerTokenState;
import com.lanvovel.nf2sl.service.entity.SnmpInventoryPayload;
import com.lanvovel.nf2sl.service.entity.SnmpSlice;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.PeerConfigApplyException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.security.CryptoUtils;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.NfoCentralUtils;
import com.lanvovel.nf2sl.service.util.PathUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;

import io.netty.util.concurrent.ThreadPerTaskExecutor;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Serves three roles: the node service, the INfoCentralRestorer whose restore rebuilds state after
 * a rollback, and the watch list listener whose onWatchListsSend re-syncs the peer outputs.
 */
public class NfoNodeService extends AbstractNfoClientService implements INfoNodeService, INfoCentralRestorer,
        IWatchListListener {
    private static final Log log = LogFactory.getLog(NfoNodeService.class);

    /**
     * Inclusive bounds of a pool member's weight, checked in savePool: 1 and 1000 pass, 0 and 1001
     * are rejected.
     */
    private static final int WEIGHT_MIN = 1;
    private static final int WEIGHT_MAX = 1000;

    /** How long a token request waits for the peer lock, seconds. */
    private static final long REQUEST_UPD_TOKEN_TIMEOUT_SEC = 30;

    /** Directory of the per-peer truststores, see {@link #buildPeerTruststoreConfig(String)}. */
    private static final String PEER_TRUSTSTORE_DIR = "tomcat/data/peers";

    /**
     * Config tags are one or more ASCII letters, digits, underscores or hyphens. checkConfigTag
     * trims before matching, so " v1 " is accepted as "v1" while "v 1" is rejected. The same
     * pattern filters tags parsed out of peer error ids.
     */
    private static final Pattern CONFIG_TAG_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");
    /**
     * Limit in characters, applied after line endings are normalized to LF and the text is
     * trimmed.
     */
    private static final int CONFIG_DESCRIPTION_MAX_LENGTH = 1024;
    /**
     * Marker segment of a '|'-separated peer error id; getConfigApplyFailedTag reads the segment
     * right after it as the tag whose apply failed.
     */
    private static final String CONFIG_APPLY_FAILED_ID_TOKEN = "cfg_apply_failed";
    /**
     * Per-peer cap of cached errors; savePeerErrors drops the earliest inserted ids above it.
     */
    private static final int MAX_PEER_ERRORS = 200;

    /**
     * Custom parameter id of the distribution margin in percent, and the default used when the
     * parameter is missing, unreadable or outside 0..100.
     */
    private static final int LB_PARA_DISTRIBUTION_MARGIN_ID = 2;
    private static final int LB_PARA_DISTRIBUTION_MARGIN_DFLT = 5;
    /** LB custom parameter: SNMP assignment rebalancing interval, seconds. */
    private static final int LB_PARA_REBALANCE_TIME_ID = 1;
    /**
     * Default rebalancing interval in seconds, also used for a value that is not positive or
     * cannot be parsed.
     */
    private static final int LB_PARA_REBALANCE_TIME_DFLT = 60;

    /** SNMP inventory snapshot cache freshness (5 s). */
    private static final long SNMP_FP_CACHE_MS = 5000L;
    /** SNMP credentials recheck interval (60 s). */
    private static final long SNMP_CRED_RECHECK_MS = 60000L;
    /** LB map cache freshness (5 s). */
    private static final long LB_MAP_CACHE_MS = 5000L;
    /** Read timeout of the peer device counters call, ms. */
    private static final int PEER_COUNTERS_READ_TIMEOUT_MS = 10000;
    /** Delay before switching module 10103 to legacy mode is tried again, sec. */
    private static final long SNMP_LEGACY_RETRY_SEC = 30;

    /**
     * Newest first; errors without a timestamp sort last, and equal timestamps fall back to the id
     * in reverse order, a null id counting as empty.
     */
    private static final Comparator<PeerLogError> PEER_ERROR_COMPARATOR = Comparator
            .comparing(PeerLogError::getTimestamp, Comparator.nullsLast(Comparator.<Date>reverseOrder()))
            .thenComparing(error -> StringUtils.defaultString(error.getId()), Comparator.reverseOrder());
    /**
     * Central's peers by UUID, loaded lazily by initCache. Its monitor guards the check-then-act
     * steps in initCache, clearCache and saveNfoPeer; each context holds the peer object, its EDFN
     * token state and the per-peer lock used for token fetches.
     */
    private final Map<String, NfoPeerContext> peerCache= new ConcurrentHashMap<>();
    /**
     * Per-peer errors by error id in insertion order; each inner map is guarded by its own
     * monitor, and a repeated id keeps the first error stored.
     */
    private final Map<String, Map<String, PeerLogError>> peerErrorCache = new ConcurrentHashMap<>();
    /**
     * Config tag state per peer; updates go through compute, so an entry whose state becomes empty
     * is removed instead of stored.
     */
    private final Map<String, NfoPeerConfigState> peerConfigCache = new ConcurrentHashMap<>();
    /** Latest SNMP assignment state reported by each peer in its heartbeat (memory only). */
    private final Map<String, NfoPeerSnmpStats> peerSnmpStats = new ConcurrentHashMap<>();
    /** Whether each peer can run SNMP assignments. An absent entry counts as supported:
     * only an explicit report of {@code false} leaves a peer out of SNMP load balancing. */
    private final Map<String, Boolean> peerSnmpAssignmentSupport = new ConcurrentHashMap<>();
    /** The slice each peer last confirmed by reporting its epoch as applied while polling. */
    private final Map<String, SnmpSlice> confirmedSnmpSlices = new ConcurrentHashMap<>();
    /** Re-delivery of an SNMP inventory that has not reached the peers in time. */
    private final SnmpInventoryRedelivery snmpInventoryRedelivery = new SnmpInventoryRedelivery();
    /** The current device assignments and their epochs. */
    private final SnmpAssignmentRegistry snmpAssignments = new SnmpAssignmentRegistry();
    /** Which peers have been seen reporting SNMP assignment state. */
    private final SnmpPeerLiveness snmpLiveness = new SnmpPeerLiveness();
    /** The epoch-gated assignment state machine. */
    private final SnmpPoolTransitions snmpTransitions = new SnmpPoolTransitions(snmpAssignments, snmpLiveness);
    /** Inventory epoch per content key; replaced atomically as a whole record. */
    private final AtomicReference<InventoryEpoch> snmpInventoryEpoch = new AtomicReference<>();
    /** Whether {@link #peerCache} was filled from storage. */
    private volatile boolean cacheInitialized;

    /**
     * This node's own version, given to the Peer push task and stamped on archives exported from
     * this node.
     */
    private final String nfoVersion;
    /**
     * Collaborators are injected through setters after construction; init and the scheduling
     * methods use configDao, taskManager and the others, so they must be set first.
     */
    private IConfigurationDao configDao;
    private ITaskManager taskManager;
    private ISystemStatsProvider systemStatsProvider;
    private IStatisticsService statisticsService;
    private IDataSetService dsService;
    private IServicesManager svcManager;
    private IConnectionContext connectionContext;
    private ILogServerConfigurator logServerConfigurator;
    private INfoCentralRestorer restorer;
    private INfoPeerRecordsUpdater nfoPeerRecordsUpdater;
    private IConfigurationManager configManager;
    private IUserService userService;
    private IModuleService<?, ?> policyModuleService;
    private IDataSetDao dataSetDao;
    private IUpdaterDao updaterDao;
    private ICossOutputService cossOutputService;
    private ISnmpService snmpService;
    private volatile SnmpAssignmentService snmpAssignmentService;
    /** Cached SNMP inventory snapshot; its fingerprint and content come from one read. */
    private volatile SnmpInventoryFingerprint.Snapshot snmpFpCached;
    /** Cached SNMP inventory credentials and their fingerprint. */
    private volatile InventoryCredentials snmpCredCached;
    /** Time of the last SNMP rebalance, gates {@link #recomputeSnmpAssignmentIfDue}. */
    private volatile long lastSnmpRebalanceMs;
    /** Creation time of {@link #snmpFpCached}. */
    private volatile long snmpFpCachedAtMs;
    /** Cached LB map. */
    private volatile LbMapSnapshot lbMapCached;
    /** Creation time of {@link #lbMapCached}. */
    private volatile long lbMapCachedAtMs;
    /** SNMP assignment warnings already logged, so a standing warning is reported once. */
    private final Set<String> loggedSnmpWarnings = ConcurrentHashMap.newKeySet();
    /** Unreadable SNMP credentials already reported. */
    private final Set<String> reportedUnreadableCredentials = ConcurrentHashMap.newKeySet();
    /** SNMP inventory target warnings already logged. */
    private final Set<String> loggedSnmpTargetWarnings = ConcurrentHashMap.newKeySet();
    /**
     * Null until injected; the SNMP inventory paths and deletePool skip their updater calls while
     * it is null.
     */
    private volatile IUpdaterService updaterService;
    /**
     * Empty until injected, so events raised before then reach no listener.
     */
    private List<INodeListener> nodeListeners = List.of();
    /**
     * Task period used by scheduleTask for every task it schedules; a later change affects only
     * tasks scheduled afterwards.
     */
    private long pushIntervalMillis = 10_000;
    /**
     * Defaults to twice the default push interval, 20 s; setPushIntervalMillis leaves it
     * unchanged, and only setPeerInactiveIntervalMillis sets it.
     */
    private long peerInactiveIntervalNanos = TimeUnit.MILLISECONDS.toNanos(pushIntervalMillis * 2);
    /**
     * Minimum wait, passed to tryRequest, between EDFN token requests of a peer whose push changed
     * nothing.
     */
    private volatile long tokenRetryIntervalNanos = TimeUnit.MINUTES.toNanos(1L);
    /**
     * Volatile because pushes, task threads and SNMP work read it without holding the monitor that
     * scheduleTask sets it under.
     */
    private volatile NfoNodeMode mode = NfoNodeMode.STANDALONE;
    /**
     * Read without the monitor by getCentralConnected, hence volatile.
     */
    private volatile PushPeerInfoTask peerPushInfoTask;
    /**
     * Non-null only while Central tasks are scheduled; cancelNfoCentralTask clears it together
     * with the rebalance task.
     */
    private NfoCentralTask nfoCentralTask;
    private Runnable snmpRebalanceTask;
    /** Serializes {@link #recomputeSnmpAssignment}. */
    private final Object snmpRecomputeLock = new Object();
    /** Set whenever a recompute is wanted. */
    private final AtomicBoolean snmpRecomputeWanted = new AtomicBoolean();
    /** Set whenever the SNMP inventory targets must be configured. */
    private final AtomicBoolean snmpInventoryTargetsWanted = new AtomicBoolean();
    /** Set while one SNMP work task is submitted and has not started yet. */
    private final AtomicBoolean snmpWorkQueued = new AtomicBoolean();
    /** True only while one legacy-mode retry task is pending. */
    private final AtomicBoolean snmpLegacyRetryQueued = new AtomicBoolean();
    /** Held by the one worker that runs SNMP work at a time. */
    private final ReentrantLock snmpWorkRunning = new ReentrantLock();
    /** Set on {@link #destroy}: SNMP work started after that does nothing. */
    private volatile boolean snmpWorkStopped;

    public NfoNodeService(String nfoVersion) {
        this.nfoVersion = nfoVersion;
    }

    public void setCossOutputService(ICossOutputService cossOutputService) {
        this.cossOutputService = cossOutputService;
    }

    public void setSnmpService(ISnmpService snmpService) {
        this.snmpService = snmpService;
    }

    @Override
    public void setConfigDao(IConfigurationDao configDao) {
        this.configDao = configDao;
    }

    public void setPolicyModuleService(IModuleService<?, ?> policyModuleService) {
        this.policyModuleService = policyModuleService;
    }

    public void setDataSetDao(IDataSetDao dataSetDao) {
        this.dataSetDao = dataSetDao;
    }

    public void setUpdaterDao(IUpdaterDao updaterDao) {
        this.updaterDao = updaterDao;
    }

    @Override
    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    @Override
    public void setTaskManager(ITaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void setSystemStatsProvider(ISystemStatsProvider systemStatsProvider) {
        this.systemStatsProvider = systemStatsProvider;
    }

    @Override
    public void setStatisticsService(IStatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    public void setUpdaterService(IUpdaterService updaterService) {
        this.updaterService = updaterService;
    }

    @Override
    public void setDataSetService(IDataSetService dsService) {
        this.dsService = dsService;
    }

    @Override
    public void setServicesManager(IServicesManager svcManager) {
        this.svcManager = svcManager;
    }

    @Override
    public void setConnectionContext(IConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public void setLogServerConfigurator(ILogServerConfigurator logServerConfigurator) {
        this.logServerConfigurator = logServerConfigurator;
    }

    @Override
    public void setNfoPeerRecordsUpdater(INfoPeerRecordsUpdater nfoPeerRecordsUpdater) {
        this.nfoPeerRecordsUpdater = nfoPeerRecordsUpdater;
    }

    @Override
    public void setConfigManager(IConfigurationManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void setPushIntervalMillis(long pushIntervalMillis) {
        log.info("pushIntervalMillis=" + pushIntervalMillis);
        // The value is accepted even above 10 s; the warning is the only reaction.
        if (pushIntervalMillis > TimeUnit.SECONDS.toMillis(10L)) {
            log.warn("pushIntervalMillis=" + pushIntervalMillis + " is longer than the 10 s heartbeat"
                    + " the SNMP assignment lease is sized for:"
                    + " peers may stop polling between two heartbeats");
        }
        this.pushIntervalMillis = pushIntervalMillis;
    }

    @Override
    public void setPeerInactiveIntervalMillis(long peerInactiveIntervalMillis) {
        log.info("peerInactiveIntervalMillis=" + peerInactiveIntervalMillis);
        // Used when the Central task or the Peer push task is next built in scheduleTask.
        peerInactiveIntervalNanos = TimeUnit.MILLISECONDS.toNanos(peerInactiveIntervalMillis);
    }

    @Override
    public void setTokenRetryIntervalMillis(long tokenRetryIntervalMillis) {
        log.info("tokenRetryIntervalMillis=" + tokenRetryIntervalMillis);
        tokenRetryIntervalNanos = TimeUnit.MILLISECONDS.toNanos(tokenRetryIntervalMillis);
    }

    @Override
    public void setRestorer(INfoCentralRestorer restorer) {
        this.restorer = restorer;
    }

    @Override
    public void setNodeListeners(List<INodeListener> nodeListeners) {
        this.nodeListeners = nodeListeners;
    }

    /**
     * Called at startup: sets the mode from the stored record and, as Central, loads the peer
     * cache. It schedules no tasks; any failure is logged and the node keeps its current mode,
     * STANDALONE unless set before.
     */
    @Override
    public synchronized void init() {
        try {
            // The node's own record is stored under the login name "nfo_central"; the other
            // methods here read and write it under the same name.
            NfoNodeDto dto = configDao.getNfoNode("nfo_central");
            if (dto != null && dto.getMode() != null) {
                mode = dto.getMode();
                if (mode == NfoNodeMode.CENTRAL) {
                    initCache();
                }
            }
            log.info("NFO node mode: " + mode);
        } catch (Throwable e) {
            log.error("NFO node init failed", e);
        }
    }

    /**
     * Without a stored record carrying a mode, running tasks are neither cancelled nor replaced.
     */
    @Override
    public synchronized void scheduleNodeTask() {
        try {
            NfoNodeDto dto = configDao.getNfoNode("nfo_central");
            if (dto != null && dto.getMode() != null) {
                scheduleTask(dto);
            }
        } catch (Throwable e) {
            log.error("NFO node tasks schedule failed", e);
        }
    }

    /**
     * Re-syncs the peer outputs after watch lists are sent. With an empty previous list the
     * configurator receives only the current outputs, and updateLogServers skips it when there are
     * none.
     */
    @Override
    public void onWatchListsSend() {
        if (mode == NfoNodeMode.CENTRAL) {
            updateLogServers(Collections.emptyList());
        }
    }

    /**
     * Rebuilds runtime state from the stored record after a transaction that did not commit (see
     * registerRollbackHandler). Central enables the load balancer watch lists before forcing its
     * outputs; other modes force the outputs, which are empty outside Central, and then disable
     * the watch lists.
     */
    @Override
    public synchronized void restore() {
        try {
            log.info("Restoring node configuration");
            clearCache();
            scheduleNodeTask();
            if (mode == NfoNodeMode.CENTRAL) {
                enableWatchLists(true, true);
                forceUpdateLogServers();
            } else {
                forceUpdateLogServers();
                enableWatchLists(false, true);
            }
        } catch (Exception e) {
            log.error("NFO Central rollback failed", e);
        }
    }

    /**
     * One UDP LB_PEER output per pooled peer, using its log server id and address; peers with no
     * pool or log server id 0 are skipped. Callers take this list before a change and pass it to
     * updateLogServers, which compares it with the list after the change.
     */
    @Override
    public List<LogServerDto> peersToLogServers() {
        if (mode == NfoNodeMode.CENTRAL && NativeUtils.IS_OS_LINUX) {
            initCache();
            return peerCache.values().stream()
                    .map(NfoPeerContext::peer)
                    .filter(p -> p.getPoolId() != null && p.getLogServerId() != 0L)
                    .map(p -> new LogServerDto(p.getLogServerId(), p.getUuid(), p.getIpAddress(),
                            0, LogServerType.LB_PEER.getId(), IPType.UDP.getId(), LogServerOutputProducer.ALL.getId()))
                    .toList();
        }
        return Collections.emptyList();
    }

    /**
     * Only pooled peers appear; an address Guava cannot parse is logged and skipped, and when two
     * peers share an address the one iterated last wins.
     */
    @Override
    public Map<InetAddress, NfoPeer> getInetAddressPeersMap() {
        if (mode == NfoNodeMode.CENTRAL && NativeUtils.IS_OS_LINUX) {
            initCache();
            Map<InetAddress, NfoPeer> map = new HashMap<>();
            peerCache.forEach((uuid, ctx) -> {
                NfoPeer peer = ctx.peer();
                if (peer.getPoolId() != null) {
                    try {
                        map.put(InetAddresses.forString(peer.getIpAddress()), peer);
                    } catch (Exception e) {
                        log.warn("Peer invalid address: " + peer.getIpAddress());
                    }
                }
            });
            return map;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Shutdown hook: SNMP work already running finishes its current step, since runSnmpWork reads
     * the flag only between steps.
     */
    public synchronized void destroy() throws Exception {
        // Stop SNMP work first, so no worker runs while the tasks and caches are torn down.
        snmpWorkStopped = true;
        cancelPeerPushInfoTask();
        cancelNfoCentralTask();
        clearCache();
    }

    /**
     * Fills what the stored record leaves empty: the requested login name, this host's name and
     * STANDALONE mode.
     */
    @Override
    public NfoNodeConfig getNfoNodeConfig(String userName) {
        NfoNodeDto dto = configDao.getNfoNode(userName);
        NfoNodeConfig conf = DtoUtils.dtoToNodeConfig(dto, appLogService.getNfoUUID());
        if (conf.getUserLoginName() == null) {
            conf.setUserLoginName(userName);
        }
        if (conf.getName() == null) {
            conf.setName(InetAddressUtils.getHostName());
        }
        if (conf.getMode() == null) {
            conf.setMode(NfoNodeMode.STANDALONE);
        }
        return conf;
    }

    /**
     * Null outside Peer mode or before the push task exists; the field is read once so a
     * concurrent cancel cannot clear it between the check and the call.
     */
    @Override
    public Boolean getCentralConnected() {
        PushPeerInfoTask task = peerPushInfoTask;
        return mode == NfoNodeMode.PEER && task != null ? task.getCentralConnected() : null;
    }

    /**
     * Saves the node role, then reconfigures tasks, watch lists and outputs to match it, all
     * inside the caller's transaction with a rollback handler registered.
     */
    @Override
    public NfoNodeConfig saveNfoCentralConfig(NfoNodeConfig config) {
        NfoNodeDto dto = new NfoNodeDto();
        dto.setUserLoginName("nfo_central");
        // The token field has three cases: empty clears the stored token and hash, the asterisk
        // string keeps the stored record and fails when there is none, and any other value is
        // stored hashed and encrypted with a key taken from that hash.
        if (StringUtils.isEmpty(config.getToken())) {
            dto.setToken(null);
            dto.setTokenHash(null);
        } else if (!"**********".equals(config.getToken())) {
            // The hash is computed first because it is the encryption key for the token.
            dto.setTokenHash(CryptoUtils.hash(config.getToken()));
            dto.setToken(new PasswordEncryptor(dto.getTokenHash()).encrypt(config.getToken()));
        } else {
            // Only the token is taken from the stored record; mode, name and URL are still
            // overwritten from the request below.
            dto = configDao.getNfoNode("nfo_central");
            if (dto == null) {
                throw new EntityNotFoundException("NFO Central configuration not found");
            }
        }
        // Name and URL are trimmed to null before the per-mode checks below.
        dto.setMode(config.getMode() != null ? config.getMode() : NfoNodeMode.STANDALONE);
        dto.setName(StringUtils.trimToNull(config.getName()));
        dto.setUrl(StringUtils.trimToNull(config.getUrl()));
        // A Peer needs the Central URL and a token; a missing name falls back to this host's name.
        if (dto.getMode() == NfoNodeMode.PEER) {
            if (dto.getName() == null) {
                dto.setName(InetAddressUtils.getHostName());
            }
            if (dto.getUrl() == null) {
                throw new IllegalArgumentException("The NFO Central URL is a required field");
            }
            if (StringUtils.isEmpty(dto.getToken())) {
                throw new IllegalArgumentException("The NFO Central Token is a required field");
            }
        } else if (dto.getMode() == NfoNodeMode.CENTRAL && mode != NfoNodeMode.CENTRAL) {
            // Entering Central from another mode checks the output limit and repeater conflicts
            // against the records already in the load balancer watch lists.
            validateLogServers();
        }
        // The old mode is captured here because scheduleTask changes the field below; listeners
        // hear of the change only after commit.
        if (mode != dto.getMode()) {
            NfoNodeMode oldMode = mode;
            NfoNodeMode newMode = dto.getMode();
            afterCommit(() -> nodeListeners.forEach(l -> l.onModeChange(oldMode, newMode)));
        }
        configDao.saveNfoNode(dto);
        switch (dto.getMode()) {
            case STANDALONE -> appLogService.saveCtrlLogRollbackSupport(
                    LogLevel.INFO, "central.standalone.save"
            );
            case CENTRAL -> appLogService.saveCtrlLogRollbackSupport(
                    LogLevel.INFO, "central.save"
            );
            case PEER -> appLogService.saveCtrlLogRollbackSupport(
                    LogLevel.INFO, "central.peer.save", dto.getName(), dto.getUrl(), dto.getTokenHash()
            );
            default -> {
            }
        }
        // Taken while the field still holds the old mode: leaving Central yields the old peer
        // outputs to remove, entering Central yields an empty list so the new outputs are added.
        var outputsPrev = peersToLogServers();
        registerRollbackHandler();
        scheduleTask(dto);
        // Central enables the watch lists before its outputs are added; other modes remove the
        // outputs first and then disable the watch lists.
        if (mode == NfoNodeMode.CENTRAL) {
            enableWatchLists(true, false);
            updateLogServers(outputsPrev);
        } else {
            updateLogServers(outputsPrev);
            enableWatchLists(false, false);
        }
        appLogService.sendRefresh("central.href");
        return DtoUtils.dtoToNodeConfig(dto, appLogService.getNfoUUID());
    }

    @Override
    public List<CertificateInfo> importTrustedCertificates(InputStream certInput)
            throws GeneralSecurityException, IOException {
        return importTrustedCertificates(certInput, "central.cert.import.success");
    }

    @Override
    public List<NfoPeer> getAllPeers() {
        if (mode != NfoNodeMode.CENTRAL) {
            return Collections.emptyList();
        }
        initCache();
        return peerCache.values().stream()
                .map(NfoPeerContext::peer)
                .sorted(Comparator.comparing(NfoPeerDto::getName))
                .toList();
    }

    @Override
    public boolean hasNfoPeers() {
        if (mode != NfoNodeMode.CENTRAL) {
            return false;
        }
        initCache();
        return !peerCache.isEmpty();
    }

    @Override
    public boolean isCentral() {
        return mode == NfoNodeMode.CENTRAL;
    }

    /**
     * Handles a peer's push as Central: marks it online now, normalizes its address, reconciles it
     * with its cached entry and with any other peer at the same address, stores it in full only
     * when name, address, version or port changed, and schedules an EDFN token request after
     * commit when one is due.
     */
    @Override
    public void saveNfoPeer(NfoPeer peer) {
        assertCentralMode();
        if (StringUtils.isEmpty(peer.getUuid())) {
            throw new IllegalArgumentException("Missing peer UUID");
        }
        if (StringUtils.isEmpty(peer.getIpAddress())) {
            throw new IllegalArgumentException("Peer IP address is unknown");
        }
        peer.setPeerStatus(NfoPeerStatus.ONLINE);
        peer.setLastSeen(new Date());
        peer.setLastSeenNanos(System.nanoTime());
        // Normalized so the string comparisons with cached addresses and load balancer records
        // match the same address written in another form.
        peer.setIpAddress(formatIPAddress(peer.getIpAddress()));
        NfoPeer duplicateIp = null;
        List<LogServerDto> outputsPrev = null;
        // Registered before any change so a rollback of this push restores the caches from
        // storage.
        registerRollbackHandler();
        NfoPeerContext cached, ctx;
        // Lookup, duplicate search and cache replacement run under one lock so concurrent pushes
        // see each other's cache changes consistently.
        synchronized (peerCache) {
            cached = peerCache.get(peer.getUuid());
            if (cached != null) {
                // Pool and log server ids belong to Central, so a push keeps the cached values
                // rather than anything the peer sent.
                peer.setPoolId(cached.peer().getPoolId());
                peer.setLogServerId(cached.peer().getLogServerId());
                // An address change captures the outputs before it and looks for another peer
                // already at the new address; that peer's pool passes to this one only when this
                // one has none.
                if (!cached.peer().getIpAddress().equals(peer.getIpAddress())) {
                    outputsPrev = peersToLogServers();
                    duplicateIp = findPeerWithSameIP(peer);
                    if (duplicateIp != null && peer.getPoolId() == null) {
                        peer.setPoolId(duplicateIp.getPoolId());
                        duplicateIp.setPoolId(null);
                    }
                }
            } else {
                // A new UUID at an address another peer holds takes over that peer's pool and log
                // server id, and the other peer is dropped from the caches and storage below.
                duplicateIp = findPeerWithSameIP(peer);
                if (duplicateIp != null) {
                    outputsPrev = peersToLogServers();
                    peer.setPoolId(duplicateIp.getPoolId());
                    peer.setLogServerId(duplicateIp.getLogServerId());
                    duplicateIp.setPoolId(null);
                } else {
                    // Otherwise a new peer gets a fresh log server id from the DAO.
                    peer.setLogServerId(configDao.nextId());
                }
            }
            if (duplicateIp != null) {
                peerCache.remove(duplicateIp.getUuid());
                peerConfigCache.remove(duplicateIp.getUuid());
            }
            // An existing context is carried forward with the new peer object; a new UUID gets a
            // fresh context.
            ctx = cached != null ? cached.withPeer(peer) : NfoPeerContext.fromPeer(peer);
            // cached now holds the entry this put replaced, null for a new peer.
            cached = peerCache.put(peer.getUuid(), ctx);
        }
        // The displaced peer is deleted from storage and its errors and config state dropped;
        // listeners are told after commit.
        if (duplicateIp != null) {
            configDao.deleteNfoPeer(duplicateIp.getUuid());
            peerErrorCache.remove(duplicateIp.getUuid());
            peerConfigCache.remove(duplicateIp.getUuid());
            appLogService.saveCtrlLog(
                    LogLevel.INFO, "central.peer.remove.duplicate",
                    duplicateIp.getName(), duplicateIp.getIpAddress(), duplicateIp.getUuid()
            );
            NfoPeer removedPeer = duplicateIp;
            afterCommit(() -> nodeListeners.forEach(l -> l.onPeerDeleted(removedPeer)));
        }
        // peersEqual also compares the address, so in this branch the address did not change and
        // only the last-seen time is written.
        if (cached != null && peersEqual(cached.peer(), peer)) {
            configDao.updateNfoPeerLastSeen(peer.getUuid(), peer.getLastSeen());
            unassignLBPeer(duplicateIp);
            // An unchanged peer requests its EDFN token only when one is due and the retry
            // interval has passed, not on every push.
            PeerTokenState tokenState = ctx.tokenState();
            // A request is scheduled only when the token is due and the retry interval has passed
            // since the last attempt.
            if (tokenState.isRequestDue() && tokenState.tryRequest(tokenRetryIntervalNanos)) {
                afterCommit(() -> onPeerSave(ctx, false));
            }
        } else {
            // New or changed peer: stored in full and logged as connected.
            configDao.saveNfoPeer(new NfoPeerDto(peer));
            appLogService.saveCtrlLog(
                    LogLevel.INFO, "central.peer.connected",
                    peer.getName(), peer.getIpAddress(), peer.getUuid()
            );
            // A changed address moves a pooled peer's load balancer record to the new address;
            // otherwise only a displaced peer that still has a pool loses its record.
            if (cached != null && !cached.peer().getIpAddress().equals(peer.getIpAddress())) {
                if (peer.getPoolId() != null) {
                    changeLBPeer(cached.peer(), peer);
                } else {
                    unassignLBPeer(duplicateIp);
                }
            } else {
                unassignLBPeer(duplicateIp);
            }
            // A new or changed peer always requests its EDFN token.
            ctx.tokenState().requestAgain();
            afterCommit(() -> onPeerSave(ctx, true));
        }
        if (log.isInfoEnabled()) {
            NfoPeerMetrics m = peer.getMetrics();
            if (m == null) {
                m = new NfoPeerMetrics();
            }
            log.info(String.format("Peer uuid=%s name=\"%s\" ip=%s ver=%s nfo_start=%s cpu_load_pct=%s mem_used_pct=%s nfo_cpu_load_pct=%s nfo_mem_used_pct=%s input_rate=%s process_rate=%s drops=%s",
                    peer.getUuid(), peer.getName(), peer.getIpAddress(), peer.getVersion(), formatDate(peer.getServerStartTime()),
                    m.getCpuLoadPct(), m.getMemUsedPct(), m.getNfoCpuLoadPct(), m.getNfoMemUsedPct(),
                    m.getInputRate(), m.getProcessRate(), m.getDrops()));
        }
        // Outputs are re-synced only when an address change or a displaced peer could have changed
        // them.
        if (outputsPrev != null) {
            updateLogServers(outputsPrev);
            appLogService.sendRefresh("central.lb.href");
        }
    }

    /**
     * Runs after commit on a task thread. The fetch waits for the peer lock only for a changed
     * peer; for an unchanged one a busy lock gives no update and nothing is announced. A failed
     * fetch marks the token to be requested again, and listeners are notified when the peer
     * changed or the fetched token differs from the stored one.
     */
    private void onPeerSave(NfoPeerContext ctx, boolean peerChanged) {
        PeerTokenState tokenState = ctx.tokenState();
        if (!peerChanged && !tokenState.isRequestDue()) {
            return;
        }
        // Read before the fetch and passed along with it, so the token state is marked for the
        // request as it stood when this run began.
        long generation = tokenState.generation();
        TokenUpdate update = null;
        try {
            update = fetchAndSaveUpdaterToken(ctx, generation, peerChanged);
        } catch (PeerConfigApplyException e) {
            log.info(e.getMessage());
            tokenState.requestAgain();
        } catch (Exception e) {
            log.warn("onPeerSave failed", e);
            tokenState.requestAgain();
        }
        String token;
        if (update != null) {
            // For example, an unchanged peer that returns the token Central already stored
            // announces nothing.
            if (peerChanged || !update.token().equals(update.previous())) {
                token = update.token();
            } else {
                log.debug("EDFN access token of " + ctx.getUuid() + " is unchanged");
                return;
            }
        } else if (peerChanged) {
            // The token fetch failed, but a changed peer is still announced with the stored token.
            try {
                token = getStoredUpdaterToken(ctx.getUuid());
            } catch (Exception e) {
                log.warn("Stored EDFN access token read failed: " + ctx.getUuid(), e);
                return;
            }
        } else {
            return;
        }
        // A changed peer with no stored token is not announced.
        if (token != null) {
            notifyPeer(ctx.getUuid(), token);
        }
    }

    /**
     * The fetched token and the one stored before it, compared in onPeerSave to decide whether
     * listeners need to hear of it.
     */
    private record TokenUpdate(String token, String previous) {
    }

    /** Notifies the node listeners of the peer's EDFN access token. */
    private void notifyPeer(String peerUuid, String token) {
        // Uses the current cache entry, so a peer deleted in the meantime is not announced and its
        // target carries the latest address.
        if (mode != NfoNodeMode.CENTRAL) {
            return;
        }
        try {
            initCache();
            NfoPeerContext current = peerCache.get(peerUuid);
            if (current == null) {
                return;
            }
            NfoPeer peer = current.peer();
            UpdaterTargetPeer target = new UpdaterTargetPeer(peer, buildPeerUriString(peer), token);
            nodeListeners.forEach(l -> l.onPeerSaved(target));
        } catch (Exception e) {
            log.warn("EDFN notification failed: " + peerUuid, e);
        }
    }

    /**
     * The peer as cached now, falling back to the context's own when its UUID has been removed;
     * fetches use it so an address changed after the context was taken is honoured.
     */
    private NfoPeer currentPeer(NfoPeerContext ctx) {
        NfoPeerContext current = peerCache.get(ctx.getUuid());
        return current != null ? current.peer() : ctx.peer();
    }

    /** The EDFN access token Central already holds for the peer, or {@code null}. */
    private String getStoredUpdaterToken(String peerUuid) {
        // Stored tokens are encrypted with the DAO's peer token key, the same key saveUpdaterToken
        // uses.
        NfoPeerTokenDto stored = configDao.getNfoPeerToken(peerUuid);
        if (stored != null && !StringUtils.isEmpty(stored.getUpdaterToken())) {
            return new PasswordEncryptor(configDao.getNfoPeerTokenKey()).decrypt(stored.getUpdaterToken());
        }
        return null;
    }

    /**
     * Keeps the first error per id in arrival order, ignoring null errors and blank ids. An error
     * whose id carries a config-apply-failure tag also records that tag and message in the peer's
     * config state, even when the id was already cached.
     */
    @Override
    public void savePeerErrors(String peerUuid, List<PeerLogError> errors) {
        assertCentralMode();
        if (StringUtils.isBlank(peerUuid) || CollectionUtils.isEmpty(errors)) {
            return;
        }
        // computeIfAbsent creates the inner map once per peer even under concurrent pushes.
        var peerErrors = peerErrorCache.computeIfAbsent(peerUuid, k -> new LinkedHashMap<>());
        synchronized (peerErrors) {
            for (PeerLogError error : errors) {
                if (error == null || StringUtils.isBlank(error.getId())) {
                    continue;
                }
                peerErrors.putIfAbsent(error.getId(), error);
                String failedTag = getConfigApplyFailedTag(error);
                if (failedTag != null) {
                    savePeerConfigApplyFailure(peerUuid, failedTag, error.getMessage());
                }
            }
            // Removes the earliest ids until at most MAX_PEER_ERRORS remain: with 195 cached and
            // 10 new distinct ids, the 5 earliest are dropped.
            int trimAfter = MAX_PEER_ERRORS;
            while (peerErrors.size() > trimAfter) {
                peerErrors.remove(peerErrors.keySet().iterator().next());
            }
        }
    }

    /**
     * Records the tag the peer reports as running. A changed non-blank tag invalidates its SNMP
     * assignment state only when the peer already has a config state entry, while a first or
     * changed tag asks for a new EDFN token; a blank tag just clears the current tag.
     */
    @Override
    public void savePeerCurrentConfigTag(String peerUuid, String configTag) {
        assertCentralMode();
        if (StringUtils.isBlank(peerUuid)) {
            return;
        }
        String trimmed = StringUtils.trimToNull(configTag);
        NfoPeerConfigState prev = peerConfigCache.get(peerUuid);
        // The peer now runs a different configuration: its SNMP assignment state is invalidated.
        if (trimmed != null && prev != null && !trimmed.equals(prev.currentConfigTag())) {
            snmpTransitions.invalidatePeer(peerUuid);
        }
        if (trimmed != null && (prev == null || !trimmed.equals(prev.currentConfigTag()))) {
            NfoPeerContext ctx = peerCache.get(peerUuid);
            if (ctx != null) {
                // A configuration change also requests the EDFN token again.
                ctx.tokenState().requestNow();
            }
        }
        peerConfigCache.compute(peerUuid, (k, state) -> {
            NfoPeerConfigState next = (state == null ? NfoPeerConfigState.empty() : state)
                    .withCurrentConfigTag(trimmed);
            // Reporting the tag that last failed to apply clears that failure: failed "v2"
            // followed by current "v2" leaves no failure.
            if (trimmed != null && trimmed.equals(next.configApplyFailedTag())) {
                next = next.clearConfigApplyFailure();
            }
            return next.isEmpty() ? null : next;
        });
    }

    /**
     * Ordered by peer name, with 0 for peers that have no cached errors.
     */
    @Override
    public Map<String, Integer> getPeerErrorCounts() {
        if (mode != NfoNodeMode.CENTRAL) {
            return Collections.emptyMap();
        }
        initCache();
        Map<String, Integer> counts = new LinkedHashMap<>();
        peerCache.values().stream()
                .map(NfoPeerContext::peer)
                .sorted(Comparator.comparing(NfoPeerDto::getName))
                .forEach(peer -> counts.put(peer.getUuid(), getPeerErrorCount(peer.getUuid())));
        return counts;
    }

    /**
     * An empty state instead of null outside Central, for a blank UUID or for a peer with nothing
     * recorded.
     */
    @Override
    public NfoPeerConfigState getPeerConfigState(String peerUuid) {
        if (mode != NfoNodeMode.CENTRAL || StringUtils.isBlank(peerUuid)) {
            return NfoPeerConfigState.empty();
        }
        NfoPeerConfigState state = peerConfigCache.get(peerUuid);
        return state != null ? state : NfoPeerConfigState.empty();
    }

    private int getPeerErrorCount(String peerUuid) {
        var peerErrors = peerErrorCache.get(peerUuid);
        if (peerErrors == null) {
            return 0;
        }
        synchronized (peerErrors) {
            return peerErrors.size();
        }
    }

    /**
     * Copies under the map's lock and sorts the copy outside it, so callers get an independent
     * list.
     */
    @Override
    public List<PeerLogError> getPeerErrors(String peerUuid) {
        if (mode != NfoNodeMode.CENTRAL || StringUtils.isBlank(peerUuid)) {
            return Collections.emptyList();
        }
        var peerErrors = peerErrorCache.get(peerUuid);
        if (peerErrors == null) {
            return Collections.emptyList();
        }
        List<PeerLogError> out;
        synchronized (peerErrors) {
            out = new ArrayList<>(peerErrors.values());
        }
        out.sort(PEER_ERROR_COMPARATOR);
        return out;
    }

    /**
     * Empties the peer's map but keeps it in the outer cache, so later errors reuse it.
     */
    @Override
    public void clearPeerErrors(String peerUuid) {
        if (mode != NfoNodeMode.CENTRAL || StringUtils.isBlank(peerUuid)) {
            return;
        }
        var peerErrors = peerErrorCache.get(peerUuid);
        if (peerErrors != null) {
            synchronized (peerErrors) {
                peerErrors.clear();
            }
        }
    }

    /**
     * Deletion is refused while the peer is in a pool. The database row goes first, then the
     * caches and SNMP bookkeeping; the truststore file and listeners wait for commit, so a
     * rolled-back delete keeps the file.
     */
    @Override
    public void deleteNfoPeer(String peerUuid) {
        assertCentralMode();
        if (StringUtils.isEmpty(peerUuid)) {
            throw new IllegalArgumentException("Missing peer UUID");
        }
        NfoPeer p = getPeerByUuid(peerUuid);
        if (p.getPoolId() != null) {
            throw new NfiException(appLogService.getMessage("central.peer.assigned"));
        }
        configDao.deleteNfoPeer(peerUuid);
        registerRollbackHandler();
        peerCache.remove(peerUuid);
        peerErrorCache.remove(peerUuid);
        peerConfigCache.remove(peerUuid);
        // Drops the peer's SNMP transition state, last report, support flag and confirmed slice
        // along with the caches.
        snmpTransitions.forgetPeer(peerUuid);
        peerSnmpStats.remove(peerUuid);
        peerSnmpAssignmentSupport.remove(peerUuid);
        confirmedSnmpSlices.remove(peerUuid);
        appLogService.saveCtrlLog(LogLevel.INFO, "central.peer.remove", p.getName(), peerUuid);
        appLogService.sendRefresh(
                "central.peers.href",
                "upd.agent.href",
                "upd.updater.href"
        );
        // The truststore is deleted only after commit.
        afterCommit(() -> {
            PeerTruststores.deletePeerTruststore(PEER_TRUSTSTORE_DIR, peerUuid);
            nodeListeners.forEach(l -> l.onPeerDeleted(p));
            // Requested so the inventory targets and assignments are recomputed without the peer.
            requestSnmpWork(true);
        });
    }

    /**
     * Double-checked load: the volatile flag is set last, so a thread that sees it true also sees
     * the filled cache. The token flag of each context comes from the stored tokens, and pool ids
     * are then set from the load balancer watch list records.
     */
    private void initCache() {
        if (!cacheInitialized) {
            synchronized (peerCache) {
                if (!cacheInitialized) {
                    Set<String> withToken = getPeersWithStoredToken();
                    configDao.getAllNfoPeers().forEach(
                            dto -> peerCache.put(dto.getUuid(),
                            NfoPeerContext.fromPeer(new NfoPeer(dto), withToken.contains(dto.getUuid())))
                    );
                    fillPeerCachePoolIDs();
                    cacheInitialized = true;
                    log.debug("Peer cache initialized");
                }
            }
        }
    }

    /** UUIDs of the peers that already have a stored EDFN token. */
    private Set<String> getPeersWithStoredToken() {
        // Peers whose stored token is non-empty; used to seed each context's token state when the
        // cache is loaded.
        Set<String> uuids = new HashSet<>();
        for (NfoPeerTokenDto t : configDao.getAllNfoPeerTokens()) {
            if (StringUtils.isNotEmpty(t.getUpdaterToken())) {
                uuids.add(t.getUuid());
            }
        }
        return uuids;
    }

    /**
     * Clears only the peer, error and config caches; the SNMP maps are not touched. The flag is
     * reset under the lock so the next initCache reloads from storage.
     */
    private void clearCache() {
        synchronized (peerCache) {
            cacheInitialized = false;
            peerCache.clear();
            peerErrorCache.clear();
            peerConfigCache.clear();
            log.debug("Peer cache cleared");
        }
    }

    /**
     * Only these four fields decide whether a push is stored in full; metrics and last-seen times
     * are ignored.
     */
    private static boolean peersEqual(NfoPeerDto p1, NfoPeerDto p2) {
        return Strings.CS.equals(p1.getName(), p2.getName())
                && Strings.CS.equals(p1.getIpAddress(), p2.getIpAddress())
                && Strings.CS.equals(p1.getVersion(), p2.getVersion())
                && p1.getPort() == p2.getPort();
    }

    /**
     * Cancels both tasks and then takes the mode from the record, so every mode check from here on
     * sees the new mode. Post-commit steps reconfigure the SNMP inventory targets for a
     * non-Central node and switch module 10103 back for a non-Peer node.
     */
    private synchronized void scheduleTask(NfoNodeDto node) {
        cancelNfoCentralTask();
        cancelPeerPushInfoTask();
        mode = node.getMode();
        log.info("Scheduling tasks, mode=" + mode);
        if (mode != NfoNodeMode.CENTRAL) {
            afterCommit(() -> {
                if (!snmpWorkStopped) {
                    configureSnmpInventoryTargets();
                }
            });
        }
        // A node that is not a Peer switches module 10103 back to its local device list.
        if (mode != NfoNodeMode.PEER) {
            afterCommit(this::releaseSnmpAssignmentMode);
        }
        switch (node.getMode()) {
            case CENTRAL:
                // Both Central tasks run at the push interval; the cache is loaded first so the
                // view below starts full.
                if (nfoCentralTask == null) {
                    initCache();
                    // Guava's transformValues returns a live view, so the records updater and the
                    // task see later cache changes without a copy.
                    Map<String, NfoPeer> peerView = Maps.transformValues(peerCache, NfoPeerContext::peer);
                    nfoPeerRecordsUpdater.bind(peerView, () -> mode);
                    // After each records update, SNMP work is requested without the inventory
                    // target step; the last argument reports whether the connection context is
                    // starting.
                    nfoCentralTask = new NfoCentralTask(peerView, peerInactiveIntervalNanos, peers -> {
                        nfoPeerRecordsUpdater.updatePeerRecords(peers);
                        requestSnmpWork(false);
                    },
                            () -> connectionContext != null && connectionContext.isStarting()
                    );
                    taskManager.scheduleAtFixedRate(nfoCentralTask, pushIntervalMillis);
                    // Kept in a field so cancelNfoCentralTask can cancel it with the Central task.
                    snmpRebalanceTask = this::recomputeSnmpAssignmentIfDue;
                    taskManager.scheduleAtFixedRate(snmpRebalanceTask, pushIntervalMillis);
                    log.info("NFO Central task is scheduled");
                }
                break;
            case PEER:
                // A Peer holds no Central cache; the push task is built once, and a build failure
                // is only logged, leaving no task.
                clearCache();
                if (peerPushInfoTask == null) {
                    try {
                        peerPushInfoTask = new PushPeerInfoTask.Builder()
                                .appLogService(appLogService)
                                .systemStatsProvider(systemStatsProvider)
                                .statisticsService(statisticsService)
                                .connectionContext(connectionContext)
                                .configDao(configDao)
                                .configManager(configManager)
                                .truststoreConfig(truststoreConfig)
                                .node(node)
                                .nfoVersion(nfoVersion)
                                .centralAnswerWaitNanos(peerInactiveIntervalNanos)
                                .build();
                        taskManager.scheduleAtFixedRate(peerPushInfoTask, pushIntervalMillis);
                        log.info("Peer task is scheduled");
                    } catch (Exception e) {
                        log.error("Peer task schedule failed", e);
                    }
                }
                break;
            default:
                // Standalone also drops any Central cache.
                clearCache();
                break;
        }
    }

    /** Switches module 10103 to legacy mode when the node is not a Peer. A failed switch is
     * tried again after {@link #SNMP_LEGACY_RETRY_SEC} seconds; only one retry is pending at a time. */
    private synchronized void releaseSnmpAssignmentMode() {
        // Runs under the object monitor shared with init, restore and scheduleTask, so it does not
        // interleave with a mode switch.
        if (snmpWorkStopped || mode == NfoNodeMode.PEER) {
            return;
        }
        SnmpSliceApplier.ModeResult result = new SnmpSliceApplier(policyModuleService).setAssignmentMode("0");
        // Any result other than FAILED ends the attempt with no retry.
        if (result != SnmpSliceApplier.ModeResult.FAILED) {
            return;
        }
        // Only the caller that flips the flag schedules a retry.
        if (!snmpLegacyRetryQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            taskManager.execute(() -> {
                // Cleared before the retry runs, so a retry that fails again can queue the next
                // one.
                snmpLegacyRetryQueued.set(false);
                releaseSnmpAssignmentMode();
            }, SNMP_LEGACY_RETRY_SEC);
        } catch (Exception e) {
            // Scheduling failed: the flag is cleared so a later attempt may schedule again.
            snmpLegacyRetryQueued.set(false);
            log.warn("SNMP assignment: switching module 10103 to legacy mode could not be tried again: " + e);
        }
    }

    private void cancelPeerPushInfoTask() {
        if (peerPushInfoTask != null) {
            log.debug("Cancel NFO Peer task");
            // Removed from the task manager's schedule and also cancelled on the task itself.
            taskManager.cancel(peerPushInfoTask);
            peerPushInfoTask.cancel();
            peerPushInfoTask = null;
        }
    }

    private void cancelNfoCentralTask() {
        if (nfoCentralTask != null) {
            log.debug("Cancel NFO Central task");
            taskManager.cancel(nfoCentralTask);
            nfoCentralTask = null;
        }
        if (snmpRebalanceTask != null) {
            taskManager.cancel(snmpRebalanceTask);
            snmpRebalanceTask = null;
        }
    }

    /**
     * Builds pools from the stored rows and adds members from watch list 1, then 2. fillLBPeers
     * also writes pool ids onto the peer objects held in the cache contexts, because peersToIPMap
     * hands out those objects.
     */
    @Override
    public List<LoadBalancerPool> getAllPools() {
        assertCentralMode();
        List<NfoPeerPoolDto> poolDtos = configDao.getAllNfoPeerPools();
        if (poolDtos.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Integer, LoadBalancerPool> pools = new HashMap<>();
        poolDtos.forEach(p -> pools.put(p.getId(), new LoadBalancerPool(p)));
        Map<String, NfoPeer> ipPeers = peersToIPMap();
        if (!ipPeers.isEmpty()) {
            fillLBPeers(ipPeers, pools, 1);
            fillLBPeers(ipPeers, pools, 2);
        }
        return new ArrayList<>(pools.values());
    }

    @Override
    public LoadBalancerPool getPool(int id) {
        // Loads every pool and filters, so the result carries members just like getAllPools; an
        // unknown id throws EntityNotFoundException.
        return getAllPools().stream().filter(pool -> pool.getId() == id)
                .findFirst().orElseThrow(() -> new EntityNotFoundException("Load Balancer pool not found: " + id));
    }

    @Override
    public Set<Integer> getSnmpInventoryTargetPools() {
        // The pools with at least one peer that can run SNMP assignments.
        if (mode != NfoNodeMode.CENTRAL) {
            return Set.of();
        }
        // A TreeSet so the ids come back sorted; pools with no members, or whose members all
        // reported no support, are left out.
        Set<Integer> out = new TreeSet<>();
        for (LoadBalancerPool pool : getAllPools()) {
            if (pool.getPeers() != null && pool.getPeers().stream()
                    .anyMatch(p -> snmpAssignmentSupported(p.getPeerUuid()))) {
                out.add(pool.getId());
            }
        }
        return out;
    }

    /**
     * Saves a pool and its members. The tag is validated, every member must be cached, belong to
     * no other pool and have a weight from 1 to 1000, and the output limit is checked before
     * anything is written.
     */
    @Override
    public LoadBalancerPool savePool(LoadBalancerPool pool) {
        assertCentralMode();
        assertOsLinux();
        String cfgTag = StringUtils.isEmpty(pool.getConfigTag()) ? null : checkConfigTag(pool.getConfigTag());
        pool.setConfigTag(cfgTag);
        if (CollectionUtils.isNotEmpty(pool.getPeers())) {
            for (LoadBalancerPeer p : pool.getPeers()) {
                NfoPeer cached = getPeerByUuid(p.getPeerUuid());
                if (cached.getPoolId() != null && cached.getPoolId() != pool.getId()) {
                    throw new IllegalArgumentException(
                            "The peer '%s' is already assigned to a different pool: %d"
                                    .formatted(cached.getName(), cached.getPoolId()));
                }
                if (p.getWeight() < WEIGHT_MIN || p.getWeight() > WEIGHT_MAX) {
                    throw new IllegalArgumentException("Invalid peer weight for '%s'. Weight must be an integer between %d and %d (inclusive)."
                            .formatted(cached.getName(), WEIGHT_MIN, WEIGHT_MAX));
                }
            }
            // Checked only when the pool has members.
            validateLogServers(pool);
        }
        if (StringUtils.isEmpty(pool.getName())) {
            // A negative id marks an unsaved pool, which must have a name; an existing pool
            // without a name keeps its stored name and, when none was given, its stored tag.
            if (pool.getId() < 0) {
                throw new IllegalArgumentException("The pool name is a required field");
            }
            // No name given for an existing pool: keep its stored name.
            NfoPeerPoolDto dto = configDao.getNfoPeerPool(pool.getId());
            if (dto == null) {
                throw new EntityNotFoundException("The pool is not found: " + pool.getId());
            }
            pool.setName(dto.getName());
            if (pool.getConfigTag() == null) {
                pool.setConfigTag(dto.getConfigTag());
            }
        }
        NfoPeerPoolDto dto = new NfoPeerPoolDto(pool.getId(), pool.getName());
        dto.setConfigTag(pool.getConfigTag());
        configDao.saveNfoPeerPool(dto);
        // The saved row provides the id, so a new pool's generated id is used for its records.
        pool.setId(dto.getId());
        var outputsPrev = peersToLogServers();
        long serviceId = getLBServiceId();
        registerRollbackHandler();
        // Clears this pool from the cached peers, then rewrites both watch lists; saveLBPeers sets
        // the pool id back on each member it writes, so removed members stay unassigned.
        unassignPeersCache(pool.getId());
        // IPv4 peers go to watch list 1 and all other addresses to list 2.
        saveLBPeers(serviceId, 1, pool, NfoCentralUtils::isIPv4String);
        saveLBPeers(serviceId, 2, pool, ip -> !NfoCentralUtils.isIPv4String(ip));
        updateLogServers(outputsPrev);
        appLogService.saveCtrlLog(LogLevel.INFO, "central.lb.save", pool.getId(),
                pool.getName(), pool.getPeers() != null ? pool.getPeers().size() : 0);
        appLogService.sendRefresh("central.lb.href");
        afterCommit(() -> {
            nodeListeners.forEach(l -> l.onPoolSaved(pool));
            // Membership or weights may have changed: recompute the SNMP assignments after commit.
            requestSnmpWork(true);
        });
        return pool;
    }

    /**
     * Exports this node's own configuration into a new archive under the tag. The preview is built
     * first, the export is written to a new file, and the row is saved last; any failure deletes
     * the file, passing NfiException through and wrapping any other exception.
     */
    @Override
    public NfoConfigArchiveInfo createConfigArchive(String tag, String description) {
        String normalized = checkConfigTag(tag);
        String normalizedDescription = normalizeConfigDescription(description);
        if (configDao.getNfoConfigArchiveByTag(normalized) != null) {
            throw new IllegalArgumentException("Config archive tag already exists: " + normalized);
        }
        // Checked after the tag checks, so a bad or taken tag is reported first.
        if (configManager == null) {
            throw new IllegalStateException("Configuration manager is not set");
        }
        File zipFile = null;
        try {
            // Preview first: an empty preview fails before anything is written.
            String preview = validateConfigPreview(configManager.buildConfigPreview());
            // The name includes the tag and the current epoch second, see
            // buildNfoCentralArchiveFileName.
            String fileName = buildNfoCentralArchiveFileName(normalized);
            zipFile = new File(getNfoCentralArchiveDir(), fileName);
            checkParentDirExists(zipFile.getAbsolutePath());
            // CREATE_NEW makes an existing file of the same name fail instead of being
            // overwritten.
            try (OutputStream out = Files.newOutputStream(
                    zipFile.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                configManager.exportDump(out);
            }
            PathUtils.setOwnerRW(zipFile.toPath(), log);
            NfoConfigArchiveDto dto = new NfoConfigArchiveDto();
            dto.setTag(normalized);
            dto.setCreatedDate(new Date());
            dto.setNfoVersion(nfoVersion);
            dto.setSourceUuid(appLogService.getNfoUUID());
            dto.setFileName(fileName);
            dto.setDescription(normalizedDescription);
            dto.setPreview(preview);
            // The row is saved last, so a failed export leaves no row behind.
            configDao.saveNfoConfigArchive(dto);
            log.info("Config archive created: tag=" + normalized + ", id=" + dto.getId());
            return toConfigArchiveInfo(dto, true);
        } catch (Exception e) {
            deleteArchiveQuietly(zipFile);
            if (e instanceof NfiException) {
                throw (NfiException) e;
            }
            throw new NfiException("Config archive creation failed", e);
        }
    }

    @Override
    public File getConfigArchiveFile(String tag) {
        assertCentralMode();
        String normalized = checkConfigTag(tag);
        NfoConfigArchiveDto dto = configDao.getNfoConfigArchiveByTag(normalized);
        if (dto == null) {
            // Tag not in DB.
            return null;
        }
        String fileName = dto.getFileName();
        if (StringUtils.isBlank(fileName)) {
            // DB row without a file reference.
            return null;
        }
        File zipFile = new File(getNfoCentralArchiveDir(),fileName);
        return zipFile.isFile() ? zipFile : null;
    }

    /** Scheduled body: advances the SNMP assignment moves and requests a recompute once the
     * rebalancing interval has passed. */
    private void recomputeSnmpAssignmentIfDue() {
        // With the default 60 s interval and a 10 s push interval, about every sixth run requests
        // work; the first run, with last at 0, always does. The worker also stamps the time when
        // it recomputes, so a recompute triggered by other events pushes the next scheduled one
        // back.
        if (mode != NfoNodeMode.CENTRAL) {
            return;
        }
        try {
            // A failed advance is logged so the rebalance check still runs.
            snmpTransitions.advanceAll();
        } catch (Exception e) {
            log.warn("SNMP assignment move could not be advanced: " + e);
        }
        long intervalMs = getSnmpRebalanceIntervalSec() * 1000L;
        long now = System.currentTimeMillis();
        long last = lastSnmpRebalanceMs;
        // A wall clock moved back makes now - last negative, which also counts as not due.
        if (last != 0 && now - last < intervalMs) {
            return;
        }
        // Claim the window, then request the recompute rather than running it on this thread.
        lastSnmpRebalanceMs = now;
        requestSnmpWork(true);
    }

    /** Requests SNMP work on a task manager thread; requests made while one is queued are
     * collapsed into it. */
    private void requestSnmpWork(boolean withInventoryTargets) {
        // The flags are set before the queue slot is claimed, so a worker already in its loop sees
        // them even when this call submits nothing.
        if (withInventoryTargets) {
            snmpInventoryTargetsWanted.set(true);
        }
        snmpRecomputeWanted.set(true);
        // At most one task waits in the queue; further requests only set flags for it or for the
        // running worker.
        if (!snmpWorkQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            taskManager.execute(this::runSnmpWork);
        } catch (Exception e) {
            // Submission failed: clear the slot so the next request may submit again.
            snmpWorkQueued.set(false);
            log.warn("SNMP assignment work could not be started: " + e);
        }
    }

    /** Runs the wanted SNMP work until nothing is wanted; only one worker runs at a time. */
    private void runSnmpWork() {
        // Frees the queue slot first so a request arriving during this run can queue another
        // worker; that worker returns at once while the lock is held, and this one picks up its
        // flags.
        snmpWorkQueued.set(false);
        // The outer loop checks again after unlocking, so flags set between the inner loop's last
        // check and the unlock are not left unhandled.
        while (snmpRecomputeWanted.get() || snmpInventoryTargetsWanted.get()) {
            // Another worker is running and picks up the wanted work.
            if (!snmpWorkRunning.tryLock()) {
                return;
            }
            try {
                while (snmpRecomputeWanted.get() || snmpInventoryTargetsWanted.get()) {
                    // Once stopped or no longer Central, pending work is dropped rather than
                    // carried over.
                    if (snmpWorkStopped || mode != NfoNodeMode.CENTRAL) {
                        snmpInventoryTargetsWanted.set(false);
                        snmpRecomputeWanted.set(false);
                        return;
                    }
                    // Flags are consumed with getAndSet, so a request set during the steps below
                    // runs in the next pass.
                    boolean withInventoryTargets = snmpInventoryTargetsWanted.getAndSet(false);
                    if (withInventoryTargets) {
                        configureSnmpInventoryTargets();
                        redeliverSnmpInventoryIfLate();
                    }
                    // An inventory target pass is always followed by a recompute, and the time is
                    // stamped for recomputeSnmpAssignmentIfDue.
                    if (snmpRecomputeWanted.getAndSet(false) || withInventoryTargets) {
                        lastSnmpRebalanceMs = System.currentTimeMillis();
                        recomputeSnmpAssignment();
                    }
                }
            } catch (Throwable t) {
                // Any failure, errors included, is logged and the lock released; the outer loop
                // runs again only if new work was requested meanwhile.
                log.error("SNMP assignment work failed", t);
            } finally {
                snmpWorkRunning.unlock();
            }
        }
    }

    /** Delivers the SNMP inventory again when running balanced peers have not got the
     * inventory of NFO Central for the grace period. */
    private void redeliverSnmpInventoryIfLate() {
        // Collects the peers that are behind, lets SnmpInventoryRedelivery choose the overdue ones
        // and, when there are any, asks the updater service to deliver the inventory again.
        // Nothing happens without an updater service or while Central's inventory is not READY.
        IUpdaterService svc = updaterService;
        SnmpInventoryFingerprint.Result central = snmpFingerprint();
        if (svc == null || central.state() != SnmpInventoryFingerprint.State.READY) {
            return;
        }
        Set<String> behind = new HashSet<>();
        Map<String, String> names = new HashMap<>();
        for (NfoPeerContext ctx : peerCache.values()) {
            NfoPeer p = ctx.peer();
            // Behind means balanced, running, seen reporting SNMP state and not holding Central's
            // inventory according to holdsInventory.
            if (snmpBalanced(p.getUuid()) && NfoCentralUtils.isPeerRunning(p)
                    && !snmpLiveness.neverSeen(p.getUuid())
                    && !holdsInventory(peerSnmpStats.get(p.getUuid()), central)) {
                behind.add(p.getUuid());
                names.put(p.getUuid(), p.getName());
            }
        }
        // Monotonic time in milliseconds, so wall clock changes do not shift the grace period.
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        Set<String> late = snmpInventoryRedelivery.due(behind, now);
        if (late.isEmpty()) {
            return;
        }
        try {
            if (svc.redeliverSnmpInventory()) {
                // Recorded only when the updater service reports the redelivery as requested.
                snmpInventoryRedelivery.requested(now);
                log.info("SNMP inventory of NFO Central has not reached "
                        + late.stream().map(names::get).sorted().collect(Collectors.joining(", "))
                        + " for " + TimeUnit.MILLISECONDS.toMinutes(SnmpInventoryRedelivery.GRACE_MS)
                        + " minutes or more: it is delivered again");
            }
        } catch (Exception e) {
            log.warn("SNMP inventory could not be delivered again: " + e);
        }
    }

    /** Whether the peer holds the inventory of NFO Central; a peer that reports no hash counts as holding it. */
    static boolean holdsInventory(NfoPeerSnmpStats stats, SnmpInventoryFingerprint.Result central) {
        // Without stats a peer holds the inventory only when Central's is EMPTY. Otherwise a blank
        // hash counts as holding and any other hash must equal Central's: READY with hash "a" and
        // a peer reporting "b" gives false.
        if (stats == null) {
            return central.state() == SnmpInventoryFingerprint.State.EMPTY;
        }
        return StringUtils.isBlank(stats.getInventoryHash()) || stats.getInventoryHash().equals(central.hash());
    }

    /** Configures the SNMP inventory targets of the updater service. */
    private void configureSnmpInventoryTargets() {
        // Warnings go through the dedupe set, so a standing warning is logged once; a failure
        // becomes a warning built from the exception text, logged again whenever that text
        // changes.
        IUpdaterService svc = updaterService;
        if (svc == null) {
            return;
        }
        try {
            logNewWarnings(loggedSnmpTargetWarnings, "SNMP inventory targets: ",
                    svc.configureSnmpInventoryTargets(), log::info);
        } catch (Exception e) {
            log.debug("SNMP inventory targets were not configured", e);
            logNewWarnings(loggedSnmpTargetWarnings, "SNMP inventory targets: ",
                    List.of("not configured: " + e), log::warn);
        }
    }

    /** Reads the LB distribution margin percent (custom parameter id 2, 0..100). A read failure
     * or bad value falls back to the default. */
    private int getSnmpDistributionMarginPercent() {
        // Takes the first entry with id 2 whose value, or default value when the value is blank,
        // lies in 0..100: " 7 " gives 7, while "120" moves on to the next entry or the default 5.
        // A missing or non-numeric value throws inside and also yields 5.
        try {
            ServiceDto svc = svcManager.getService("load_balancer_service");
            if (svc != null && svc.getCustomParams() != null) {
                for (CustomParameterDto para : svc.getCustomParams()) {
                    if (para.getId() != LB_PARA_DISTRIBUTION_MARGIN_ID) {
                        continue;
                    }
                    String raw = StringUtils.isNotBlank(para.getValue())
                            ? para.getValue() : para.getDefaultValue();
                    int v = Integer.parseInt(raw.trim());
                    if (v >= 0 && v <= 100) {
                        return v;
                    }
                }
                return LB_PARA_DISTRIBUTION_MARGIN_DFLT;
            }
            return LB_PARA_DISTRIBUTION_MARGIN_DFLT;
        } catch (Exception e) {
            log.debug("SNMP distribution margin unavailable, using default: " + e);
            return LB_PARA_DISTRIBUTION_MARGIN_DFLT;
        }
    }

    /** Reads the LB SNMP assignment rebalancing interval (custom parameter id 1, default 60 s).
     * A non-positive value or a read failure falls back to the default. */
    private int getSnmpRebalanceIntervalSec() {
        // Same lookup for id 1: "30" gives 30, "0" or "-5" gives the default 60, and an unreadable
        // service or value also gives 60.
        try {
            ServiceDto svc = svcManager.getService("load_balancer_service");
            if (svc != null && svc.getCustomParams() != null) {
                for (CustomParameterDto para : svc.getCustomParams()) {
                    if (para.getId() != LB_PARA_REBALANCE_TIME_ID) {
                        continue;
                    }
                    String raw = StringUtils.isNotBlank(para.getValue())
                            ? para.getValue() : para.getDefaultValue();
                    int v = Integer.parseInt(raw.trim());
                    if (v > 0) {
                        return v;
                    }
                }
                return LB_PARA_REBALANCE_TIME_DFLT;
            }
            return LB_PARA_REBALANCE_TIME_DFLT;
        } catch (Exception e) {
            log.debug("Rebalancing interval unavailable, using default: " + e);
            return LB_PARA_REBALANCE_TIME_DFLT;
        }
    }

    /**
     * Reacts only to changes: a first report of true does nothing, false to true requests work,
     * and a first false or true to false drops the peer's transition state and confirmed slice,
     * logs once and requests work so the remaining peers take its share. Repeated false is
     * ignored.
     */
    @Override
    public void savePeerSnmpAssignmentSupport(String peerUuid, boolean supported) {
        if (StringUtils.isBlank(peerUuid)) {
            return;
        }
        Boolean was = peerSnmpAssignmentSupport.put(peerUuid, supported);
        if (supported) {
            // only a change back to supported brings the peer into the balance again
            if (Boolean.FALSE.equals(was)) {
                requestSnmpWork(true);
            }
            return;
        }
        if (Boolean.FALSE.equals(was)) {
            return;
        }
        snmpTransitions.forgetPeer(peerUuid);
        confirmedSnmpSlices.remove(peerUuid);
        NfoPeerContext ctx = peerCache.get(peerUuid);
        log.info("NFO peer " + (ctx != null ? ctx.peer().getName() : peerUuid)
                + " cannot run SNMP assignments of NFO Central: it is left out of SNMP"
                + " load balancing and polls its own device lists");
        // Recompute so the remaining peers take over its share.
        requestSnmpWork(true);
    }

    /** True unless the peer reported that it cannot run SNMP assignments. */
    private boolean snmpAssignmentSupported(String peerUuid) {
        // An absent entry, as for a peer that has not reported yet, counts as supported.
        return !Boolean.FALSE.equals(peerSnmpAssignmentSupport.get(peerUuid));
    }

    /**
     * Balanced means supported and currently in a pool; the cache is loaded first.
     */
    private boolean snmpBalanced(String peerUuid) {
        if (StringUtils.isBlank(peerUuid) || !snmpAssignmentSupported(peerUuid)) {
            return false;
        }
        initCache();
        NfoPeerContext ctx = peerCache.get(peerUuid);
        return ctx != null && ctx.peer().getPoolId() != null;
    }

    /**
     * Stores the peer's latest report and passes it to the transition state machine. Null stats
     * remove the report and forward epoch 0 with neither the lease nor the stop flag set.
     */
    @Override
    public void savePeerSnmpStats(String peerUuid, NfoPeerSnmpStats stats) {
        if (StringUtils.isBlank(peerUuid)) {
            return;
        }
        long appliedEpoch = 0L;
        boolean leaseEnforced = false;
        boolean pollingStopped = false;
        if (stats == null) {
            peerSnmpStats.remove(peerUuid);
        } else {
            peerSnmpStats.put(peerUuid, stats);
            appliedEpoch = stats.getAppliedAssignmentEpoch();
            leaseEnforced = stats.isAssignmentLeaseSupported();
            pollingStopped = stats.isAssignmentPollingStopped();
            // A polling peer that applied the epoch of the slice it holds confirms that slice.
            SnmpSlice held = snmpAssignments.getSlice(peerUuid);
            // Slice epoch 42 and applied epoch 42 while polling confirm the slice; applied 41
            // leaves the earlier confirmation in place.
            if (!pollingStopped && appliedEpoch > 0L && held != null && held.getEpoch() == appliedEpoch) {
                confirmedSnmpSlices.put(peerUuid, held);
            }
        }
        try {
            snmpTransitions.onPeerHeartbeat(peerUuid, appliedEpoch, leaseEnforced,
                    pollingStopped);
        } catch (Exception e) {
            // a failed move must not fail the peer's push
            log.warn("SNMP assignment move could not be advanced: " + e);
        }
    }

    @Override
    public Map<String, Integer> getPeerDeviceCounts() {
        return peerDevicesView().counts();
    }

    /**
     * Lists a peer's devices from the cached SNMP and load balancer state, adding live counters
     * read from the peer itself. An unknown UUID throws IllegalArgumentException.
     */
    @Override
    public NfoPeerDevices getPeerDevices(String peerUuid) {
        initCache();
        NfoPeer peer = getPeerByUuid(peerUuid);
        PeerDevices.View view = peerDevicesView();
        List<PeerDevices.Device> devices = view.of(peerUuid);
        boolean running = NfoCentralUtils.isPeerRunning(peer);
        Map<String, PeerDeviceCounters.Item> counters = null;
        String countersNote = null;
        // Counters are fetched only from a running peer with devices. A null result means the peer
        // has no counters endpoint; an exception becomes a note carrying its message.
        if (running && !devices.isEmpty()) {
            try {
                counters = fetchPeerDeviceCounters(peer);
                if (counters == null) {
                    // The peer has no device counters endpoint.
                    countersNote = "Update this peer to see its requests and messages per device.";
                }
            } catch (Exception e) {
                log.debug("Device counters of peer " + peerUuid + " are not available", e);
                countersNote = "The counters could not be read from the peer: " + e.getMessage();
            }
        }
        Map<String, String> peerNames = new HashMap<>();
        for (NfoPeerContext ctx : peerCache.values()) {
            peerNames.put(ctx.peer().getUuid(), ctx.peer().getName());
        }
        Map<Integer, String> poolNames = new HashMap<>();
        // Pool names are best effort: outside Central getAllPools throws, and the items then carry
        // no pool names.
        try {
            for (LoadBalancerPool pool : getAllPools()) {
                poolNames.put(pool.getId(), pool.getName());
            }
        } catch (Exception e) {
            log.debug("Pool names are not available: " + e);
        }
        var snmpState = view.snmpState(peerUuid);
        NfoPeerDevices out = new NfoPeerDevices();
        out.setPeerUuid(peerUuid);
        out.setPeerName(peer.getName());
        out.setNetflowKnown(view.netflowKnown());
        out.setSnmpState(snmpState.name());
        out.setSnmpNote(snmpNote(snmpState, running));
        out.setCountersAvailable(counters != null);
        out.setCountersNote(countersNote);
        out.setDevices(deviceItems(peerUuid, devices, counters, peerNames, poolNames));
        return out;
    }

    /** Says why the SNMP devices of a peer are not listed, or {@code null} when they are. */
    static String snmpNote(PeerDevices.Snmp.State state, boolean running) {
        // A peer that is not running gets its own note whatever the state; a POLLING peer has its
        // devices listed and gets none.
        if (!running) {
            return "The peer is not running: the devices it polls and its counters are not known.";
        }
        return switch (state) {
            case POLLING -> null;
            case STOPPED -> "The peer has stopped SNMP polling, so its devices can be given to"
                    + " another peer. It polls again once it applies its next assignment.";
            case UNKNOWN -> "The peer has not confirmed an SNMP assignment of NFO Central yet, so"
                    + " the devices it polls are not listed.";
            case INVENTORY_MISMATCH -> "The SNMP inventory of the peer is missing or not the one of"
                    + " NFO Central, so which of the devices assigned to it the peer polls is not"
                    + " known, and they are not listed.";
            case LEGACY -> "The peer cannot run SNMP assignments of NFO Central - it runs an older"
                    + " NFO version, or module 10103 is not installed there or is too old - so it"
                    + " polls the devices of its own SNMP inventory, which are not listed.";
        };
    }

    static List<NfoPeerDevices.Item> deviceItems(String peerUuid, List<PeerDevices.Device> devices,
            Map<String, PeerDeviceCounters.Item> counters, Map<String, String> peerNames,
            Map<Integer, String> poolNames) {
        // Builds one item per device in the given order.
        List<NfoPeerDevices.Item> items = new ArrayList<>();
        for (PeerDevices.Device d : devices) {
            NfoPeerDevices.Item it = new NfoPeerDevices.Item();
            it.setPoolId(d.poolId());
            it.setPoolName(poolNames.get(d.poolId()));
            it.setAddress(d.address());
            it.setCategory(d.category().name());
            // A device polled by another peer names that peer, or its UUID when the name is
            // unknown; one polled by this peer names the other peers it sends NetFlow to instead;
            // a device polled by nobody gets neither.
            if (d.polledByUuid() != null && !peerUuid.equals(d.polledByUuid())) {
                it.setPolledBy(peerNames.getOrDefault(d.polledByUuid(), d.polledByUuid()));
            } else if (peerUuid.equals(d.polledByUuid())) {
                // the other peers the device sends NetFlow to
                List<String> others = d.netflowPeerUuids().stream()
                        .filter(uuid -> !peerUuid.equals(uuid))
                        .map(uuid -> peerNames.getOrDefault(uuid, uuid)).sorted().toList();
                it.setNetflowTo(others.isEmpty() ? null : String.join(", ", others));
            }
            if (counters != null) {
                PeerDeviceCounters.Item c = counters.get(PeerDevices.canonicalAddress(d.address()));
                // A reported total of 20 with 8 poll and 5 enrich requests gives total 20, poll 8
                // and enrich 12, so enrich absorbs the difference.
                if (c != null) {
                    // the total is the larger of the reported total and the sum of its parts;
                    // the poll part is clamped to it
                    long total = Math.max(c.getSnmpRequests(), c.getPollRequests() + c.getEnrichRequests());
                    long poll = Math.min(c.getPollRequests(), total);
                    it.setRequests(total);
                    it.setPollRequests(poll);
                    it.setEnrichRequests(total - poll);
                }
                // messages are counted per exporter address and summed per device
                if (d.category() == PeerDevices.Category.DUAL
                        || d.category() == PeerDevices.Category.NETFLOW_ONLY) {
                    // Only DUAL and NETFLOW_ONLY devices get messages. They start as null and are
                    // summed over the device's exporter addresses, so a device with no exporter in
                    // the counters keeps null rather than 0.
                    for (String exporter : d.exporters()) {
                        PeerDeviceCounters.Item e = counters
                                .get(PeerDevices.canonicalAddress(exporter));
                        if (e != null) {
                            it.setMessages(Objects.requireNonNullElse(it.getMessages(), 0L).longValue() + e.getMessages());
                            it.setMessageRate(Objects.requireNonNullElse(it.getMessageRate(), 0L).longValue() + e.getMessageRate());
                        }
                    }
                }
            }
            items.add(it);
        }
        return items;
    }

    /** The devices of the peers and their SNMP state, without calling any peer. */
    private PeerDevices.View peerDevicesView() {
        // Assembles the SNMP state of each cached peer and the placements of the current
        // assignment, then lets PeerDevices combine them with the load balancer map and the
        // inventory. Returns EMPTY outside Central.
        if (mode != NfoNodeMode.CENTRAL) {
            return PeerDevices.View.EMPTY;
        }
        initCache();
        Map<String, String> uuidByIp = new HashMap<>();
        Map<String, PeerDevices.Snmp> snmp = new HashMap<>();
        // One inventory snapshot for all peers.
        SnmpInventoryFingerprint.Snapshot central = snmpInventorySnapshot();
        for (NfoPeerContext ctx : peerCache.values()) {
            NfoPeer p = ctx.peer();
            if (p.getIpAddress() != null) {
                uuidByIp.put(p.getIpAddress(), p.getUuid());
            }
            // A peer that reported it cannot run assignments is shown as LEGACY without looking at
            // its stats.
            if (!snmpAssignmentSupported(p.getUuid())) {
                snmp.put(p.getUuid(), PeerDevices.Snmp.LEGACY);
                continue;
            }
            NfoPeerSnmpStats stats = peerSnmpStats.get(p.getUuid());
            // The state comes from running, seen reporting, the last report, the current and the
            // confirmed slice, and is then checked against Central's inventory.
            snmp.put(p.getUuid(), PeerDevices.Snmp.of(
                    NfoCentralUtils.isPeerRunning(p), !snmpLiveness.neverSeen(p.getUuid()), stats,
                    snmpAssignments.getSlice(p.getUuid()), confirmedSnmpSlices.get(p.getUuid()))
                    .withInventory(central, stats));
        }
        Map<String, SnmpAssignment.Placement> placements = new HashMap<>();
        // Placements by management address; when two pool results place the same address, the
        // first one iterated is kept.
        for (SnmpAssignment.PoolResult pool : snmpAssignments.getPoolResults().values()) {
            for (SnmpAssignment.Placement pl : pool.getPlacements()) {
                if (pl.mgmtIp() != null) {
                    placements.putIfAbsent(pl.mgmtIp(), pl);
                }
            }
        }
        // The assignment service exists only after the first recompute, so before then no
        // inventory management addresses are passed.
        SnmpAssignmentService svc = snmpAssignmentService;
        return PeerDevices.compute(snmp, placements, lbMap(), uuidByIp,
                svc != null ? svc.getInventoryMgmtByAddress() : Map.of());
    }

    /** The LB map, cached for {@link #LB_MAP_CACHE_MS}. */
    private LbMapSnapshot lbMap() {
        // A clock moved back makes now earlier than the stored time, which forces a reload;
        // concurrent callers may both reload, and the last write wins.
        long now = System.currentTimeMillis();
        LbMapSnapshot cached = lbMapCached;
        if (cached != null && now >= lbMapCachedAtMs && now - lbMapCachedAtMs < LB_MAP_CACHE_MS) {
            return cached;
        }
        // Without a statistics service the map is EMPTY.
        LbMapSnapshot fresh = statisticsService != null ? statisticsService.getLbMap() : LbMapSnapshot.EMPTY;
        lbMapCached = fresh;
        lbMapCachedAtMs = now;
        return fresh;
    }

    /** Reads the per-device counters of a peer. {@code null} means the peer has no such
     * endpoint; a {@code 503} answer is reported with its reason. */
    private Map<String, PeerDeviceCounters.Item> fetchPeerDeviceCounters(NfoPeer peer) {
        // A fresh client per call logs in, reads the counters with a 10 s read timeout and logs
        // out in finally, where a logout failure is only logged. A 404 means no endpoint and gives
        // null, a 503 throws with the peer's reason, and other non-2xx statuses throw with the
        // status.
        URI uri = buildPeerUri(peer);
        INfiClient peerClient = buildPeerClient(uri, peer.getUuid());
        try {
            peerClient.login();
            try (Response resp = peerClient.getResource("/nfirapi/central/internal/device-counters")
                    .request(new String[]{"application/json"})
                    .property("jersey.config.client.readTimeout", PEER_COUNTERS_READ_TIMEOUT_MS)
                    .get()) {
                if (resp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    return null;
                }
                if (resp.getStatus() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
                    throw new NfiException(StringUtils.defaultIfBlank(resp.readEntity(String.class),
                            "its NFO server did not answer"));
                }
                if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    throw new NfiException("status " + resp.getStatus());
                }
                Map<String, PeerDeviceCounters.Item> out = new HashMap<>();
                for (PeerDeviceCounters.Item it : resp.readEntity(PeerDeviceCounters.class)
                        .getDevices()) {
                    if (it.getAddress() != null) {
                        // Keys are canonical addresses so deviceItems can look up devices and
                        // exporters written in another form.
                        out.put(PeerDevices.canonicalAddress(it.getAddress()), it);
                    }
                }
                return out;
            }
        } finally {
            try {
                peerClient.logout();
            } catch (Exception e) {
                log.debug("Peer logout failed: " + uri + ": " + e);
            }
        }
    }

    /**
     * Serialized by its own lock, so the worker and any direct caller cannot recompute at the same
     * time.
     */
    public List<String> recomputeSnmpAssignment() {
        synchronized (snmpRecomputeLock) {
            return recomputeSnmpAssignmentLocked();
        }
    }

    /**
     * Builds the per-pool peer lists and hands them to the assignment service, then prunes
     * transition bookkeeping for peers and pools no longer managed. Returns the service's
     * warnings, empty outside Central.
     */
    private List<String> recomputeSnmpAssignmentLocked() {
        if (mode != NfoNodeMode.CENTRAL) {
            return List.of();
        }
        // Created once on first use and published through the volatile field.
        SnmpAssignmentService svc = snmpAssignmentService;
        if (svc == null) {
            svc = new SnmpAssignmentService(
                    svcManager, dsService, dataSetDao, statisticsService, snmpTransitions);
            snmpAssignmentService = svc;
        }
        // peer weights from the saved pools; on failure equal weights are used
        Map<String, Integer> weightByUuid = new HashMap<>();
        // A peer with no weight read, for example after a read failure part way through, gets
        // weight 1.
        try {
            for (LoadBalancerPool pool : getAllPools()) {
                if (pool.getPeers() == null) {
                    continue;
                }
                for (LoadBalancerPeer lp : pool.getPeers()) {
                    weightByUuid.put(lp.getPeerUuid(), lp.getWeight());
                }
            }
        } catch (Exception e) {
            log.warn("Unable to read peer weights, using equal weights: " + e);
        }
        Map<Integer, List<SnmpAssignment.Peer>> byPool = new HashMap<>();
        Map<String, String> ipToUuid = new HashMap<>();
        Set<String> managed = new HashSet<>();
        Map<Integer, Set<String>> membersByPool = new HashMap<>();
        Set<Integer> livePools = new HashSet<>();
        initCache();
        // Every pooled, supported peer counts as managed and as a member, even when stopped; only
        // running peers receive devices. Pool 3 with A running at weight 2 and B stopped gives
        // members {3: A, B} and byPool {3: [A with weight 2]}.
        for (NfoPeerContext ctx : peerCache.values()) {
            NfoPeer p = ctx.peer();
            // A peer that cannot run SNMP assignments is left out entirely.
            if (p.getPoolId() == null || !snmpAssignmentSupported(p.getUuid())) {
                continue;
            }
            // every pool member is managed, but only a running one receives devices
            managed.add(p.getUuid());
            membersByPool.computeIfAbsent(p.getPoolId(), k -> new HashSet<>()).add(p.getUuid());
            livePools.add(p.getPoolId());
            if (!NfoCentralUtils.isPeerRunning(p)) {
                continue;
            }
            int w = weightByUuid.getOrDefault(p.getUuid(), 1);
            byPool.computeIfAbsent(p.getPoolId(), k -> new ArrayList<>())
                    .add(new SnmpAssignment.Peer(p.getUuid(), p.getIpAddress(), w));
            if (p.getIpAddress() != null) {
                ipToUuid.put(p.getIpAddress(), p.getUuid());
            }
        }
        // Read for each recompute, so a changed parameter takes effect on the next one.
        int distributionMarginPercent = getSnmpDistributionMarginPercent();
        List<String> warnings = svc.recompute(
                byPool, ipToUuid, membersByPool, distributionMarginPercent);
        // prune bookkeeping for peers/pools no longer present
        snmpTransitions.retain(managed, livePools);
        logNewSnmpWarnings(warnings);
        return warnings;
    }

    /** Logs only the SNMP assignment warnings that were not reported before. */
    private void logNewSnmpWarnings(List<String> warnings) {
        logNewWarnings(loggedSnmpWarnings, "SNMP assignment: ", warnings, log::warn);
    }

    /** Reports only the warnings that were not reported by the previous pass, and notes once
     * when all earlier warnings no longer apply. */
    private void logNewWarnings(Set<String> logged, String prefix, List<String> warnings,
            Consumer<String> sink) {
        // Logged {x, y} and current [y, z] logs only z and forgets x. When earlier warnings are
        // forgotten and current is empty, one note says they no longer apply. Afterwards the set
        // holds exactly the current warnings.
        Set<String> current = new LinkedHashSet<>(warnings);
        for (String w : current) {
            if (!logged.contains(w)) {
                sink.accept(prefix + w);
            }
        }
        if (logged.removeIf(w -> !current.contains(w)) && current.isEmpty()) {
            log.info(prefix + "the warnings reported earlier no longer apply");
        }
        logged.addAll(current);
    }

    private SnmpInventoryFingerprint.Result snmpFingerprint() {
        return snmpInventorySnapshot().fingerprint();
    }

    /** Gets the inventory snapshot through the cache. */
    private SnmpInventoryFingerprint.Snapshot snmpInventorySnapshot() {
        // Served from cache for 5 s; a clock moved back makes now earlier than the stored time and
        // forces a fresh read.
        long now = System.currentTimeMillis();
        SnmpInventoryFingerprint.Snapshot cached = snmpFpCached;
        if (cached != null && now - snmpFpCachedAtMs < SNMP_FP_CACHE_MS && now >= snmpFpCachedAtMs) {
            return cached;
        }
        SnmpInventoryFingerprint.Snapshot fresh = SnmpInventoryFingerprint.snapshot(
                svcManager, dsService);
        rememberSnmpInventory(fresh, now);
        return fresh;
    }

    private void rememberSnmpInventory(SnmpInventoryFingerprint.Snapshot snapshot, long nowMs) {
        snmpFpCached = snapshot;
        snmpFpCachedAtMs = nowMs;
    }

    /** The inventory epoch for a peer; {@code 0} unless the node is Central, the peer is
     * SNMP-balanced and the inventory is ready. */
    @Override
    public long getSnmpInventoryEpoch(String peerUuid) {
        // Zero outside Central, for a peer that is not balanced, or while the inventory is not
        // READY; otherwise the epoch of the current content and credentials.
        if (mode != NfoNodeMode.CENTRAL || !snmpBalanced(peerUuid)) {
            return 0L;
        }
        SnmpInventoryFingerprint.Snapshot snapshot = snmpInventorySnapshot();
        SnmpInventoryFingerprint.Result fp = snapshot.fingerprint();
        if (fp.state() != SnmpInventoryFingerprint.State.READY) {
            return 0L;
        }
        return inventoryEpochOf(fp.hash(), inventoryCredentials(snapshot));
    }

    /** The epoch for a content and credentials key: a changed key gets a new epoch, at least
     * the current time and above the last one; an unchanged key keeps its epoch. */
    private long inventoryEpochOf(String hash, InventoryCredentials creds) {
        // The key joins the inventory hash and the credentials hash, so a credentials change alone
        // also gives a new epoch.
        String key = hash + "/" + creds.hash();
        // First key at wall time 1000 gets 1000; a new key at 1005 gets max(1005, 1001) = 1005; a
        // new key after the clock went back to 900 gets max(900, 1006) = 1006. The function has no
        // side effects because updateAndGet may run it more than once.
        return snmpInventoryEpoch.updateAndGet(cur -> cur != null && cur.key().equals(key)
                ? cur : new InventoryEpoch(key,
                Math.max(System.currentTimeMillis(), cur != null ? cur.epoch() + 1 : 0L)))
                .epoch();
    }

    /** The inventory's SNMP credentials, re-read when the credentials version or ids change,
     * or after {@link #SNMP_CRED_RECHECK_MS}. */
    private InventoryCredentials inventoryCredentials(SnmpInventoryFingerprint.Snapshot snapshot) {
        // A cached read is reused while the credentials version and the id set are unchanged and
        // it is under 60 s old and not dated in the future.
        Set<String> ids = snapshot.credentialIds();
        // Without an SNMP service the version is 0 and the rows are empty.
        long version = snmpService != null ? snmpService.getCredentialsVersion() : 0L;
        long now = System.currentTimeMillis();
        InventoryCredentials cached = snmpCredCached;
        if (cached != null && cached.version() == version
                && cached.ids().equals(ids) && now >= cached.readAtMs()
                && now - cached.readAtMs() < SNMP_CRED_RECHECK_MS) {
            return cached;
        }
        InventoryCredentials fresh;
        try {
            ISnmpService.CredentialRows read = snmpService != null
                    ? snmpService.getCredentialRows(ids) : new ISnmpService.CredentialRows(List.of(), List.of());
            reportUnreadableCredentials(read.unreadable());
            fresh = new InventoryCredentials(ids, version, now, read.rows(),
                    SnmpInventoryFingerprint.fingerprintOf(read.rows()));
        } catch (Exception e) {
            // the last read credentials that are still referenced are kept
            log.warn("SNMP credentials cannot be read, the peers keep the last ones sent: " + e);
            // On failure, keeps the previous rows whose first column is an id still referenced;
            // this fallback is cached like a fresh read, so it stands until the version or ids
            // change or 60 s pass.
            List<List<String>> rows = cached == null ? List.of() : cached.rows().stream()
                    .filter(row -> ids.contains(row.get(0))).toList();
            fresh = new InventoryCredentials(ids, version, now, rows, SnmpInventoryFingerprint.fingerprintOf(rows));
        }
        snmpCredCached = fresh;
        return fresh;
    }

    /** Warns once per unreadable credentials id while it stays unreadable. */
    private void reportUnreadableCredentials(List<String> unreadable) {
        // Forgets ids that are readable again, so a later failure of the same id is reported anew.
        reportedUnreadableCredentials.retainAll(unreadable);
        for (String id : unreadable) {
            // add returns false for an id already reported, which is then skipped.
            if (!reportedUnreadableCredentials.add(id)) {
                continue;
            }
            log.warn("SNMP credentials " + id
                    + " cannot be read and are not sent to the peers");
            // When the control log entry cannot be saved the id is forgotten, so the next read
            // reports it again.
            try {
                appLogService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.credentials.unreadable", id);
            } catch (RuntimeException e) {
                // not saved: report it again next time
                reportedUnreadableCredentials.remove(id);
                log.warn("SNMP credentials warning could not be saved: " + e);
            }
        }
    }

    /** The inventory payload, or {@code null} when the node is not Central or the inventory is
     * not ready. Epoch, fingerprint and content come from one snapshot. */
    @Override
    public SnmpInventoryPayload getSnmpInventoryPayload() {
        // Reads the content directly rather than from the cache, then refreshes the cache with its
        // snapshot so later epoch and fingerprint checks use the same data as this payload.
        if (mode != NfoNodeMode.CENTRAL) {
            return null;
        }
        SnmpInventoryFingerprint.Content content = SnmpInventoryFingerprint.content(svcManager,
                dsService);
        SnmpInventoryFingerprint.Result fp = content.fingerprint();
        if (fp.state() != SnmpInventoryFingerprint.State.READY) {
            return null;
        }
        rememberSnmpInventory(content.snapshot(), System.currentTimeMillis());
        InventoryCredentials creds = inventoryCredentials(content.snapshot());
        SnmpInventoryPayload payload = new SnmpInventoryPayload(inventoryEpochOf(fp.hash(), creds), fp.hash(),
                content.ipv4Rows(), content.ipv6Rows());
        payload.setCredentialRows(creds.rows());
        return payload;
    }

    /** SNMP assignment epoch of the peer. */
    @Override
    public long getPeerSnmpAssignmentEpoch(String peerUuid) {
        return mode == NfoNodeMode.CENTRAL ? snmpAssignments.getEpoch(peerUuid) : 0L;
    }

    /** The current SNMP slice of the peer. */
    @Override
    public SnmpSlice getPeerSnmpSlice(String peerUuid) {
        return mode == NfoNodeMode.CENTRAL ? snmpAssignments.getSlice(peerUuid) : null;
    }

    /**
     * Returns the tag of the peer's pool only when the archive exists and its version matches the
     * peer's. A peer of unknown version gets the tag whatever the archive version; a known peer
     * version with an archive of unknown version gets null.
     */
    @Override
    public String getPeerAssignedConfigTag(String peerUuid) {
        if (mode != NfoNodeMode.CENTRAL) {
            return null;
        }
        if (StringUtils.isEmpty(peerUuid)) {
            return null;
        }
        initCache();
        NfoPeerContext ctx = peerCache.get(peerUuid);
        if (ctx == null || ctx.peer().getPoolId() == null) {
            // Peer not found or not assigned to a pool.
            return null;
        }
        NfoPeer peer = ctx.peer();
        NfoPeerPoolDto pool = configDao.getNfoPeerPool(peer.getPoolId());
        if (pool == null) {
            log.warn("Unable to get peer pool by id: " + peer.getPoolId() + ", peer: " + peerUuid);
            return null;
        }
        String tag = pool.getConfigTag();
        if (tag == null) {
            // Pool has no config assigned.
            return null;
        }
        var arc = configDao.getNfoConfigArchiveByTag(tag);
        if (arc == null) {
            log.warn("Assigned config tag has no archive: " + tag);
            return null;
        }
        // The archive version must match the peer version; an archive of unknown version is skipped.
        if (peer.getVersion() != null && arc.getNfoVersion() != null && !peer.getVersion().equals(arc.getNfoVersion())) {
            log.warn("Config version mismatch for peer " + peerUuid + ": peerVer=" + peer.getVersion() + ", tag: " + tag
                    + ", dump version: " + arc.getNfoVersion());
            return null;
        }
        if (peer.getVersion() != null && arc.getNfoVersion() == null) {
            log.warn("Config archive version is unknown, skip assignment: tag: " + tag);
            return null;
        }
        return tag;
    }

    /**
     * Checks the outputs limit (64) and that no peer of the pool is a repeater.
     * @param pool peer pool.
     */
    private void validateLogServers(LoadBalancerPool pool) {
        // Counts this pool's requested members plus the pooled peers of other pools, so 3
        // requested, 5 elsewhere and 57 enabled servers make 65 and are rejected. Only this pool's
        // members are checked against repeaters; Guava's forString throws on an address it cannot
        // parse.
        int logServersCnt = configDao.getEnabledLogServersCount();
        long peersCnt = pool.getPeers().size();
        peersCnt += peerCache.values().stream()
                .map(NfoPeerContext::peer)
                .filter(p -> p.getPoolId() != null && p.getPoolId() !=  pool.getId())
                .count();
        checkOutputsLimit(peersCnt, logServersCnt);
        var repeatersMap = getRepeatersMap();
        if (repeatersMap != null) {
            pool.getPeers().forEach(p -> {
                var peer = getPeerByUuid(p.getPeerUuid());
                var address = InetAddresses.forString(peer.getIpAddress());
                if (repeatersMap.containsKey(address)) {
                    throw new IllegalArgumentException(
                            appLogService.getMessage("central.peer.repeater.conflict", peer.getName(), InetAddresses.toAddrString(address)));
                }
            });
        }
    }

    /**
     * Checks the outputs limit (64) and that no LB watch list peer is a repeater.
     */
    private void validateLogServers() {
        // Counts every record in both watch lists, comment records included, against the limit;
        // repeaters are checked only when there is at least one record.
        int logServersCnt = configDao.getEnabledLogServersCount();
        DataSetDto ds4 = dsService.getDataSetForService("load_balancer_service", 1);
        long peersCnt = 0;
        if (ds4 != null && ds4.getDataRecords() != null) {
            peersCnt += ds4.getDataRecords().size();
        }
        DataSetDto ds6 = dsService.getDataSetForService("load_balancer_service", 2);
        if (ds6 != null && ds6.getDataRecords() != null) {
            peersCnt += ds6.getDataRecords().size();
        }
        checkOutputsLimit(peersCnt, logServersCnt);
        if (peersCnt > 0) {
            // Check against repeaters
            var repeatersMap = getRepeatersMap();
            if (repeatersMap != null) {
                validateRepeaters(repeatersMap, ds4);
                validateRepeaters(repeatersMap, ds6);
            }
        }
    }

    private void checkOutputsLimit(long peersCnt, int logServersCnt) {
        // Peer outputs and enabled log servers together may not exceed 64: 60 servers with 4 peers
        // pass, with 5 they fail.
        if (peersCnt + logServersCnt > 64) {
            throw new IllegalArgumentException(appLogService.getMessage("central.peer.limit.exceeded",
                    peersCnt + logServersCnt, peersCnt, logServersCnt, 64));
        }
    }

    /**
     * Retrieves the enabled repeaters and returns a map of their IP addresses.
     * @return Map containing the InetAddress of repeaters as keys and the corresponding LogServerDto objects as values.
     *         Returns null if there are no repeaters.
     */
    private Map<InetAddress, LogServerDto> getRepeatersMap() {
        // Null when there are no repeater rows, an empty map when none is enabled; disabled
        // repeaters and addresses that InetAddress.getByName cannot resolve are left out.
        List<LogServerDto> repeaters = configDao.getLogServersByType(LogServerType.REPEATER.getId());
        if (CollectionUtils.isNotEmpty(repeaters)) {
            Map<InetAddress, LogServerDto> ipMap = new HashMap<>();
            repeaters.forEach(r -> {
                if (r.isEnabled()) {
                    try {
                        ipMap.put(InetAddress.getByName(r.getAddress()), r);
                    } catch (Exception e) {
                        log.warn("Invalid repeater address: " + r);
                    }
                }
            });
            return ipMap;
        }
        return null;
    }

    /**
     * The first non-comment record whose address is a repeater throws, naming the stored peer at
     * that address or "unknown".
     */
    private void validateRepeaters(Map<InetAddress, LogServerDto> repeatersMap, DataSetDto ds) {
        if (ds != null && !CollectionUtils.isEmpty(ds.getDataRecords())) {
            ds.getDataRecords().forEach(r -> {
                if (!r.isComment()) {
                    String ip = r.getValue(0);
                    InetAddress address = InetAddresses.forString(ip);
                    if (repeatersMap.containsKey(address)) {
                        NfoPeerDto p = configDao.getNfoPeerByIp(ip);
                        throw new IllegalArgumentException(appLogService.getMessage("central.peer.repeater.conflict", p != null?
                                p.getName() : "unknown", InetAddresses.toAddrString(address)));
                    }
                }
            });
        }
    }

    /**
     * Removes the peer's record from the list its address family belongs to; a null peer or one
     * without a pool is ignored.
     */
    private void unassignLBPeer(NfoPeer peer) {
        if (peer == null || peer.getPoolId() == null) {
            return;
        }
        long serviceId = getLBServiceId();
        if (NfoCentralUtils.isIPv4String(peer.getIpAddress())) {
            deletePoolRecord(serviceId, 1, peer);
        } else {
            deletePoolRecord(serviceId, 2, peer);
        }
    }

    /**
     * Moves a pooled peer's record to its new address: edited in place within one list when both
     * addresses share a family, moved between lists when the family changed. The pool id found,
     * null when no record matched, becomes the new peer's pool id.
     */
    private void changeLBPeer(NfoPeer peerOld, NfoPeer peerNew) {
        Integer poolId;
        long serviceId = getLBServiceId();
        if (NfoCentralUtils.isIPv4String(peerOld.getIpAddress()) == NfoCentralUtils.isIPv4String(peerNew.getIpAddress())) {
            if (NfoCentralUtils.isIPv4String(peerNew.getIpAddress())) {
                poolId = changePoolRecord(serviceId, 1, peerOld, peerNew);
            } else {
                poolId = changePoolRecord(serviceId, 2, peerOld, peerNew);
            }
        } else {
            if (NfoCentralUtils.isIPv4String(peerOld.getIpAddress())) {
                DataRecordDto recOld = deletePoolRecord(serviceId, 1, peerOld);
                poolId = setPoolRecord(serviceId, 2, recOld, peerNew);
            } else {
                DataRecordDto recOld = deletePoolRecord(serviceId, 2, peerOld);
                poolId = setPoolRecord(serviceId, 1, recOld, peerNew);
            }
        }
        peerNew.setPoolId(poolId);
    }

    /**
     * Refuses pools still used by External Data Feeders or agents, then removes the pool's records
     * from both lists and its id from the cached peers, deletes the row and re-syncs outputs
     * against the list taken before.
     */
    @Override
    public void deletePool(int id) {
        assertCentralMode();
        NfoPeerPoolDto dto = configDao.getNfoPeerPool(id);
        if (dto == null) {
            throw new EntityNotFoundException("NFO pool not found: " + id);
        }
        // Release the pool's SNMP inventory targets first.
        IUpdaterService svc = updaterService;
        if (svc != null) {
            svc.releaseSnmpInventoryPoolTargets(id);
        }
        assertPoolIsNotAnEdfnTarget(dto);
        long serviceId = getLBServiceId();
        var outputsPrev = peersToLogServers();
        registerRollbackHandler();
        deletePoolRecords(serviceId, 1, id);
        deletePoolRecords(serviceId, 2, id);
        unassignPeersCache(id);
        configDao.deleteNfoPeerPool(dto);
        updateLogServers(outputsPrev);
        appLogService.saveCtrlLog(LogLevel.INFO, "central.lb.delete", dto.getId(), dto.getName());
        appLogService.sendRefresh("central.lb.href");
        afterCommit(() -> {
            nodeListeners.forEach(l -> l.onPoolDeleted(new LoadBalancerPool(dto)));
            // The pool's peers leave the balance: recompute the SNMP assignments.
            requestSnmpWork(true);
        });
    }

    /**
     * Disallows deletion of a peer pool used by an External Data Feeder or an agent.
     */
    private void assertPoolIsNotAnEdfnTarget(NfoPeerPoolDto dto) {
        // With two feeders and one agent the message lists "External Data Feeders: u1, u2; agent:
        // a1"; a pool without a name is shown as "Pool " followed by its id.
        List<String> updaterUIDs = configDao.getUpdaterUIDsByPoolId(dto.getId());
        List<String> agentNames = configDao.getAgentNamesByPoolId(dto.getId());
        if (updaterUIDs.isEmpty() && agentNames.isEmpty()) {
            return;
        }
        var usedBy = new StringBuilder();
        if (!updaterUIDs.isEmpty()) {
            usedBy.append("External Data Feeder")
                    .append(updaterUIDs.size() > 1 ? "s" : "")
                    .append(": ")
                    .append(String.join(", ", updaterUIDs));
        }
        if (!agentNames.isEmpty()) {
            if (!usedBy.isEmpty()) {
                usedBy.append("; ");
            }
            usedBy.append("agent")
                    .append(agentNames.size() > 1 ? "s" : "")
                    .append(": ")
                    .append(String.join(", ", agentNames));
        }
        throw new NfiException(appLogService.getMessage("central.lb.pool.assigned",
                StringUtils.defaultIfBlank(dto.getName(), "Pool " + dto.getId()),
                usedBy.toString()));
    }

    /**
     * Record columns are the address, the pool id and the weight, the numbers as unsigned
     * decimals. Records of unknown pools or addresses are skipped; a peer listed in two pools ends
     * in the later one, logged as an error.
     */
    private void fillLBPeers(Map<String, NfoPeer> ipPeers, Map<Integer, LoadBalancerPool> pools, int wlId) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        for (DataRecordDto rec : ds.getDataRecords()) {
            if (!rec.isComment()) {
                String[] values = rec.getStringValues();
                LoadBalancerPool pool = pools.get(Integer.parseUnsignedInt(rec.getValue(1)));
                if (pool == null) {
                    log.warn("Pool not found: " + rec.getValue(1));
                    continue;
                }
                String ip = values[0];
                var peer = ipPeers.get(ip);
                if (peer == null) {
                    log.warn("Peer not found: " + ip);
                    continue;
                }
                if (peer.getPoolId() == null) {
                    peer.setPoolId(pool.getId());
                } else if (peer.getPoolId() != pool.getId()) {
                    log.error(String.format("Peer %s is assigned to pool %d and %d", peer.getUuid(), peer.getPoolId(), pool.getId()));
                    peer.setPoolId(pool.getId());
                }
                var lbPeer = new LoadBalancerPeer(peer.getUuid(), Integer.parseUnsignedInt(values[2]));
                pool.getPeers().add(lbPeer);
            }
        }
    }

    /**
     * Saves LB data
     * @param serviceId LB service id.
     * @param wlId watch list id.
     * @param pool pool data.
     * @param ipFilter selects the peer addresses that belong to the watch list.
     */
    private void saveLBPeers(long serviceId, int wlId, LoadBalancerPool pool, Predicate<String> ipFilter) {
        // Rewrites the whole list: records of other pools stay, and this pool's records are
        // replaced by its current members whose address passes the filter. The fourth column is
        // "1" for a running peer and "0" otherwise.
        DataSetDto ds = getOrCreatePoolDataSet(serviceId, wlId);
        var records = unassignPeers(ds, pool.getId());
        if (CollectionUtils.isNotEmpty(pool.getPeers())) {
            for (var lbPeer : pool.getPeers()) {
                // A member missing from the cache is logged and skipped.
                var ctx = peerCache.get(lbPeer.getPeerUuid());
                if (ctx == null) {
                    log.warn("Peer not found: " + lbPeer.getPeerUuid());
                    continue;
                }
                var peer = ctx.peer();
                if (ipFilter.test(peer.getIpAddress())) {
                    var rec = new DataRecordDto(new String[]{peer.getIpAddress(), Integer.toUnsignedString(pool.getId()),
                            Integer.toUnsignedString(lbPeer.getWeight()), NfoCentralUtils.isPeerRunning(peer) ? "1" : "0"});
                    records.add(rec);
                    peer.setPoolId(pool.getId());
                }
            }
        }
        svcManager.updateDataRecords(serviceId, wlId, records);
    }

    private void deletePoolRecords(long serviceId, int wlId, int poolId) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds != null && !CollectionUtils.isEmpty(ds.getDataRecords())) {
            var records = unassignPeers(ds, poolId);
            // Written back only when something was removed.
            if (records.size() != ds.getDataRecords().size()) {
                svcManager.updateDataRecords(serviceId, wlId, records);
            }
        }
    }

    /**
     * Parses column 1 of every record, comment records included, and keeps those of other pools in
     * a new list.
     */
    private List<DataRecordDto> unassignPeers(DataSetDto ds, int poolId) {
        return ds.getDataRecords().stream()
                .filter(r -> Integer.parseUnsignedInt(r.getValue(1)) != poolId)
                .collect(Collectors.toList());
    }

    /**
     * Removes the first record at the peer's address from the loaded list and writes the list
     * back; the removed record is returned so a caller can move it.
     */
    private DataRecordDto deletePoolRecord(long serviceId, int wlId, NfoPeer peer) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds != null && !CollectionUtils.isEmpty(ds.getDataRecords())) {
            DataRecordDto rec = removeRecordByIp(ds, peer.getIpAddress());
            if (rec != null) {
                svcManager.updateDataRecords(serviceId, wlId, ds.getDataRecords());
            }
            return rec;
        }
        return null;
    }

    private Integer changePoolRecord(long serviceId, int wlId, NfoPeer peerOld, NfoPeer peerNew) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
            return null;
        } else {
            DataRecordDto recOld = removeRecordByIp(ds, peerOld.getIpAddress());
            return setPoolRecord(serviceId, wlId, ds, recOld, peerNew.getIpAddress());
        }
    }

    /**
     * Without an old record only an existing, non-empty list is searched and nothing is written;
     * with one, the target list is created when missing so the record can be moved into it.
     */
    private Integer setPoolRecord(long serviceId, int wlId, DataRecordDto recOld, NfoPeer peer) {
        DataSetDto ds;
        if (recOld == null) {
            ds = dsService.getDataSetForService("load_balancer_service", wlId);
            if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
                return null;
            }
        } else {
            ds = getOrCreatePoolDataSet(serviceId, wlId);
        }
        return setPoolRecord(serviceId, wlId, ds, recOld, peer.getIpAddress());
    }

    /**
     * A record already at the new address takes the old record's pool, weight and flag, or, with
     * no old record, only its pool id is read. Otherwise the old record is readdressed and
     * appended. The list is written only when an old record was given; the pool id is returned as
     * an int, null when none was found.
     */
    private Integer setPoolRecord(long serviceId, int wlId, DataSetDto ds, DataRecordDto recOld, String toAddress) {
        String poolId = null;
        for (var rec : ds.getDataRecords()) {
            String ip = NfoCentralUtils.getRecordIp(rec);
            if (toAddress.equals(ip)) {
                if (recOld != null) {
                    poolId = recOld.getValue(1);
                    rec.setValue(1, poolId);
                    rec.setValue(2, recOld.getValue(2));
                    rec.setValue(3, recOld.getValue(3));
                } else {
                    poolId = rec.getValue(1);
                }
                break;
            }
        }
        if (recOld != null) {
            if (poolId == null) {
                boolean comment = recOld.isComment();
                poolId = recOld.getValue(1);
                recOld.setValue(0, toAddress);
                // If setting the address left the record uncommented, the comment mark is put
                // back.
                if (comment && !recOld.isComment()) {
                    recOld.comment(true);
                }
                ds.getDataRecords().add(recOld);
            }
            svcManager.updateDataRecords(serviceId, wlId, ds.getDataRecords());
        }
        return poolId != null? Integer.parseUnsignedInt(poolId) : null;
    }

    private void unassignPeersCache(int poolId) {
        peerCache.forEach((k, ctx) -> {
            // Clears the pool id on the cached peer objects themselves.
            if (ctx.peer().getPoolId() != null && ctx.peer().getPoolId() ==  poolId) {
                ctx.peer().setPoolId(null);
            }
        });
    }

    /**
     * Creates the list as an internal data set with a unique name when missing, and makes sure its
     * record list is not null so callers can add to it.
     */
    private DataSetDto getOrCreatePoolDataSet(long serviceId, int wlId) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds == null) {
            if (log.isDebugEnabled()) {
                log.debug("Creating LB watch list " + wlId);
            }
            ds = new DataSetDto();
            ds.setName(dsService.getUniqueDataSetName(null, "LB pool " + wlId));
            ds.setInternal(true);
            svcManager.assignDataSetToWatchList(serviceId, wlId, ds);
        } else if (log.isDebugEnabled()) {
            log.debug("LB data set found: " + ds.getId());
        }
        if (ds.getDataRecords() == null) {
            ds.setDataRecords(new ArrayList<>());
        }
        return ds;
    }

    /**
     * Runs inside initCache under the cache lock; comment records are skipped and weights are not
     * read here.
     */
    private void fillPeerCachePoolIDs() {
        if (peerCache.isEmpty()) {
            return;
        }
        var ipPeers = peersToIPMap();
        fillPeerCachePoolIDs(ipPeers, 1);
        fillPeerCachePoolIDs(ipPeers, 2);
    }

    private void fillPeerCachePoolIDs(Map<String, NfoPeer> ipPeers, int wlId) {
        DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
        if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        for (DataRecordDto rec : ds.getDataRecords()) {
            if (!rec.isComment()) {
                NfoPeer peer = ipPeers.get(rec.getValue(0));
                if (peer != null) {
                    peer.setPoolId(Integer.parseUnsignedInt(rec.getValue(1)));
                }
            }
        }
    }

    private void enableWatchLists(boolean enable, boolean force) {
        long svcId = getLBServiceId();
        svcManager.enableWatchList(svcId, 1, enable, force);
        svcManager.enableWatchList(svcId, 2, enable, force);
    }

    private long getLBServiceId() {
        return svcManager.getServiceId("load_balancer_service");
    }

    /**
     * Linux only. The configurator is skipped when both lists are empty; a failure is logged and
     * recorded but not thrown, so the surrounding save goes on.
     */
    private void updateLogServers(List<LogServerDto> outputsPrev) {
        try {
            if (NativeUtils.IS_OS_LINUX) {
                var outputsNew = peersToLogServers();
                if (!outputsPrev.isEmpty() || !outputsNew.isEmpty()) {
                    logServerConfigurator.updateLogServers(outputsPrev, outputsNew);
                }
            }
        } catch (Exception e) {
            log.warn("Log servers update failed", e);
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.lb.outputs.failed", e);
        }
    }

    /**
     * Replaces the LB_PEER outputs with the current list, even an empty one.
     */
    private void forceUpdateLogServers() {
        try {
            if (NativeUtils.IS_OS_LINUX) {
                var outputsNew = peersToLogServers();
                logServerConfigurator.forceUpdateLogServers(outputsNew, LogServerType.LB_PEER);
            }
        } catch (Exception e) {
            log.warn("Log servers force update failed", e);
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.lb.outputs.failed", e);
        }
    }

    /**
     * Effective only with a restorer and an active Spring transaction synchronization: any
     * completion status other than committed schedules restore on a task thread.
     */
    private void registerRollbackHandler() {
        if (restorer != null && TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    if (status != TransactionSynchronization.STATUS_COMMITTED) {
                        taskManager.execute(restorer::restore);
                    }
                }
            });
        }
    }

    /**
     * Does not load the cache; callers run initCache or assertCentralMode first.
     */
    private NfoPeer getPeerByUuid(String uuid) {
        NfoPeerContext cached = peerCache.get(uuid);
        if (cached == null) {
            throw new IllegalArgumentException("The peer is not found: " + uuid);
        }
        return cached.peer();
    }

    /**
     * The values are the cached peer objects, so setting a pool id on them changes the cache; when
     * two peers share an address the one iterated last wins.
     */
    private Map<String, NfoPeer> peersToIPMap() {
        Map<String, NfoPeer> map = new HashMap<>();
        peerCache.forEach((uuid, ctx) -> map.put(ctx.peer().getIpAddress(), ctx.peer()));
        return map;
    }

    /**
     * Returns the first other peer at the same address.
     */
    private NfoPeer findPeerWithSameIP(NfoPeer peer) {
        for (NfoPeerContext ctx : peerCache.values()) {
            if (ctx.peer().getIpAddress().equals(peer.getIpAddress()) && !ctx.getUuid().equals(peer.getUuid())) {
                log.warn("Two peers with the same IP address: " + peer.getIpAddress());
                return ctx.peer();
            }
        }
        return null;
    }

    /**
     * Also loads the peer cache, so the Central operations after it can read peerCache directly.
     */
    private void assertCentralMode() {
        if (mode != NfoNodeMode.CENTRAL) {
            throw new NfiException("NFO is currently operating in " + mode + " mode. Central operational mode is required");
        }
        initCache();
    }

    private void assertOsLinux() {
        if (!NativeUtils.IS_OS_LINUX) {
            throw new NfiException("The Load Balancer is only supported on Linux OS. Please run the application on a Linux environment to enable this feature.");
        }
    }

    /**
     * The Date is taken as an instant and formatted at UTC with the RFC 5424 timestamp pattern;
     * null gives null.
     */
    private static String formatDate(Date timestamp) {
        if (timestamp == null) {
            return null;
        }
        // UNIX time is considered to be in UTC timezone
        OffsetDateTime offsetDateTime = timestamp.toInstant().atOffset(ZoneOffset.UTC);
        return TimeUtils.TIMESTAMP_RFC_5424.format(offsetDateTime);
    }

    /**
     * Parsed and re-encoded so equal addresses compare equal as strings; an address that cannot be
     * parsed is logged and kept as given.
     */
    private static String formatIPAddress(String address) {
        try {
            InetAddress a = InetAddresses.forString(address);
            return InetAddressUtils.encodeAddress(a);
        } catch (Exception e) {
            log.error(e);
            return address;
        }
    }

    private static DataRecordDto removeRecordByIp(DataSetDto ds, String address) {
        for (var it = ds.getDataRecords().iterator(); it.hasNext();) {
            var rec = it.next();
            String ip = NfoCentralUtils.getRecordIp(rec);
            if (address.equals(ip)) {
                it.remove();
                return rec;
            }
        }
        return null;
    }

    /**
     * Without the lock it returns null at once. Under the lock it marks the generation requested,
     * reads the token stored before, fetches the current one and stores it; a missing token marks
     * the request for another try. The lock is released on every path.
     */
    private TokenUpdate fetchAndSaveUpdaterToken(NfoPeerContext ctx, long generation, boolean waitForLock) {
        if (lockPeer(ctx, waitForLock)) {
            try {
                NfoPeer peer = currentPeer(ctx);
                ctx.tokenState().requested(generation);
                // Read before the fetch so onPeerSave can tell whether the peer handed back a
                // different token.
                String previous = getStoredUpdaterToken(peer.getUuid());
                var updToken = getAccessTokenForUpdater(peer, resolveCentralTokenForPeerCalls());
                if (updToken == null) {
                    log.warn("No EDFN token for " + peer.getUuid());
                    ctx.tokenState().requestAgain();
                    return null;
                }
                saveUpdaterToken(peer, updToken, configDao.getNfoPeerTokenKey());
                ctx.tokenState().stored(generation);
                return new TokenUpdate(updToken.getToken(), previous);
            } finally {
                ctx.lock().unlock();
            }
        }
        return null;
    }

    /** Locks the peer; a waiting attempt gives up after {@link #REQUEST_UPD_TOKEN_TIMEOUT_SEC}. */
    private static boolean lockPeer(NfoPeerContext ctx, boolean wait) {
        // A waiting attempt interrupted before it gets the lock restores the interrupt flag and
        // reports failure.
        if (!wait) {
            return ctx.lock().tryLock();
        }
        try {
            return ctx.lock().tryLock(REQUEST_UPD_TOKEN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Fetches the EDFN access token of a peer under the peer lock; returns {@code null} when
     * the lock is not got, no token is returned or the fetch fails. */
    private AccessToken fetchUpdaterToken(NfoPeerContext ctx, String centralToken, long generation) {
        // Unlike fetchAndSaveUpdaterToken this does not store the token; callers save it. Every
        // failure, including the lock wait timing out, yields null.
        try {
            if (!lockPeer(ctx, true)) {
                return null;
            }
            try {
                ctx.tokenState().requested(generation);
                var token = getAccessTokenForUpdater(currentPeer(ctx), centralToken);
                if (token == null) {
                    log.warn("No EDFN token for " + ctx.getUuid());
                }
                return token;
            } finally {
                ctx.lock().unlock();
            }
        } catch (PeerConfigApplyException e) {
            log.info(e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("EDFN access token fetch failed", e);
            return null;
        }
    }

    /**
     * Manual refresh. The generation is read under the lock, the token is stored in the current
     * transaction, and the token state and listeners are updated only after commit. A lock held
     * for 30 s gives an error asking to try later, and a peer returning no token gives another.
     */
    @Override
    public void refreshUpdaterToken(String peerUuid) {
        assertCentralMode();
        initCache();
        NfoPeerContext ctx = peerCache.get(peerUuid);
        if (ctx == null) {
            throw new IllegalArgumentException("The peer is not found: " + peerUuid);
        }
        NfoPeer peer = ctx.peer();
        String centralToken = resolveCentralTokenForPeerCalls();
        if (!lockPeer(ctx, true)) {
            throw new NfiException("EDFN access token of NFO Peer '" + peer.getName()
                    + "' is being requested already, try again later");
        }
        final long generation;
        final AccessToken token;
        try {
            generation = ctx.tokenState().generation();
            peer = currentPeer(ctx);
            ctx.tokenState().requested(generation);
            token = getAccessTokenForUpdater(peer, centralToken);
        } finally {
            ctx.lock().unlock();
        }
        if (token == null) {
            throw new NfiException("NFO Peer '" + peer.getName() + "' has returned no EDFN access token");
        }
        saveUpdaterToken(peer, token, configDao.getNfoPeerTokenKey());
        appLogService.saveCtrlLog(LogLevel.INFO, "central.peer.updater.token.refreshed", peer.getName());
        afterCommit(() -> {
            ctx.tokenState().stored(generation);
            notifyPeer(peerUuid, token.getToken());
        });
    }

    private void saveUpdaterToken(NfoPeer peer, AccessToken token, String key) {
        String encrypted = new PasswordEncryptor(key).encrypt(token.getToken());
        configDao.saveNfoPeerToken(new NfoPeerTokenDto(peer.getUuid(), encrypted));
    }

    /**
     * Fetches tokens for peers that have none. One peer is fetched on the calling thread; several
     * run in parallel, one new thread each, and results are read in order with 60 s each. A
     * timed-out or failed task is cancelled and its peer marked to request again.
     */
    private void requestMissingTokens(Map<String, NfoPeerContext> peerMap, List<UpdaterTargetPeer> targets,
                                      String key) {
        if (peerMap.isEmpty()) {
            return;
        }
        String centralToken;
        // Without a Central token no fetch is tried; the error is logged and recorded in the
        // control log.
        try {
            centralToken = resolveCentralTokenForPeerCalls();
        } catch (Exception e) {
            log.warn("Cannot resolve NFO Central token for peer token requests", e);
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.client.missing.token");
            return;
        }
        log.warn("Peers without EDFN access tokens: " + peerMap.size());
        // Generations are taken before the fetches start.
        List<NfoPeerContext> pending = new ArrayList<>(peerMap.values());
        // Generations are captured before any fetch starts, so each peer's marks refer to its
        // state when this batch began.
        long[] generations = pending.stream().mapToLong(ctx -> ctx.tokenState().generation()).toArray();
        if (pending.size() == 1) {
            NfoPeerContext ctx = pending.get(0);
            addUpdaterTarget(targets, ctx, fetchUpdaterToken(ctx, centralToken, generations[0]), key, generations[0]);
            return;
        }
        Executor exec = new ThreadPerTaskExecutor(new NamedThreadFactory("edfn-token-"));
        var futures = IntStream.range(0, pending.size())
                .mapToObj(i -> CompletableFuture.supplyAsync(
                        () -> fetchUpdaterToken(pending.get(i), centralToken, generations[i]), exec))
                .toList();

        for (int i = 0; i < pending.size(); i++) {
            try {
                // Waits are sequential, so a later task may have run longer than 60 s by the time
                // it is read; cancel on a CompletableFuture does not interrupt its running fetch.
                var token = futures.get(i).get(60, TimeUnit.SECONDS);
                addUpdaterTarget(targets, pending.get(i), token, key, generations[i]);
            } catch (Exception e) {
                log.warn("EDFN access token task failed", e);
                futures.get(i).cancel(true);
                pending.get(i).tokenState().requestAgain();
            }
        }
    }

    /**
     * A null token marks the peer to request again; otherwise the token is stored now, the peer is
     * added as a target with its current address, and the token state and listeners follow after
     * commit.
     */
    private void addUpdaterTarget(List<UpdaterTargetPeer> targets, NfoPeerContext ctx, AccessToken token, String key,
                                  long generation) {
        if (token == null) {
            ctx.tokenState().requestAgain();
            return;
        }
        NfoPeer peer = currentPeer(ctx);
        saveUpdaterToken(peer, token, key);
        targets.add(new UpdaterTargetPeer(peer, buildPeerUriString(peer), token.getToken()));
        afterCommit(() -> {
            ctx.tokenState().stored(generation);
            notifyPeer(ctx.getUuid(), token.getToken());
        });
    }

    /**
     * Logs in to the peer as "nfo_central", reads the access token of user "updater" and asks for
     * a new one when none or an empty one is returned; null when the second attempt yields none
     * too. NfiException passes through; other failures are wrapped with the message
     * PeerTruststores.errorMessage builds.
     */
    private AccessToken getAccessTokenForUpdater(NfoPeer peer, String centralToken) {
        var uri = buildPeerUri(peer);
        var peerClient = buildPeerClient(uri, peer.getUuid(), centralToken);
        try {
            peerClient.login();
            log.info("Get EDFN access token for " + peer.getUuid());
            AccessToken token = getToken(peerClient, "/nfirapi/admin/user/%s/access_token", uri);
            if (token == null || StringUtils.isEmpty(token.getToken())) {
                log.info("New EDFN access token for " + peer.getUuid());
                token = getToken(peerClient, "/nfirapi/admin/user/%s/access_token/new", uri);
            }
            return (token != null && StringUtils.isNotEmpty(token.getToken())) ? token : null;
        } catch (NfiException e) {
            // already self-describing, keep its text
            throw e;
        } catch (Exception e) {
            throw new NfiException(
                    "EDFN access token get failed from " + uri + ": " + PeerTruststores.errorMessage(
                            e, PEER_TRUSTSTORE_DIR, peer.getUuid(), peer.getName()), e);
        } finally {
            try {
                peerClient.logout();
            } catch (Exception e) {
                log.warn("Logout failed", e);
            }
        }
    }

    /**
     * A 503 whose body names PeerConfigApplyException becomes that exception; any other non-2xx
     * status is recorded in the control log and thrown.
     */
    private AccessToken getToken(INfiClient peerClient, String endpoint, URI uri) {
        try (var resp = peerClient.getResource(endpoint.formatted("updater"))
                .request(new MediaType[]{MediaType.APPLICATION_JSON_TYPE}).get()) {
            if (isPeerConfigApply(resp)) {
                throw new PeerConfigApplyException("EDFN access token isn't available, the NFO peer " +
                        uri + " is applying a configuration. Try again in a minute.");
            }
            if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                appLogService.saveCtrlLog(
                        resp.getStatus(), LogLevel.WARNING, "central.peer.updater.token.failed", uri);
                throw new NfiException("EDFN access token get failed: status=" + resp.getStatus() + ", uri = " + uri);
            }
            return resp.readEntity(AccessToken.class);
        }
    }

    /**
     * Only a 503 is examined; a body that cannot be read as an exception element counts as no.
     */
    private static boolean isPeerConfigApply(Response resp) {
        if (resp.getStatus() != Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
            return false;
        }
        try {
            var error = resp.readEntity(ExceptionElement.class);
            return error != null && PeerConfigApplyException.class.getSimpleName().equals(error.getType());
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public List<NfoConfigArchiveInfo> getConfigArchives() {
        assertCentralMode();
        // Metadata only, without previews.
        return configDao.getAllNfoConfigArchives().stream()
                .map(a -> toConfigArchiveInfo(a, false))
                .toList();
    }

    /**
     * Includes the preview; an unknown tag gives null, a malformed one throws.
     */
    @Override
    public NfoConfigArchiveInfo getConfigArchive(String tag) {
        assertCentralMode();
        return toConfigArchiveInfo(configDao.getNfoConfigArchiveByTag(checkConfigTag(tag)),true);
    }

    /**
     * Refused while any pool uses the tag, listing those pools by name. The row is deleted before
     * the file; a tag without a row still issues the DAO delete, and a missing file is not an
     * error.
     */
    @Override
    public void deleteConfigArchive(String tag) {
        assertCentralMode();
        String trimTag = checkConfigTag(tag);
        NfoConfigArchiveDto dto = configDao.getNfoConfigArchiveByTag(trimTag);
        String fileName = dto != null ? dto.getFileName() : null;
        List<String> assignedPools = configDao.getAllNfoPeerPools().stream()
                .filter(poolDto -> Strings.CS.equals(trimTag, poolDto.getConfigTag()))
                .map(poolDto -> StringUtils.defaultIfBlank(poolDto.getName(), "Pool " + poolDto.getId()))
                .sorted()
                .toList();
        if (!assignedPools.isEmpty()) {
            throw new IllegalArgumentException("Cannot delete config archive '" + trimTag
                    + "'. It is assigned to pool" + (assignedPools.size() > 1 ? "s" : "")
                    + ": " + String.join(", ", assignedPools));
        }
        configDao.deleteNfoConfigArchiveByTag(trimTag);
        if (StringUtils.isNotBlank(fileName)) {
            File zipFile = new File(getNfoCentralArchiveDir(), fileName);
            try {
                Files.deleteIfExists(zipFile.toPath());
            } catch (IOException e) {
                throw new NfiException("Failed to delete config archive file: " + zipFile.getAbsolutePath(), e);
            }
        }
        log.info("Config archive deleted: tag: " + trimTag);
    }

    /**
     * Like createConfigArchive, but the preview and export come from a peer over its API; the
     * archive carries the peer's version, or this node's when the peer's is unknown, and the peer
     * as its source. The peer is looked up before the try, so the catch block can name it.
     */
    @Override
    public NfoConfigArchiveInfo createConfigArchiveFromPeer(String tag, String description, String peerUuid) {
        log.info("Downloading peer config export: uuid = " + peerUuid);
        assertCentralMode();
        String trimTag = checkConfigTag(tag);
        String normalizedDescription = normalizeConfigDescription(description);
        if (StringUtils.isEmpty(peerUuid)) {
            throw new IllegalArgumentException("Missing peer uuid");
        }
        if (configDao.getNfoConfigArchiveByTag(trimTag) != null) {
            throw new IllegalArgumentException("This config archive tag already exists: " + trimTag);
        }
        initCache();
        NfoPeer nfoPeer = getPeerByUuid(peerUuid);
        URI uri = buildPeerUri(nfoPeer);
        log.info("Downloading peer config export: uri=" + uri);
        var peerClient = buildPeerClient(uri, peerUuid);
        NfoConfigArchiveInfo info;
        File zipFile = null;
        try {
            peerClient.login();
            // Preview first, so a peer with an empty preview fails before any file is written.
            String preview = downloadPeerConfigPreview(peerClient, uri);
            try (var resp = peerClient.getResource("/nfirapi/central/internal/config-export").request(new String[]{"application/zip"}).get()) {
                if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    throw new NfiException("Peer config export failed: status = " + resp.getStatus() + ", uri = " + uri);
                }
                String fileName = buildNfoCentralArchiveFileName(trimTag);
                zipFile = new File(getNfoCentralArchiveDir(), fileName);
                checkParentDirExists(zipFile.getAbsolutePath());
                try (var in = resp.readEntity(InputStream.class)) {
                    // Files.copy without REPLACE_EXISTING fails when the file already exists.
                    Files.copy(in, zipFile.toPath());
                }
                PathUtils.setOwnerRW(zipFile.toPath(),log);
                var dto = new NfoConfigArchiveDto();
                dto.setTag(trimTag);
                dto.setCreatedDate(new Date());
                dto.setNfoVersion(nfoPeer.getVersion() != null ? nfoPeer.getVersion() : nfoVersion);
                dto.setSourceUuid(peerUuid);
                dto.setFileName(fileName);
                dto.setDescription(normalizedDescription);
                dto.setPreview(preview);
                configDao.saveNfoConfigArchive(dto);
                log.info("Config archive collected from peer: tag = " + trimTag + ", peer = " + peerUuid + ", uri = " + uri + ", id = " + dto.getId());
                info = toConfigArchiveInfo(dto,true);
            }
        } catch (Exception e) {
            deleteArchiveQuietly(zipFile);
            log.warn("Peer config export/preview attempt failed: peer = " + peerUuid + ", uri=" + uri, e);
            if (e instanceof NfiException) {
                throw (NfiException) e;
            }
            throw new NfiException("Peer config export failed: " + PeerTruststores.errorMessage(
                    e, PEER_TRUSTSTORE_DIR, peerUuid, nfoPeer.getName()), e);
        } finally {
            try {
                peerClient.logout();
            } catch (Exception ex) {
                log.error(ex);
            }
        }
        return info;
    }

    /**
     * Opens through PeerLogs.retry with a 3000 ms argument; an interruption becomes NfiException.
     */
    @Override
    public PeerLogs openPeerLogs(String peerUuid) {
        assertCentralMode();
        var peer = getPeerByUuid(peerUuid);
        try {
            return PeerLogs.retry(() -> openPeerLogs(peer), new ArrayList<>(), 3000L);
        } catch (InterruptedIOException e) {
            throw new NfiException("Logs download from peer '" + peer.getName() + "' interrupted", e);
        }
    }

    /**
     * Members missing from the cache are skipped; PoolLogsArchive.write returns how many peers
     * failed, which is only logged.
     */
    @Override
    public void zipPoolLogs(LoadBalancerPool pool, OutputStream output) throws IOException {
        assertCentralMode();
        List<NfoPeer> peers = new ArrayList<>();
        for (var lbPeer : pool.getPeers()) {
            var ctx = peerCache.get(lbPeer.getPeerUuid());
            if (ctx != null) {
                peers.add(ctx.peer());
            }
        }
        log.info("Downloading logs of pool '" + pool.getName() + "': peers = " + peers.size());
        int failed = PoolLogsArchive.write(peers, this::openPeerLogs, output);
        log.info("Logs of pool '" + pool.getName() + "' downloaded: peers = " + peers.size() + ", failed = " + failed);
    }

    /**
     * Any failure is wrapped with the message PeerTruststores.errorMessage builds for the peer.
     */
    private PeerLogs openPeerLogs(NfoPeer peer) {
        var uri = buildPeerUri(peer);
        log.info("Downloading peer logs: peer = " + peer.getUuid() + ", uri = " + uri);
        try {
            return PeerLogs.open(peer, buildPeerClient(uri, peer.getUuid()));
        } catch (Exception e) {
            log.warn("Peer logs download failed: peer = " + peer.getUuid() + ", uri = " + uri + ": " + e);
            throw new NfiException("Logs download from peer '" + peer.getName() + "' failed: "
                    + PeerTruststores.errorMessage(e, PEER_TRUSTSTORE_DIR, peer.getUuid(), peer.getName()), e);
        }
    }

    /**
     * Copies the cache, then moves each peer with a decryptable non-empty stored token into the
     * targets; the peers left over get a token requested. Stored tokens of unknown UUIDs are
     * logged and skipped.
     */
    @Override
    public List<UpdaterTargetPeer> getUpdaterTargets() {
        if (mode != NfoNodeMode.CENTRAL) {
            return Collections.emptyList();
        }
        initCache();
        if (peerCache.isEmpty()) {
            return Collections.emptyList();
        }
        // A copy, so removing the peers that have tokens leaves the cache untouched.
        final Map<String, NfoPeerContext> peerMap = new HashMap<>(peerCache);
        List<UpdaterTargetPeer> targets = new ArrayList<>(peerCache.size());
        String key = configDao.getNfoPeerTokenKey();
        List<NfoPeerTokenDto> tokens = configDao.getAllNfoPeerTokens();
        PasswordEncryptor decryptor = new PasswordEncryptor(key);
        for (NfoPeerTokenDto t : tokens) {
            String decrypted = decryptor.decrypt(t.getUpdaterToken());
            if (StringUtils.isEmpty(decrypted)) {
                log.warn("Peer doesn't have a token: uuid=" + t.getUuid());
            } else {
                var ctx = peerMap.remove(t.getUuid());
                if (ctx == null) {
                    log.warn("Peer not found: " + t.getUuid());
                } else {
                    targets.add(new UpdaterTargetPeer(ctx.peer(), buildPeerUriString(ctx.peer()), decrypted));
                }
            }
        }
        requestMissingTokens(peerMap, targets, key);
        return targets;
    }

    /**
     * Requests the preview as plain text; a non-2xx status or an empty preview throws.
     */
    private String downloadPeerConfigPreview(INfiClient peerClient, URI uri) {
        try (Response resp = peerClient.getResource("/nfirapi/central/internal/config-preview").request("text/plain").get()) {
            if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new NfiException("Peer config preview failed: status = " + resp.getStatus() + ", uri = " + uri);
            }
            return validateConfigPreview(resp.readEntity(String.class));
        }
    }

    /**
     * Prefers the access token of user "nfo_central" from the user service, ignoring a blank value
     * or the asterisk string; otherwise decrypts the stored node token with its hash as key. With
     * neither, IllegalStateException.
     */
    private String resolveCentralTokenForPeerCalls() {
        try {
            AccessToken at = userService.getAccessToken("nfo_central");
            if (at != null && StringUtils.isNotBlank(at.getToken()) && !"**********".equals(at.getToken())) {
                return at.getToken();
            }
        } catch (Exception e) {
            log.warn("Failed to resolve Central token", e);
        }
        var central = configDao.getNfoNode("nfo_central");
        if (central != null && !StringUtils.isEmpty(central.getToken()) && !StringUtils.isEmpty(central.getTokenHash())) {
            try {
                return new PasswordEncryptor(central.getTokenHash()).decrypt(central.getToken());
            } catch (Exception e) {
                throw new NfiException("NFO Central token decrypt failed", e);
            }
        }
        throw new IllegalStateException("NFO Central token is not configured");
    }

    private X509Configuration buildPeerTruststoreConfig(String peerUuid) {
        // Per-peer truststore, or null when the peer has none.
        return PeerTruststores.forPeer(truststoreConfig, PEER_TRUSTSTORE_DIR, peerUuid);
    }

    /**
     * mkdirs can return false when another thread created the directory meanwhile, hence the
     * second check.
     */
    private static void checkParentDirExists(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }
        if (parent.isDirectory()) {
            return;
        }
        if (!parent.mkdirs() && !parent.isDirectory()) {
            throw new NfiException("Unable to create directory: " + parent);
        }
    }

    private URI buildPeerUri(NfoPeer nfoPeer) {
        return URI.create(buildPeerUriString(nfoPeer));
    }

    private String buildPeerUriString(NfoPeer nfoPeer) {
        String host = nfoPeer.getIpAddress();
        if (host != null && !NfoCentralUtils.isIPv4String(host) && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return "https://" + host + ":" + nfoPeer.getPort();
    }

    private INfiClient buildPeerClient(URI peerUri, String peerUuid) {
        return buildPeerClient(peerUri, peerUuid, resolveCentralTokenForPeerCalls());
    }

    /**
     * A peer with its own truststore uses it through NfiClient.forPeer; otherwise the general
     * truststore and a plain NfiClient. Construction failures become NfiException.
     */
    private INfiClient buildPeerClient(URI peerUri, String peerUuid, String centralToken) {
        try {
            X509Configuration peerTruststore = buildPeerTruststoreConfig(peerUuid);
            var ts = peerTruststore != null ? peerTruststore : truststoreConfig;
            ClientConfig cfg = new ClientConfig(peerUri, "nfo_central", centralToken, null, ts, false);
            // A per-peer truststore uses the peer client, otherwise the general client.
            return peerTruststore != null
                    ? NfiClient.forPeer(cfg)
                    : new NfiClient(cfg);
        } catch (Exception e) {
            throw new NfiException("Peer client build failed", e);
        }
    }

    /**
     * conf-backup/nfo_central under the configured home path, or under the working directory when
     * none is set; created on demand.
     */
    private File getNfoCentralArchiveDir() {
        String homePath = StringUtils.isBlank(configManager.getHomePath()) ? "." : configManager.getHomePath();
        File dir = new File(homePath, "conf-backup" + File.separator + "nfo_central");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Failed to create NFO Central config archive directory: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Tag "v1" at epoch second 1000 gives nfo_cfg_v1_1000.zip.
     */
    private String buildNfoCentralArchiveFileName(String tag) {
        long ts = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        return "nfo_cfg_" + tag + "_" + ts + ".zip";
    }

    /**
     * Records the tag and message of a failed apply, both trimmed to null first.
     */
    private void savePeerConfigApplyFailure(String peerUuid, String failedTag, String failedMessage) {
        peerConfigCache.compute(peerUuid, (k, state) -> {
            NfoPeerConfigState next = (state == null ? NfoPeerConfigState.empty() : state)
                    .withConfigApplyFailure(StringUtils.trimToNull(failedTag), StringUtils.trimToNull(failedMessage));
            return next.isEmpty() ? null : next;
        });
    }

    private void clearPeerConfigApplyFailure(String peerUuid) {
        if (StringUtils.isBlank(peerUuid)) {
            return;
        }
        peerConfigCache.computeIfPresent(peerUuid, (k, state) -> {
            NfoPeerConfigState next = state.clearConfigApplyFailure();
            return next.isEmpty() ? null : next;
        });
    }

    /**
     * Splits on '|', keeping empty segments, and returns the segment after the marker when it
     * matches the tag pattern: "x|cfg_apply_failed|v2|y" gives "v2". A marker in the last segment,
     * or a tag that fails the pattern, gives null.
     */
    private String getConfigApplyFailedTag(PeerLogError error) {
        if (error == null) {
            return null;
        }
        String id = StringUtils.trimToNull(error.getId());
        if (id == null) {
            return null;
        }
        String[] parts = StringUtils.splitPreserveAllTokens(id, '|');
        for (int i = 0; i < parts.length - 1; i++) {
            if (CONFIG_APPLY_FAILED_ID_TOKEN.equals(parts[i])) {
                String tag = StringUtils.trimToNull(parts[i + 1]);
                return tag != null && CONFIG_TAG_PATTERN.matcher(tag).matches() ? tag : null;
            }
        }
        return null;
    }

    /**
     * Null in, null out; the preview is included only on request, and list views leave it out.
     */
    private NfoConfigArchiveInfo toConfigArchiveInfo(NfoConfigArchiveDto dto, boolean includePreview) {
        if (dto == null) {
            return null;
        }
        return new NfoConfigArchiveInfo(
                dto.getId(),
                dto.getTag(),
                dto.getCreatedDate(),
                dto.getNfoVersion(),
                dto.getSourceUuid(),
                dto.getDescription(),
                includePreview ? dto.getPreview() : null
        );
    }

    /**
     * CRLF and lone CR become LF, then the text is trimmed; blank gives null, and more than 1024
     * characters is rejected.
     */
    private String normalizeConfigDescription(String description) {
        String trimmed = StringUtils.trimToNull(Strings.CS.replace(Strings.CS.replace(description, "\r\n", "\n"), "\r", "\n"));
        if (trimmed != null && trimmed.length() > CONFIG_DESCRIPTION_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "Configuration description is too long. Maximum length is " + CONFIG_DESCRIPTION_MAX_LENGTH + " characters.");
        }
        return trimmed;
    }

    /**
     * Same normalization as descriptions; an empty result throws, otherwise the normalized preview
     * is what gets stored.
     */
    private String validateConfigPreview(String preview) {
        String trimmed = StringUtils.trimToNull(Strings.CS.replace(Strings.CS.replace(preview, "\r\n", "\n"), "\r", "\n"));
        if (trimmed == null) {
            throw new NfiException("Configuration preview is empty");
        }
        return trimmed;
    }

    /**
     * Used on failure paths; a null file means nothing was created yet.
     */
    private void deleteArchiveQuietly(File zipFile) {
        if (zipFile == null) {
            return;
        }
        try {
            Files.deleteIfExists(zipFile.toPath());
        } catch (Exception ex) {
            log.warn("Failed to delete temporary config archive: " + zipFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Returns the trimmed tag; null, blank or any character outside the pattern throws.
     */
    private String checkConfigTag(String tag) {
        String trimTag = StringUtils.trimToNull(tag);
        if (trimTag == null || !CONFIG_TAG_PATTERN.matcher(trimTag).matches()) {
            throw new IllegalArgumentException("Invalid tag. Tag may contain only values like a-zA-Z0-9_-");
        }
        return trimTag;
    }

    /**
     * Inside an active transaction synchronization the task runs only after commit and is dropped
     * otherwise; outside one it is scheduled straight away. Either way it runs on the task
     * manager, not the calling thread.
     */
    private void afterCommit(Runnable task) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    executeTask(task);
                }
            });
        } else {
            executeTask(task);
        }
    }

    private void executeTask(Runnable task) {
        // Scheduled with a delay of 1, in the seconds the other delayed calls here use.
        taskManager.execute(task, 1L);
    }

    /** An inventory epoch and the content key it was issued for. */
    private record InventoryEpoch(String key, long epoch) {
    }

    /** Credentials rows of the inventory with their ids, credentials version, read time and fingerprint. */
    private record InventoryCredentials(Set<String> ids, long version, long readAtMs, List<List<String>> rows,
                                        String hash) {
    }

}
