/*
 * Wraps a Hibernate SessionFactory so data-access code can run session work as callbacks. Each
 * data operation goes through doExecute, which picks the session and turns a HibernateException
 * into a Spring DataAccessException when the translator recognizes it. Save, saveOrUpdate and
 * evict use Hibernate's SessionImplementor and EntityPersister to read or write entity identifiers
 * directly. The query helpers bind positional values to the named parameters p0, p1 and so on, in
 * order.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.MutationQuery;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.hibernate.HibernateExceptionTranslator;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class NfiHibernateTemplate {
    
    private final SessionFactory sessionFactory;
    
    /**
     * Each template owns its own translator, and only translate uses it.
     */
    private final HibernateExceptionTranslator exceptionTranslator = new HibernateExceptionTranslator();
    
    public NfiHibernateTemplate(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }
    
    public <T> T execute(HibernateCallback<T> action) {
        return doExecute(action);
    }
    
    /**
     * Behaves exactly like execute, since both delegate to doExecute with no other handling.
     */
    public <T> T executeWithNativeSession(HibernateCallback<T> action) {
        return doExecute(action);
    }
    
    /**
     * When a transaction has bound this factory, the callback gets the current session and so
     * joins that transaction. Otherwise a new session is opened and closed by try-with-resources
     * after the callback, so entities the callback returns are detached by the time the caller
     * sees them.
     */
    private <T> T doExecute(HibernateCallback<T> action) {
        try {
            if (isSessionTransactional()) {
                return action.doInHibernate(sessionFactory.getCurrentSession());
            }
            try (Session session = sessionFactory.openSession()) {
                return action.doInHibernate(session);
            }
        } catch (HibernateException e) {
            throw translate(e);
        }
    }

    private boolean isSessionTransactional() {
        // The lookup is keyed by the SessionFactory itself, so it is true only when a transaction
        // manager has bound this factory to the current thread.
        return TransactionSynchronizationManager.hasResource(sessionFactory);
    }
    
    private RuntimeException translate(HibernateException ex) {
        DataAccessException dae = this.exceptionTranslator.translateExceptionIfPossible(ex);
        // If the translator returns null, the original exception is rethrown, so unrecognized
        // Hibernate errors still surface as unchecked exceptions.
        return (dae != null ? dae : ex);
    }
    
    public void flush() {
        doExecute(s -> {
            s.flush();
            return null;
        });
    }

    public void clear() {
        doExecute(s -> {
            s.clear();
            return null;
        });
    }

    public <T> T get(Class<T> entityClass, Object id) {
        return doExecute(s -> s.find(entityClass, id));
    }
    
    public Object get(String entityName, Object id) {
        return doExecute(s -> s.find(entityName, id));
    }
    
    public void save(Object entity) {
        doExecute(s -> {
            insertAsNew(s, null, entity);
            return null;
        });
    }
    
    public void save(String entityName, Object entity) {
        doExecute(s -> {
            insertAsNew(s, entityName, entity);
            return null;
        });
    }
    
    private void insertAsNew(Session session, String entityName, Object entity) {
        // An entity the session already manages is left untouched: its id is not reset and it is
        // not persisted again.
        if (session.contains(entity)) {
            return;
        }
        
        SessionImplementor si = (SessionImplementor) session;
        // The entity name comes from the argument or, when that is null, from Hibernate's best
        // guess for the instance's class.
        EntityPersister persister = si.getFactory().getMappingMetamodel()
                .getEntityDescriptor(entityName != null ? entityName : si.bestGuessEntityName(entity));
        if (persister.getGenerator().generatesOnInsert()) {
            // Reset a generated id to 0 before inserting the entity as new
            Class<?> idClass = persister.getIdentifierType().getReturnedClass();
            // Only long/Long and int/Integer ids are reset; any other id type keeps its current
            // value.
            if (long.class.equals(idClass) || Long.class.equals(idClass)) {
                persister.setIdentifier(entity, 0L, si);
            } else if (int.class.equals(idClass) || Integer.class.equals(idClass)) {
                persister.setIdentifier(entity, 0, si);
            }
        }
        if (entityName != null) {
            session.persist(entityName, entity);
        } else {
            session.persist(entity);
        }
    }
    
    public void saveOrUpdate(Object entity) {
        doExecute(s -> {
            saveOrUpdate(s, null, entity);
            return null;
        });
    }
    
    public void saveOrUpdate(String entityName, Object entity) {
        doExecute(s -> {
            saveOrUpdate(s, entityName, entity);
            return null;
        });
    }
    
    private void saveOrUpdate(Session s, String entityName, Object entity) {
        // merge returns a managed instance while the caller's object stays detached.
        Object managed = entityName != null ? s.merge(entityName, entity) : s.merge(entity);
        
        SessionImplementor si = (SessionImplementor) s;
        EntityPersister persister = si.getFactory().getMappingMetamodel()
                .getEntityDescriptor(entityName != null ? entityName : si.bestGuessEntityName(entity));
        // Copying the managed instance's id back means that a new entity whose id was generated
        // during the merge now carries that id, although the caller's object itself remains
        // unmanaged.
        persister.setIdentifier(entity, persister.getIdentifier(managed, si), si);
    }
    
    public void update(Object entity) {
        // The managed copy from merge is discarded, so the passed instance stays detached after
        // update.
        doExecute(s -> s.merge(entity));
    }
    
    public void update(String entityName, Object entity) {
        doExecute(s -> s.merge(entityName, entity));
    }
    
    public void delete(Object entity) {
        doExecute(s -> {
            // remove needs a managed instance, so a detached entity is merged first and the merged
            // copy is removed.
            s.remove(s.contains(entity) ? entity : s.merge(entity));
            return null;
        });
    }
    
    /**
     * Remove the given entity from the session cache, 
     * i.e. prevent multiple save/update operations on it.
     * @param entity the persistent instance to evict
     */
    public void evict(Object entity) {
        doExecute(s -> {
            if (s.contains(entity)) {
                s.detach(entity);
                return null;
            }
            // Otherwise detach the managed instance with the same id, if any
            SessionImplementor si = (SessionImplementor) s;
            String entityName = si.bestGuessEntityName(entity);
            if (entityName != null) {
                EntityPersister persister = si.getFactory().getMappingMetamodel()
                        .getEntityDescriptor(entityName);
                Object id = persister.getIdentifier(entity, si);
                if (id != null) {
                    // The key built from id and persister finds a different managed instance for
                    // the same row. For example, passing a detached copy with id 5 detaches the
                    // loaded instance with id 5.
                    EntityKey key = si.generateEntityKey(id, persister);
                    Object managed = si.getPersistenceContext().getEntity(key);
                    if (managed != null) {
                        s.detach(managed);
                    }
                }
            }
            return null;
        });
    }
    
    public <T> List<T> loadAll(Class<T> entityClass) {
        return doExecute(s -> {
            // The criteria query has a root but no restrictions, so it returns every row of the
            // entity.
            JpaCriteriaQuery<T> query = s.getCriteriaBuilder().createQuery(entityClass);
            query.from(entityClass);
            return s.createQuery(query).list();
        });
    }
    
    /**
     * Values bind by position as :p0, :p1 and so on. For example, "from X where a = :p0 and b =
     * :p1" with values (1, "x") binds a=1 and b="x".
     */
    public List<?> find(String queryString, Object ... values) {
        return doExecute(s -> {
            Query<?> query = s.createQuery(queryString);
            applyParameters(query, values);
            return query.list();
        });
    }   
    
    /**
     * Uses the same p0, p1 naming as find and returns the affected-row count from executeUpdate.
     */
    public int bulkUpdate(String queryString, Object... values) {
        return doExecute(s -> {
           MutationQuery query = s.createMutationQuery(queryString);
           for (int i = 0; i < values.length; i++) {
               query.setParameter("p" +i, values[i]);
           }
           return query.executeUpdate();
        }); 
    }
    
    private void applyParameters(Query<?> query, Object ... values) {
        // An explicit null varargs array skips binding entirely.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                query.setParameter("p" +i, values[i]);
            }
        }
    }
}
