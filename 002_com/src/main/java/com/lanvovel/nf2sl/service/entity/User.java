package com.lanvovel.nf2sl.service.entity;

import java.util.Date;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An application user (table USER); also the session-scoped current user. Internal users sign in
 * with a stored password, external ones (AD, X.509, OIDC) are recorded at their first login.
 */
public class User implements IUser {

    private static final long serialVersionUID = 1L;

    private long id;
    private String loginName;
    private String password;
    private String salt;
    private String role;
    private Date modifiedDate;
    private boolean showStartPage = true;
    private boolean internal = true;
    private boolean eulaAgreed;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Null while the built-in default password is in use.
     */
    @Override
    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public boolean isShowStartPage() {
        return showStartPage;
    }

    @Override
    public void setShowStartPage(boolean showStartPage) {
        this.showStartPage = showStartPage;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @Override
    public boolean isEulaAgreed() {
        return eulaAgreed;
    }

    @Override
    public void setEulaAgreed(boolean eulaAgreed) {
        this.eulaAgreed = eulaAgreed;
    }

    /**
     * Copies everything, the password and salt included.
     */
    @Deprecated
    @Override
    public void update(IUser user) {
        securedUpdate(user);
        password = user.getPassword();
        salt = user.getSalt();
    }

    /**
     * Takes over an externally authenticated user: the name and the first authority as role. Such
     * a user is not internal; the provider's credentials are not kept.
     */
    @Override
    public void update(UserDetails userDetails) {
        loginName = userDetails.getUsername();
        role = userDetails.getAuthorities().stream().findFirst()
                .map(GrantedAuthority::getAuthority).orElse(null);
        internal = false;
    }

    /**
     * Copies everything except the password and salt.
     */
    @Override
    public void securedUpdate(IUser user) {
        id = user.getId();
        loginName = user.getLoginName();
        role = user.getRole();
        modifiedDate = user.getModifiedDate();
        showStartPage = user.isShowStartPage();
        internal = user.isInternal();
        eulaAgreed = user.isEulaAgreed();
    }

    @Override
    public String toString() {
        return loginName + " (id=" + id + ", role=" + role + ")";
    }
}
