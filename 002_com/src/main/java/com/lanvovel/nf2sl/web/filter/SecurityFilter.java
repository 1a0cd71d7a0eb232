/*
 * Delegates every request to the springSecurityFilterChain bean from the web application context.
 * The delegate is cached in a volatile field guarded by monitor. Init fills the field if the
 * context already exists and registers a context-refresh listener that clears it. On the next
 * request, doFilter looks the bean up again, so a refreshed context's filter chain is used.
 */
package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.SpringUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SecurityFilter implements Filter {
    private static final Log log = LogFactory.getLog(SecurityFilter.class);
    /**
     * Null means the delegate is not yet resolved or was cleared by a context refresh.
     */
    private volatile Filter springSecurityFilter;
    private final Object monitor = new Object();

    public synchronized void init(FilterConfig filterConfig) throws ServletException {
        synchronized(this.monitor) {
            ServletContext servletContext = filterConfig.getServletContext();
            if(WebApplicationContextUtils.findWebApplicationContext(servletContext) != null) {
                this.springSecurityFilter = this.findSpringSecurityFilter(servletContext);
            }
            // Clearing the field under the same lock as doFilter means a refresh cannot interleave
            // with a lookup in progress.
            SpringUtils.addSpringContextRefreshListener("securityFilter", (ctx) -> {
                log.debug("Context refreshed, reset security filter");
                synchronized(this.monitor) {
                    this.springSecurityFilter = null;
                }
            });
            log.debug("Initialized");
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The volatile read keeps the common path lock-free; the second read under the lock stops
        // two threads from both looking up the bean.
        Filter filterToUse = this.springSecurityFilter;
        if (filterToUse == null) {
            synchronized (this.monitor) {
                filterToUse = this.springSecurityFilter;
                if(filterToUse == null) {
                    filterToUse = this.findSpringSecurityFilter(request.getServletContext());
                }
                this.springSecurityFilter = filterToUse;
            }
        }
        filterToUse.doFilter(request, response, chain);
    }

    public void destroy() {
        log.debug("Destroyed");
    }

    private Filter findSpringSecurityFilter(ServletContext servletContext) {
        ApplicationContext appCtx = WebApplicationContextUtils.findWebApplicationContext(servletContext);
        if(appCtx == null) {
            log.fatal("WebApplicationContext not found");
            // When the context still does not exist at request time, this exception ends the
            // request instead of letting it reach the chain unfiltered.
            throw new NfiException("WebApplicationContext not found");
        } else {
            log.debug("Set security filter");
            return (Filter)appCtx.getBean("springSecurityFilterChain", Filter.class);
        }
    }
}
