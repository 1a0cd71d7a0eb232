/*
 * Wraps Spring Security's X.509 client-certificate authentication filter. Requests the matcher
 * accepts go straight down the chain, and the parent class authenticates all other requests. On
 * success, the user service records the session user and client address inside a SpringUtils
 * bind/unbind pair, and failure markers are cleared from any existing session. On failure, the
 * reason is logged and a marker is stored in the session. Both setters are marked required, so the
 * matcher and the user service must be injected before requests arrive.
 */
package com.lanvovel.nf2sl.web.filter;

import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.util.SpringUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.x509.X509AuthenticationFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class X509Filter extends X509AuthenticationFilter {
	
	/**
	 * Session key for the X.509 failure marker. It is set on failure and removed on success or by
	 * clearX509AuthenticationAttributes.
	 */
	public static final String X509_EXCEPTION = "SPRING_SECURITY_X509_EXCEPTION";
	
	private IUserService userService;
	private RequestMatcher requiresAuthenticationRequestMatcher;
	
	@Required
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}
	
	@Required
	public void setRequiresAuthenticationRequestMatcher(
			RequestMatcher requestMatcher) {
		this.requiresAuthenticationRequestMatcher = requestMatcher;
	}
	
	/*
	 * Requests matched by the matcher bypass X509 authentication.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if ( !requiresAuthenticationRequestMatcher.matches((HttpServletRequest) request) ) {
			super.doFilter(request, response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}
	
	@Override
	protected void successfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, Authentication authResult) throws ServletException, IOException {
		super.successfulAuthentication(request, response, authResult);
		// SpringUtils.bind runs before the user service call, and unbind sits in finally so it
		// runs even if updateSessionUser throws.
		SpringUtils.bind(request);
		try {
			userService.updateSessionUser(authResult, request.getRemoteAddr());
		} finally {
			SpringUtils.unbind(request);
		}
		// getSession(false) avoids creating a session only to clear attributes. Spring Security's
		// last-exception key is cleared as well.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(X509_EXCEPTION);
			session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		}
	}
	
	@Override
	protected void unsuccessfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, AuthenticationException failed) throws ServletException, IOException {
		super.unsuccessfulAuthentication(request, response, failed);
		// Double quotes become single quotes so the message cannot close the quoted msg field in
		// the log line. For example, bad "CN" is logged as bad 'CN', and a null message is logged
		// as empty.
		String msg = failed.getMessage() != null ?
				failed.getMessage().replace('"', '\'') : "";
		logger.warn(String.format("X509 authentication failed: client_ip=%s msg=\"%s\"",
				request.getRemoteAddr(), msg));
		// getSession() creates a session if needed so the failure marker is available to later
		// requests. The generic last-exception key is removed so only the X.509 marker records
		// this failure.
		HttpSession session = request.getSession();
		if (session != null) {
			session.setAttribute(X509_EXCEPTION, "X509 authentication failed");
			session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		}
	}
	
	/**
	 * Clears the {@link #X509_EXCEPTION} attribute from the session
	 * of the supplied request, if a session exists.
	 */
	public static void clearX509AuthenticationAttributes(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(X509_EXCEPTION);
		}
	}
	
}
