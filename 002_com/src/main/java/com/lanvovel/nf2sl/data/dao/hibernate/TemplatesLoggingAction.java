/*
 * Replays stored module states through the template state handler as a database update action. It
 * gets the TemplateStateHandler bean from the Spring context, loads the states with the given
 * session, and calls onSave once for each state.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.coss.io.TemplateStateHandler;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.type.IntegerType;
import org.springframework.context.ApplicationContext;

public class TemplatesLoggingAction implements IDataBaseUpdateAction {
    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        TemplateStateHandler tmplHandler = appContext.getBean(TemplateStateHandler.class);
        // pass every stored state of module 40001 to the template state handler
        List<ModuleStateDto> states = session.createQuery(
                "from ModuleStateDto where moduleId = ?0 order by id", ModuleStateDto.class)
                .setParameter(0, 40001, IntegerType.INSTANCE)
                .list();
        // States arrive ordered by id, so onSave sees them in ascending id order; an empty result
        // makes no calls.
        for (ModuleStateDto s : states) {
            tmplHandler.onSave(s);
        }
    }
}
