/*
 * Turns an exception thrown during a JAX-RS request into an error response. toResponse logs the
 * exception, builds an ExceptionElement through the overridable toExceptionElement, stamps it with
 * the raw request path and sends it with the element's code as the status. Subclasses supply
 * getCode and may replace toExceptionElement. The UriInfo and HttpHeaders are injected for the
 * current request. When the request names no usable media type, the response falls back to JSON.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;
import com.lanvovel.nf2sl.web.util.HttpUtils;

import java.net.URI;

import javax.inject.Singleton;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for exception mapping.
 */
@Singleton
public abstract class AbstractExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    private static final Log log = LogFactory.getLog(AbstractExceptionMapper.class);

    @Context
    private UriInfo uriInfo;

    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(E e) {
        String msg = "Request failed: " + uriInfo.getPath() + ". ";
        // How much gets logged depends on the kind of exception. A not-found case logs only its
        // message, or its class name when the message is null. An NfiException logs the cause's
        // stack trace if it has a cause. Anything else logs its own full stack trace.
        if (e instanceof EntityNotFoundException) {
            msg += (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            log.warn(msg);
        } else if (e instanceof NfiException) {
            msg += e;
            if (e.getCause() != null) {
                log.warn(msg, e.getCause());
            } else {
                log.warn(msg);
            }
        } else {
            log.warn(msg, e);
        }

        ExceptionElement excElm = toExceptionElement(e);
        excElm.setHref(URI.create(this.uriInfo.getRequestUri().getRawPath()));

        MediaType mediaType = HttpUtils.getMediaType(headers);
        if (mediaType == null) {
            mediaType = MediaType.APPLICATION_JSON_TYPE;
        }
        return Response.status(excElm.getCode()).entity(excElm).type(mediaType).build();
    }

    protected ExceptionElement toExceptionElement(E e) {
        return new ExceptionElement(getCode(e), e);
    }

    public abstract int getCode(E e);
}
