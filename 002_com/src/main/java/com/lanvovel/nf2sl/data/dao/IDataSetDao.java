/*
 * Declares persistence for data sets and their records. Data sets are found by id, by dfs id, or
 * together with a service, converter, module or agent. Names are checked for duplicates. Records
 * are read as DTOs or raw bytes, whole or limited. Sets can be saved, renamed and deleted, and
 * each set also stores a list of operations and a key.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;

import java.util.List;

public interface IDataSetDao {
	
	public List<DataSetDto> getAllDataSets();

	public List<DataSetDto> findDataSets(String str, long id);
	
	public DataSetDto getDataSet(long  id);
	
	public DataSetDto getDataSetForService(String serviceId, int dfsId);
	
	public DataSetDto getDataSetForConverter(int dfsId, int convDfsId);

	public DataSetDto getDataSetForModule(int dfsId, int moduleId);

	public DataSetDto getDataSetForAgent(int dfsId, int agentId);
	
	public List<DataRecordDto> getDataRecordsForAgent(int dfsId, int agentId);
	
	public DataSetDto getDataSetByDfsId(int dfsId);

	public long getDataSetIdForModule(int dfsId, int moduleId);
	
	/**
	 * The boxed Long return leaves room for null, unlike the primitive long of
	 * getDataSetIdForModule.
	 */
	public Long getDataSetIdByDfsId(int dfsId);
	
	public boolean hasDuplicateName(DataSetDto dset);
	
	public boolean hasDuplicateName(String name);
	
	public boolean isAssigned(long id);
	
	/**
	 * Paged form of getDataRecords, taking a start index and a record count.
	 */
	public List<DataRecordDto> getLimitDataRecords(long id, int startIndex, int recordNumber);

	public List<DataRecordDto> getDataRecords(long id);
	
	public List<DataRecordDto> getDataRecords(long id, int limit);
	
	public List<DataRecordDto> getDataRecordsForService(String serviceId, int limit);
	
	/**
	 * Varargs, so callers may pass any number of dfs ids, including none; they arrive as an array.
	 */
	public int getDataSetSizeForService(String serviceId, int ... dfsIds);
	
	/**
	 * Returns the records as one byte array rather than as DataRecordDto objects.
	 */
	public byte[] getRawDataRecords(long id);
	
	byte[] getRawDataRecords(long id, int limit);
	
	String getDataSetName(long id);

	public void saveOrUpdateDataSet(DataSetDto dset);

	public void updateDataSetName(DataSetDto dset);
	
	public String deleteDataSet(long id);
	
	/**
	 * Deletes not assigned data sets and returns their quantity.
	 */
	public int deleteUnusedDataSets();

	public List<DataSetOpsDto> getDataSetOperations(long dsid);

	void saveDataSetOperations(DataSetDto dset, List<DataSetOpsDto> dataSetOps);

	int deleteDataSetOperations(long dsid);

	boolean hasWatchListAssigneeWithDifferentTemplate(long dsid, long fileNo);

	public abstract String getDataSetKey(long dsid);

	public abstract void saveDataSetKey(long dsid, String key);
	

}
