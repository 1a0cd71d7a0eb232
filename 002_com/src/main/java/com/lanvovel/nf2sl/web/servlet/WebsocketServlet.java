package com.lanvovel.nf2sl.web.servlet;

import com.lanvovel.nf2sl.web.context.AtmosphereUUIDHolder;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Atmosphere servlet that publishes its framework through {@link AsyncUtils}
 * and tracks a request id for the duration of each request.
 */
public class WebsocketServlet extends AtmosphereServlet{

    private static final long serialVersionUID = -3422487029353261743L;

    @Override
    public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
        // Runs after super.init so that AsyncUtils receives the framework this servlet has just
        // set up. Until then, the AsyncUtils lookups return null.
        AsyncUtils.setFramework(framework());
    }
    
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                                                                            IOException {
        // The id is set before the try and removed in finally. This keeps a pooled thread from
        // carrying it into a later request, even when service throws.
        AtmosphereUUIDHolder.setTrackingId(req);
        try {
            // Mark the request as supporting asynchronous processing
            req.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);

            super.service(req, resp);
        } finally {
            AtmosphereUUIDHolder.removeTrackingId();
        }
    }

}
