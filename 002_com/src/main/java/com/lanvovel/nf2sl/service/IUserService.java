/*
 * Declares the user service that Spring Security calls through UserDetailsService to load
 * accounts. It also updates users, handles password resets, issues and looks up access tokens, and
 * reads and saves AD and Okta settings. Implementations receive a DAO, a client registration
 * repository, a password encoder, a token encryptor, a password file and a log service through
 * setters marked @Required, so the container must inject them. Transaction settings are declared
 * on each method here.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.service.entity.ADAccount;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.entity.AccessToken;
import com.lanvovel.nf2sl.service.entity.OktaConfig;
import com.lanvovel.nf2sl.service.entity.User;
import com.lanvovel.nf2sl.service.security.IConfigurableClientRegistrationRepository;
import com.lanvovel.nf2sl.service.security.IPasswordPolicy;
import com.lanvovel.nf2sl.service.security.TokenEncryptor;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

public interface IUserService extends IUserAware, UserDetailsService {

    @Required
    void setUserDao(IUserDao userDao);

    @Required
    void setClientRegistrationRepository(IConfigurableClientRegistrationRepository clientRegistrationRepository);

    @Required
    void setPasswordEncoder(PasswordEncoder passwordEncoder);

    @Required
    void setTokenEncryptor(TokenEncryptor tokenEncryptor);

    void setPwdPolicy(IPasswordPolicy pwdPolicy);

    @Required
    public void setPasswordFile(String passwordFile);

    @Required
    public void setLogService(IApplicationLogService logService);

    /**
     * Follows the UserDetailsService contract of throwing UsernameNotFoundException when no user
     * matches, and runs in a read-only transaction.
     */
    @Transactional(readOnly = true)
    UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException;

    @Transactional(readOnly = false)
    void updateSessionUser(Authentication authentication, String username);

    /**
     * rollbackFor = Throwable.class rolls back on checked exceptions as well, not only on the
     * unchecked ones Spring rolls back for by default.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void updateUser(User user, String updatedUsername);

    @Transactional(readOnly = true)
    boolean isFirstAppEnter();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void checkPasswordResetRequirement(boolean invalidatePassword);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void resetPassword(String username);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    AccessToken generateUserToken(String username);

    /**
     * The lookup runs read-only, and rollbackFor only matters if it throws a checked exception.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    AccessToken getAccessToken(String token);

    @Transactional(readOnly = true)
    List<ADServer> getADServersCached();

    @Transactional(readOnly = true)
    List<ADAccount> getADAccountsCached();

    @Transactional(readOnly = true)
    ADConfig getADConfig();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void saveOrUpdateADConfig(ADConfig adConfig);

    @Transactional(readOnly = true)
    OktaConfig getOktaConfig();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void saveOrUpdateOktaConfig(OktaConfig oktaConfig);

    @Transactional(readOnly = true)
    void configureSSO();

    boolean isOktaEnabled();

}
