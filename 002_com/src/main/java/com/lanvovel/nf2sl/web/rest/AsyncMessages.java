/*
 * Pushes server events to browser clients on "/subscribe/messages" over Atmosphere WebSocket or
 * long-polling, wrapping each in an NfiRestMessage and sending it through the broadcaster that
 * AsyncUtils returns. Jersey injects MessageBodyWorkers first; onRequest then gives each resource
 * a broadcaster and, for GET, an XML or JSON serializer. Agent statuses are cached in a static map
 * guarded by its own monitor, and the nested listener replays that map and old upload progress to
 * each newly suspended client. Upload progress from one thread is held in a thread-local queue
 * after START and flushed by a timer ten seconds later.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.coss.IApplicationLogListener;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.service.IClientBroadcaster;
import com.lanvovel.nf2sl.service.entity.Refresh;
import com.lanvovel.nf2sl.web.context.AtmosphereUUIDHolder;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.nf2sl.web.entity.DataSetUploadProgress;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.UploadState;
import com.lanvovel.nf2sl.web.util.AsyncUtils;
import com.lanvovel.nf2sl.web.util.NfiCustomBroadcaster;
import com.lanvovel.nf2sl.web.util.UploadProgressUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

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
import org.glassfish.jersey.message.MessageBodyWorkers;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.springframework.stereotype.Component;

/**
 * This class handles WebSocket/long-polling communication with UI.
 */
@Singleton
@Component
@AtmosphereHandlerService(
    path = "/subscribe/messages",
    broadcasterCache = UUIDBroadcasterCache.class,
    broadcaster = NfiCustomBroadcaster.class,
    interceptors = {
        AtmosphereResourceLifecycleInterceptor.class,
        HeartbeatInterceptor.class,
        TrackMessageSizeInterceptor.class,
        SuspendTrackerInterceptor.class
    },
    listeners = AsyncMessages.WSEventListener.class)
@Path("/")
public class AsyncMessages
        extends AbstractReflectorAtmosphereHandler
        implements IApplicationLogListener,
                   IClientBroadcaster,
                   ContainerLifecycleListener {

    private static final Log log = LogFactory.getLog(AsyncMessages.class);

    // Per-thread queue that exists from a START message until a later message on the same thread
    // finds it empty or is FINISH; the timer task holds the same list, so every access
    // synchronizes on the list itself.
    private static final ThreadLocal<List<DataSetUploadProgress>> uploadMessages = new ThreadLocal<>();

    // Delay in milliseconds before a START batch is flushed, so 10000 means ten seconds.
    private static final int UPLOAD_BROADCAST_TIMEOUT = 10000;

    // One timer thread runs every flush task in schedule order until close() cancels it.
    private final Timer timer = new Timer("upload-progress-timer");

    // Stays null until Jersey calls the setter, and onRequest does nothing while it is null.
    private MessageBodyWorkers msgBodyWorkers;

    // Keeps the status messages of active Nfi Agents.
    // Any newly connected client receives these messages.
    private static final Map<Integer, AgentTaskResult> activeAgents = new HashMap<>();

    // Also hands the workers to AsyncUtils, where the serializers built in onRequest get them.
    @Context
    public void setMessageBodyWorkers(MessageBodyWorkers messageBodyWorkers) {
        this.msgBodyWorkers = messageBodyWorkers;
        log.debug("MessageBodyWorkers set: " + this.hashCode());
        AsyncUtils.setMessageBodyWorkers(messageBodyWorkers);
    }

    // The lifecycle callbacks only log, with hashCode telling handler instances apart.
    @Override
    public void onStartup(Container container) {
        log.info("Started: " + this.hashCode());
    }

    @Override
    public void onReload(Container container) {
        log.info("Reload: " + this.hashCode());
    }

    @Override
    public void onShutdown(Container container) {
        log.info("Shutdown: " + this.hashCode());
    }

    public void onRequest(AtmosphereResource resource) throws IOException {

        // Returning here leaves the resource with no forced broadcaster and no serializer.
        if (msgBodyWorkers == null) {
            log.error("MessageBodyWorkers not set: " + this.hashCode());
            return;
        }

        AtmosphereRequest req = resource.getRequest();
        // force broadcaster
        if (resource.getBroadcaster() == null) {
            // The true flag makes the factory create the broadcaster with this id if none exists
            // yet, so every resource shares one instance.
            Broadcaster broadcaster = resource.getAtmosphereConfig().getBroadcasterFactory()
                    .lookup(NfiCustomBroadcaster.class, "/subscribe/messages", true);
            resource.setBroadcaster(broadcaster);
        }

        // Only GET picks a serializer: an Accept value containing "xml" in any case, such as
        // "application/xml", selects XML, and anything else, including a null value, selects JSON.
        if ("GET".equalsIgnoreCase(req.getMethod())) {
            String accept = AsyncUtils.getAcceptType(req);
            Serializer s = StringUtils.containsIgnoreCase(accept, "xml") ?
                    new XmlSerializer(this.msgBodyWorkers) : new JsonSerializer(this.msgBodyWorkers);
            resource.setSerializer(s);
        }
    }

    public void destroy() {
        log.info("Atmosphere handler destroyed: " + this.hashCode());
    }

    @Override
    public void newApplicationLog(ApplicationLogDto appLog) {
        broadcast(appLog);
    }

    @Override
    public void broadcast(Object content) {
        // Every exception is caught and logged, so log and agent notifications never fail their
        // caller; a missing broadcaster is only debug-logged.
        try {
            Broadcaster b = AsyncUtils.getBroadcaster();
            if (b != null) {
                b.broadcast(new NfiRestMessage(content));
            } else {
                log.debug("broadcaster not found");
            }
        } catch (Exception e) {
            log.warn("Broadcast failed: " + content, e);
        }
    }

    /**
     * Broadcast message about Agent activity and track the active agents.
     */
    @Override
    public void onAgentTaskStatusChange(AgentTaskResult taskResult) {

        // Null or empty updater ids are rejected before caching, which also keeps
        // cleanAgentTaskStatuses from calling equals on a null id.
        if (StringUtils.isEmpty(taskResult.getUpdaterId())) {
            log.warn("onAgentTaskStatus: Unknown updater ID. " + taskResult);
            return;
        }

        // Broadcasting inside the lock keeps the order of sent statuses the same as the map
        // changes and stops onSuspend replays from interleaving with them.
        synchronized (activeAgents) {
            if (taskResult.isStopped()) {
                activeAgents.remove(taskResult.getAgentId());
                // add only new one
            } else {
                // Only the first status per agent is cached: agent 7 sending two running updates
                // broadcasts both, but new clients are replayed the first one until a stopped
                // status removes the entry.
                activeAgents.putIfAbsent(taskResult.getAgentId(), taskResult);
            }

            broadcast(taskResult);
        }
    }

    /**
     * Clean the agent status cache (all agents from provided configuration).
     * @param updaterId cache key.
     */
    @Override
    public void cleanAgentTaskStatuses(String updaterId) {
        synchronized (activeAgents) {
            log.info("Cleaning agent statuses cache: " + updaterId);
            // A null id clears every cached agent; otherwise only agents whose cached updater id
            // matches are removed, and each removed agent gets a result built with 200 and no
            // message broadcast.
            if(updaterId != null) {
                // removeIf on the entry set allows removal while iterating and broadcasting inside
                // the predicate.
                activeAgents.entrySet().removeIf(e -> {
                    AgentTaskResult v = e.getValue();
                    if (v.getUpdaterId().equals(updaterId)) {
                        broadcast(new AgentTaskResult(v.getAgentId(), 200, null));
                        return true;
                    }
                    return false;
                });
            } else {
                activeAgents.forEach((k, v) -> broadcast(new AgentTaskResult(v.getAgentId(), 200, null)));
                activeAgents.clear();
            }
        }
    }

    @Override
    public void refresh(Refresh r) {
        NfiCustomBroadcaster b = AsyncUtils.getBroadcaster();
        if (b != null) {
            // When the current request carries a tracking id, that client is left out of the
            // refresh; without one, all clients get it.
            String uuid = AtmosphereUUIDHolder.getTrackingId();
            if (uuid != null) {
                b.broadcastExclude(new NfiRestMessage(r), uuid);
            } else {
                b.broadcast(new NfiRestMessage(r));
            }
        } else {
            log.debug("Send refresh failed, broadcaster not found");
        }
    }

    @Override
    public void dataSetUploadProgress(UploadState state, String progressMessage) {
        // A null progress from UploadProgressUtils means nothing is queued or sent.
        DataSetUploadProgress p = UploadProgressUtils.getProgress(state, progressMessage);

        if (p != null) {

            if (state == UploadState.START) {
                final List<DataSetUploadProgress> queue;
                // A second START on the same thread reuses the queue, so both timers flush one
                // list and the later one usually finds it empty.
                if (uploadMessages.get() != null) {
                    log.warn("Two START upload messages in one thread!");
                    queue = uploadMessages.get();
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Create messages queue: " + p.getSessionId());
                    }
                    // Sized to the number of UploadState values.
                    queue = new ArrayList<>(UploadState.values().length);
                    uploadMessages.set(queue);
                }

                synchronized (queue) {
                    queue.add(p);
                }

                // The task captures the list rather than the thread-local, so it still flushes
                // after the uploading thread has moved on; the thread-local stays set until a
                // later message on that thread removes it.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (queue) {
                            // Catching Throwable keeps the shared Timer thread alive, since an
                            // uncaught throwable would end it and cancel every later flush.
                            try {
                                if (!queue.isEmpty()) {
                                    Broadcaster b = AsyncUtils.getBroadcaster();
                                    if (b != null) {
                                        for (DataSetUploadProgress p : queue) {
                                            b.broadcast(new NfiRestMessage(p));
                                        }
                                    }
                                    // Cleared even when no broadcaster exists, so stale messages
                                    // are never sent by a later flush.
                                    queue.clear();
                                }
                            } catch (Throwable e) {
                                log.warn("Data Set upload progress broadcast failed", e);
                            }
                        }
                    }
                }, UPLOAD_BROADCAST_TIMEOUT);
            } else {
                List<DataSetUploadProgress> queue;
                queue = uploadMessages.get();
                // No queue means no START was seen on this thread, so the message goes out at
                // once.
                if (queue != null) {
                    synchronized (queue) {
                        // Example: START at 0 s and PROGRESS at 3 s are queued, the timer sends
                        // both at 10 s, then PROGRESS at 12 s finds the queue empty, is sent at
                        // once and drops the queue; had FINISH come at 5 s, the queue is emptied
                        // and only FINISH is sent.
                        if (queue.isEmpty()) {
                            broadcast(p);
                            removeUploadMessages();
                        } else if (state != UploadState.FINISH) {
                            queue.add(p);
                        } else { // FINISH
                            queue.clear();
                            removeUploadMessages();
                            broadcast(p);
                        }
                    }
                } else {
                    broadcast(p);
                }
            }
        }
    }

    // Removes only the calling thread's queue; a pending timer task keeps its own reference.
    private void removeUploadMessages() {
        if (log.isTraceEnabled()) {
            log.trace("Remove messages queue");
        }
        uploadMessages.remove();
    }

    // Cancelling the timer discards flushes not yet run, so their queued messages are never sent.
    public void close() {
        log.info("Closed");
        timer.cancel();
    }

    private static String getClientId(AtmosphereResource resource) {
        return resource.uuid();
    }

    // Static, so it reaches the shared agent map without a handler instance; the handler
    // annotation registers it as the listener.
    @javax.inject.Singleton
    @Singleton
    public static final class WSEventListener
            extends AtmosphereResourceEventListenerAdapter {

        @Override
        public void onSuspend(AtmosphereResourceEvent event) {
            log.debug("WebSocket suspended " + getClientId(event.getResource()));

            // Send progress messages to the new client
            Map<Integer, List<DataSetUploadProgress>> history = UploadProgressUtils.getOldProgress();
            // Old progress may be null; each list is replayed in order, addressed only to the
            // suspended resource, not to all clients.
            if (history != null) {
                Broadcaster b = event.broadcaster();
                for (List<DataSetUploadProgress> pHist : history.values()) {
                    for (DataSetUploadProgress p : pHist) {
                        b.broadcast(new NfiRestMessage(p), event.getResource());
                    }
                }
            }
            // Send all active agents to the new client.
            synchronized (activeAgents) {
                // Holding the lock keeps status changes from altering the map during replay.
                activeAgents.forEach((k, v) ->
                        event.broadcaster().broadcast(new NfiRestMessage(v), event.getResource()));
            }
        }

        @Override
        public void onDisconnect(AtmosphereResourceEvent event) {
            String id = getClientId(event.getResource());

            // These checks only log and are independent, so one event may produce several lines.
            if (event.isCancelled()) {
                // The client disconnected
                log.debug(String.format("WebSocket %s disconnected", id));
            }

            if (event.isClosedByClient()) {
                log.debug(String.format("Browser %s closed the connection", id));
            } else if (event.isClosedByApplication()) {
                log.debug(String.format("NFO closed the connection: %s", id));
            }
            if (event.throwable() != null) {
                log.info(String.format("WebSocket %s disconnected with exception: %s",
                        id, event.throwable()));
            }
        }

        @Override
        public void onThrowable(AtmosphereResourceEvent event) {
            log.info(String.format("WebSocket %s exception", getClientId(event.getResource())),
                    event.throwable());
        }

        @Override
        public void onClose(AtmosphereResourceEvent event) {
            // A normal close logs nothing; only a close carrying a throwable is reported.
            if (event.throwable() != null) {
                log.info(String.format("WebSocket %s closed with exception: %s",
                        getClientId(event.getResource()), event.throwable()));
            }
        }
    }
}
