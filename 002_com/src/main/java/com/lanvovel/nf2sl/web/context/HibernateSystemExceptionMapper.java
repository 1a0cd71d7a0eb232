/*
 * Maps Hibernate system exceptions to status 500. The exception is when a cause is present and the
 * message mentions a transaction timeout: that case becomes 503, built from the cause, with a
 * fixed busy message.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.web.entity.ExceptionElement;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.orm.hibernate5.HibernateSystemException;

@Provider
public class HibernateSystemExceptionMapper extends AbstractExceptionMapper<HibernateSystemException> {

    @Override
    protected ExceptionElement toExceptionElement(HibernateSystemException e) {
        // A null cause or a null message falls through to the default 500 element before any text
        // match is tried.
        if (e.getCause() != null && e.getMessage() != null && e.getMessage().contains("transaction timeout")) {
            ExceptionElement el = new ExceptionElement(Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), e.getCause());
            el.setMessage("NetFlow Optimizer is busy while loading a big data set. Do not restart NFO. "
                    + "Check the blue message for status and try again later.");
            return el;
        } else {
            return super.toExceptionElement(e);
        }
    }

    @Override
    public int getCode(HibernateSystemException e) {
        return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
}
