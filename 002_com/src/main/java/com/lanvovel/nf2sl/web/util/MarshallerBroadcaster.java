/*
 * Delivers each broadcast message to a suspended Jersey request by wrapping it in a JAX-RS
 * Response, serializing it with the MessageBodyWriter Jersey picks for the entity and media type,
 * and writing the bytes to the stored ContainerResponse. The override of invokeOnStateChange finds
 * the response saved as a request attribute, chooses a content type, writes under a lock on that
 * response, and then resumes the resource if the request asked to resume on broadcast. With no
 * stored response, or a resource neither suspended nor resumed on timeout, the message is cached
 * as lost and the resource destroyed.
 */
package com.lanvovel.nf2sl.web.util;

import com.sun.jersey.spi.container.ContainerResponse;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceImpl;
import org.atmosphere.cpr.DefaultBroadcaster;
import org.atmosphere.cpr.FrameworkConfig;
import org.atmosphere.jersey.AtmosphereFilter;

/**
 * Broadcaster that writes each broadcasted message through Jersey's
 * message body writers into the suspended container response.
 */
public class MarshallerBroadcaster extends DefaultBroadcaster {
	private final static Log log = LogFactory.getLog(MarshallerBroadcaster.class);
	
    /**
     * Propagate the events to {@link AtmosphereResource}
     *
     * @param r a {@link AtmosphereResource}
     * @param e a {@link org.atmosphere.cpr.AtmosphereResourceEvent}
     */
    protected void invokeOnStateChange(final AtmosphereResource r, final AtmosphereResourceEvent e) {

        // A null message is only logged: nothing is written, cached or resumed.
        if (e.getMessage() == null) {
            log.warn("Broadcasted message is null");
            return;
        }

        AtmosphereRequest req = r.getRequest();
        ContainerResponse response = (ContainerResponse) req.getAttribute("org.atmosphere.jersey.containerResponse");

        if (response != null && (r.isSuspended() || r.getAtmosphereResourceEvent().isResumedOnTimeout())) {

            // Locking the response keeps concurrent broadcasts to one resource from interleaving
            // headers and bytes.
            synchronized (response) {
                try {
                    String s = null;
                    if (req.getAttribute(FrameworkConfig.EXPECTED_CONTENT_TYPE) != null) {
                        s = (String) req.getAttribute(FrameworkConfig.EXPECTED_CONTENT_TYPE);
                    }

                    // The request's expected type is used unless it is missing or
                    // "text/event-stream". In that case the response's Content-Type header is
                    // tried. If that is missing or "application/octet-stream", the
                    // "org.atmosphere.sse.contentType" init parameter is used, and "text/plain" if
                    // that is unset. Example: expected "text/event-stream" with header
                    // "application/json" gives "application/json".
                    if (s == null || s.equalsIgnoreCase("text/event-stream")) {
                        if (response.getHttpHeaders().getFirst("Content-Type") != null) {
                            s = response.getHttpHeaders().getFirst("Content-Type").toString();
                        }

                        if (s == null || s.equalsIgnoreCase("application/octet-stream")) {
                            s = r.getAtmosphereConfig().getInitParameter("org.atmosphere.sse.contentType");
                            if (s == null) {
                                s = "text/plain";
                            }
                        }
                    }

                    // A message that is already a Response keeps its own status and headers; any
                    // other object becomes the entity of a 200 OK.
                    if (e.getMessage() instanceof Response) {
                        response.setResponse(Response.class.cast(e.getMessage()));
                    } else {
                        response.setResponse(Response.ok(e.getMessage()).build());
                    }

                    // add appends a value, so any Content-Type already present stays alongside it.
                    response.getHttpHeaders().add("Content-Type", s);
                    MessageBodyWriter restWriter =
                    	(MessageBodyWriter) response.getMessageBodyWorkers().getMessageBodyWriter(
                    			response.getEntity().getClass(),
                    			response.getEntityType(),
                    			response.getAnnotations(),
                    			response.getMediaType());
                    // The entity is serialized into memory first, so if writeTo throws, no bytes
                    // reach the output stream.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

                    restWriter.writeTo(response.getEntity(),
                            response.getEntity().getClass(),
                            response.getEntityType(),
                            response.getAnnotations(),
                            response.getMediaType(),
                            response.getHttpHeaders(),
                            buffer);

                    buffer.flush();
                    response.getOutputStream().write(buffer.toByteArray());

                    // finish is called before the final flush of the output stream.
                    response.getContainerResponseWriter().finish();
                    // Jersey was used to generate the response.
                    response.getOutputStream().flush();
                } catch (Throwable t) {
                    // Any failure, including errors, goes to the broadcaster's exception handling
                    // and is then logged at debug level only.
                    onException(t, r, true);
                    log.debug(String.format("Unexpected exception for AtmosphereResource %s and Broadcaster %s", r.uuid(), getID()), t);
                } finally {
                    if (response != null) {
                        // Clearing the entity means the next broadcast does not see the previous
                        // message on the reused response.
                        response.setEntity(null);
                    }

                    // This block sits in finally, so the resource is resumed even when the write
                    // failed.
                    Boolean resumeOnBroadcast = (Boolean) req.getAttribute("org.atmosphere.resumeOnBroadcast");
                    if (resumeOnBroadcast != null && resumeOnBroadcast) {
                        String uuid = (String) req.getAttribute(AtmosphereFilter.RESUME_UUID);
                        // The resource's UUID is removed from the resume candidates before
                        // resuming it.
                        if (uuid != null && req.getAttribute(AtmosphereFilter.RESUME_CANDIDATES) != null) {
                            ((ConcurrentHashMap<String, AtmosphereResourceImpl>) req.getAttribute(AtmosphereFilter.RESUME_CANDIDATES)).remove(uuid);
                        }

                        r.getRequest().setAttribute("org.atmosphere.jersey.containerResponse", null);
                        r.resume();
                    }
                }
            }
        } else {

            if (response == null) {
                log.warn(String.format("Unexpected state. ContainerResponse has been resumed. Caching message %s for %s", e.getMessage(), r.uuid()));
            } else {
                log.warn(String.format("The AtmosphereResource %s hasn't been suspended yet.", r.uuid()));
            }

            // The message is kept as lost before the resource is destroyed, so it is not simply
            // dropped.
            cacheLostMessage(r, true);
            AtmosphereResourceImpl.class.cast(r)._destroy();
        }
    }
}
