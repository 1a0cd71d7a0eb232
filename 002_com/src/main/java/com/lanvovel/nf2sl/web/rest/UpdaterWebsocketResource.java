/*
 * Serves Atmosphere connections from updater clients at /subscribe/updaters/{uuid}. On each GET it
 * picks a JSON or XML serializer from the Accept type and records the resource's broadcaster in a
 * static weak map. It then pings the broadcaster's existing subscribers and logs a warning when
 * the same updater connects more than once. The nested listener logs disconnects and clears that
 * updater's agent task statuses through the static client broadcaster. After a Spring context
 * refresh, the callback registered in the constructor clears all task statuses, swaps in the new
 * beans and closes every tracked connection.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IClientBroadcaster;
import com.lanvovel.nf2sl.service.util.SpringUtils;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cache.UUIDBroadcasterCache;
import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.service.AtmosphereHandlerService;
import org.atmosphere.config.service.Singleton;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListenerAdapter;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.Serializer;
import org.atmosphere.handler.AbstractReflectorAtmosphereHandler;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.HeartbeatInterceptor;
import org.atmosphere.interceptor.SuspendTrackerInterceptor;
import org.springframework.stereotype.Component;

/**
 * Atmosphere sets up this handler with the listed interceptors, a UUID-based broadcaster cache and
 * the nested listener, keeping one handler instance for the path.
 */
@Component
@Singleton
@AtmosphereHandlerService(
        interceptors = {
                AtmosphereResourceLifecycleInterceptor.class,
                HeartbeatInterceptor.class,
                TrackMessageSizeInterceptor.class,
                SuspendTrackerInterceptor.class
        },
        broadcasterCache = UUIDBroadcasterCache.class,
        listeners = UpdaterWebsocketResource.UpdaterResourceListener.class,
        path = "/subscribe/updaters/{uuid}")
public class UpdaterWebsocketResource extends AbstractReflectorAtmosphereHandler
{
    private static final Log log = LogFactory.getLog(UpdaterWebsocketResource.class);

    // Weak keys let broadcasters that are no longer referenced elsewhere be collected without
    // explicit removal. The map is synchronized because it is used both by request handling and by
    // the refresh callback.
    private static final Map<Broadcaster, Broadcaster> broadcasters = Collections.synchronizedMap(new WeakHashMap<>());
    // Static so that the static nested listener can reach it; it is replaced on each context
    // refresh.
    private static IClientBroadcaster clientBroadcaster;
    private IApplicationLogService appLogService;

    public UpdaterWebsocketResource(IApplicationLogService appLogService, IClientBroadcaster clientBroadcaster)
    {
        this.appLogService = appLogService;
        setClientBroadcaster(clientBroadcaster);
        log.info("Initialized");

        // On refresh, the old client broadcaster clears task statuses with a null argument before
        // the new beans replace the old ones. Every tracked connection is then closed.
        SpringUtils.addSpringContextRefreshListener("edfnWebSocket", (context) -> {
            UpdaterWebsocketResource.clientBroadcaster.cleanAgentTaskStatuses(null);
            setAppLogService(context.getBean(IApplicationLogService.class));
            setClientBroadcaster(context.getBean(IClientBroadcaster.class));
            closeAllConnections();
        });
    }

    public void setAppLogService(IApplicationLogService appLogService)
    {
        this.appLogService = appLogService;
    }

    public static void setClientBroadcaster(IClientBroadcaster b)
    {
        clientBroadcaster = b;
    }

    public void onRequest(AtmosphereResource resource)
    {
        // A wrong or missing User-Agent is only logged, and the request continues.
        verifyUserAgent(resource.getRequest());

        AtmosphereRequest req = resource.getRequest();
        // Only GET subscribes; any other method is logged and otherwise ignored.
        if ("GET".equalsIgnoreCase(req.getMethod()))
        {
            String accept = AsyncUtils.getAcceptType(req);
            // An Accept value containing json in any letter case selects JSON. Anything else,
            // including a null type, falls back to XML.
            Serializer s = StringUtils.containsIgnoreCase(accept, "json")
                    ? new JsonSerializer(AsyncUtils.getMessageBodyWorkers())
                    : new XmlSerializer(AsyncUtils.getMessageBodyWorkers());
            resource.setSerializer(s);
            if (log.isDebugEnabled())
            {
                log.debug(hashCode() + " subscribed: " + resource.getBroadcaster().getID() + " " + accept);
            }

            // Key and value are the same object, so the map acts as a weak set of the broadcasters
            // seen so far.
            broadcasters.put(resource.getBroadcaster(), resource.getBroadcaster());

            // Checking if updater connected multiple times
            if (!resource.getBroadcaster().getAtmosphereResources().isEmpty())
            {
                // Example: if two earlier connections still answer the ping, connected is 2 and
                // the log entry reports 3 instances for this updater id.
                int connected = checkSubscribers(resource.getBroadcaster());
                if (connected > 0)
                {
                    appLogService.saveCtrlLog(409, LogLevel.WARNING, "upd.updater.multiple.instances",
                            connected + 1, getUpdaterId(resource.getBroadcaster()));
                }
            }
        }
        else
        {
            log.warn("Unexpected method: " + req.getMethod());
        }
    }

    public void destroy()
    {
        log.info("Atmosphere updater handler destroyed");
    }

    public void closeAllConnections()
    {
        log.info("Closing broadcasters: " + broadcasters.size());
        // Failures are caught per resource and per broadcaster, so one bad connection does not
        // stop the others from closing.
        broadcasters.forEach((k, v) -> {
            try
            {
                // The resources are copied first so that removing them from the broadcaster does
                // not disturb this iteration.
                List<AtmosphereResource> resources = new ArrayList<>(k.getAtmosphereResources());
                log.debug("Closing " + resources.size() + " connections for " + k.getID());
                resources.forEach(r -> {
                    try
                    {
                        log.debug("Closing and remove " + r.uuid());
                        r.close();
                        k.removeAtmosphereResource(r);
                    }
                    catch (Exception e)
                    {
                        log.warn("Atmosphere resource close failed: " + r.uuid(), e);
                    }
                });
            }
            catch (Exception e)
            {
                log.warn("Broadcaster close failed: " + k.getID(), e);
            }
        });
    }

    /**
     * Check if same updater is connected to broadcaster
     *
     * @param updaterMessages broadcaster of the updater
     * @return number of connected subscribers
     */
    private static int checkSubscribers(Broadcaster updaterMessages)
    {
        int connected = 0;
        try
        {
            for (AtmosphereResource r : updaterMessages.getAtmosphereResources())
            {
                try
                {
                    // A resource counts only if the ping write does not throw; failed writes are
                    // logged at debug level and not counted.
                    r.write("ping");
                    log.warn(r.uuid() + " connected with the same updater UID");
                    connected ++;
                }
                catch (Exception e)
                {
                    log.debug(r.uuid() + " not connected: " + e);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("Subscribers check failed: " + e);
        }

        return connected;
    }

    private static void verifyUserAgent(HttpServletRequest request)
    {
        String userAgent = request.getHeader("User-Agent");
        // The check is a prefix match on wAsync/, so any version of that client passes, while a
        // missing header fails.
        if (userAgent == null || !userAgent.startsWith("wAsync/"))
        {
            log.error("Unexpected updater User-Agent: " + userAgent);
        }
    }

    private static String getUpdaterId(Broadcaster b)
    {
        // Example: a broadcaster id of /subscribe/updaters/abc yields abc, and an id with no slash
        // yields an empty string.
        return StringUtils.substringAfterLast(b.getID(), '/');
    }

    // Registered as the handler's listener. Being static, it needs no handler instance and uses
    // the class's static log and client broadcaster.
    @Singleton
    @javax.inject.Singleton
    public static final class UpdaterResourceListener extends AtmosphereResourceEventListenerAdapter
    {
        @Override
        public void onBroadcast(AtmosphereResourceEvent event)
        {
            log.debug("Broadcast to " + event.getResource().uuid());
        }

        @Override
        public void onDisconnect(AtmosphereResourceEvent event)
        {
            // The cancelled and closed flags are checked independently, so a single disconnect can
            // log more than one line.
            if (event.isCancelled())
            {
                log.info(String.format("NFO External Data Feeder %s disconnected", event.getResource().uuid()));
            }

            if (event.isClosedByClient())
            {
                log.info(String.format("NFO External Data Feeder %s closed the connection", event.getResource().uuid()));
            }
            else if (event.isClosedByApplication())
            {
                log.info(String.format("NFO closed the connection to External Data Feeder %s", event.getResource().uuid()));
            }

            if (event.throwable() != null)
            {
                log.info("NFO External Data Feeder disconnected with exception: " + event.throwable());
            }

            // Runs on every disconnect whatever the cause, passing this updater's id, whereas the
            // refresh callback passes null.
            clientBroadcaster.cleanAgentTaskStatuses(getUpdaterId(event.broadcaster()));
        }

        @Override
        public void onThrowable(AtmosphereResourceEvent event)
        {
            log.info("NFO External Data Feeder WebSocket exception", event.throwable());
        }

        @Override
        public void onClose(AtmosphereResourceEvent event)
        {
            // A close is logged only when it carries an exception.
            if (event.throwable() != null)
            {
                log.info("NFO External Data Feeder WebSocket closed with exception: " + event.throwable());
            }
        }
    }
}
