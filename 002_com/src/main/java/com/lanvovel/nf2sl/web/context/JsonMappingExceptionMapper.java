/*
 * Reports JSON mapping failures as 400 Bad Request. It prefers the cause when the cause has a
 * message; otherwise it keeps only the exception's own message up to the first line break.
 */
package com.lanvovel.nf2sl.web.context;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

@Provider
public class JsonMappingExceptionMapper extends AbstractExceptionMapper<JsonMappingException> {

    @Override
    protected ExceptionElement toExceptionElement(JsonMappingException e) {
        Throwable t = (e.getCause() != null && e.getCause().getMessage() != null) ?
                e.getCause() : new IllegalArgumentException(StringUtils.substringBefore(e.getMessage(), "\n"));
        return new ExceptionElement(getCode(e), t);
    }

    @Override
    public int getCode(JsonMappingException e) {
        return Response.Status.BAD_REQUEST.getStatusCode();
    }
}
