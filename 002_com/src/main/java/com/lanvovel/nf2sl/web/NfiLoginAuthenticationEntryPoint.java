/*
 * Decides where an unauthenticated request is sent and how it is told. When the injected client
 * registration repository holds the fixed registration id, the login target is that registration's
 * OAuth2 authorization path; otherwise it is the configured login form URL. The constructor
 * replaces the parent's redirect strategy with Http440Strategy. The URL that
 * determineUrlToUseForThisRequest picks therefore reaches the client either as an ordinary
 * redirect or, for AJAX calls, as a 440 error that carries the URL in its Location header.
 */
package com.lanvovel.nf2sl.web;

import com.lanvovel.nf2sl.service.security.IConfigurableClientRegistrationRepository;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.UrlUtils;

public class NfiLoginAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {
    private static final Log log = LogFactory.getLog(NfiLoginAuthenticationEntryPoint.class);

    private final IConfigurableClientRegistrationRepository registrationRepo;

    public NfiLoginAuthenticationEntryPoint(String loginFormUrl, IConfigurableClientRegistrationRepository registrationRepo) {
        super(loginFormUrl);

        this.registrationRepo = registrationRepo;

        // A failure here is only logged. The parent's default redirect strategy then stays in
        // place, and construction still succeeds.
        try {
            setFieldValue("redirectStrategy", new Http440Strategy());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * @link org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint#determineUrlToUseForThisRequest
     */
    @Override
    protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) {
        // The lookup is repeated on every call, so the chosen target follows whatever the
        // repository holds at that moment.
        if (registrationRepo.findByRegistrationId("okta") != null) {
            return "/oauth2/authorization/okta";
        }

        return super.determineUrlToUseForThisRequest(request, response, exception);
    }

    /*
     Sets a private field of LoginUrlAuthenticationEntryPoint via reflection; used to replace its
     redirectStrategy so that AJAX requests get a 440 status code (Session Timeout) instead of a login redirect.
     */
    protected void setFieldValue(String fieldName, Object value) throws Exception {
        Field field = LoginUrlAuthenticationEntryPoint.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(this, value);
    }

    private static class Http440Strategy implements RedirectStrategy {

        @Override
        public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
            // A relative target gets the context path put in front of it: context /app and url
            // /login give /app/login. An absolute URL passes through unchanged.
            String redirectUrl = calculateRedirectUrl(request.getContextPath(), url);
            redirectUrl = response.encodeRedirectURL(redirectUrl);

            // Only requests carrying this exact header value get the error status; all other
            // requests get a normal redirect.
            if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
                response.setHeader("Location", redirectUrl);
                response.sendError(440, "Session has expired");
            } else {
                response.sendRedirect(redirectUrl);
            }
        }

        private String calculateRedirectUrl(String contextPath, String url) {
            return UrlUtils.isAbsoluteUrl(url) ? url : contextPath + url;
        }
    }

}
