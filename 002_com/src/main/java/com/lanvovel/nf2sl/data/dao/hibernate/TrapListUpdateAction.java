/*
 * Looks up the data set for "snmp_service" with argument 4 through the Spring-managed data set
 * DAO, blanks index 1 of each record and saves the set. It returns without changes when the set is
 * missing, has no records, or its template has exactly one field.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Set the second value of every SNMP trap data record to an empty string
 */
public class TrapListUpdateAction implements IDataBaseUpdateAction {
	private final Log log = LogFactory.getLog(getClass());

	@Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
		IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 4);
		if (ds == null) {
			log.debug("SNMP trap data set is not defined");
			return;
		}

		if (ds.getDataRecords() == null || ds.getDataRecords().isEmpty()) {
			log.debug("SNMP trap data set is empty");
			return;
		}

		// A one-field template is treated as proof that the update already ran, so the records are
		// left untouched.
		if (ds.getTemplate().getFields().size() == 1) {
			log.debug("Data set and template are already updated");
			return;
		}

		for (DataRecordDto rec : ds.getDataRecords()) {
			// This changes only the in-memory records held by ds until the save below.
			rec.setValue(1, "");
		}

		dataSetDao.saveOrUpdateDataSet(ds);
		log.debug("SNMP trap data set updated, number of records: " + ds.getDataRecords().size());
	}
}
