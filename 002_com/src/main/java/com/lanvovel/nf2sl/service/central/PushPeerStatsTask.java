/*
 * Each run builds a record of the local node: its identity, server state, and system and runtime
 * metrics. The record is posted as JSON to a remote REST endpoint through a client made from the
 * node URL and its decrypted token. The client logs in when not logged in. If a response redirects
 * to login, the task logs in again and retries once. Errors written to the application log are
 * limited to one per five minutes, and the limit resets after a successful post. cancel logs the
 * client out.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.client.INfiClient;
import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.client.exception.SessionTimeoutException;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.ISystemStatsProvider;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerMetrics;
import com.lanvovel.nf2sl.service.entity.NfoStat;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs the Stats Task for the NFO Central feature of the NF2SL module.
 */
public class PushPeerStatsTask implements Runnable {
	private static final Log log = LogFactory.getLog(PushPeerStatsTask.class);
	/**
	 * Minimum gap between two error entries that onError writes to the application log.
	 */
	private static final long ERRORS_INT_NANOS = TimeUnit.MINUTES.toNanos(5L);

	private final IApplicationLogService appLogService;
	private final ISystemStatsProvider systemStatsProvider;
	private final IStatisticsService statisticsService;
	private final IConnectionContext connectionContext;
	private final INfiClient client;

	/**
	 * Reused on every run, and updateStat refreshes its values in place.
	 */
	private final NfoStat stat;
	/**
	 * Holds the fixed identity fields that buildPeer copies into each new record.
	 */
	private final NfoPeer peerTemplate;

	/**
	 * Holds indexes into the runtime statistics list, -1 until found. They are looked up once and
	 * then reused while both are non-negative.
	 */
	private int statInputRatePos = -1;
	private int statProcessRatePos = -1;
	private final List<Integer> statDropsPos = new ArrayList<>(8);

	/**
	 * Zero means there is no recent error, so onError logs the next one at once.
	 */
	private long lastErrorNanos;

	private PushPeerStatsTask(Builder bld) {
		appLogService = bld.appLogService;
		systemStatsProvider = bld.systemStatsProvider;
		statisticsService = bld.statisticsService;
		connectionContext = bld.connectionContext;
		// If the client cannot be built, the failure is logged and NfiException is thrown, so the
		// task itself is never created.
		client = buildClient(bld.truststoreConfig, bld.node);

		stat = systemStatsProvider.newStat();
		peerTemplate = buildPeerTemplate(bld.node, bld.nfoVersion);
	}

	@Override
	public void run() {
		try {
			// Metric failures are logged inside buildPeer and still leave a record with whatever
			// metrics were set.
			NfoPeer peer = buildPeer();

			if (!client.isLoggedIn()) {
				// login
				login();
			}
			try {
				// post stats
				postStats(peer);
			} catch (SessionTimeoutException e) {
				// relogin
                log.info("Session timeout, relogin ...");
				// Only one retry is made. A second timeout reaches the outer catch and is only
				// logged as a warning.
				login();
				// retry
				postStats(peer);
			}
		} catch (Throwable t) {
			// Nothing escapes run, so a failure ends only the current push.
			log.warn("Peer stats push failed: " + t);
		}
	}

	public void cancel() {
		// on cancellation: logout
		logout();
	}

    private NfoPeer buildPeer() {
		NfoPeer peer = new NfoPeer();
		peer.setUuid(peerTemplate.getUuid());
		peer.setVersion(peerTemplate.getVersion());
		peer.setName(peerTemplate.getName());
		IPceServer server = connectionContext.getServer();
		if (server != null) {
			peer.setServerStartTime(server.getStartTime());
		}
		peer.setServerStatus(connectionContext.getServerState().toString());

		NfoPeerMetrics metrics = new NfoPeerMetrics();
		peer.setMetrics(metrics);

		// get metrics
		try {
			systemStatsProvider.updateStat(stat);
			metrics.setCpuLoadPct(stat.getAvgCpuLoad());
			// Example: 4 GB used of 16 GB gives "25.0". String.format uses the default locale, so
			// the decimal separator can vary.
			metrics.setMemUsedPct(formatPercents(stat.getMemUsed(), stat.getMemTotal()));
			if (stat.getNfoProcess() != null) {
				// This value is formatted as given, without any scaling.
				metrics.setNfoCpuLoadPct(formatPercents(stat.getNfoCpuLoad()));
				metrics.setNfoMemUsedPct(formatPercents(stat.getNfoProcess().getResidentSetSize(), stat.getMemTotal()));
			}
		} catch (Exception e) {
		    log.warn("System statistics update failed", e);
		}
		if (connectionContext.isConnected()) {
			try {
				List<StatisticsItem<Long>> stats = statisticsService.getRuntimeStatistics();
				// detect positions
				if (statInputRatePos < 0 || statProcessRatePos < 0) {
					statDropsPos.clear();
					for (int i = 0; i < stats.size(); i++) {
						StatisticsItem<Long> item = stats.get(i);
						if (item.getDescription().startsWith("Input rate")) {
							statInputRatePos = i;
						} else if (item.getDescription().startsWith("Processing rate")) {
							statProcessRatePos = i;
						} else if (item.getDescription().startsWith("Dropped") && !item.getDescription().contains("SNMP")) {
							statDropsPos.add(i);
						}
					}
				}
				// Values are printed as unsigned 64-bit numbers.
				metrics.setInputRate(Long.toUnsignedString(stats.get(statInputRatePos).getValue()));
				metrics.setProcessRate(Long.toUnsignedString(stats.get(statProcessRatePos).getValue()));
				long drops = 0;
				for (int i : statDropsPos) {
					drops += stats.get(i).getValue();
				}
				metrics.setDrops(Long.toUnsignedString(drops));
			}
			catch (Exception e) {
			    log.warn("NFO statistics request failed", e);
            }
		}

		return peer;
	}

	private INfiClient buildClient(X509Configuration truststoreConfig, NfoNodeDto node) {
        try {
            URI nfoUri = URI.create(node.getUrl().matches("(?i)https?://.*") ? node.getUrl() : "https://" + node.getUrl());
            String token = new PasswordEncryptor(node.getTokenHash()).decrypt(node.getToken());
            ClientConfig config = new ClientConfig(nfoUri, "nfo_central", token, null, truststoreConfig, false);
            return new NfiClient(config);
        } catch (Exception e) {
            appLogService.saveCtrlLog(LogLevel.ERROR, "central.client.bld.failed", e);
            throw new NfiException("NFO REST client build failed", e);
        }
    }

	private void login() {
		try {
			client.login();
		}
		catch (ConnectionException e) {
		    // At login, a ConnectionException is logged as an invalid token and any other
		    // exception as a login failure. Both are rethrown after the limited log entry.
		    onError("central.client.invalid.token");
		    throw e;
        }
        catch (Exception e) {
			onError("central.client.login.failed", e);
			throw e;
		}
	}

	private void logout() {
		try {
			client.logout();
		}
		catch (Exception e) {
		    appLogService.saveCtrlLog(LogLevel.ERROR, "central.client.logout.failed", e);
		}
	}

	private void postStats(NfoPeer peer) {
		try (Response response = client.getResource("/nfirapi/central/peers")
				.request(MediaType.APPLICATION_JSON_TYPE)
				.post(Entity.json(peer))) {
			if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                if (log.isTraceEnabled()) {
                    log.trace("Send peer stats : " + response.getStatus());
                }
                // A success resets the error limit, so the next failure is logged immediately.
                lastErrorNanos = 0;
		    }
			else if (client.isLoginRedirect(response)) {
				// Thrown so that run can log in again and retry. The catch below lets it pass the
				// generic handler.
				throw new SessionTimeoutException();
			}
			else {
			    onError("central.push.stats.failed", response.getStatus());
            }
		}
		catch (SessionTimeoutException e) {
		    throw e;
        }
		catch (Exception e) {
            onError("central.push.stats.exception", e);
		}
	}

	private void onError(String msgCode, Object... args) {
        long nanos = System.nanoTime();
        // Example: an error at t is logged, one at t+3 min is dropped, and one at t+6 min is
        // logged.
        if (lastErrorNanos == 0 || nanos - lastErrorNanos > ERRORS_INT_NANOS) {
            appLogService.saveCtrlLog(LogLevel.ERROR, msgCode, args);
            lastErrorNanos = nanos;
        }
    }

	private NfoPeer buildPeerTemplate(NfoNodeDto node, String nfoVersion) {
		NfoPeer peer = new NfoPeer();
		peer.setUuid(appLogService.getNfoUUID());
		peer.setVersion(nfoVersion);
		peer.setName(node.getName());
		return peer;
	}

	private static String formatPercents(long part, long total) {
		// Division is done in double, so a part smaller than the total does not round to zero.
		return formatPercents((double) part / total * 100.);
	}

	private static String formatPercents(double pct) {
		return String.format("%.1f", pct);
	}

	public static class Builder {
		private IApplicationLogService appLogService;
		private ISystemStatsProvider systemStatsProvider;
		private IStatisticsService statisticsService;
		private IConnectionContext connectionContext;
		private X509Configuration truststoreConfig;
		private NfoNodeDto node;
		private String nfoVersion;

		public Builder appLogService(IApplicationLogService appLogService) {
			this.appLogService = appLogService;
			return this;
		}

		public Builder systemStatsProvider(ISystemStatsProvider systemStatsProvider) {
			this.systemStatsProvider = systemStatsProvider;
			return this;
		}

		public Builder statisticsService(IStatisticsService statisticsService) {
			this.statisticsService = statisticsService;
			return this;
		}

		public Builder connectionContext(IConnectionContext connectionContext) {
			this.connectionContext = connectionContext;
			return this;
		}

		public Builder truststoreConfig(X509Configuration truststoreConfig) {
			this.truststoreConfig = truststoreConfig;
			return this;
		}

		public Builder node(NfoNodeDto node) {
			this.node = node;
			return this;
		}

		public Builder nfoVersion(String nfoVersion) {
			this.nfoVersion = nfoVersion;
			return this;
		}

		/**
		 * These checks run only when assertions are enabled. Otherwise a missing field shows up
		 * later, in the constructor.
		 */
		public PushPeerStatsTask build() {
		    assert appLogService != null;
		    assert systemStatsProvider != null;
		    assert statisticsService != null;
		    assert connectionContext != null;
		    assert truststoreConfig != null;
		    assert node != null;
		    assert nfoVersion != null;
		    return new PushPeerStatsTask(this);
		}

	}
}
