/*
 * Migrates watch lists and data sets so each points to a WatchListTemplate instead of a plain
 * template. update runs the watch list pass first, because the data set pass reads wl.template and
 * expects the WatchListTemplate rows that pass creates. Watch lists whose template row is gone are
 * deleted. Data sets for which no watch list template can be found are deleted together with their
 * records.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.springframework.context.ApplicationContext;

public class WatchListTemplate21UpdateAction implements IDataBaseUpdateAction {
    
    private final Log log = LogFactory.getLog(IDataBaseUpdateAction.class);

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        updateWLTemplates(session);
        updateDataSetTemplates(session);
    }

    private void updateWLTemplates(Session session) {
        // Raw SQL reads the stored TMPL_ID column directly, so the old template id is available
        // whatever the template property currently maps to.
        List<Object[]> wLists = session.createSQLQuery("select ID, MODULE_ID, TMPL_ID from WATCH_LIST").list();
        for (Object[] rs : wLists) {
            int id = ((Number) rs[0]).intValue();
            long moduleId = ((Number) rs[1]).longValue();
            long tmplId = ((Number) rs[2]).longValue();
            TemplateDto tmpl = (TemplateDto) session.get(TemplateDto.class, tmplId);
            if (tmpl == null) {
                // no template for this watch list
                log.error("Watch list " + id + " template not found, update failed! Delete watch list.");
                deleteWatchList(session, id);
            } else {
                // Each watch list gets its own new WatchListTemplate wrapping the template, even
                // when several watch lists share one template.
                WatchListTemplate wlTmpl = new WatchListTemplate(tmpl);
                session.save(wlTmpl);
                // Flush writes the new WatchListTemplate row before the bulk HQL update, which
                // runs directly against the database and must reference that row.
                session.flush();
                // The update matches both the watch list id and the module id, so only that
                // module's watch list is changed.
                session.createQuery("update ModuleWatchListDto wl set wl.template = ?0 where wl.id = ?1 and wl.module.id = ?2 ")
                        .setParameter(0, wlTmpl)
                        .setParameter(1, id, IntegerType.INSTANCE)
                        .setParameter(2, moduleId, LongType.INSTANCE)
                        .executeUpdate();
            }
        }
    }

    private void deleteWatchList(Session session, long id) {
        session.createQuery("delete from WatchList where id = ?0")
                .setLong(0, id)
                .executeUpdate();
    }

    /**
     * For each data set, the template of the watch list holding it is preferred. Otherwise any
     * watch list whose template wraps the data set's old template is used. setMaxResults(1) keeps
     * uniqueResult from failing when several watch lists match; only one is taken.
     */
    private void updateDataSetTemplates(Session session) {
        List<Object[]> dsList = session.createSQLQuery("select ID, TMPL_ID from DATA_SET").list();
        for (Object[] rs : dsList) {
            long id = ((Number) rs[0]).longValue();
            long tmplId = ((Number)rs[1]).longValue();
            WatchListTemplate wlTmpl = (WatchListTemplate) 
                    session.createQuery("select wl.template from ModuleWatchListDto wl where wl.dataSet.id = ?0")
                    .setParameter(0, id, LongType.INSTANCE).setMaxResults(1).uniqueResult();
            if (wlTmpl == null) {
                wlTmpl = (WatchListTemplate) 
                        session.createQuery("select wl.template from ModuleWatchListDto wl where wl.template.originTemplate.id = ?0")
                        .setParameter(0, tmplId, LongType.INSTANCE).setMaxResults(1).uniqueResult();
                if (wlTmpl == null) {
                    log.error("Data set was created from unknown watch list: " + tmplId + ". Delete data set.");
                    deleteDataSet(session, id);
                }
            }
            session.createQuery("update DataSet ds set ds.template = ?0 where ds.id = ?1")
                    .setParameter(0, wlTmpl).setParameter(1, id, LongType.INSTANCE)
                    .executeUpdate();
        }
    }
    
    private void deleteDataSet(Session session, long id) {
        // The data records are removed by data set id before the data set row itself is deleted.
        session.getNamedQuery("deleteDataRecords").setLong(0, id).executeUpdate();
        session.createQuery("delete from DataSet where id = ?0")
                .setParameter(0, id, LongType.INSTANCE)
                .executeUpdate();
    }
}
