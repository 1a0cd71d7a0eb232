/*
 * Restarts the updater service through the host's init system, which is detected once and cached
 * in a static field shared by all instances. On Windows, it stops the service and tolerates an
 * already-stopped error. It then polls the query output until the service reports STOPPED, starts
 * it, and polls again until it reports RUNNING. On other systems it issues a single restart
 * command. Interruptions and polling timeouts surface as ExecutionException.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.exception.ExecutionException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdaterRestarter {
	private static final Log log = LogFactory.getLog(UpdaterRestarter.class);

	private static final String SVC_NAME_LINUX = "nfi_updd";
	private static final String SVC_NAME_WIN = "NFOUSvc";
	private static final long STATUS_TIMEOUT_MILLIS = 10 * 1000L;
	private static final long STATUS_WAIT_MILLIS = 5 * 1000L;
	private static final long STATUS_QUERY_TIMEOUT_MILLIS = 2 * 60 * 1000L;

	/**
	 * Set lazily by restart(), and runCommand and getWinServiceState dereference it, so restart()
	 * must run before either. If detection returns null, the next call tries detection again.
	 */
	private static InitSystem initSystem = null;

	/**
	 * Built only on Windows, where it is the only platform that queries state. It captures the
	 * state name from a line such as "STATE : 4 RUNNING".
	 */
	private final Pattern winServiceStatePattern = NativeUtils.IS_OS_WINDOWS ? Pattern.compile("\\s+STATE\\s*:\\s*\\d+\\s+([A-Z_]+)") : null;

	public void restart() throws IOException {
		if (initSystem == null) {
			initSystem = NativeUtils.detectInitSystem();
		}
		if (initSystem == null) {
			throw new ExecutionException("EDFN restart is not supported on " + NativeUtils.OS_NAME);
		} else if (initSystem == InitSystem.WIN_SERVICE) {
			restartWinService();
		} else {
			runCommand(SVC_NAME_LINUX, "restart");
		}
	}

	private void restartWinService() throws IOException {
		try {
			try {
				runCommand(SVC_NAME_WIN, "stop");
			} catch (ExecutionException e) {
				if (e.getErrorCode() == 1062) { // service is already stopped
				} else
					throw e;
			}
			// Starting before the stop completes could fail while the service is still
			// STOP_PENDING, so the code waits for STOPPED first.
			waitForWinServiceStatus(WinServiceStatus.STOPPED);
			runCommand(SVC_NAME_WIN, "start");
			waitForWinServiceStatus(WinServiceStatus.RUNNING);
		} catch (InterruptedException e) {
			throw new ExecutionException("EDFN service restart interrupted: " + e.getMessage());
		}
	}

	private static void runCommand(String serviceName, String cmd) throws IOException {
		log.info("Service " + serviceName + " is about to " + cmd);
		Process process = initSystem.processBuilder(serviceName, cmd).start();
		String out = ProcessUtils.readProcessOutput(process, null);
		if (StringUtils.isNotEmpty(out)) {
			log.info(cmd + ": " + out);
		} else {
			log.info(cmd + " finished");
		}
	}

	private void waitForWinServiceStatus(WinServiceStatus targetStatus) throws IOException, InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STATUS_QUERY_TIMEOUT_MILLIS);
		// With the current constants, n is 120000 / 5000 = 24 polls. The loop ends at whichever
		// comes first, the poll count or the deadline.
		int n = (int) (STATUS_QUERY_TIMEOUT_MILLIS / STATUS_WAIT_MILLIS);
		WinServiceStatus state = null;
		// Comparing the difference to zero, rather than comparing two nanoTime values directly,
		// keeps the check correct if nanoTime wraps.
		for (int i = 0; i < n && deadline - System.nanoTime() > 0L; ++i) {
			state = getWinServiceState();
			if (state == targetStatus)
				return;
			Thread.sleep(STATUS_WAIT_MILLIS);
		}
		throw new ExecutionException("Timed out waiting for service to reach state " + targetStatus + ", last state" + state);
	}

	private WinServiceStatus getWinServiceState() throws IOException {
		Process process = initSystem.processBuilder(SVC_NAME_WIN, "query").redirectErrorStream(true).start();
		// timeout as this process may hang when attempting to
		// retrieve status of some service
		String output = ProcessUtils.readProcessOutput(process, null, STATUS_TIMEOUT_MILLIS, true);
		if (log.isTraceEnabled()) {
			log.trace("Current state: " + output);
		}
		Matcher matcher = winServiceStatePattern.matcher(output);
		// A missing or unrecognized state yields UNKNOWN. Polling then simply continues instead of
		// failing immediately.
		return matcher.find() ? WinServiceStatus.getByName(matcher.group(1)) : WinServiceStatus.UNKNOWN;
	}

	private enum WinServiceStatus {
		UNKNOWN, STOPPED, START_PENDING, STOP_PENDING, RUNNING, CONTINUE_PENDING, PAUSE_PENDING, PAUSED;

		/**
		 * Maps any name outside the enum to UNKNOWN instead of letting valueOf throw.
		 */
		public static WinServiceStatus getByName(String name) {
			try {
				return valueOf(name);
			} catch (IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
	}
}
