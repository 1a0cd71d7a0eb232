package org.glassfish.jersey.linking;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.linking.contributing.ResourceLinkContributionContext;
import org.glassfish.jersey.linking.mapping.ResourceMappingContext;

/**
 * Fills the declared links of each response entity through {@link NfiFieldProcessor}. Runs at the
 * default priority, so before XmlResponseFilter wraps the entity. Responses that matched no
 * resource (errors raised before matching) and streamed bodies are left alone.
 */
class NfiResponseLinkFilter implements ContainerResponseFilter {

    @Context
    private UriInfo uriInfo;

    @Context
    private ResourceMappingContext rmc;

    @Context
    private ResourceLinkContributionContext rlcc;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Object entity = response.getEntity();
        if (entity != null && !(entity instanceof StreamingOutput) && !uriInfo.getMatchedResources().isEmpty()) {
            new NfiFieldProcessor(entity.getClass()).processLinks(entity, uriInfo, rmc, rlcc);
        }
    }
}
