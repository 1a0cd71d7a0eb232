/*
 * A Spring Security user for a certificate login, with an empty password, all account flags true,
 * and only the admin role from SecurityConst as its authority.
 */
package com.lanvovel.nf2sl.service.security.userdetails;

import com.lanvovel.nf2sl.service.security.SecurityConst;

import java.util.Collections;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class X509UserDetails extends User {
    public X509UserDetails(String username) {
        super(username, "", true, true, true, true,
            Collections.singleton(new SimpleGrantedAuthority(SecurityConst.ADMIN_ROLE)));
    }
}
