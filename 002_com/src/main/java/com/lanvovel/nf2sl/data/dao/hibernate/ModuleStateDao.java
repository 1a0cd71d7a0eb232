/*
 * Stores per-module state rows keyed by module id and oid through Hibernate queries, and caps how
 * many rows each module keeps. A static map shared by every instance caches a running row count
 * per module. Inserts increment that count and deletes decrement it. It is loaded from the
 * database on first use and reloaded whenever it sits on a multiple of 100. When an insert finds
 * the count at twice maxStates or more, the oldest rows by id are deleted first so that about
 * maxStates remain. fetchStatesWithPermissions removes the rows it returns.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IModuleStateDao;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.Session;
import org.hibernate.type.BinaryType;
import org.hibernate.type.ByteType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.TimestampType;

public class ModuleStateDao extends HibernateCommonDao implements IModuleStateDao {

    /**
     * Upper bound on how many modules the count cache holds; reaching it clears the whole map
     * before a new module is added.
     */
    private static final int MAX_STATES_COUNT_CACHE = 100;

    private static final ConcurrentHashMap<Integer, AtomicInteger> statesCountCache = new ConcurrentHashMap<>();

    /**
     * Rows per module kept after pruning; pruning starts at twice this value, so with the default
     * 3000 a module can reach 6000 rows.
     */
    private int maxStates = 3000;

    @Override
    public void setMaxStates(int maxStates) {
        this.maxStates = maxStates;
    }

    @Override
    public ModuleStateDto getState(int moduleId, byte[] oid) {
        // uniqueResult returns null when no row matches and throws if more than one row has this
        // module and oid.
        return getHibernateTemplate().executeWithNativeSession(session -> (ModuleStateDto) session.createQuery("from ModuleStateDto where moduleId = ?0 and oid = ?1")
                .setParameter(0, moduleId, IntegerType.INSTANCE)
                .setParameter(1, oid, BinaryType.INSTANCE)
                .uniqueResult());
    }

    @Override
    public ModuleStateDto findNext(int moduleId, int index) {
        // index is a zero-based offset into the module's rows ordered by id; an offset past the
        // end yields null.
        return getHibernateTemplate().executeWithNativeSession(session -> (ModuleStateDto) session.createQuery("from ModuleStateDto where moduleId = ?0 order by id")
                .setParameter(0, moduleId, IntegerType.INSTANCE)
                .setFirstResult(index)
                .setMaxResults(1)
                .uniqueResult());
    }

    @Override
    public ModuleStateDto findLast(int moduleId) {
        return getHibernateTemplate().executeWithNativeSession(session -> (ModuleStateDto) session.createQuery("from ModuleStateDto where moduleId = ?0 order by id desc")
                .setParameter(0, moduleId, IntegerType.INSTANCE)
                .setMaxResults(1)
                .uniqueResult());
    }

    @Override
    public boolean putState(ModuleStateDto state) {
        // Returns true when a new row was inserted and false when an existing row for the same
        // module and oid was updated; Boolean.TRUE.equals turns a null callback result into false.
        return Boolean.TRUE.equals(getHibernateTemplate().executeWithNativeSession(session -> {
            Object[] cur = (Object[]) session.createQuery("select id, data, permission from ModuleStateDto where moduleId = ?0 and oid = ?1")
                    .setParameter(0, state.getModuleId(), IntegerType.INSTANCE)
                    .setParameter(1, state.getOid(), BinaryType.INSTANCE)
                    .uniqueResult();

            if (cur != null) {
                Long id = (Long) cur[0];
                byte[] curData = (byte[]) cur[1];
                byte curPerm = (Byte) cur[2];

                // The caller's object receives the existing row's id, although on this path it is
                // not itself saved through the session.
                state.setId(id);

                // When data and permission are unchanged, only the modified date is written and
                // the binary data is left as is.
                if (Arrays.equals(curData, state.getData()) && curPerm == state.getPermission()) {
                    session.createQuery("update ModuleStateDto set modifiedDate = ?0 where id = ?1")
                            .setParameter(0, state.getModifiedDate(), TimestampType.INSTANCE)
                            .setParameter(1, id, LongType.INSTANCE).executeUpdate();
                } else {
                    session.createQuery("update ModuleStateDto set data = ?0, permission = ?1, modifiedDate = ?2 where id = ?3")
                            .setParameter(0, state.getData(), BinaryType.INSTANCE)
                            .setParameter(1, state.getPermission(), ByteType.INSTANCE)
                            .setParameter(2, state.getModifiedDate(), TimestampType.INSTANCE)
                            .setParameter(3, id, LongType.INSTANCE).executeUpdate();
                }

                return false;
            } else {
                saveState(session, state);
            }

            return true;
        }));
    }

    @Override
    public void putStateUnique(ModuleStateDto state) {
        // Inserts directly, without the lookup that putState does for an existing row with the
        // same module and oid.
        getHibernateTemplate().executeWithNativeSession((Session session) -> {
            saveState(session, state);

            return null;
        });
    }

    private void saveState(Session session, ModuleStateDto state) {

        AtomicInteger count = getStatesCount(session, state);

        // Locking on the cached counter serializes pruning and counting among callers holding the
        // same counter object for a module.
        synchronized (count) {
            if (count.get() >= maxStates * 2) {
                logger.warn("States limit exceeded for module " + state.getModuleId());

                // Worked example with maxStates 3000 and count 6000: the offset is 3000, so the
                // 3001st oldest id is selected. The 3001 rows up to it are deleted, 2999 remain,
                // and the insert below brings the module to 3000.
                Number outdatedId = (Number) session.createQuery("select id from ModuleStateDto where moduleId = ?0 order by id")
                        .setParameter(0, state.getModuleId(), IntegerType.INSTANCE)
                        .setMaxResults(1)
                        .setFirstResult(count.intValue() - maxStates)
                        .uniqueResult();

                if (outdatedId != null) {
                    int deleted = session.createQuery("delete ModuleStateDto sp where sp.moduleId = ?0 and sp.id <= ?1")
                            .setParameter(0, state.getModuleId(), IntegerType.INSTANCE)
                            .setParameter(1, outdatedId.longValue(), LongType.INSTANCE)
                            .executeUpdate();

                    logger.warn(deleted + " states deleted");

                    // The counter is reduced by the rows the delete reports, not by the computed
                    // offset.
                    count.addAndGet(-deleted);
                }
            }
        }

        session.save(state);
        // Flushing before the increment means the count only grows once the insert has been sent
        // to the database.
        session.flush();

        int c = count.incrementAndGet();

        if (logger.isTraceEnabled()) {
            logger.trace(state.getModuleId() + " states in DB: " + c);
        }
    }

    private AtomicInteger getStatesCount(Session session, ModuleStateDto state) {
        // Returns the shared counter for the state's module, creating it from a count query when
        // the module is not cached.
        AtomicInteger cachedCount = statesCountCache.get(state.getModuleId());

        if (cachedCount == null) {
            if (statesCountCache.size() >= MAX_STATES_COUNT_CACHE) {
                statesCountCache.clear();
            }

            int count = getStatesCount(session, state.getModuleId());

            cachedCount = new AtomicInteger(count);

            // putIfAbsent keeps whichever counter was stored first, so concurrent callers for a
            // new module end up sharing one object.
            AtomicInteger prevCount = statesCountCache.putIfAbsent(state.getModuleId(), cachedCount);

            if (prevCount != null) {
                cachedCount = prevCount;
            }
        } else {
            // Refresh the cached count from the database whenever it is a multiple of 100
            if (cachedCount.get() % 100 == 0) {
                cachedCount.set(getStatesCount(session, state.getModuleId()));
            }
        }

        return cachedCount;
    }

    private int getStatesCount(Session session, int moduleId) {
        Number res = (Number) session.createQuery("select count(*) from ModuleStateDto where moduleId = ?0")
                .setParameter(0, moduleId, IntegerType.INSTANCE)
                .uniqueResult();

        // count(*) comes back as a Number, so it is narrowed with intValue.
        return res.intValue();
    }

    @Override
    public boolean deleteState(int moduleId, byte[] oid) {
        return Boolean.TRUE.equals(getHibernateTemplate().executeWithNativeSession(session -> {
            int res = session.createQuery("delete ModuleStateDto where moduleId = ?0 and oid = ?1")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .setParameter(1, oid, BinaryType.INSTANCE)
                    .executeUpdate();

            // The cache changes only when rows were removed; res can exceed one if several rows
            // share the module and oid.
            if (res > 0) {
                updateStatesCountCache(moduleId, -res);

                return true;
            }

            return false;
        }));
    }

    @Override
    public int deleteStatesBefore(int moduleId, Date beforeDate) {
        // Removes rows whose modified date is strictly earlier than beforeDate; the returned row
        // count is also subtracted from the cache.
        int cnt = update("delete ModuleStateDto where moduleId = ?0 and modifiedDate < ?1", moduleId, beforeDate);

        if (cnt > 0) {
            updateStatesCountCache(moduleId, -cnt);
        }

        return cnt;
    }

    @Override
    public List<ModuleStateDto> fetchStatesWithPermissions(int moduleId, int limit) {
        @SuppressWarnings("unchecked")
        List<ModuleStateDto> res = (List<ModuleStateDto>) getHibernateTemplate().executeWithNativeSession(session -> {
            // Up to limit rows with non-zero permission are read oldest id first, then each is
            // deleted by id in the same session, so a repeat call returns the next batch.
            List<ModuleStateDto> states = session.createQuery("from ModuleStateDto where moduleId = ?0 and permission != 0 order by id")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .setMaxResults(limit)
                    .list();

            for (ModuleStateDto s : states) {
                session.createQuery("delete from ModuleStateDto where id = ?0")
                        .setParameter(0, s.getId(), LongType.INSTANCE)
                        .executeUpdate();
            }

            // The cache drops by the number of rows read, which equals the number deleted one by
            // one above.
            updateStatesCountCache(moduleId, -states.size());

            return states;
        });

        return res;
    }

    /**
     * Only adjusts a module already in the cache; an uncached module is counted from the database
     * on its next insert.
     */
    private void updateStatesCountCache(int moduleId, int delta) {
        AtomicInteger cachedCount = statesCountCache.get(moduleId);

        if (cachedCount != null) {
            int count = cachedCount.addAndGet(delta);

            if (logger.isTraceEnabled()) {
                logger.trace(moduleId + " states left in DB: " + count);
            }
        }
    }

    @Override
    public List<Object[]> getAllStateOids(int moduleId) {
        // Each element is a two-entry array of oid and modified date, covering only rows with
        // non-zero permission.
        @SuppressWarnings("unchecked")
        List<Object[]> list = (List<Object[]>) getHibernateTemplate().executeWithNativeSession(session -> session.createQuery("select oid, modifiedDate from ModuleStateDto where moduleId = ?0 and permission != 0")
                .setParameter(0, moduleId, IntegerType.INSTANCE)
                .list());

        // A null result is replaced with an empty list so callers need not check for null.
        return list == null ? Collections.<Object[]>emptyList() : list;
    }
}
