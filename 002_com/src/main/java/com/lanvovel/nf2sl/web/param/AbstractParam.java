package com.lanvovel.nf2sl.web.param;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A request parameter parsed once when Jersey builds it from the query string. A value that does
 * not parse fails the request with 400 Bad Request.
 */
public abstract class AbstractParam<V> {

    private final V value;

    protected AbstractParam(String param) throws WebApplicationException {
        try {
            this.value = parse(param);
        } catch (Throwable e) {
            throw new WebApplicationException("Invalid parameter value: " + param, e, Response.Status.BAD_REQUEST);
        }
    }

    protected abstract V parse(String param) throws Throwable;

    public V getValue() {
        return value;
    }
}
