/*
 * Reports malformed JSON as 400 Bad Request, using the base class's default element and logging.
 */
package com.lanvovel.nf2sl.web.context;

import com.fasterxml.jackson.core.JsonParseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonParseExceptionMapper extends AbstractExceptionMapper<JsonParseException> {

    @Override
    public int getCode(JsonParseException e) {
        return Response.Status.BAD_REQUEST.getStatusCode();
    }
}
