/*
 * Serializable contract for a user account: identity, password with salt, role, modification date,
 * start-page and EULA flags, and update methods that take another IUser or Spring Security
 * UserDetails.
 */
package com.lanvovel.nf2sl.service.entity;

import java.io.Serializable;
import java.util.Date;

import org.springframework.security.core.userdetails.UserDetails;

public interface IUser extends Serializable {

    long getId();

    void setId(long id);

    String getLoginName();

    String getPassword();

    String getSalt();

    String getRole();

    Date getModifiedDate();

    boolean isShowStartPage();

    void setShowStartPage(boolean showStartPage);

    boolean isInternal();

    boolean isEulaAgreed();

    void setEulaAgreed(boolean eulaAgreed);

    @Deprecated
    void update(IUser user);

    void update(UserDetails userDetails);

    void securedUpdate(IUser user);

}
