/*
 * Logs each access-denied event that has an existing session, with client address, login name,
 * method and URI, then leaves the response to Spring Security's default handler.
 */
package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.entity.IUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;

public class AccessDeniedLogHandler extends AccessDeniedHandlerImpl {
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Passing false avoids creating a session just for logging, so requests without one are
        // not logged at all.
        HttpSession session = request.getSession(false);
        if(session != null) {
            IUser user = (IUser)session.getAttribute(UserAccessFilter.USER_ATTR);
            // A session with no user attribute, such as before login, is logged as user NA.
            String userName = user != null? user.getLoginName() : "NA";
            logger.info(String.format("Access denied: client_ip=%s user=%s %s %s", request.getRemoteAddr(), userName,
                    request.getMethod(), request.getRequestURI()));
        }
        // Runs whether or not the event was logged.
        super.handle(request, response, accessDeniedException);
    }
}
