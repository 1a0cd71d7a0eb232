/*
 * Before the standard URL-based failure handling runs, turns error details that an OAuth2 provider
 * returned as request parameters into the exception message. If neither error nor
 * error_description is non-empty, the original exception passes through unchanged.
 */
package com.lanvovel.nf2sl.service.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class Oauth2AuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {

        //For some OAuth2 providers errors could be specified inside parameters
        String err = request.getParameter("error");
        String descr = request.getParameter("error_description");
        if (StringUtils.isNotEmpty(err) || StringUtils.isNotEmpty(descr)) {
            logger.info(String.format("Okta login failed: error=%s descr=\"%s\"", err, descr));

            // A non-blank error_description takes precedence over error.
            String msg = StringUtils.isNotBlank(descr) ? descr : err;

            // Reached when both parameters hold only whitespace. The message then comes from the
            // exception's OAuth2Error, description before error code, and without such an error
            // the exception is left as it was.
            if (StringUtils.isBlank(msg)) {
                if (exception instanceof OAuth2AuthenticationException oauthExc) {
                    if (oauthExc.getError() != null) {
                        msg = StringUtils.isNotBlank(oauthExc.getError().getDescription()) ? oauthExc.getError().getDescription() : oauthExc.getError().getErrorCode();
                        exception = new OAuth2Exception(msg, exception);
                    }
                }
            } else {
                // The provider's text becomes the message, and the original exception is kept as
                // the cause.
                exception = new OAuth2Exception(msg, exception);
            }
        }

        super.onAuthenticationFailure(request, response, exception);
    }
}
