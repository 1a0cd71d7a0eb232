/*
 * Wraps a Spring Security User for a username and password, granting exactly one authority built
 * from the given role string.
 */
package com.lanvovel.nf2sl.service.security.userdetails;

import java.util.Collections;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class SimpleUserDetails extends User {

    public SimpleUserDetails(String username,  String password, String role) {
        super(username, password, Collections.singletonList(new SimpleGrantedAuthority(role)));
    }
}
