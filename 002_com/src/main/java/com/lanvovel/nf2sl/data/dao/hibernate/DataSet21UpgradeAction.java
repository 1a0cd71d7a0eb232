/*
 * For every DATA_SET row, reads its data records in POSITION order, each record's values also in
 * POSITION order, and writes them all into a single new DATA_SET_SLOT row with slot id 0, passing
 * the records through a DataRecordsReader as a CLOB. It also sets the set's EDITABLE flag, which
 * is true only when the set has 2000 records or fewer. As an IDataBaseUpdateAction with a
 * no-argument constructor, it can be named in a DBUpdater script through a "JAVA:" statement.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.DataRecordsReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.hibernate.Session;
import org.hibernate.type.BooleanType;
import org.hibernate.type.LongType;
import org.springframework.context.ApplicationContext;

public class DataSet21UpgradeAction implements IDataBaseUpdateAction{

	@Override
	public void update(final Session session, ApplicationContext appContext) throws SQLException {
		session.doWork(connection -> {
			// The three prepared statements are built once, reused for every data set, and closed
			// together when the loop ends.
			try (PreparedStatement saveDS = connection.prepareStatement("insert into DATA_SET_SLOT (SLOT_ID, DATA_SET_ID, RECORDS) values (?, ?, ?)");
				 PreparedStatement findRecordsPS = connection.prepareStatement("select DATA_RECORD_ID from DATA_SET_DATA_RECORD where DATA_SET_ID = ? order by POSITION");
				 PreparedStatement findDRValuesPS = connection.prepareStatement("select VALUE from DATA_RECORD_FIELD where DATA_RECORD_ID = ? order by POSITION")) {
				List<Number> dsIdList = session.createSQLQuery("select ID from DATA_SET").list();
				for (Number dsId : dsIdList) {
					long id = dsId.longValue();
					List<DataRecordDto> drList = findDataRecords(findRecordsPS, findDRValuesPS, id);
					saveDataSetSlot(saveDS, id, drList);
					// EDITABLE is true for 2000 records and false for 2001 or more.
					session.createSQLQuery("update DATA_SET set EDITABLE = ?0 where ID = ?1")
							.setParameter(0, drList.size() <= 2000, BooleanType.INSTANCE)
							.setParameter(1, id, LongType.INSTANCE)
							.executeUpdate();
				}
			}
		}
		);
	}

	private List<DataRecordDto> findDataRecords(PreparedStatement findRecordsPS, PreparedStatement findDRValuesPS, long dsId) throws SQLException {
		List<DataRecordDto> drList = new ArrayList<>();
		findRecordsPS.setLong(1, dsId);
		try (ResultSet drRS = findRecordsPS.executeQuery()) {
			// Each record's value list is sized from the previous record's value count, starting
			// at 8; if the first record has 5 values, the next list starts with capacity 5.
			int size = 8;
			while (drRS.next()) {
				long recId = drRS.getLong(1);
				List<String> drValues =  findDataRecordValues(findDRValuesPS, recId, size);
				size = drValues.size();
				drList.add(new DataRecordDto(drValues.toArray(new String[size])));
			}
		}
		return drList;
	}

	private List<String> findDataRecordValues(PreparedStatement findRecordsValues, long recId, int size) throws SQLException {
		List<String> drValues = new ArrayList<>(size);
		findRecordsValues.setLong(1, recId);
		try (ResultSet valuesRS = findRecordsValues.executeQuery()) {
			while (valuesRS.next()) {
				drValues.add(valuesRS.getString(1));
			}
		}
		return drValues;
	}

	private void saveDataSetSlot(PreparedStatement saveDS, long id, List<DataRecordDto> drList) throws SQLException {
		ListIterator<DataRecordDto> recordIter = drList.listIterator();
		// Slot id is always 0, so the whole record list of a data set goes into one slot row.
		saveDS.setInt(1, 0);
		saveDS.setLong(2, id);
		saveDS.setClob(3, new DataRecordsReader(recordIter, 0));
		saveDS.execute();
	}
}
