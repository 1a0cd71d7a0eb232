package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * N is the feature id type; IServicesManager binds it to Long.
 */
public interface IWatchListService<N extends Number> {

	/**
	 * Unlike the other methods, this one takes no feature id. It addresses the watch list by a
	 * long id and a data set index.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void assignDataSetToWatchList(long watchListId, int dataSetIndex, DataSetDto dataSetDto);

	/**
	 * Write methods roll back on any Throwable, including checked exceptions.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void enableWatchList(N featureId, int watchListId, boolean status);

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void enableWatchList(N featureId, int watchListId, boolean status, boolean force);

	/**
	 * Read-only; it returns the template as bytes.
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public byte[] exportWatchListTemplate(N featureId, int watchListId);

	/**
	 * Imports data records from CSV file stream to associated watch list. In case file has 
	 * field names only the file is treated as new-records source and new data records are added.
	 * Else assigned set of records is replaced with records from a file.
	 * @param featureId an identifier of feature that uses specified watch list
	 * @param watchListId an identifier of watch list that is managed with inported records
	 * @param istream an input stream where the csv file content is placed
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void importDataRecords(N featureId, int watchListId, InputStream istream) throws IOException;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void updateDataRecords(N featureId, int watchListId, List<DataRecordDto> records);

	/**
	 * An IOException while reading the stream rolls back the whole assignment.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public DataSetDto assignDataSetStream(N featureId, int watchListId, DataSetDto dataSetDto, InputStream istream) throws IOException;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public DataSetDto assignDataSet(N featureId, int watchListId, DataSetDto dataSetDto);

}
