package com.lanvovel.nf2sl.service.security.userdetails;

import com.lanvovel.nf2sl.service.security.SecurityConst;

import java.util.Collections;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user authenticated by an Active Directory server. Every such user is granted ADMIN_ROLE.
 */
public class ADUserDetails extends User {

    public ADUserDetails(String username, String password) {
        super(username, password, Collections.singleton(new SimpleGrantedAuthority(SecurityConst.ADMIN_ROLE)));
    }
}
