/*
 * Lets a non-GET request suppress its response body through the _content query parameter. When the
 * parameter is present and BooleanParam.toBoolean reads it as false, the entity is dropped and a
 * 200 status becomes 204 No Content.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.web.param.BooleanParam;

import java.io.IOException;

import javax.annotation.Priority;
import javax.inject.Singleton;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Singleton
@Priority(Priorities.USER)
public class ContentResponseFilter implements ContainerResponseFilter {

    private static final String CONTENT_PARAM = "_content";

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // GET responses always pass through unchanged, whatever _content says.
        if (!HttpMethod.GET.equals(requestContext.getMethod())) {
            Object entity = responseContext.getEntity();
            if (entity != null) {
                String content = requestContext.getUriInfo().getQueryParameters().getFirst(CONTENT_PARAM);
                // A missing parameter keeps the body. A status other than 200, such as 201, keeps
                // its code but loses the body.
                boolean hasContent = content == null || BooleanParam.toBoolean(content);
                if (!hasContent) {
                    responseContext.setEntity(null);
                    if (responseContext.getStatus() == Response.Status.OK.getStatusCode()) {
                        responseContext.setStatusInfo(Response.Status.NO_CONTENT);
                    }
                }
            }
        }
    }
}
