/*
 * Extends Atmosphere's MeteorServlet so that every request runs with a tracking id taken from the
 * request and is flagged for Tomcat async support, and so that PATCH requests are handled the same
 * way as POST. After the parent init, it publishes the Atmosphere framework to AsyncUtils for use
 * elsewhere.
 */
package com.lanvovel.nf2sl.web.servlet;

import com.lanvovel.nf2sl.web.context.AtmosphereUUIDHolder;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.cpr.MeteorServlet;

public class AsyncMeteorServlet extends MeteorServlet {

    private static final long serialVersionUID = 8740001514130561469L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Must follow super.init, which sets up the framework that framework() returns.
        AsyncUtils.setFramework(framework());
    }

    /**
     * PATCH has no handler of its own here, so it reuses the POST handling unchanged.
     */
    public void doPatch(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        doPost(req, res);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The id is cleared in the finally block on every exit, including exceptions, so it never
        // outlives this request.
        AtmosphereUUIDHolder.setTrackingId(req);
        try {
            // Tomcat reads this attribute to allow async processing on the request.
            req.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);

            if ("PATCH".equals(req.getMethod())) {
                doPatch(req, resp);
            } else {
                super.service(req, resp);
            }
        } finally {
            AtmosphereUUIDHolder.removeTrackingId();
        }
    }
}
