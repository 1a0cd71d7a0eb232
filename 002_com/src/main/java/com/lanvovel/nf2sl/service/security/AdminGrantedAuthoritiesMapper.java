/*
 * Replaces the authorities of each user passed through this mapper with a fixed admin role.
 */
package com.lanvovel.nf2sl.service.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;

public class AdminGrantedAuthoritiesMapper implements GrantedAuthoritiesMapper {

	public Collection<? extends GrantedAuthority> mapAuthorities(
			Collection<? extends GrantedAuthority> authorities) {
		// The input is ignored, so even an empty or null collection still yields ROLE_ADMIN.
		return List.of(new SimpleGrantedAuthority("ROLE_ADMIN"));
	}

}
