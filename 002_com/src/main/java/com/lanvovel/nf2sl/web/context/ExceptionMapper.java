/*
 * JAX-RS provider that reports HTTP status 500 as the code for every Exception passed to it.
 */
package com.lanvovel.nf2sl.web.context;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ExceptionMapper extends AbstractExceptionMapper<Exception> {

	@Override
	public int getCode(Exception e) {
		return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
	}

}
