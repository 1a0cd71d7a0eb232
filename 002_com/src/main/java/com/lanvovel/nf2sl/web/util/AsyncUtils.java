/*
 * Keeps the Atmosphere framework and the Jersey message body workers in static fields that other
 * code sets and then reads through static getters. Broadcaster lookups go through the framework's
 * broadcaster factory. They yield null when no framework has been set yet, and they never create a
 * missing broadcaster. getAcceptType picks the media type for a response from the request.
 */
package com.lanvovel.nf2sl.web.util;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.cpr.DefaultBroadcaster;
import org.glassfish.jersey.message.MessageBodyWorkers;

public class AsyncUtils {
    
    public static final String PATH = "/subscribe/messages";
    public static final String EDFN_PATH = "/subscribe/updaters/";
    
    private static AtmosphereFramework framework;
    private static MessageBodyWorkers messageBodyWorkers;
    
    /**
     * Shared by every caller with no synchronization, so it should be set once before any lookup
     * runs.
     */
    public static void setFramework(AtmosphereFramework framework){
        AsyncUtils.framework = framework;
    }
    
    public static AtmosphereFramework getFramework(){
        return framework;
    }
    
    public static BroadcasterFactory getBroadcasterFactory(){
        return framework != null ? framework.getBroadcasterFactory() : null;
    }
    
    public static NfiCustomBroadcaster getBroadcaster() {
        BroadcasterFactory factory = getBroadcasterFactory();
        // The false flag tells the factory not to create a broadcaster, so null also comes back
        // when nothing is registered at PATH.
        return factory != null ? factory.lookup(NfiCustomBroadcaster.class, AsyncUtils.PATH, false) : null;
    }
    
    public static Broadcaster getUpdaterBroadcaster(String uid) {
        BroadcasterFactory factory = getBroadcasterFactory();
        // Each updater has its own broadcaster, keyed by the path built from its uid.
        return factory != null ? factory.lookup(DefaultBroadcaster.class, getUpdaterSubscribePath(uid), false) : null;
    }

    /**
     * For uid "abc" this returns "/subscribe/updaters/abc"; a null uid gives
     * "/subscribe/updaters/null" through string concatenation.
     */
    public static String getUpdaterSubscribePath(String uid) {
        return EDFN_PATH + uid;
    }
    
    public static MessageBodyWorkers getMessageBodyWorkers(){
        return messageBodyWorkers;
    }
    
    public static void setMessageBodyWorkers(MessageBodyWorkers messageBodyWorkers){
        AsyncUtils.messageBodyWorkers = messageBodyWorkers;
    }

    public static String getAcceptType(AtmosphereRequest req) {
        /**
         * The content type may be passed as a request parameter; otherwise fall back
         * to the request content type and then to the "Accept" header
         */
        String accept = req.getParameter(HttpHeaders.CONTENT_TYPE);
        // isEmpty treats both null and "" as missing; if all three sources are missing, the result
        // is null.
        if (StringUtils.isEmpty(accept)) {
            accept = req.getContentType();
            if (StringUtils.isEmpty(accept))
                accept = req.getHeader("Accept");
        }
        return accept;
    }

}
