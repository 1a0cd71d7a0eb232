/*
 * Sends the runtime statistics list to Atmosphere subscribers while holding the connection context
 * lock. Nothing is sent when the context is disconnected or no resource is attached. Lock timeouts
 * and statistics failures are logged as warnings rather than propagated.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;
import com.lanvovel.nf2sl.service.exception.StatisticsException;
import com.lanvovel.nf2sl.service.scheduling.IStatisticsTask;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.StatisticsList;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.Broadcaster;

public class RestStatisticsTask implements IStatisticsTask {
	private static final Log log = LogFactory.getLog(RestStatisticsTask.class);
	/**
	 * Injected through the setter and must be set before run() is called.
	 */
	private IStatisticsService statisticsService;
	private IConnectionContext connectionContext;

	@Override
	public void setStatisticsService(IStatisticsService statisticsService) {
		this.statisticsService = statisticsService;
	}

	@Override
	public void setConnectionContext(IConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
	}

	@Override
	public void onServerStart() {
	}

	@Override
	public void onServerStop() {
	}

	@Override
	public void run() {
		try {
			// Locking happens before the inner try, so unlock runs only after the lock was
			// actually obtained. A timeout here goes straight to the outer catch.
			connectionContext.lock();
			try {
				if (connectionContext.isConnected()) {
					Broadcaster b = AsyncUtils.getBroadcaster();
					if (b != null && !b.getAtmosphereResources().isEmpty()) {
						// Statistics are read only inside the lock and only while connected.
						List<StatisticsItem<String>> stats = statisticsService.getRuntimeStatisticsAsString();
						b.broadcast(new NfiRestMessage(new StatisticsList(stats)));
					}
				}
			} catch (StatisticsException e) {
				log.warn("StatisticsException: " + e.getMessage());
			} finally {
				// Releases the lock on every path after a successful lock, including a
				// StatisticsException.
				connectionContext.unlock();
			}
		} catch (LockTimeoutException e) {
			log.warn(e.getMessage());
		}
	}

}
