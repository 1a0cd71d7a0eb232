/*
 * Stores the application's configuration through Hibernate: settings records, log servers,
 * environment variables, named properties, the NFO node, peers, peer pools, peer tokens,
 * configuration archives and apply logs. Reads mostly run HQL through the inherited find helper,
 * and several list readers pass the result to evictAll before returning it. Bulk savers first
 * delete every row with a bulk update and then save the given list, so the list replaces the
 * table's contents. Work that needs a raw Session, such as sequence values, pool IDs and counts,
 * goes through executeWithNativeSession, while boolean options and keys are kept as named
 * properties through getProperty and saveProperty.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.ConfigurationRecordDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.NfoConfigArchiveDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerConfigApplyLogDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerPoolDto;
import com.lanvovel.nf2sl.data.dto.NfoPeerTokenDto;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.springframework.security.crypto.keygen.KeyGenerators;

public class ConfigurationDao extends HibernateCommonDao implements IConfigurationDao {

    /**
     * Property name for the keep-alive flag; the flag counts as on whenever this property holds
     * any non-null value.
     */
    private static final String KEEP_ALIVE_ENABLED_KEY = "KEEP_ALIVE_SRV_RESTART_ENABLED";

    private static final String KEEP_TRACE_LEVEL_AFTER_SVR_RESTART = "KEEP_TRACE_LEVEL_AFTER_SVR_RESTART";

    /**
     * Property names under which the log server key and the peer token key are stored.
     */
    private static final String LOG_SERVER_KEY = "LOG_SERVER_HASH_";

    private static final String NFO_PEER_TOKEN_KEY = "NFO_PEER_TOKEN_HASH_";

    @Override
    public List<ConfigurationRecordDto> getConfiguration() {
        List<ConfigurationRecordDto> res = find("from ConfigurationRecordDto");
        evictAll(res);
        return res;
    }

    @Override
    public void saveConfiguration(List<ConfigurationRecordDto> configurationList) {
        // Every stored record is deleted before the loop, so the passed list becomes the whole
        // configuration; an empty list leaves no records.
        update("delete from ConfigurationRecordDto");
        for (ConfigurationRecordDto dto : configurationList) {
            getHibernateTemplate().save(dto);
        }
    }

    @Override
    public List<LogServerDto> getAllLogServers() {
        // Orders by type first, then by the server's identifying fields, so servers of one type
        // are listed together.
        List<LogServerDto> res = find("from LogServerDto order by serverType, name, address, port, outputProducer, protocol");
        evictAll(res);
        return res;
    }

    @Override
    public int getEnabledLogServersCount() {
        Number cnt = (Number) getHibernateTemplate().executeWithNativeSession(s -> s.createQuery("select count(*) from LogServerDto where enabled=true").uniqueResult());
        // The count query yields a Number; a null result is reported as 0.
        return cnt != null ? cnt.intValue() : 0;
    }

    @Override
    public List<LogServerDto> getLogServersByType(int type) {
        List<LogServerDto> res = find("from LogServerDto where serverType = ?0", type);
        evictAll(res);
        return res;
    }

    /**
     * Takes the next value of the object sequence using the native session.
     */
    @Override
    public long nextId() {
        return ((Number) getHibernateTemplate().executeWithNativeSession(this::nextId)).longValue();
    }

    @Override
    public void saveLogServers(List<LogServerDto> serversList) {
        // Rows are deleted first, but DTOs keep any non-zero id they carry, so servers that were
        // loaded earlier keep their IDs when saved again.
        update("delete from LogServerDto");
        getHibernateTemplate().executeWithNativeSession(s -> {
            for (LogServerDto dto : serversList) {
                // Only DTOs with id 0 take a new value from the object sequence, using the same
                // session that saves them.
                if (dto.getId() == 0) {
                    Number id = nextId(s);
                    dto.setId(id.longValue());
                }
                s.save(dto);
            }
            return null;
        });
    }

    private Number nextId(Session s) {
        // Native SQL reading the next value of nf2sl.object_seq; each call consumes one value,
        // whether or not it is saved.
        return (Number) s.createSQLQuery("call next value for nf2sl.object_seq").uniqueResult();
    }

    @Override
    public void enableLogServer(long id, boolean enabled) {
        int cnt = update("update LogServerDto set enabled = ?0 where id = ?1", enabled, id);
        // The update returns the number of affected rows; 0 means no server has this id, and this
        // is only logged, not thrown.
        if (cnt == 0) {
            logger.warn("Log server not found and cannot be enabled/disabled: " + id);
        }
    }

    @Override
    public boolean disablePreviewLogServers() {
        // Both preview types are disabled in one statement; the result is true when the update
        // reports at least one affected row.
        int cnt = update("update LogServerDto set enabled = ?0 where serverType = ?1 or serverType = ?2", Boolean.FALSE, LogServerType.PREVIEW_SYSLOG.getId(),
                LogServerType.PREVIEW_JSON.getId());
        logger.info("Preview outputs disabled: " + cnt);
        return cnt > 0;
    }

    @Override
    public boolean isKeepAliveSrvRestartEnabled() {
        return getProperty(KEEP_ALIVE_ENABLED_KEY) != null;
    }

    @Override
    public void setKeepAliveSrvRestartEnabled(boolean enable) {
        // Stores "1" to enable and null to disable, matching the non-null check in the getter.
        saveProperty(KEEP_ALIVE_ENABLED_KEY, enable ? "1" : null);
    }

    @Override
    public boolean isKeepTracingLevelAfterSvrRestart() {
        return getProperty(KEEP_TRACE_LEVEL_AFTER_SVR_RESTART) != null;
    }

    @Override
    public void setKeepTracingLevelAfterSvrRestart(boolean keepTracingLevelAfterSvrRestart) {
        saveProperty(KEEP_TRACE_LEVEL_AFTER_SVR_RESTART, keepTracingLevelAfterSvrRestart ? "1" : null);
    }

    @Override
    public List<SvrEnvVariable> getEnvironmentVariables() {
        List<SvrEnvVariable> res = find("from SvrEnvVariable order by id");
        evictAll(res);
        return res;
    }

    @Override
    public void saveEnvironmentVariables(List<SvrEnvVariable> envVars) {
        update("delete from SvrEnvVariable");
        // A null list simply leaves the table empty after the delete.
        if (envVars == null) {
            return;
        }
        // IDs are renumbered from 1 in list order, so three variables get 1, 2 and 3, and
        // getEnvironmentVariables, which orders by id, returns them in the order they were saved.
        int id = 1;
        for (SvrEnvVariable var : envVars) {
            var.setId(id++);
            getHibernateTemplate().save(var);
        }
    }

    @Override
    public String getLogServerKey() {
        return getProperty(LOG_SERVER_KEY);
    }

    @Override
    public void saveLogServerKey(String key) {
        saveProperty(LOG_SERVER_KEY, key);
    }

    @Override
    public NfoNodeDto getNfoNode(String userName) {
        // The user name is the primary key; get returns null when no node has it.
        return getHibernateTemplate().get(NfoNodeDto.class, userName);
    }

    @Override
    public void saveNfoNode(NfoNodeDto dto) {
        getHibernateTemplate().saveOrUpdate(dto);
        getHibernateTemplate().flush();
    }

    @Override
    public List<NfoPeerDto> getAllNfoPeers() {
        return find("from NfoPeerDto order by name");
    }

    @Override
    public NfoPeerDto getNfoPeerByIp(String ip) {
        List<NfoPeerDto> peers = find("from NfoPeerDto where ipAddress = ?0", ip);
        // Takes the first peer with that IP address, or null when there is none.
        return peers.isEmpty() ? null : peers.get(0);
    }

    @Override
    public void saveNfoPeer(NfoPeerDto dto) {
        getHibernateTemplate().saveOrUpdate(dto);
    }

    @Override
    public void updateNfoPeerLastSeen(String uuid, Date lastSeen) {
        // Positional parameters bind by index, so ?0 takes uuid and ?1 takes lastSeen in argument
        // order, whatever their order in the query text.
        update("update NfoPeerDto set lastSeen = ?1 where uuid = ?0", uuid, lastSeen);
    }

    @Override
    public void deleteNfoPeer(String uuid) {
        update("delete from NfoPeerDto where uuid = ?0", uuid);
        // Flushing pushes the pending session state to the database before this method returns.
        getHibernateTemplate().flush();
    }

    @Override
    public List<NfoPeerPoolDto> getAllNfoPeerPools() {
        return find("from NfoPeerPoolDto order by name");
    }

    @Override
    public NfoPeerPoolDto getNfoPeerPool(int id) {
        return getHibernateTemplate().get(NfoPeerPoolDto.class, id);
    }

    @Override
    public void saveNfoPeerPool(NfoPeerPoolDto dto) {
        // Valid pool IDs are 0 to 63, and a negative id marks a new pool; an existing id of 64 or
        // more is rejected before any session work.
        if (dto.getId() >= 64) {
            throw new IllegalArgumentException("Invalid pool ID");
        }
        getHibernateTemplate().executeWithNativeSession(s -> {
            if (dto.getId() < 0) {
                // A new pool takes the lowest free id, and the limit is checked again here because
                // all slots may already be in use.
                int id = nextPoolId(s);
                if (id >= 64) {
                    throw new NfiException("Maximum capacity reached: You cannot create more than 64 pools");
                }
                dto.setId(id);
                s.save(dto);
            } else {
                // An existing pool is merged, which copies the DTO's state onto the persistent
                // instance instead of attaching the DTO itself.
                s.merge(dto);
            }
            // Flushing writes the insert or update to the database within this call.
            s.flush();
            return null;
        });
    }

    @Override
    public void deleteNfoPeerPool(NfoPeerPoolDto poolDto) {
        getHibernateTemplate().delete(poolDto);
    }

    /**
     * Pool ID values start from zero. We take first unused instead of maximum.
     */
    private int nextPoolId(Session s) {
        List<?> ids = s.createQuery("select id from NfoPeerPoolDto order by id").list();
        // Relies on the ascending order from the query. For stored ids 0, 1, 3 the loop finds
        // index 2 holding 3 and returns 2; for 0, 1, 2 there is no gap and it returns 3; with no
        // pools it returns 0.
        for (int i = 0; i < ids.size(); i++) {
            if (((Number) ids.get(i)).intValue() != i) {
                return i;
            }
        }
        return ids.size();
    }

    @Override
    public String getNfoPeerTokenKey() {
        // The key is created lazily: the first call generates and stores it, and later calls
        // return the stored value, so every token is handled with the same key.
        String key = getProperty(NFO_PEER_TOKEN_KEY);
        if (key == null) {
            // Random hex-encoded key, as Encryptors.text expects its salt.
            key = KeyGenerators.string().generateKey();
            saveProperty(NFO_PEER_TOKEN_KEY, key);
        }
        return key;
    }

    @Override
    public NfoPeerTokenDto getNfoPeerToken(String uuid) {
        // The peer uuid is the primary key; null is returned when the peer has no stored token.
        return getHibernateTemplate().get(NfoPeerTokenDto.class, uuid);
    }

    @Override
    public List<NfoPeerTokenDto> getAllNfoPeerTokens() {
        return find("from NfoPeerTokenDto");
    }

    @Override
    public void saveNfoPeerToken(NfoPeerTokenDto dto) {
        // The uuid is assigned, so merge inserts a new peer's token and replaces a stored one.
        getHibernateTemplate().merge(dto);
    }

    /**
     * Updaters and agents of this version deliver only to the node they are registered with, so
     * none delivers to a peer pool.
     */
    @Override
    public List<String> getUpdaterUIDsByPoolId(int poolId) {
        return List.of();
    }

    @Override
    public List<String> getAgentNamesByPoolId(int poolId) {
        // Returns the same empty list for every pool id, as the updater lookup does.
        return List.of();
    }

    @Override
    public NfoConfigArchiveDto getNfoConfigArchiveByTag(String tag) {
        // Returns the first archive with the tag, or null when none matches.
        List<NfoConfigArchiveDto> list = find("from NfoConfigArchiveDto where tag = ?0", tag);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public void saveNfoConfigArchive(NfoConfigArchiveDto dto) {
        getHibernateTemplate().saveOrUpdate(dto);
        getHibernateTemplate().flush();
    }

    @Override
    public void savePeerConfigApplyLog(NfoPeerConfigApplyLogDto dto) {
        // save always inserts a new entry, so every apply attempt remains as its own row.
        getHibernateTemplate().save(dto);
        getHibernateTemplate().flush();
    }

    @Override
    public boolean isPeerConfigApplied(String peerUuid, String tag) {
        // Counts only successful entries for this peer and tag; any positive count means applied,
        // and a null count means not applied.
        Number cnt = getHibernateTemplate().executeWithNativeSession(s -> (Number) s.createQuery("select count(*) from NfoPeerConfigApplyLogDto where peerUuid = ?0 and configTag = ?1 and success = true")
                .setParameter(0, peerUuid)
                .setParameter(1, tag)
                .uniqueResult());
        return cnt != null && cnt.longValue() > 0;
    }

    @Override
    public List<NfoConfigArchiveDto> getAllNfoConfigArchives() {
        List<NfoConfigArchiveDto> res = find("from NfoConfigArchiveDto order by createdDate desc");
        evictAll(res);
        return res;
    }

    @Override
    public void deleteNfoConfigArchiveByTag(String tag) {
        update("delete from NfoConfigArchiveDto where tag = ?0", tag);
        getHibernateTemplate().flush();
    }

    @Override
    public String getPeerLastAppliedConfigTag(String peerUuid) {
        // Newest successful entry first, with id desc breaking ties between equal appliedDate
        // values; setMaxResults(1) fetches at most one row.
        List<String> tags = getHibernateTemplate().executeWithNativeSession(s -> s.createQuery(
                "select configTag from NfoPeerConfigApplyLogDto where peerUuid = ?0 and success = true order by appliedDate desc, id desc", String.class)
                .setParameter(0, peerUuid)
                .setMaxResults(1)
                .list());
        // Null when the peer has no successful apply entry.
        return tags != null && !tags.isEmpty() ? tags.get(0) : null;
    }

    /**
     * Restarts message_seq with the value following the highest ID in APP_LOG.
     */
    @Override
    public void checkMessageSeqAfterPeerRestore() {
        getHibernateTemplate().executeWithNativeSession(s -> {
            Number maxId = (Number) s.createSQLQuery("select max(ID) from nf2sl.APP_LOG").uniqueResult();
            // With a highest ID of 41 the sequence restarts at 42; an empty APP_LOG gives a null
            // max, so it restarts at 1.
            long next = maxId != null ? (maxId.longValue() + 1) : 1L;
            // The restart value is the long computed above and is concatenated into the DDL text.
            s.createSQLQuery("alter sequence nf2sl.message_seq restart with " + next).executeUpdate();
            s.flush();
            return null;
        });
    }
}
