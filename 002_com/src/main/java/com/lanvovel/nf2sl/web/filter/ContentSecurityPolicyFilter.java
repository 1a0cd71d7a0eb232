/*
 * Adds a Content-Security-Policy header to every HTTP response, then passes the request down the
 * chain. The policy is the directives init parameter if one is set, or the built-in default. When
 * the policy contains %s, each request's host is formatted into it, which lets the default policy
 * allow WebSocket connections back to the same host.
 */
package com.lanvovel.nf2sl.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ContentSecurityPolicyFilter implements Filter {
    private static final String DEFAULT_DIRECTIVES = "default-src 'self';connect-src 'self' wss://%s;object-src 'none';media-src 'none';" +
            "script-src 'self' 'unsafe-inline';style-src 'self' 'unsafe-inline';base-uri 'self';form-action 'self';frame-ancestors 'none'";

    private String directives = DEFAULT_DIRECTIVES;
    /**
     * Decides per request whether String.format is applied; the default policy has one %s, so it
     * starts as true.
     */
    private boolean substituteHost = true;

    public void init(FilterConfig filterConfig) throws ServletException {
        String directives = filterConfig.getInitParameter("directives");
        if(StringUtils.isNotEmpty(directives)) {
            this.directives = directives;
            // Checked once here, so a fixed custom policy is sent verbatim with no formatting per
            // request.
            this.substituteHost = directives.contains("%s");
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Only HTTP responses can carry the header; others pass through unchanged.
        if(response instanceof HttpServletResponse) {
            String csp;
            if(this.substituteHost) {
                String host = getHost((HttpServletRequest)request);
                csp = String.format(this.directives, host);
            } else {
                csp = this.directives;
            }
            ((HttpServletResponse)response).setHeader("Content-Security-Policy", csp);
        }
        chain.doFilter(request, response);
    }

    private static String getHost(HttpServletRequest request) {
        String host = request.getHeader("host");
        return StringUtils.isNotEmpty(host)? host : request.getServerName() + ":" + request.getServerPort();
    }

    public void destroy() {

    }
}
