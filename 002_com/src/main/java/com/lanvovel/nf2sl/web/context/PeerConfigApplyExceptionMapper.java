/*
 * Supplies the HTTP status for PeerConfigApplyException through getCode, and @Provider lets the
 * JAX-RS runtime discover this mapper.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.service.exception.PeerConfigApplyException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class PeerConfigApplyExceptionMapper extends AbstractExceptionMapper<PeerConfigApplyException> {

  @Override
  public int getCode(PeerConfigApplyException e) {
    // Always 503 Service Unavailable, whatever the exception holds.
    return Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
  }
}
