package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ConfigurationRecordDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.NfoConfigArchiveDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerConfigApplyLogDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerPoolDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerTokenDto;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;

import java.util.Date;
import java.util.List;

import org.springframework.lang.Nullable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage for settings, log servers, environment variables, NFO nodes, peers, peer pools and
 * configuration archives. Saving configuration records, log servers or environment variables
 * replaces the whole table, so callers must pass the complete list. Peer pool IDs run from 0 to
 * 63, and a negative ID marks a pool not yet saved. Methods marked REQUIRES_NEW run in their own
 * transaction and suspend any caller transaction, so their changes commit or roll back apart from
 * it.
 */
public interface IConfigurationDao {

    /**
     * Retrieve configuration from DB.
     */
    List<ConfigurationRecordDto> getConfiguration();

    /**
     * Save all settings to DB.
     */
    void saveConfiguration(List<ConfigurationRecordDto> configurationList);

    /**
     * Load all log servers from DB.
     */
    List<LogServerDto> getAllLogServers();

    /**
     * Get count of all enabled servers.
     */
    int getEnabledLogServersCount();

    /**
     * Load all log servers with specific type.
     */
    List<LogServerDto> getLogServersByType(int type);

    /**
     * Return new unique ID for log server.
     */
    long nextId();

    /**
     * Save all log servers to db.
     */
    void saveLogServers(List<LogServerDto> serversList);

    /**
     * Change status for single server.
     */
    void enableLogServer(long id, boolean enabled);

    /**
     * Disable preview log servers and return flag showing if anything was disabled.
     */
    boolean disablePreviewLogServers();

    /**
     * Returns true if keepalive option is ON.
     */
    boolean isKeepAliveSrvRestartEnabled();

    /**
     * Passing false clears the stored flag instead of storing a false value. The getter reports
     * true whenever any value is present.
     */
    void setKeepAliveSrvRestartEnabled(boolean enable);

    /**
     * Returns true if tracing level is kept after service restart.
     */
    boolean isKeepTracingLevelAfterSvrRestart();

    /**
     * Stored the same way as the keep-alive flag: true writes a marker value and false clears it.
     */
    void setKeepTracingLevelAfterSvrRestart(boolean keepTracingLevelAfterSvrRestart);

    /**
     * Get all saved environment variables.
     */
    List<SvrEnvVariable> getEnvironmentVariables();

    /**
     * Save environment variables to DB.
     */
    void saveEnvironmentVariables(List<SvrEnvVariable> envVars);

    /**
     * Load security key.
     */
    String getLogServerKey();

    /**
     * Save updated security key.
     */
    void saveLogServerKey(String key);

    /**
     * Load NFO node configuration.
     * @param nodeUser node username
     * @return NFO node config or null if not found
     */
    NfoNodeDto getNfoNode(String nodeUser);

    /**
     * Save NFO node config. Performs flush().
     */
    void saveNfoNode(NfoNodeDto nfo);

    /**
     * Load all NFO peers.
     */
    List<NfoPeerDto> getAllNfoPeers();

    /**
     * Load NFO peer by IP address.
     */
    NfoPeerDto getNfoPeerByIp(String ip);

    /**
     * Save NFO peer to DB.
     */
    void saveNfoPeer(NfoPeerDto nfo);

    /**
     * Update lastSeen field.
     */
    void updateNfoPeerLastSeen(String peerId, Date time);

    /**
     * Delete peer from DB.
     */
    void deleteNfoPeer(String peerId);

    /**
     * Load all NFO peer pools.
     */
    List<NfoPeerPoolDto> getAllNfoPeerPools();

    /**
     * Load peer pool by ID.
     */
    NfoPeerPoolDto getNfoPeerPool(int poolId);

    /**
     * Save or update Peer pool in database.
     */
    void saveNfoPeerPool(NfoPeerPoolDto pool);

    /**
     * Delete peer pool from DB.
     */
    void deleteNfoPeerPool(NfoPeerPoolDto pool);

    /**
     * Key of the stored EDFN access tokens of the peers; created and stored on first use.
     */
    String getNfoPeerTokenKey();

    /**
     * Load the stored (encrypted) EDFN access token of a peer, or null.
     */
    NfoPeerTokenDto getNfoPeerToken(String peerId);

    List<NfoPeerTokenDto> getAllNfoPeerTokens();

    /**
     * Save or replace the token of the peer.
     */
    void saveNfoPeerToken(NfoPeerTokenDto token);

    /**
     * UIDs of the updaters (External Data Feeders) that deliver to the peer pool.
     */
    List<String> getUpdaterUIDsByPoolId(int poolId);

    /**
     * Names of the agents that deliver to the peer pool.
     */
    List<String> getAgentNamesByPoolId(int poolId);

    /**
     * Get configuration archive by tag.
     */
    NfoConfigArchiveDto getNfoConfigArchiveByTag(String tag);

    /**
     * Save configuration archive.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void saveNfoConfigArchive(NfoConfigArchiveDto archive);

    /**
     * Save configuration apply log entry.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void savePeerConfigApplyLog(NfoPeerConfigApplyLogDto log);

    /**
     * Check if peer has successfully applied the configuration.
     */
    boolean isPeerConfigApplied(String peerId, String tag);

    /**
     * Get all configuration archives.
     */
    List<NfoConfigArchiveDto> getAllNfoConfigArchives();

    /**
     * Delete configuration archive by tag.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void deleteNfoConfigArchiveByTag(String tag);

    /**
     * Get the tag of the last successfully applied configuration for a peer.
     */
    @Nullable
    String getPeerLastAppliedConfigTag(String peerId);

    /**
     * Check MESSAGE_SEQ value after restoring from peer.
     * It must be greater than the highest ID in APP_LOG table.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void checkMessageSeqAfterPeerRestore();
}
