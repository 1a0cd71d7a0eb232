package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.IUserService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

/**
 * Fills the session user from a form or OAuth2 login, as X509Filter does for a certificate login
 * (the request is bound to the thread by RequestContextListener).
 * The NFO Central token login gets no session user: it only calls the internal central API, which
 * UserAccessFilter lets through without one.
 */
public class NfiAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    private IUserService userService;

    @Required
    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {
        if (!AuthorityUtils.authorityListToSet(authentication.getAuthorities()).contains("ROLE_NFO_CENTRAL")) {
            userService.updateSessionUser(authentication, request.getRemoteAddr());
        }
        X509Filter.clearX509AuthenticationAttributes(request);
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
