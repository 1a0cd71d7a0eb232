/*
 * Serves runtime statistics fetched from the server connection, followed by the items each custom
 * output service reports. The merged list is cached for five seconds behind a lock, so a burst of
 * callers shares one server round trip. The string and CSV exports both go through
 * getRuntimeStatistics, so they share that cache and its exceptions.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.coss.StatsType;
import com.lanvovel.nf2sl.service.IOutputService;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;
import com.lanvovel.nf2sl.service.entity.RuntimeStats;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.StatisticsException;
import com.lanvovel.nf2sl.service.util.CSVUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.ArrayUtils;

public class StatisticsService extends UserAwareService implements IStatisticsService {

	/**
	 * Milliseconds, used both as the cache lifetime and as the longest wait for the lock.
	 */
	private static final int CACHE_ALIVE_INTERVAL = 5000;

	private ICossOutputService outputService;
	private List<IOutputService> customOutputServices;

	private final Lock lock = new ReentrantLock();
	private volatile long previousRequestTime;
	/**
	 * Null means nothing has been fetched yet, which forces a refresh on the first call.
	 */
	private volatile List<StatisticsItem<Long>> cachedStatistics = null;

	@Override
	public void setOutputService(ICossOutputService outputService) {
		this.outputService = outputService;
	}

	@Override
	public void setCustomOutputServices(List<IOutputService> customOutputServices) {
		this.customOutputServices = customOutputServices;
	}

	@Override
	public List<StatisticsItem<Long>> getRuntimeStatistics() {
		try {
			// If another caller holds the lock for more than 5000 ms, the wait gives up and
			// control falls through to the "too many requests" exception below.
			if (lock.tryLock(CACHE_ALIVE_INTERVAL, TimeUnit.MILLISECONDS)) {
				try {
					long currentTime = System.currentTimeMillis();
					// Refreshes when the cache is stale, when the clock has moved backwards, or
					// when nothing is cached. Example: cached at 10000 ms, a call at 15000 reuses
					// it, while a call at 15001 refreshes because 10000+5000 < 15001.
					if (previousRequestTime + CACHE_ALIVE_INTERVAL < currentTime
							|| previousRequestTime > currentTime
							|| cachedStatistics == null) {
						final RuntimeStats rt = outputService.requestConfigRuntimeStatistics(StatsType.COMMON);
						final List<StatisticsItem<Long>> commonStats = rt.getCommonStats();
						List<StatisticsItem<Long>> statistics = commonStats != null ? commonStats : new ArrayList<>();
						// customOutputServices must be set before the first refresh, because its
						// items are appended after the server's common stats.
						customOutputServices.forEach(s -> addOutputServiceStatistics(statistics, s));
						previousRequestTime = currentTime;
						// The shared cached list is wrapped so callers cannot modify it.
						cachedStatistics = Collections.unmodifiableList(statistics);
					}
					return cachedStatistics;
				} finally {
					lock.unlock();
				}
			}
		} catch (Exception e) {
			// Any server or output-service failure is rethrown as StatisticsException, keeping the
			// cause's message.
			throw new StatisticsException("Runtime statistics can't be received: " + e.getMessage(), e);
		}
		throw new StatisticsException("Runtime statistics can't be received: " +
				"too many requests or server doesn't response");
	}

	private static void addOutputServiceStatistics(List<StatisticsItem<Long>> statistics, IOutputService service) {
		final List<StatisticsItem<Long>> outputStat = service.getStatistics();
		if (outputStat != null) {
			statistics.addAll(outputStat);
		}
	}

	@Override
	public List<StatisticsItem<String>> getRuntimeStatisticsAsString() {
		final List<StatisticsItem<Long>> statItems = getRuntimeStatistics();
		if (CollectionUtils.isEmpty(statItems)) {
			return Collections.emptyList();
		}
		List<StatisticsItem<String>> resItems = new ArrayList<>(statItems.size());
		for (StatisticsItem<Long> si : statItems) {
			// Values are printed as unsigned 64-bit numbers, so a stored -1 shows as
			// 18446744073709551615, and a null value shows as "0".
			String resValue = si.getValue() != null ? Long.toUnsignedString(si.getValue()) : "0";
			resItems.add(new StatisticsItem<>(si.getDescription(), resValue));
		}
		return resItems;
	}

	/**
	 * The flow engine of this version reports no load-balancer map, so the map is never ready.
	 */
	@Override
	public LbMapSnapshot getLbMap() {
		return LbMapSnapshot.EMPTY;
	}

	@Override
	public byte[] exportRuntimeStatistics() {
		final List<StatisticsItem<Long>> statItems = getRuntimeStatistics();
		if (CollectionUtils.isEmpty(statItems)) {
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the printer at the end of this block flushes the writer into out, which must
		// happen before toByteArray reads it.
		try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {
			for (StatisticsItem<Long> si : statItems) {
				final String value = si.getValue() != null ? Long.toUnsignedString(si.getValue()) : "0";
				writer.printRecord(si.getDescription(), value);
			}
		} catch (IOException e) {
			throw new NfiException("Runtime statistics export failed: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}
}
