/*
 * Keeps a static map from session id to HttpSession for the sessions the container reports, which
 * lets other code find a session by id, compute its remaining lifetime and sweep expired ones.
 * Entries are added when a session is created and removed when it is destroyed or when
 * processExpired invalidates it. Remaining time is based on the application's own last-access
 * attribute when present, and otherwise on the container's last-access time.
 */
package com.lanvovel.nf2sl.web.servlet;

import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.web.filter.UserAccessFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSessionCollector implements HttpSessionListener {

    private static final Log log = LogFactory.getLog(HttpSessionCollector.class);

    /**
     * Concurrent map because container callbacks and the static methods read and change it from
     * different threads.
     */
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        sessions.put(session.getId(), session);

        if (log.isTraceEnabled()) {
            log.trace("Session created: " + session.getId());
            log.trace("Active sessions: " + sessions.size());
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        sessions.remove(session.getId());
        IUser user = (IUser) session.getAttribute(UserAccessFilter.USER_ATTR);
        // An id of 0 is treated as no real user, so no logout is logged for it.
        if (user != null && user.getId() != 0) {
            log.info("User logout: " + user);
        }

        if (log.isTraceEnabled()) {
            log.trace("Session destroyed: " + session.getId());
            log.trace("Active sessions: " + sessions.size());
        }
    }

    public static HttpSession find(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Returns Integer.MAX_VALUE for sessions that never time out. Example: with an interval of
     * 1800 and last access 1700 s ago, the result is 100; at 1900 s ago it is -100.
     */
    public static int getSecondsBeforeExpiration(HttpSession session) {
        int maxInactiveInterval = session.getMaxInactiveInterval();
        if (maxInactiveInterval <= 0) {
            return Integer.MAX_VALUE;
        }

        Long lastAccessAttr = (Long) session.getAttribute(LAST_ACCESS_ATTR);
        long lastAccess = lastAccessAttr != null ? lastAccessAttr : session.getLastAccessedTime();
        // A last-access value ahead of the current clock gives a negative result, which is
        // answered with the full interval below.
        int secsInactive = (int) ((System.currentTimeMillis() - lastAccess) / 1000);
        return secsInactive < 0 ?
                maxInactiveInterval : maxInactiveInterval - secsInactive;
    }

    public static void processExpired() {
        // removeIf on the values view removes the matching map entries. A session whose checks
        // throw, such as one already invalidated elsewhere, is dropped as well.
        sessions.values().removeIf(s -> {
            try {
                if (getSecondsBeforeExpiration(s) > 0) return false;
                log.debug("Session expired: " + s.getId());
                s.invalidate();
                return true;
            }
            catch (Throwable e) {
                log.warn(s.getId() + ": "  + e);
                return true;
            }
        });
    }

    /**
     * Holds a Long in epoch milliseconds, compared directly with System.currentTimeMillis.
     */
    public static final String LAST_ACCESS_ATTR = "nfi_last_access_msec";
}
