/*
 * Runs before resource matching, so routing sees the rewritten URI. The text after the last dot of
 * the raw path is looked up in a fixed table. On a hit, the Accept header is replaced and that
 * suffix is cut from the path together with its dot.
 */
package com.lanvovel.nf2sl.web.context;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.annotation.Priority;
import javax.inject.Singleton;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts requests to the REST API like {@code /api/v1/reports/23.xml} or {@code /api/v1/reports/drill.csv} to
 * the requests with url without file extension and with appropriate 'Accept' header.
 */
@Provider
@Singleton
@PreMatching
@Priority(Priorities.HEADER_DECORATOR)
public class AcceptHeaderFilter implements ContainerRequestFilter {

    private static final Map<String, String> typeMapping = Map.of(
            "xml", MediaType.APPLICATION_XML,
            "json", MediaType.APPLICATION_JSON,
            "csv", "text/csv",
            "zip", "application/zip"
    );

    @Override
    public void filter(ContainerRequestContext rc) throws IOException {
        String path = rc.getUriInfo().getRequestUri().getRawPath();
        // A path with no dot yields an empty suffix, and a dot in an earlier segment yields text
        // containing slashes. Neither is in the table, so both leave the request untouched.
        String suffix = StringUtils.substringAfterLast(path, ".");
        String accept = typeMapping.get(suffix);
        if (accept != null) {
            rc.getHeaders().putSingle(HttpHeaders.ACCEPT, accept);

            // The cut removes the suffix length plus one for the dot: /api/v1/reports/23.xml (22
            // characters) minus 4 gives /api/v1/reports/23. Only the path is replaced, so query
            // parameters are kept.
            URI newUri = rc.getUriInfo().getRequestUriBuilder()
                    .replacePath(path.substring(0, path.length() - suffix.length() - 1))
                    .build();
            rc.setRequestUri(newUri);
        }
    }
}
