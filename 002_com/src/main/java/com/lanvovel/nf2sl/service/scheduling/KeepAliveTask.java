/*
 * A periodic watchdog for the server process. Each run holds both a monitor on the server
 * service's target and the connection context lock, then does one of three things: probes a
 * connected server, tries to attach to a server that is started but not connected, or paces
 * retries after a restart that threw. When the check fails it writes a control log entry and, if
 * the connection context allows it, restarts the server. The backoff state lives in two volatile
 * fields shared by run and the onServerStart callback, which clears them.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IServerListener;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.aop.AopUtils;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeepAliveTask implements IKeepAliveTask, IServerListener {
    private static final Log log = LogFactory.getLog(KeepAliveTask.class);

    private static final long UNDEFINED_START_ATTEMPT_NANOS = -1;
    /**
     * The base wait before a retry; attempt n waits this times 2^n, so with this default the waits
     * are 30, 60, 120, 240 and 480 seconds.
     */
    private static final long RESTART_DELAY_NANOS = 30000000000L; // 30 seconds
    private static final int RESTART_ATTEMPTS = 5;

    private IConnectionContext connectionContext;
    private IServerService serverService;
    private ICossOutputService outputService;
    private IApplicationLogService appLogService;

    /**
     * The number of probes isAlive makes before it reports the server dead; setKeepAliveFailNumber
     * only ever replaces it with a positive value.
     */
    private int keepAliveFailNumber = 2;
    /**
     * Set just before restart() and cleared right after it returns, so it stays defined only when
     * restart() throws, and only then is the backoff branch in run reachable.
     */
    private volatile long lastStartAttemptNanos = UNDEFINED_START_ATTEMPT_NANOS;
    private volatile int restartAttempt = 0;
    private long restartDelayNanos = RESTART_DELAY_NANOS;

    private long delay = 5000;

    @Override
    public void setConnectionContext(IConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public void setServerService(IServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public void setOutputService(ICossOutputService outputService) {
        this.outputService = outputService;
    }

    @Override
    public void setApplicationLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Override
    public void setRestartDelayNanos(long restartDelayNanos) {
        this.restartDelayNanos = restartDelayNanos;
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public void setKeepAliveFailNumber(int keepAliveFailNumber) {
        // Non-positive values are logged and ignored, keeping the previous count, so isAlive
        // always probes at least once.
        if (keepAliveFailNumber <= 0) {
            log.warn("Wrong keep alive fail number: " + keepAliveFailNumber);
        } else {
            this.keepAliveFailNumber = keepAliveFailNumber;
        }
    }

    @Override
    public void run() {
        log.trace("Starting keep alive task...");

        // The returned object serves as the monitor, so overlapping runs, and any other code that
        // synchronizes on the same object, execute one at a time.
        Object monitor = AopUtils.getTarget(serverService, IServerService.class);
        synchronized (monitor) {
            try {
                // If lock throws LockTimeoutException, it is caught below and this run does
                // nothing more; once the lock is taken, the inner finally releases it on every
                // exit, including the early return.
                connectionContext.lock();
                try {
                    boolean serverOK = true;
                    int pid = -1;
                    if (connectionContext.isConnected()) {
                        serverOK = isAlive();

                        if (!serverOK) {
                            log.info("NFO server doesn't respond, check nfc_svr pid=" + connectionContext.getPID());
                            // If the server is not reported as started, pid stays -1 and the
                            // failure is logged as srv.down rather than srv.unavailable.
                            if (serverService.isStarted()) {
                                pid = connectionContext.getPID();
                            }
                        }
                    } else if (serverService.isStarted()) {
                        log.info("NFO server is found, pid=" + connectionContext.getPID());
                        // Any Throwable, or a null current server, counts as failure here.
                        serverOK = connectToServer();
                        pid = connectionContext.getPID();
                    } else if (lastStartAttemptNanos != UNDEFINED_START_ATTEMPT_NANOS) {
                        if (restartAttempt >= RESTART_ATTEMPTS) {
                            restartAttempt = 0;
                            lastStartAttemptNanos = UNDEFINED_START_ATTEMPT_NANOS;
                            return;
                        }
                        // Exponential backoff, with restartAttempt between 0 and 4 here. For
                        // example, with attempt 2 and the default delay, 120 seconds must have
                        // passed since the failed start; until then serverOK stays true and the
                        // run waits.
                        if ((System.nanoTime() - lastStartAttemptNanos) >= (restartDelayNanos * (1 << restartAttempt))) {
                            log.info("Trying restart NFO Server: " + restartAttempt);
                            ++restartAttempt;
                            serverOK = false;
                        }
                    }

                    if (!serverOK) {
                        if (pid < 0) {
                            appLogService.saveCtrlLog(503, LogLevel.WARNING, "srv.down");
                        } else {
                            log.warn("NFO server is unavailable, pid=" + pid);
                            appLogService.saveCtrlLog(503, LogLevel.WARNING, "srv.unavailable");
                        }

                        // On a normal return the backoff is reset. If restart throws, the
                        // exception leaves run with lastStartAttemptNanos still set and the
                        // counter already advanced for the next run.
                        if (connectionContext.isKeepAliveSrvRestartEnabled()) {
                            lastStartAttemptNanos = System.nanoTime();
                            serverService.restart();
                            lastStartAttemptNanos = UNDEFINED_START_ATTEMPT_NANOS;
                            restartAttempt = 0;
                        }
                    }
                } finally {
                    connectionContext.unlock();
                }
            } catch (LockTimeoutException e) {
                log.warn(e.getMessage());
            }
        }
    }

    /**
     * Sends up to keepAliveFailNumber probes back to back, with no pause between them. A false
     * answer, a connect or timeout error, or any other Throwable each use up one attempt, and the
     * first true answer returns at once.
     */
    private boolean isAlive() {
        int attempts = keepAliveFailNumber;
        while (attempts-- > 0) {
            try {
                if (outputService.isAlive()) {
                    log.debug("Server is OK");
                    return true;
                }
                log.warn("Server isn't alive");
            } catch (ConnectException | SocketTimeoutException e) {
                log.warn("KeepAlive failed: " + e);
            } catch (Throwable t) {
                log.warn(t.getMessage(), t);
            }
        }
        return false;
    }

    /**
     * Returns true only when getCurrentPceServer yields a non-null value without throwing.
     */
    private boolean connectToServer() {
        try {
            return serverService.getCurrentPceServer() != null;
        } catch (Throwable t) {
            log.warn("Current NFO server is undefined", t);
            return false;
        }
    }

    @Override
    public void onServerStop() {
    }

    /**
     * A successful start clears the retry counter and the pending start time, ending any backoff
     * in progress.
     */
    @Override
    public void onServerStart() {
        restartAttempt = 0;
        lastStartAttemptNanos = UNDEFINED_START_ATTEMPT_NANOS;
    }

    @Override
    public void onServerFound() {
    }

    @Override
    public void onServerNotFound() {
    }
}
