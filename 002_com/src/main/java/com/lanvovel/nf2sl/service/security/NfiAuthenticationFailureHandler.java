/*
 * Extends Spring Security's URL-based failure handler. After the parent class has handled a failed
 * login, it logs the attempt with the submitted user name, client address and message. It then
 * keeps the user name for the login page and clears X509 authentication attributes through
 * X509Filter.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.web.filter.X509Filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class NfiAuthenticationFailureHandler
        extends SimpleUrlAuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
            HttpServletResponse response, AuthenticationException exception)
            throws IOException, ServletException {
        // The parent class does its forward or redirect first, and the logging and attribute work
        // below then runs on the same request.
        super.onAuthenticationFailure(request, response, exception);
        String userName = request.getParameter("j_username");
        // Double quotes become single quotes so the quoted msg field in the log line stays
        // delimited, and a null message logs as empty.
        String msg = exception.getMessage() != null ? 
                exception.getMessage().replace('"', '\'') : "";
        logger.info(String.format("Login failed: user_id=%s client_ip=%s msg=\"%s\"", 
                userName, request.getRemoteAddr(), msg));
        saveUserName(request, userName);
        X509Filter.clearX509AuthenticationAttributes(request);
    }

    private void saveUserName(HttpServletRequest request, String userName) {
        // With forwarding, the name only has to live on the request; with a redirect it goes into
        // the session, which is created only if one exists or creation is allowed.
        if (isUseForward()) {
            request.setAttribute("SPRING_SECURITY_LAST_USERNAME", userName);
        } else {
            HttpSession session = request.getSession(false);
            if (session != null || isAllowSessionCreation()) {
                request.getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", userName);
            }
        }
    }
}
