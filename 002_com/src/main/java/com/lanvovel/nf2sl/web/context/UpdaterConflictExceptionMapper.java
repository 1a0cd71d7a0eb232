/*
 * Supplies the HTTP status for UpdaterConflictException through getCode, and @Provider lets the
 * JAX-RS runtime discover this mapper.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.service.exception.UpdaterConflictException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class UpdaterConflictExceptionMapper extends AbstractExceptionMapper<UpdaterConflictException> {

  @Override
  public int getCode(UpdaterConflictException e) {
    // Always 409 Conflict, whatever the exception holds.
    return Response.Status.CONFLICT.getStatusCode();
  }
}
