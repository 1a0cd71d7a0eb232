/*
 * Servlet filter that guards requests by the user stored in the HTTP session and tags log lines
 * with the user name. It first strips the context path. The internal central API path skips the
 * session checks and takes its name from the Spring Security context. Every other request needs an
 * existing, unexpired session holding a user with a non-zero id and a login name; the filter then
 * records the access time unless the refresh header says otherwise, and checks updater WebSocket
 * subscriptions through the updater service. Both branches put userName into the log4j
 * ThreadContext before the chain and remove it afterwards.
 */
package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.web.servlet.HttpSessionCollector;
import com.lanvovel.nf2sl.web.util.ElementUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Used for user session checking
 */
public class UserAccessFilter implements Filter {
    private static final Log log = LogFactory.getLog(UserAccessFilter.class);

    /**
     * A request sent with this header set to true leaves nfi_last_access_msec unchanged.
     */
    private static final String X_NFI_REFRESH_HEADER = "x-nfi-refresh";

    /**
     * Name of the session attribute where Spring stores the session-scoped target of the "user"
     * bean; doFilter reads the user from it.
     */
    public static final String USER_ATTR = ScopedProxyUtils.getTargetBeanName("user");

    private IUpdaterService updaterService;

    @Required
    public void setUpdaterService(IUpdaterService updaterService) {
        this.updaterService = updaterService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // NOP
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String uri = request.getRequestURI();
        String ctx = request.getContextPath();
        // For example, context "/app" and URI "/app/nfirapi/central/internal/ping" give path
        // "/nfirapi/central/internal/ping"; with an empty context the URI is used unchanged.
        String path = (ctx != null && !ctx.isEmpty() && uri.startsWith(ctx))
                ? uri.substring(ctx.length())
                : uri;

        // Internal central API: skip the session checks, but put the authenticated user name into the log context
        if (path.startsWith("/nfirapi/central/internal")) {
            // No name is put when there is no security context, no authentication, or no name.
            Authentication auth = SecurityContextHolder.getContext() != null ? SecurityContextHolder.getContext().getAuthentication() : null;
            if (auth != null && auth.getName() != null) {
                ThreadContext.put("userName", auth.getName());
            }
            try {
                chain.doFilter(req, res);
            } finally {
                // Removed in finally because servlet threads are reused; without this, the next
                // request on the same thread would log under this name. edfnId is cleared as well.
                ThreadContext.remove("userName");
                ThreadContext.remove("edfnId");
            }
            return;
        }

        // All other requests need a valid user session
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new AccessDeniedException("Invalid session"); // throw the exception to prevent OK response
        }

        IUser user = (IUser) session.getAttribute(USER_ATTR);

        if (user == null || user.getId() == 0L || user.getLoginName() == null) {
            // When an X.509 failure is recorded in the session, the session is kept, so that
            // attribute survives; otherwise the session is invalidated.
            if (session.getAttribute("SPRING_SECURITY_X509_EXCEPTION") == null) {
                log.debug("Session is not valid: invalidate session, client_ip=" + req.getRemoteAddr());
                session.invalidate();
            } else {
                log.debug("Session is not valid: x509 user not authenticated, client_ip=" + req.getRemoteAddr());
            }
            throw new AccessDeniedException("Session timeout or not valid"); // throw the exception to prevent OK response
        }

        if (log.isTraceEnabled()) {
            log.trace("Check session user: user_id=" + user.getLoginName() + " client_ip=" + req.getRemoteAddr());
        }

        // A non-positive max inactive interval means the session never expires, so both the
        // timeout check and the access recording are skipped.
        if (session.getMaxInactiveInterval() > 0) {
            int secsBeforeExp = HttpSessionCollector.getSecondsBeforeExpiration(session);
            // Negative remaining seconds means the session has expired; it is invalidated before
            // the request is rejected.
            if (secsBeforeExp < 0) {
                log.debug("Session timeout: client_ip=" + req.getRemoteAddr());
                session.invalidate();
                throw new AccessDeniedException("Session timeout"); // throw the exception to prevent OK response
            }

            String refresh = request.getHeader(X_NFI_REFRESH_HEADER);
            // A missing header parses as false, so ordinary requests store the current time in
            // milliseconds; only a case-insensitive "true" skips it.
            if (!Boolean.parseBoolean(refresh)) {
                session.setAttribute("nfi_last_access_msec", System.currentTimeMillis());
            }
        }

        // Only WebSocket upgrade requests from users with ROLE_UPDATER are checked here; all other
        // requests go straight on.
        if ("WebSocket".equalsIgnoreCase(request.getHeader("Upgrade")) &&
                "ROLE_UPDATER".equals(user.getRole())) {
            verifyUpdaterSubscription(request);
        }

        ThreadContext.put("userName", user.getLoginName());
        try {
            chain.doFilter(req, res);
        } finally {
            ThreadContext.remove("userName");
            ThreadContext.remove("edfnId");
        }
    }

    @Override
    public void destroy() {
        // NOP
    }

    private void verifyUpdaterSubscription(HttpServletRequest request) {
        // The updater UID is whatever follows "/subscribe/updaters/" in the URI, so
        // ".../subscribe/updaters/u1" gives "u1"; it is empty when that segment is absent.
        String updaterUID = StringUtils.substringAfter(request.getRequestURI(), "/subscribe/updaters/");
        Updater updater = ElementUtils.getUpdaterFromRequest(request, updaterUID);

        // If this throws, doFilter exits before userName is put into the ThreadContext and before
        // the chain runs.
        updaterService.verifyUpdaterHost(updater, false);
    }
}
