package com.lanvovel.nf2sl.web.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.DefaultBroadcaster;

public class NfiCustomBroadcaster extends DefaultBroadcaster {

    /**
     * Broadcast the message to all suspended response.
     * @param msg the object to broadcast.
     * @param uuid the uuid to exclude
     */
	public Future<Object> broadcastExclude(Object msg, String uuid) {
		// The copy lets one resource be excluded without changing the broadcaster's own set. Only
		// the first resource with a matching uuid is skipped, and a null uuid matches a resource
		// whose uuid is null.
		Set<AtmosphereResource> syncR = new HashSet<AtmosphereResource>(resources);
		for (AtmosphereResource r : resources) {
			if (StringUtils.equals(uuid, r.uuid())) {
				syncR.remove(r);
				break;
			}
		}
		
		return broadcast(msg, syncR);
	}
    
    /**
     * Broadcast the message to the first active suspended response of the given session.
     * @param msg the object to broadcast.
     * @param session the session to broadcast to
     */
	public Future<Object> broadcast(Object msg, HttpSession session) {
		// Only the first non-cancelled resource of the session receives the message. The session
		// must not be null, and null is returned when nothing matches.
		for (AtmosphereResource r : resources) {
			if (!r.getAtmosphereResourceEvent().isCancelled() &&
				session.equals(r.getRequest().getSession())) {
				return broadcast(msg, r);
			}
		}
		
		return null;
	}
}
