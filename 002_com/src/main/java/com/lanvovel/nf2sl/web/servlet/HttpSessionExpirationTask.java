/*
 * A Runnable job that first warns connected Atmosphere clients whose session is about to expire
 * and then has HttpSessionCollector invalidate the sessions that have expired. For each
 * non-cancelled resource on the broadcaster, it resolves the application's session, computes the
 * seconds left, and broadcasts a SessionNotification to that resource alone when the value lies in
 * the warning window. Notifying before sweeping means a session that has just reached zero still
 * gets a notice before it is invalidated.
 */
package com.lanvovel.nf2sl.web.servlet;

import com.lanvovel.nf2sl.service.entity.SessionNotification;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.util.AsyncUtils;
import com.lanvovel.nf2sl.web.util.NfiCustomBroadcaster;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.util.FakeHttpSession;

public class HttpSessionExpirationTask implements Runnable {

    private static final Log log = LogFactory.getLog(HttpSessionExpirationTask.class);

    private final int notificationInterval;

    public HttpSessionExpirationTask(int notificationInterval) {
        this.notificationInterval = notificationInterval;
    }

    @Override
    public void run() {
        // Notify users
        NfiCustomBroadcaster broadcaster = AsyncUtils.getBroadcaster();
        if (broadcaster != null) {
            for (AtmosphereResource r : broadcaster.getAtmosphereResources()) {
                try {
                    if (r.getAtmosphereResourceEvent().isCancelled()) continue;
                    HttpSession session = getHttpSession(r);
                    if (session == null) continue;
                    int secsToExp = HttpSessionCollector.getSecondsBeforeExpiration(session);
                    // Window is (-TASK_INTERVAL, notificationInterval]. With notificationInterval
                    // 60: 45 or 0 notifies, -25 does not, and MAX_VALUE for non-expiring sessions
                    // never does.
                    if (secsToExp <= notificationInterval && secsToExp > -TASK_INTERVAL) {
                        broadcaster.broadcast(new NfiRestMessage(new SessionNotification(secsToExp)), r);
                    }
                }
                catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
        }

        // Process expired sessions
        HttpSessionCollector.processExpired();
    }

    /**
     * Prefers the collector's session with the same id. If there is none and the Atmosphere
     * session is a FakeHttpSession or was never accessed, the resource is closed and null
     * returned; otherwise the Atmosphere session itself is used.
     */
    private HttpSession getHttpSession(AtmosphereResource r) {
        HttpSession atmSession = r.session();
        if (atmSession == null) {
            log.warn("Atmosphere session not supported, can't detect expiration time");
            return null;
        }
        String sessionId = atmSession.getId();
        HttpSession appSession = HttpSessionCollector.find(sessionId);
        if (appSession == null) {
            if (atmSession instanceof FakeHttpSession || atmSession.getLastAccessedTime() == 0) {
                log.warn("Session not found: " + sessionId);
                try {r.close();}
                catch (Exception e) {log.warn(e.getMessage());}
            }
            else {
                appSession = atmSession;
            }
        }

        return appSession;
    }

    private static final int TASK_INTERVAL = 20;
}
