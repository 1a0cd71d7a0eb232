/*
 * Decides for each HTTP request that carries an Origin header whether it is cross-origin, then
 * either lets it through (echoing the origin in Access-Control-Allow-Origin) or answers 403
 * without calling the rest of the chain. init fills three sets from comma-separated init
 * parameters, and doFilter only reads them afterwards, so init must complete first. doFilter hands
 * HTTP requests to process, which leaves responses that already carry the allow-origin header
 * untouched, adds Vary: Origin, asks isCorsRequest and checks the configured origins.
 * isCorsRequest compares scheme, host and port, treating ws/wss like http/https and filling in
 * default ports.
 */
package com.lanvovel.nf2sl.web.filter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.util.ObjectUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CorsFilter implements Filter {
	/**
	 * Init-parameter names; each value is split on PARAMS_SEPARATOR into one of the sets below.
	 */
	private static final String SEC_FETCH_SITE_PARAM = "sec.fetch.site.allowed";
	private static final String SEC_FETCH_MODE_PARAM = "sec.fetch.mode.rejected";
	private static final String CORS_ALLOWED_ORIGINS_PARAM = "cors.allowed.origins";
	private static final String HTTP_HEADER_SEC_FETCH_SITE = "Sec-Fetch-Site";
	private static final String HTTP_HEADER_SEC_FETCH_MODE = "Sec-Fetch-Mode";
	private static final char PARAMS_SEPARATOR = ',';
	/**
	 * Accepted Sec-Fetch-Site values; init puts "none" and "same-origin" here when the parameter
	 * is absent or empty.
	 */
	private final Set<String> secFetchSites = new HashSet<>();
	/**
	 * Stays empty unless configured, and then the Sec-Fetch rule in isCorsRequest never marks a
	 * request as cross-origin.
	 */
	private final Set<String> secFetchModeRejected = new HashSet<>();
	/**
	 * Compared by exact string against the Origin header; if empty, every request judged
	 * cross-origin is rejected.
	 */
	private final Set<String> allowedOrigins = new HashSet<>();
	
	private static final Log log = LogFactory.getLog(CorsFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String secFetchSite = filterConfig.getInitParameter(SEC_FETCH_SITE_PARAM);
		if (StringUtils.isNotEmpty(secFetchSite)) {
			// split drops empty tokens but does not trim, so "none, same-origin" stores "
			// same-origin" with its leading space, which no header value will match.
			secFetchSites.addAll(Arrays.asList(StringUtils.split(secFetchSite, PARAMS_SEPARATOR)));
		}
		else {
			secFetchSites.add("none");
			secFetchSites.add("same-origin");
		}

		String secFetchMode = filterConfig.getInitParameter(SEC_FETCH_MODE_PARAM);
		if (StringUtils.isNotEmpty(secFetchMode)) {
			secFetchModeRejected.addAll(Arrays.asList(StringUtils.split(secFetchMode, PARAMS_SEPARATOR)));
		}
		
		String corsAllowedOrigins = filterConfig.getInitParameter(CORS_ALLOWED_ORIGINS_PARAM);
		if (StringUtils.isNotEmpty(corsAllowedOrigins)) {
			allowedOrigins.addAll(Arrays.asList(StringUtils.split(corsAllowedOrigins, PARAMS_SEPARATOR)));
		}		
		// Logs the raw parameters, so a null here means the defaults above were used for the site
		// set.
		log.info(SEC_FETCH_SITE_PARAM + ": " + secFetchSite);
		log.info(SEC_FETCH_MODE_PARAM + ": " + secFetchMode);
		log.info(CORS_ALLOWED_ORIGINS_PARAM + ": " + corsAllowedOrigins);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP requests skip all checks and go straight down the chain.
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			if (!process((HttpServletRequest) request, (HttpServletResponse) response)) {
				return; // response has been already sent to the client
			}
		}
		chain.doFilter(request, response);
	}	

	@Override
	public void destroy() {
	}
	
	/**
	 * Returns true when the chain should continue and false once a 403 has been written.
	 */
	private boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String accessOriginHeader = "Access-Control-Allow-Origin";
		
		// check whether "Access-Control-Allow-Origin" header is already set by an application or another filter 
		if (response.getHeader(accessOriginHeader) != null) {
			log.trace("Response contains " + accessOriginHeader + " header");
			return true;
		}
		
		// response varies based on the value of Origin request header
		Collection<String> varyHeaders = response.getHeaders(HttpHeaders.VARY);
		// Vary is added even when there is no Origin header, so caches keep responses to different
		// origins apart; the check matches only a whole header value equal to Origin.
		if (!varyHeaders.contains(HttpHeaders.ORIGIN)) {
			response.addHeader(HttpHeaders.VARY, HttpHeaders.ORIGIN);
		}
		
		if (isCorsRequest(request, response)) {
			String origin = request.getHeader(HttpHeaders.ORIGIN);
			// origin cannot be null here, because isCorsRequest returns false when the header is
			// missing.
			if (this.allowedOrigins.contains(origin)) {
				addAccessControlAllowOrigin(response, origin);
				return true;
			}
			else {
				if (log.isDebugEnabled()) {
					log.debug("CORS rejected: " + request.getMethod() + " " +
							"request=" + request.getRequestURL() + " " +
							"Origin=" + origin + " " +
							"User-Agent=" + request.getHeader(HttpHeaders.USER_AGENT) + " " +
							HTTP_HEADER_SEC_FETCH_SITE + "=" + request.getHeader(HTTP_HEADER_SEC_FETCH_SITE) + " " + 
							HTTP_HEADER_SEC_FETCH_MODE + "=" + request.getHeader(HTTP_HEADER_SEC_FETCH_MODE));
				}
				// Wrapped in Spring's adapter so rejectRequest can set the status and write the
				// body through one interface.
				rejectRequest(new ServletServerHttpResponse(response));
				return false;				
			}
		}
		
		return true;
	}

    // check whether the request is a cross-origin request 
    private boolean isCorsRequest(HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader(HttpHeaders.ORIGIN);
		if (origin == null) {
			return false; // "Origin" header is absent (not a CORS request)
		}
				
		// validate Sec-Fetch-Site header
		String secFetchSite = request.getHeader(HTTP_HEADER_SEC_FETCH_SITE);
		// Example: with "no-cors" configured as rejected, Sec-Fetch-Site "cross-site" plus
		// Sec-Fetch-Mode "no-cors" returns true without comparing hosts. A missing header skips
		// the rule.
		if (StringUtils.isNotEmpty(secFetchSite) && !this.secFetchSites.contains(secFetchSite)) {
			// check Sec-Fetch-Mode header
			String secFetchMode = request.getHeader(HTTP_HEADER_SEC_FETCH_MODE);
			if (StringUtils.isNotEmpty(secFetchMode) && this.secFetchModeRejected.contains(secFetchMode)) {
				return true; // reject
			}			
		}
		
		UriComponents originUrl = UriComponentsBuilder.fromOriginHeader(origin).build();		
		String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        
        if (ObjectUtils.nullSafeEquals(host, originUrl.getHost()) && 
        		getPort(scheme, port) == getPort(originUrl.getScheme(), originUrl.getPort())) {
            if (ObjectUtils.nullSafeEquals(scheme, originUrl.getScheme())) {
                return false; // same origin
            }
            else if ((isHttps(scheme) && isHttps(originUrl.getScheme())) ||
                    (isHttp(scheme) && isHttp(originUrl.getScheme()))) {
            	addAccessControlAllowOrigin(response, origin);
                return false; // from HTTP to WS or from HTTPS to WSS
            }
            
            // accept GET requests from EDFN clients, which are using "wAsync/" user-agent
            String agent = request.getHeader(HttpHeaders.USER_AGENT);
            if (HttpMethod.GET.matches(request.getMethod()) && 
            		StringUtils.startsWith(agent, "wAsync/") && 
            		isHttp(originUrl.getScheme())) {
                if (log.isDebugEnabled()) {
					log.debug("Accept EDFN request: origin=" + origin + " user-agent=" + agent);            	
                }
            	addAccessControlAllowOrigin(response, origin);
                return false; // from HTTP to WS
            }
            
            // Example: an http origin calling an https endpoint on the same host and port.
            return true; // different scheme 
        }
		else {
			return true; // different host or port
		}
	}
    
	/**
	 * -1 means the port was not given; only the known scheme families get a default, and any other
	 * scheme keeps -1.
	 */
	private static int getPort(@Nullable String scheme, int port) {
		if (port == -1) {
			if (isHttps(scheme)) {
				port = 443;
			}
			else if (isHttp(scheme)) {
				port = 80;
			}
		}
		return port;
	}
	
	private static boolean isHttp(@Nullable String scheme) {
		return ("http".equals(scheme) || "ws".equals(scheme));
	}

	private static boolean isHttps(@Nullable String scheme) {
		return ("https".equals(scheme) || "wss".equals(scheme));
	}
	
	private static void addAccessControlAllowOrigin(HttpServletResponse response, String origin) {
		response.setHeader("Access-Control-Allow-Origin", origin);
	}
	
	/**
	 * The status, body and flush commit the response, which is why process returns false and
	 * doFilter stops the chain.
	 */
	private static void rejectRequest(ServerHttpResponse response) throws IOException {
		byte[] msg = "CORS is disabled".getBytes(StandardCharsets.UTF_8);
		response.setStatusCode(HttpStatus.FORBIDDEN);
		response.getBody().write(msg);
		response.flush();
	}

}
