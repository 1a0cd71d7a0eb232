/*
 * Upgrade step that fetches a data set through the data set DAO from the Spring context and adds a
 * "Mask" column to it via helpers inherited from TemplateUpdateAction.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataSetDto;

import java.sql.SQLException;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

public class CustomAppsUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction {

  @Override
  public void update(Session session, ApplicationContext appContext) throws SQLException {
    IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);

    // The DAO lookup is wrapped in a lambda, so it runs only when getDataSet invokes it.
    DataSetDto ds = getDataSet(() -> dataSetDao.getDataSetForModule(10_062, 20), 6);

    insertColumn(session, appContext, ds, 1, "Mask", "32", 13, 1);
  }
}
