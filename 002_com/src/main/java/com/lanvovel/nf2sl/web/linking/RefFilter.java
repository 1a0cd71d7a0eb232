/*
 * Jersey response filter that passes each non-null, non-streaming response entity, with the
 * current request's UriInfo, to an IdentityObjectsRefProcessor.
 */
package com.lanvovel.nf2sl.web.linking;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

public class RefFilter implements ContainerResponseFilter {

  @Context
  UriInfo uriInfo;

  @Override
  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    Object entity = response.getEntity();
    // StreamingOutput entities are skipped because they are written as a stream, not held as an
    // object to walk.
    if ((entity != null) && !(entity instanceof StreamingOutput)) {
      // A new processor is built for every response, keyed on the entity's runtime class.
      IdentityObjectsRefProcessor linkProcessor =
          new IdentityObjectsRefProcessor<>(entity.getClass());
      linkProcessor.processLinks(entity, uriInfo);
    }
    // The same response is returned unchanged.
    return response;
  }
}
