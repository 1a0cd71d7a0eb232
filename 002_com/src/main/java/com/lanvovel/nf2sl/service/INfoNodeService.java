/*
 * Declares the service behind the NFO node: config archives, peers and their errors and config
 * tags, load-balancer pools, SNMP inventory assignment, updater tokens and peer logs. It is wired
 * through setters, and the @Required setters must be called during container configuration.
 * Because it extends DisposableBean, the container calls destroy when the context shuts down.
 * Transactions are declared per method: archive and peer lookups are read-only, saves and deletes
 * are writable, and methods without an annotation declare no transaction here.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerDevices;
import com.lanvovel.nf2sl.service.central.INodeListener;
import com.lanvovel.nf2sl.service.central.PeerLogs;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.NfoConfigArchiveInfo;
import com.lanvovel.nf2sl.service.entity.NfoNodeConfig;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerConfigState;
import com.lanvovel.nf2sl.service.entity.NfoPeerSnmpStats;
import com.lanvovel.nf2sl.service.entity.PeerLogError;
import com.lanvovel.nf2sl.service.entity.SnmpInventoryPayload;
import com.lanvovel.nf2sl.service.entity.SnmpSlice;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides operations to handle NFO requests.
 * To be used by NFO Node module.
 *
 */
public interface INfoNodeService extends INfoClientService, DisposableBean {

    /**
     * Internal name of the load balancer service; the two watch-list ids below, 1 and 2, are named
     * for IPv4 and IPv6.
     */
    public static final String LB_SVC_INTERNAL_NAME = "load_balancer_service";
    public static final int LB_SVC_IP4_WL_ID = 1;
    public static final int LB_SVC_IP6_WL_ID = 2;
    /**
     * The four positions 0 to 3 are named for peer IP, pool id, weight and active flag. Code that
     * reads peer entries by these indexes depends on this order.
     */
    public static final int WL_PEER_IP_IDX = 0;
    public static final int WL_PEER_POOL_ID_IDX = 1;
    public static final int WL_PEER_WEIGHT_IDX = 2;
    public static final int WL_PEER_ACTIVE_IDX = 3;

    @Required
    void setUserService(IUserService userService);

    @Required
    void setConfigDao(IConfigurationDao configDao);

    @Required
    void setTaskManager(ITaskManager taskManager);

    @Required
    void setSystemStatsProvider(ISystemStatsProvider statsProvider);

    @Required
    void setDataSetService(IDataSetService dsService);

    @Required
    void setStatisticsService(IStatisticsService service);

    @Required
    void setServicesManager(IServicesManager servicesManager);

    @Required
    void setConnectionContext(IConnectionContext connectionContext);

    @Required
    void setLogServerConfigurator(ILogServerConfigurator configurator);

    @Required
    void setNfoPeerRecordsUpdater(INfoPeerRecordsUpdater updater);

    /**
     * Unlike the other archive methods, this one declares no transaction in this interface.
     */
    NfoConfigArchiveInfo createConfigArchive(String name, String creationTime);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    File getConfigArchiveFile(String configArchiveName);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<NfoConfigArchiveInfo> getConfigArchives();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    NfoConfigArchiveInfo getConfigArchive(String configArchiveName);

    /**
     * No readOnly is given, so the annotation's default applies and the transaction is writable.
     */
    @Transactional(rollbackFor = Throwable.class)
    void deleteConfigArchive(String configArchiveName);

    /**
     * Writable transaction, rolled back on any Throwable. The archive is built from the peer named
     * by peerUuid and labelled with the tag and description.
     */
    @Transactional(rollbackFor = Throwable.class)
    NfoConfigArchiveInfo createConfigArchiveFromPeer(String tag, String description, String peerUuid);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    String getPeerAssignedConfigTag(String peerUuid);

    @Required
    void setConfigManager(IConfigurationManager configManager);

    /**
     * Both intervals are given in milliseconds.
     */
    void setPushIntervalMillis(long value);

    void setPeerInactiveIntervalMillis(long value);

    void setRestorer(INfoCentralRestorer value);

    /**
     * Init runs in a read-only transaction, so any writes it needs must go through methods that
     * declare their own writable transaction.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void init();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void scheduleNodeTask();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<LogServerDto> peersToLogServers();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    Map<InetAddress, NfoPeer> getInetAddressPeersMap();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    NfoNodeConfig getNfoNodeConfig(String peerId);

    /**
     * Returns the saved configuration object, which callers should use instead of the argument.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    NfoNodeConfig saveNfoCentralConfig(NfoNodeConfig nodeConfig);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<NfoPeer> getAllPeers();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void saveNfoPeer(NfoPeer peer);

    /**
     * The peer error, config tag and error-count methods below declare no transaction in this
     * interface.
     */
    void savePeerErrors(String uuid, List<PeerLogError> errors);

    void savePeerCurrentConfigTag(String uuid, String tag);

    Map<String, Integer> getPeerErrorCounts();

    NfoPeerConfigState getPeerConfigState(String uuid);

    List<PeerLogError> getPeerErrors(String uuid);

    void clearPeerErrors(String uuid);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deleteNfoPeer(String peerId);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<LoadBalancerPool> getAllPools();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    LoadBalancerPool savePool(LoadBalancerPool pool);

    /**
     * Pools are removed by numeric id, while peers are deleted by their string id.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deletePool(int poolId);

    /**
     * Interval given in milliseconds.
     */
    void setTokenRetryIntervalMillis(long tokenRetryIntervalMillis);

    void setNodeListeners(List<INodeListener> nodeListeners);

    /**
     * Returns a boxed Boolean, so null is a possible value that callers must handle.
     */
    Boolean getCentralConnected();

    boolean hasNfoPeers();

    boolean isCentral();

    LoadBalancerPool getPool(int id);

    Set<Integer> getSnmpInventoryTargetPools();

    /**
     * The peer SNMP methods key peers by UUID string; assignment support is stored as a boolean
     * per peer.
     */
    void savePeerSnmpAssignmentSupport(String peerUuid, boolean supported);

    void savePeerSnmpStats(String peerUuid, NfoPeerSnmpStats stats);

    Map<String, Integer> getPeerDeviceCounts();

    NfoPeerDevices getPeerDevices(String peerUuid);

    /**
     * Both epoch getters return a long per peer UUID.
     */
    long getSnmpInventoryEpoch(String peerUuid);

    SnmpInventoryPayload getSnmpInventoryPayload();

    long getPeerSnmpAssignmentEpoch(String peerUuid);

    SnmpSlice getPeerSnmpSlice(String peerUuid);

    void refreshUpdaterToken(String peerUuid);

    PeerLogs openPeerLogs(String peerUuid);

    /**
     * Writes the pool's logs to the given stream and may throw IOException.
     */
    void zipPoolLogs(LoadBalancerPool pool, OutputStream output) throws IOException;

    List<UpdaterTargetPeer> getUpdaterTargets();
}
