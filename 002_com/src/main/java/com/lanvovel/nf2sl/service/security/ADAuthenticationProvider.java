/*
 * Authenticates username and password logins against the configured Active Directory servers, with
 * connection handling inherited from ADService. authenticate checks the credentials, then walks
 * each server and each of its provider URLs, asking loginUser until one succeeds. Returning null
 * instead of failing leaves the request to other providers when AD is off, the user is a built-in
 * local one, or no server accepts the login. getUserDN and getSearchStr supply the server-specific
 * strings with the user name and domain filled in.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.security.userdetails.ADUserDetails;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

public class ADAuthenticationProvider 
		extends ADService<Authentication> implements AuthenticationProvider{

	public static final String USER_PLACEHOLDER = "${userName}";
	public static final String DOMAIN_PLACEHOLDER = "${domain}";

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		List<ADServer> adServers = userService.getADServersCached();
		if (CollectionUtils.isEmpty(adServers)){
			log.debug("Active Directory integration disabled");
			return null;//give a chance to another providers to authenticate
		}
		
		String userName = authentication.getName();
		String password = authentication.getCredentials() != null ? 
				authentication.getCredentials().toString() : null;
		
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)){
			throw new BadCredentialsException("Empty credentials");
		}

		if (userName.length() > 256){
			throw new BadCredentialsException("Username too long");
		}
		
		if (password.length() > 256){
			throw new BadCredentialsException("Password too long");
		}
		
		// These two names are never sent to AD, so they can only be checked by another provider.
		if ("admin".equals(userName) ||
				"updater".equals(userName)){//built-in local users
			return null;//give a chance to another providers to authenticate
		}

		for (ADServer svr : adServers){
			ADList urlList = getProviders(svr);
			if (urlList == null){
				continue;//try the next AD Server/connection
			}
			// BadCredentialsException must be caught before its parent AuthenticationException: a
			// rejected password ends the whole attempt, while other authentication errors move on
			// to the next server.
			try {
				String providerUrl;
				while ((providerUrl = urlList.nextProviderUrl()) != null){
					if (loginUser(svr, providerUrl, authentication, password)){
						return createSuccessAuthentication(userName, authentication);
					}
				}
			} catch (BadCredentialsException ex){
				return null;
			} catch (AuthenticationException ex){
				//user not found at this AD Server - try the next one
			}
		}
		return null;
	}
	
	private Authentication createSuccessAuthentication(String principal, 
			Authentication authentication) {
		UserDetails details = new ADUserDetails(principal, 
				authentication.getCredentials().toString());
		// The three-argument constructor marks the token as authenticated, with authorities taken
		// from the AD user details; the original request details are copied over.
		UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(
				details, authentication.getCredentials(), details.getAuthorities());
		result.setDetails(authentication.getDetails());
		return result;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Only UsernamePasswordAuthenticationToken and its subclasses are handed to authenticate.
		return (UsernamePasswordAuthenticationToken.class
				.isAssignableFrom(authentication));
	}
	
	@Override
	protected String getUserDN(ADServer svr, Authentication auth) {
		return replace(svr.getUserDN(), auth.getName(), svr.getDomain());
	}
	
	@Override
	protected String getSearchStr(ADServer svr, Authentication auth) {
		// Unlike the DN, the name is escaped here because it is placed inside an LDAP search
		// filter.
		return replace(svr.getSearchFilter(), escapeFilterValue(auth.getName()), svr.getDomain());
	}

	private static String replace(String str, String userName, String domain){
		// A leading (skipValidation) marker is stripped before the placeholders are filled in.
		str = StringUtils.removeStart(str, "(skipValidation)");
		str = StringUtils.replace(str, USER_PLACEHOLDER, userName);
		return StringUtils.replace(str, DOMAIN_PLACEHOLDER, domain);
	}

	// escapes LDAP search filter special characters in a user supplied value
	private static String escapeFilterValue(String value){
		if (value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Each listed character becomes a backslash plus its two-digit hex code, e.g. a*b becomes
		// a\2ab; other characters pass through unchanged.
		for (char c : value.toCharArray()){
			switch (c){
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
