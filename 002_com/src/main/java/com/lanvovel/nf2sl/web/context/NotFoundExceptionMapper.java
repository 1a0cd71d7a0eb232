/*
 * JAX-RS provider that reports HTTP status 404 (Not Found) as the code for every
 * EntityNotFoundException passed to its getCode method.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper extends AbstractExceptionMapper<EntityNotFoundException> {

	@Override
	public int getCode(EntityNotFoundException e) {
		return Response.Status.NOT_FOUND.getStatusCode();
	}

}
