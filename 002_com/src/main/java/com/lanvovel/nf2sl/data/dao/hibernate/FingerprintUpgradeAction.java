/*
 * Recomputes the fingerprint of every template with TemplateUtils and writes it only where it
 * differs from the stored value. Templates that already match are left untouched, so running the
 * action again changes nothing. A stored null fingerprint always differs and is filled in.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.service.ITemplateService;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.context.ApplicationContext;

public class FingerprintUpgradeAction implements IDataBaseUpdateAction {
    private final Log log = LogFactory.getLog(IDataBaseUpdateAction.class);

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        // Templates come from the template service bean, while the changes are written through the
        // given session.
        List<TemplateDto> templates = appContext.getBean(ITemplateService.class).getAllTemplates();
        int cnt = 0;
        for (TemplateDto tmpl : templates) {
            String fgp = TemplateUtils.calcStringFingerprint(tmpl);
            if (!fgp.equals(tmpl.getFingerprint())) {
                log.debug("Update template " + tmpl + ", new fingerprint " + fgp);
                // executeUpdate returns the number of rows it changed, normally one for each id,
                // and these are summed for the closing log line.
                cnt += session.createQuery("update TemplateDto set fingerprint = ?0 where id = ?1")
                        .setParameter(0, fgp, StringType.INSTANCE)
                        .setParameter(1, tmpl.getId(), LongType.INSTANCE)
                        .executeUpdate();
            }
        }
        log.info("Template fingerprints updated: " + cnt);
    }
}
