/*
 * Keeps the tracking id header of the current request in a per-thread slot. A missing or empty
 * header clears the slot. A value stays on the thread until it is set again or removed.
 */
package com.lanvovel.nf2sl.web.context;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class AtmosphereUUIDHolder {
    private static final ThreadLocal<String> trackingId = new ThreadLocal<>();

    public static void setTrackingId(HttpServletRequest request) {
        String uuid = request.getHeader("X-Atmosphere-tracking-id");
        if (StringUtils.isNotEmpty(uuid)) {
            trackingId.set(uuid);
        } else {
            trackingId.remove();
        }
    }

    public static String getTrackingId() {
        return trackingId.get();
    }

    public static void removeTrackingId() {
        trackingId.remove();
    }
}
