/*
 * Hibernate data access for updaters, their agents, and per-agent keys stored as
 * ApplicationProperty rows. Single-entity lookups run in executeWithNativeSession and evict what
 * they load, so callers get detached objects whose edits are not flushed implicitly. Deleting
 * updaters runs the named query deleteAgentsWithoutUpdater and then removes every agent-key
 * property whose agent no longer exists. Deleting an agent runs deleteUpdaterWithoutAgents and
 * removes that agent's key. Key codes are built by agentKeyCode from a hash, so cleanup works by
 * recomputing the codes of surviving agents rather than parsing ids out of codes.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.ApplicationProperty;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.UpdaterDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class UpdaterDao extends HibernateCommonDao implements IUpdaterDao {

    /**
     * Prefix of every agent-key property code; the orphan cleanup finds keys by a LIKE match on
     * this prefix.
     */
    private static final String AGENT_KEY = "AGENT_HASH_";
    /**
     * Offset added to the agent id before hashing; a different value would yield different codes,
     * and keys already stored could no longer be found.
     */
    private static final int MAGIC_AGENT_ID = 74836;

    @Override
    public List<UpdaterDto> getAllUpdaters() {
        return find("from UpdaterView order by updaterUID");
    }

    @Override
    public List<String> getAllUpdatersUIDs() {
        return find("select updaterUID from UpdaterDto order by updaterUID");
    }

    @Override
    public UpdaterDto getUpdater(long id) {
        return (UpdaterDto) getHibernateTemplate().get(UpdaterDto.class.getSimpleName(), id);
    }

    @Override
    public UpdaterDto getUpdaterByUID(String updaterUID) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // uniqueResult returns null when no row matches and throws when more than one does.
            UpdaterDto u = (UpdaterDto) session.createQuery(
                    "from UpdaterDto where updaterUID = ?0")
                    .setParameter(0, updaterUID, StringType.INSTANCE)
                    .uniqueResult();
            // Detaching the updater and its agents means later changes to them reach the database
            // only through an explicit save.
            evictUpdater(session, u);
            return u;
        });
    }

    @Override
    public UpdaterDto getUpdaterAddress(String updaterUID) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // A two-column projection yields an Object[]; the result is a partial UpdaterDto that
            // carries only host and address.
            Object[] addr = (Object[]) session.createQuery(
                    "select host, address from UpdaterDto where updaterUID = ?0")
                    .setParameter(0, updaterUID, StringType.INSTANCE)
                    .uniqueResult();
            if (addr != null) {
                UpdaterDto upd = new UpdaterDto();
                upd.setHost(addr[0].toString());
                upd.setAddress(addr[1].toString());
                return upd;
            }
            return null;
        });
    }

    @Override
    public List<String> findUpdatersByAgentId(int agentId) {
        return this.findByNamedQuery("findUIDsByAgentID", agentId);
    }

    /**
     * A null updater is ignored; each agent in its collection is evicted too, so the whole
     * returned graph is detached.
     */
    private void evictUpdater(Session session, UpdaterDto u) {
        if (u != null) {
            session.evict(u);
            for (ConfigurableAgentDto a : u.getAgents()) {
                session.evict(a);
            }
        }
    }

    @Override
    public UpdaterDto findUpdater(String address, String host) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Either a matching address or a matching host selects a row; if the two values match
            // different updaters, uniqueResult throws.
            UpdaterDto u = (UpdaterDto) session.createQuery("from UpdaterDto where address = ?0 or host = ?1")
                    .setParameter(0, address, StringType.INSTANCE)
                    .setParameter(1, host, StringType.INSTANCE)
                    .uniqueResult();
            evictUpdater(session, u);
            return u;
        });
    }

    @Override
    public Long getUpdaterID(String updaterUID) {
        // Returns null when no updater has this UID.
        return getHibernateTemplate().executeWithNativeSession(session ->
            (Long) session.createQuery("select id from UpdaterDto where updaterUID = ?0")
                    .setParameter(0, updaterUID, StringType.INSTANCE)
                    .uniqueResult()
        );
    }

    @Override
    public String getUpdaterUID(long id) {
        return getHibernateTemplate().executeWithNativeSession(session ->
                (String) session.createQuery("select updaterUID from UpdaterDto where id = ?0")
                        .setParameter(0, id, LongType.INSTANCE)
                        .uniqueResult()
        );
    }

    @Override
    public List<ConfigurableAgentDto> getAllAgents() {
        return find("from ConfigurableAgentDto order by parentId, serviceInternalName, moduleId, watchListId");
    }

    @Override
    public List<ConfigurableAgentDto> getAllAgents(long updaterId) {
        return find("select agents from UpdaterDto where id = ?0 order by id", updaterId);
    }

    @Override
    public ConfigurableAgentDto getAgent(int agentId) {
        return getHibernateTemplate().executeWithNativeSession(
                session -> {
                    ConfigurableAgentDto a = (ConfigurableAgentDto) session.createQuery("from ConfigurableAgentDto where id = ?0")
                            .setParameter(0, agentId, IntegerType.INSTANCE)
                            .uniqueResult();
                    if (a != null) {
                        session.evict(a);
                    }
                    return a;
                }
        );
    }

    @Override
    public String getAgentCronExpr(int agentId) {
        return getHibernateTemplate().executeWithNativeSession(
                session -> (String) session.createQuery("select cronExpr from ConfigurableAgentDto  where id = ?0")
                        .setParameter(0, agentId, IntegerType.INSTANCE)
                        .uniqueResult()
        );
    }

    @Override
    public List<ConfigurableAgentDto> findAgents(int moduleId, int watchListId) {
        List<ConfigurableAgentDto> agents = find("from ConfigurableAgentDto where moduleId = ?0 and watchListId = ?1", moduleId, watchListId);
        evictAll(agents);
        return agents;
    }

    @Override
    public List<ConfigurableAgentDto> findAgentsByServiceId(String svcId, int watchListId) {
        List<ConfigurableAgentDto> agents = find("from ConfigurableAgentDto where serviceInternalName = ?0 and watchListId = ?1", svcId, watchListId);
        evictAll(agents);
        return agents;
    }

    @Override
    public void saveUpdater(UpdaterDto updater) {
        // An id of 0 marks an updater that has not been persisted yet and has no database id.
        boolean isNewUpdater = updater.getId() == 0;
        if (!isNewUpdater) {
            // An existing updater already has its id, so unassigned agents only take it on the
            // in-memory objects before the save.
            forEachAgentNotAssigned(updater, null);
        }
        getHibernateTemplate().saveOrUpdate(UpdaterDto.class.getSimpleName(), updater);
        // A new updater gets its id only from saveOrUpdate, so its unassigned agents are assigned
        // afterwards by one HQL update each.
        if (isNewUpdater) {
            forEachAgentNotAssigned(updater, a ->
                    update("update ConfigurableAgentDto set updaterId = ?0 where id = ?1",
                            updater.getId(), a.getId()));
        }
        getHibernateTemplate().flush();
    }

    private static void forEachAgentNotAssigned(UpdaterDto updater, Consumer<ConfigurableAgentDto> agentConsumer) {
        for (ConfigurableAgentDto a : updater.getAgents()) {
            // Agents with an updater already, and the agent with id 1, are skipped; for updater 9
            // with agents 1 (none), 5 (none) and 7 (updater 3), only agent 5 gets 9.
            if (a.getUpdaterId() == null && a.getId() != 1) {
                a.setUpdaterId(updater.getId());
                if (agentConsumer != null) {
                    agentConsumer.accept(a);
                }
            }
        }
    }

    @Override
    public void saveAgent(ConfigurableAgentDto agent) {
        getHibernateTemplate().saveOrUpdate(agent);
        getHibernateTemplate().flush();
    }

    @Override
    public void updateCustomParameters(ConfigurableAgentDto agent) {
        // isNotEmpty is false for null as well as for an empty list, so no session work is done in
        // either case.
        if (CollectionUtils.isNotEmpty(agent.getCustomParams())) {
            getHibernateTemplate().executeWithNativeSession(session -> {
                // One query object is reused: agentId is bound once, and id and value are rebound
                // before each executeUpdate, one statement per parameter.
                Query q = session.getNamedQuery("updateUpdaterCustomParameters");
                q.setParameter("agentId", agent.getId(), IntegerType.INSTANCE);
                for (CustomParameterDto p : agent.getCustomParams()) {
                    q.setParameter("id", p.getId(), IntegerType.INSTANCE);
                    q.setParameter("value", p.getValue(), StringType.INSTANCE);
                    q.executeUpdate();
                }
                return null;
            });
        }
    }

    @Override
    public void updateAgentFields(ConfigurableAgentDto agent) {
        // Only cronExpr and enabled are written; as a bulk HQL update it does not go through the
        // entities in the session.
        update("update ConfigurableAgentDto set cronExpr = ?0, enabled = ?1 where id = ?2",
                agent.getCronExpr(), agent.isEnabled(), agent.getId());
    }

    @Override
    public void updateAgentStatus(int agentId, AgentStatus status) {
        update("update ConfigurableAgentDto set status = ?0 where id = ?1", status, agentId);
        getHibernateTemplate().flush();
    }

    @Override
    public void assignAgentToUpdater(Long updaterId, int agentId) {
        // The same agent id is bound to both placeholders, so the agent and every agent whose
        // parentId is that id move to the updater.
        update("update ConfigurableAgentDto set updaterId = ?0 where id = ?1 or parentId = ?1", updaterId, agentId);
    }

    @Override
    public void assignDataSet(WatchListDto wl, int agentId) {
        // The row changes only when both the watch-list id and the agent id match; otherwise
        // nothing is updated.
        update("update AgentWatchListDto set dataSet.id = ?0 where id = ?1 and agent.id = ?2",
                wl.getDataSet().getId(), wl.getId(), agentId);
        getHibernateTemplate().flush();
    }

    @Override
    public void deleteUpdater(long id) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            session.createQuery("delete from UpdaterDto where id = ?0")
                    .setParameter(0, id, LongType.INSTANCE).executeUpdate();

            // Cleanup runs in the same session right after the bulk delete, so it sees agents
            // orphaned by it.
            deleteAgentsWithoutUpdater(session);
            return null;
        });
    }

    @Override
    public UpdaterDto deleteUpdaterByUID(String updaterUID) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // The constructor expression loads only id, address and version; the UID is set
            // afterwards because the projection leaves it out.
            UpdaterDto upd = (UpdaterDto) session.createQuery(
                    "select new com.lanvovel.nf2sl.data.dto.UpdaterDto(id, address, version) from UpdaterDto where updaterUID = ?0")
                    .setParameter(0, updaterUID, StringType.INSTANCE)
                    .uniqueResult();
            if (upd == null) {
                // Thrown before any delete, so an unknown UID changes nothing.
                throw new EntityNotFoundException("NFO External Data Feeder not found");
            }
            upd.setUpdaterUID(updaterUID);
            session.createQuery("delete from UpdaterDto where updaterUID = ?0")
                    .setParameter(0, updaterUID, StringType.INSTANCE)
                    .executeUpdate();

            deleteAgentsWithoutUpdater(session);
            return upd;
        });
    }

    private void unassignAgents(Session session, long updaterId) {
        int cnt = session.createQuery("update ConfigurableAgentDto set updaterId = ?0 where updaterId = ?1")
                .setParameter(0, 0, LongType.INSTANCE)
                .setParameter(1, updaterId, LongType.INSTANCE)
                .executeUpdate();
        logger.info("Unassign " + cnt + " agents");
    }

    @Override
    public void deleteAgentsWithoutUpdater() {
        getHibernateTemplate().executeWithNativeSession(session -> {
            deleteAgentsWithoutUpdater(session);
            return null;
        });
    }

    private void deleteAgentsWithoutUpdater(Session session) {
        // The named query must run first, so the id list below no longer contains the agents it
        // deleted.
        session.getNamedQuery("deleteAgentsWithoutUpdater").executeUpdate();
        
        List<?> agentIds = session.createQuery("select id from ConfigurableAgentDto").list();
        Set<String> keys = new HashSet<String>(
                session.createQuery("select code from ApplicationProperty where code like ?0")
                        .setParameter(0, AGENT_KEY + "%", StringType.INSTANCE)
                        .list()
        );
        // Every code that belongs to a surviving agent is removed from the key set, leaving only
        // orphans; with keys for agents 2, 3 and 4 and surviving agents 2 and 4, only agent 3's
        // key is deleted.
        for (Object id : agentIds) {
            // The untyped list is read through Number to get an int id for the hash.
            String k = agentKeyCode(((Number) id).intValue());
            keys.remove(k);
        }
        for (String k : keys) {
            session.createQuery("delete ApplicationProperty where code = ?0")
                    .setParameter(0, k, StringType.INSTANCE)
                    .executeUpdate();
        }
        session.flush();
    }

    @Override
    public void deleteAgent(int agentId) {
        getHibernateTemplate().executeWithNativeSession(session -> {
            session.createQuery("delete from ConfigurableAgentDto where id = ?0")
                    .setParameter(0, agentId, IntegerType.INSTANCE).executeUpdate();
            // After the agent is removed, the named query also deletes updaters that this left
            // without agents.
            session.getNamedQuery("deleteUpdaterWithoutAgents").executeUpdate();

            deleteAgentKey(session, agentId);
            return null;
        });
    }

    /**
     * An updater of this version is registered with one node only, so none is shared by NFO
     * Central.
     */
    @Override
    public boolean isShared(Long updaterId) {
        return false;
    }

    @Override
    public String getAgentKey(int agentId) {
        // The property is looked up by its code as the identifier; a missing property gives null.
        ApplicationProperty prop = (ApplicationProperty) getHibernateTemplate().get(
                ApplicationProperty.class, agentKeyCode(agentId));
        return prop != null ? prop.getValue() : null;
    }

    @Override
    public void saveAgentKey(int agentId, String key) {
        ApplicationProperty prop = new ApplicationProperty(agentKeyCode(agentId), key);
        // save inserts a new property row rather than updating one.
        getHibernateTemplate().save(prop);
    }

    private void deleteAgentKey(Session session, int agentId) {
        session.createQuery("delete from ApplicationProperty where code = ?0")
                .setParameter(0, agentKeyCode(agentId), StringType.INSTANCE)
                .executeUpdate();
    }

    private String agentKeyCode(int agentId) {
        // The offset is added in int arithmetic, which wraps for ids near Integer.MAX_VALUE; the
        // sum's bytes are MD5-hashed and the hex digest is appended to the prefix.
        return AGENT_KEY + DigestUtils.md5Hex(ByteUtils.intToByteArray(agentId + MAGIC_AGENT_ID));
    }
}
