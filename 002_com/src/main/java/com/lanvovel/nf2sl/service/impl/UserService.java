/*
 * Handles user accounts and sign-in settings for Spring Security. Internal users are loaded with a
 * fixed one-second delay. The signed-in principal (password, AD, X509 or OIDC) is recorded into
 * the inherited user field, and password changes, start-page and EULA flags and access tokens go
 * through the DAO. AD server and service-account settings are validated, normalised, encrypted
 * with a key kept by the DAO, diffed into audit log entries, saved, and cached as decrypted lists
 * under adConfigMonitor. Okta OAuth2 settings are stored the same way and registered in the client
 * registration repository. The adminDisabled flag blocks the "admin" login only while another
 * login method exists.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.OAuth2ConfigDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.entity.ADAccount;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.entity.AccessToken;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.OktaConfig;
import com.lanvovel.nf2sl.service.entity.User;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.security.CryptoUtils;
import com.lanvovel.nf2sl.service.security.IConfigurableClientRegistrationRepository;
import com.lanvovel.nf2sl.service.security.IPasswordPolicy;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.security.TokenEncryptor;
import com.lanvovel.nf2sl.service.security.userdetails.ADUserDetails;
import com.lanvovel.nf2sl.service.security.userdetails.SimpleUserDetails;
import com.lanvovel.nf2sl.service.security.userdetails.X509UserDetails;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.PathUtils;
import com.lanvovel.nf2sl.service.util.ValidationUtils;
import com.lanvovel.nf2sl.service.util.ldap.LdapValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class UserService extends UserAwareService implements IUserService {
    private static final Log log = LogFactory.getLog(UserService.class);
    /**
     * Single data source for users, the EULA flag, token hashes, AD and OAuth2 settings and the
     * encryption key used for stored secrets.
     */
    private IUserDao userDao;
    /**
     * Besides holding the Okta registration, its isEmpty() counts as "another login method"
     * whenever adminDisabled is derived or cleared.
     */
    private IConfigurableClientRegistrationRepository oauthRepository; // OAuth2
    /**
     * Encodes new passwords and checks old ones; its output also feeds the random line written to
     * the password file.
     */
    private PasswordEncoder pwdEncoder;
    /**
     * Used instead of pwdEncoder for access tokens, so the stored value can be turned back into
     * the token by getAccessToken.
     */
    private TokenEncryptor tokenEncryptor;
    /**
     * Optional; when null, password changes skip policy checks and only the character rule
     * applies.
     */
    private IPasswordPolicy pwdPolicy;
    private IApplicationLogService logService;
    /**
     * Path of the admin password file: if it is missing at startup checks, the admin password is
     * reset, and it is rewritten with a fresh random line whenever the admin password is stored.
     */
    private String passwordFile;

    /**
     * Checked on every login attempt for the name "admin". It starts false, so admin can log in
     * until an AD configuration is cached. It is recomputed by cacheADConfig and forced false by
     * an admin reset or by disabling Okta when no other method remains.
     */
    private final AtomicBoolean adminDisabled = new AtomicBoolean(false);
    /**
     * Null until the first cached read or config save; cacheADConfig always replaces it with a new
     * list (a copy or an empty list), never edits it in place.
     */
    private volatile List<ADServer> adServers;
    /**
     * Same lifecycle as adServers; holds accounts whose passwords have already been decrypted.
     */
    private volatile List<ADAccount> adAccounts;
    /**
     * Serialises AD and Okta config reads and saves, cache fills and key creation, so that only
     * one encryption key is ever generated and stored. Java monitors are reentrant, so the nested
     * calls below that lock it again do not block.
     */
    private final Object adConfigMonitor = new Object();

    @Override
    public void setUserDao(IUserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public void setClientRegistrationRepository(IConfigurableClientRegistrationRepository repository) {// OAuth2
        oauthRepository = repository;
    }

    @Override
    public void setPasswordEncoder(PasswordEncoder pwdEncoder) {
        this.pwdEncoder = pwdEncoder;
    }

    @Override
    public void setTokenEncryptor(TokenEncryptor tokenEncryptor) {
        this.tokenEncryptor = tokenEncryptor;
    }

    @Override
    public void setPwdPolicy(IPasswordPolicy pwdPolicy) {
        this.pwdPolicy = pwdPolicy;
    }

    @Override
    public void setPasswordFile(String passwordFile) {
        this.passwordFile = passwordFile;
    }

    @Override
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }

    /**
     * Password-login lookup: only internal users with a stored password are returned, with the
     * stored value converted by getPassword into the encoded form pwdEncoder compares against.
     */
    @Override
    public UserDetails loadUserByUsername(String userName) throws UsernameNotFoundException, DataAccessException {
        // Over-long names are rejected before the disabled check and before any database access.
        if (userName.length() > 256) {
            throw new BadCredentialsException("User name too long: " + userName);
        }
        // Runs before the lookup, so a disabled "admin" fails immediately and without the delay.
        checkAccountDisabled(userName);
        IUser dbUser = userDao.getUser(userName);

        // 1 second delay against brute-force login attempts
        try {
            // The delay runs after the lookup and before the not-found check, so found and unknown
            // names wait the same time.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.warn("Unexpected sleep interruption", e);
        }
        // A row that is not internal, or has no password, is reported exactly like a missing row.
        if (dbUser == null || !dbUser.isInternal() || dbUser.getPassword() == null) {
            throw new UsernameNotFoundException("User not found: " + userName);
        }
        String password = getPassword(dbUser);
        return new SimpleUserDetails(dbUser.getLoginName(), password, dbUser.getRole());
    }

    /**
     * Update user details information from the authenticated spring security context.
     * The authentication information was already filled into
     * spring security context by one of the AuthenticationProvider.
     *
     * @param auth the authenticated spring security context
     * @param remoteAddr the remote client request address
     */
    @Override
    public void updateSessionUser(Authentication auth, String remoteAddr) {
        // UserDetails principals come from the password, AD or X509 providers. OidcUser principals
        // come from the OAuth2 login. Anything else is rejected.
        if (auth.getPrincipal() instanceof UserDetails) {
            UserDetails details = (UserDetails) auth.getPrincipal();
            if (details.getUsername().length() > 256) {
                throw new AuthenticationServiceException("User name too long");
            }

            // SimpleUserDetails, the type loadUserByUsername returns, marks an internal account.
            // The disabled check is repeated, and the session user is refreshed from the database
            // row.
            if (auth.getPrincipal() instanceof SimpleUserDetails) {
                checkAccountDisabled(details.getUsername());
                IUser dto = userDao.getUser(details.getUsername());
                if (dto == null) {
                    throw new UsernameNotFoundException("User not found: " + details.getUsername());
                }
                user.securedUpdate(dto);
                log.info("User login: user_id=" + dto + " client_ip=" + remoteAddr);
            } else {
                // AD and X509 principals are recorded as external users, creating a row on first
                // login; any other UserDetails type is refused.
                String authType;
                if (auth.getPrincipal() instanceof ADUserDetails) {
                    authType = "AD";
                } else if (auth.getPrincipal() instanceof X509UserDetails) {
                    authType = "X509";
                } else {
                    throw new UsernameNotFoundException("Invalid authentication type: " +
                            auth.getPrincipal().getClass().getName());
                }
                saveExternalUser(details, remoteAddr, authType);
            }
        } else if (auth.getPrincipal() instanceof OidcUser) {
            OidcUser oidcUser = (OidcUser) auth.getPrincipal();
            // Name fallback order is email, then full name, then subject; the first non-empty one
            // wins.
            String name = oidcUser.getEmail();
            if (StringUtils.isEmpty(name)) {
                name = oidcUser.getFullName();
                if (StringUtils.isEmpty(name)) {
                    name = oidcUser.getSubject();
                }
            }
            if (StringUtils.isEmpty(name)) {
                throw new AuthenticationServiceException("Unknown username");
            }
            // Keeps the 256-character limit used elsewhere: a 300-character email becomes its
            // first 253 characters followed by "...".
            name = StringUtils.abbreviate(name, 256);
            // Every OIDC user gets ROLE_ADMIN and an empty password in the session.
            UserDetails details = new SimpleUserDetails(name, StringUtils.EMPTY, "ROLE_ADMIN");
            saveExternalUser(details, remoteAddr, "OAuth2/OIDC");
        } else {
            throw new UsernameNotFoundException("Unexpected user details");
        }
        // The EULA flag is read without any user argument, so every login path gets the same
        // stored value.
        user.setEulaAgreed(userDao.wasEulaAgreed());
    }

    /**
     * The comparison ignores case, so "Admin" and "ADMIN" are blocked too while the flag is set.
     */
    private void checkAccountDisabled(String userName) {
        if (adminDisabled.get() && "admin".equalsIgnoreCase(userName)) {
            throw new DisabledException("Account disabled");
        }
    }

    /**
     * Copies the provider details into the session user first, since the lookup and
     * createExternalUser both read from it. It then takes the id and start-page flag from the
     * stored row, so the later id checks in updateUser match that row.
     */
    private void saveExternalUser(UserDetails details, String remoteAddr, String authType) {
        user.update(details);

        IUser dto = userDao.getUser(user.getLoginName());
        if (dto == null) {
            dto = createExternalUser();
        }
        user.setId(dto.getId());
        user.setShowStartPage(dto.isShowStartPage());

        log.info(String.format("%s User login: user_id=%s client_ip=%s",
                authType, user, remoteAddr));
    }

    /**
     * Builds the first row for an external user from the session user, with id 0 and the current
     * time as modified date. The object passed to the DAO is returned, and saveExternalUser reads
     * its id from it.
     */
    private IUser createExternalUser() {
        User dto = new User();
        dto.securedUpdate(user);
        dto.setId(0);
        dto.setModifiedDate(new Date());

        userDao.updateUser(dto);
        if (log.isDebugEnabled()) {
            log.debug("User " + user + " first enter");
        }
        return dto;
    }

    @Override
    public void updateUser(User user, String oldPassword) {
        // Only the session user's own account may be changed: both id and login name must match
        // the session.
        if (user.getId() != this.user.getId() || !StringUtils.equals(user.getLoginName(), this.user.getLoginName())) {
            throw new IllegalArgumentException("You are trying to update foreign account: " + user);
        }
        // Dispatch order matters. With an empty old password, a start-page change is handled
        // first, then a EULA change. Anything else is treated as a password change. Example: a
        // request with both flags toggled and no old password updates only the start page.
        if (user.isShowStartPage() != this.user.isShowStartPage()
                && StringUtils.isEmpty(oldPassword)) {
            updateShowStartPageFlag(user);
        } else if (user.isEulaAgreed() != this.user.isEulaAgreed()
                && StringUtils.isEmpty(oldPassword)) {
            updateEulaFlag(user);
        } else {
            // Whether the account is internal is taken from the session user, not from the request
            // object.
            if (!this.user.isInternal()) {
                throw new IllegalArgumentException("External user password can't be updated");
            }
            if (StringUtils.isEmpty(user.getPassword())) {
                throw new IllegalArgumentException("User password can't be empty");
            }
            // \p{Graph} in Java is ASCII-only by default: "pass word" fails on the space, and a
            // non-ASCII letter such as "ä" fails as well.
            if (!user.getPassword().matches("\\p{Graph}+")) {
                throw new IllegalArgumentException(
                        "The following characters are allowed in your password: a-z, A-Z, 0-9, and common punctuation characters.");
            }
            if (pwdPolicy != null) {
                pwdPolicy.validate(user.getPassword());
            }

            // The stored row is reloaded so the old password is checked against the database
            // value, not anything sent by the client.
            User dto = userDao.getUser(user.getLoginName());
            if (dto == null) {
                throw new IllegalArgumentException("User not found: " + user.getLoginName());
            }
            // getPassword is needed so rows with a separate salt still compare in the encoder's
            // expected format.
            if (!pwdEncoder.matches(oldPassword, getPassword(dto))) {
                throw new BadCredentialsException("Invalid old password");
            }

            log.info("Change internal user password: " + user);
            // A non-null modified date marks the password as user-chosen, which resetAdminPassword
            // relies on.
            dto.setModifiedDate(new Date());
            dto.setPassword(user.getPassword());
            updateUserPassword(dto);
            dto.setEulaAgreed(this.user.isEulaAgreed());
            this.user.securedUpdate(dto);
        }
    }

    /**
     * Changes only the start-page flag on the stored row, saves it, then mirrors the value into
     * the session; an unknown login name fails without touching the session.
     */
    private void updateShowStartPageFlag(User user) {
        User dto = userDao.getUser(user.getLoginName());
        if (dto != null) {
            dto.setShowStartPage(user.isShowStartPage());
            log.info("Update show start page: " + dto.getLoginName());
            userDao.updateUser(dto);
            this.user.setShowStartPage(user.isShowStartPage());
        } else {
            throw new IllegalArgumentException("User not found and can't be updated: " + user.getLoginName());
        }
    }

    /**
     * The EULA flag is written through a DAO call that takes no user, then mirrored into the
     * session user.
     */
    private void updateEulaFlag(User user) {
        if (user.isEulaAgreed()) {
            log.info("EULA agreed");
        } else {
            log.info("EULA disagreed");
        }
        userDao.setEulaAgreed(user.isEulaAgreed());
        this.user.setEulaAgreed(user.isEulaAgreed());
    }

    /**
     * Admin password changes also rewrite the password file; the file holds a fresh random hash
     * line, not the new password.
     */
    private void updateUserPassword(User user) {
        updateUserPassword(pwdEncoder, user);
        if ("admin".equals(user.getLoginName())) {
            savePasswordFile(new File(passwordFile));
        }
    }

    /**
     * Overload that takes the encoder so tokens can be stored with tokenEncryptor. It replaces the
     * plaintext in the passed object, so callers hold the encoded value afterwards. It never
     * writes the password file.
     */
    private void updateUserPassword(PasswordEncoder encoder, User user) {
        String password = encoder.encode(user.getPassword());
        user.setSalt(null); // nullify old salt while updating password
        user.setPassword(password);
        userDao.updateUser(user);
    }

    @Override
    public boolean isFirstAppEnter() {
        return userDao.isFirstAppEnter();
    }

    @Override
    public void checkPasswordResetRequirement(boolean firstStart) {
        // A reset is triggered when the path is not a regular file (missing, or a directory) or on
        // first start.
        File pwdFile = new File(passwordFile);
        if (!pwdFile.isFile() || firstStart) {
            resetAdminPassword();
        }
    }

    @Override
    public void resetPassword(String loginName) {
        // The caller must be an internal ROLE_ADMIN session user. Otherwise the request is only
        // logged as a warning and returns without an error.
        if (!"ROLE_ADMIN".equals(getUser().getRole()) || !getUser().isInternal()) {
            log.warn(getUser().getLoginName() +
                    " user doesn't have rights to reset password for " + loginName);
            return;
        }
        User user = userDao.getUser(loginName);
        if (user == null) {
            throw new EntityNotFoundException("User not found: " + loginName);
        }
        if (!user.isInternal()) {
            throw new IllegalArgumentException("External user password can't be updated");
        }
        // null modified date marks the default password
        user.setModifiedDate(null);
        // reset password to hardcoded "changeme"
        user.setPassword("changeme");
        // store reset password without password policy
        updateUserPassword(user);
        // Because this goes through the one-argument updateUserPassword, resetting "admin" here
        // also rewrites the password file.
        log.info("Password reset for " + loginName);
    }

    /**
     * Cases: no admin row creates one. A row with a null modified date is left alone unless
     * NativeUtils.AWS_INSTANCE_ID is set, in which case it is reset silently. Any other row is
     * reset and audit-logged. Admin login is re-enabled in all reset cases.
     */
    private void resetAdminPassword() {
        User user = userDao.getUser("admin");
        boolean logReset = true;
        if (user == null) {
            log.info("Creating new admin user...");
            user = new User();
            user.setLoginName("admin");
            user.setRole("ROLE_ADMIN");
        } else if (user.getModifiedDate() == null) {
            if (NativeUtils.AWS_INSTANCE_ID == null) {
                // default password is still set, nothing to reset
                log.debug("Password reset unnecessary, default password is used");
                return;
            } else {
                logReset = false;
            }
        }

        // null modified date marks the default password
        user.setModifiedDate(null);
        // on AWS instances the default password is the instance id
        String password = NativeUtils.AWS_INSTANCE_ID != null ? NativeUtils.AWS_INSTANCE_ID
                : "changeme";
        user.setPassword(password);
        // force re-enable admin account
        if (userDao.isAdminAccountDisabled()) {
            userDao.disableAdminAccount(false);
            adminDisabled.set(false);
        }
        // store reset password without password policy
        updateUserPassword(user);
        if (logReset) {
            logService.saveCtrlLogRollbackSupport(LogLevel.INFO, "admin.account.reset");
        } else {
            log.debug("Change default password to default aws password");
        }
    }

    /**
     * Failures are logged and never thrown, so password changes succeed even when the file cannot
     * be written.
     */
    private void savePasswordFile(File pwdFile) {
        try {
            try {
                // If the path has no parent, getParentFile returns null; the resulting exception
                // is caught by the broad catch below and the write is still attempted.
                File dir = pwdFile.getParentFile();
                if (!dir.isDirectory()) {
                    log.debug("Creating password file directory...");
                    IOUtils.createDirectories(dir, log);
                }
            } catch (Exception e) {
                log.warn("Password file directories create failed", e);
            }
            // Overwrites any existing file content with a single line.
            OutputStream out = new FileOutputStream(pwdFile);
            try {
                org.apache.commons.io.IOUtils.write(getRandomPasswordString(), out, StandardCharsets.UTF_8);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    log.warn(e.getMessage(), e);
                }
            }
            // Owner-only read/write is applied after the content is written.
            PathUtils.setOwnerRW(pwdFile.toPath(), log);
        } catch (IOException e) {
            log.warn("Password file save failed", e);
        } catch (SecurityException e) {
            log.warn("Password file permission change failed", e);
        }
    }

    /**
     * A random 10-character alphanumeric value is encoded and then discarded; only the hash is
     * kept. If the encoding is "{id}hash", the line becomes "admin:hash". If the encoding has no
     * "}", substringAfter yields an empty string, giving "admin:".
     */
    private String getRandomPasswordString() {
        String randomPassword = pwdEncoder.encode(RandomStringUtils.secure().nextAlphanumeric(10));
        return "admin:" + StringUtils.substringAfter(randomPassword, "}");
    }

    /**
     * An empty or null salt means the stored value is already fully encoded. Otherwise the parts
     * are combined, for example salt "ab" and password "cd" give "{SHA-256}{ab}cd".
     */
    private static String getPassword(IUser userInfo) {
        return StringUtils.isEmpty(userInfo.getSalt()) ?
                userInfo.getPassword() : // password already hashed in database
                "{SHA-256}{" + userInfo.getSalt() + "}" + userInfo.getPassword(); // salted password
    }

    @Override
    public AccessToken generateUserToken(String loginName) {
        // Only the role is checked here, not whether the caller is internal as resetPassword
        // requires.
        if (!"ROLE_ADMIN".equals(getUser().getRole())) {
            throw new NfiException("Access denied");
        }
        if ("admin".equals(loginName)) {
            throw new IllegalArgumentException("Token generation not supported for the user " +
                    loginName);
        }
        User dto = userDao.getUser(loginName);
        if (dto == null) {
            throw new IllegalArgumentException(loginName + " user not found");
        }
        if (!dto.isInternal()) {
            throw new IllegalArgumentException("Token generation not supported for the external user " +
                    loginName);
        }

        // generate token and save its hash
        String token = getRandomToken();
        // The hash is stored separately and returned with the plain token; only the hash and the
        // encrypted token stay in the database.
        String hash = CryptoUtils.hash(token);
        userDao.saveTokenHash(dto.getLoginName(), hash);

        // store the encrypted token as user password
        dto.setModifiedDate(new Date());
        dto.setPassword(token);
        // The account's stored password is replaced by the encrypted token, so the previous
        // password is no longer kept in its row.
        updateUserPassword(tokenEncryptor, dto);

        logService.saveCtrlLogRollbackSupport(LogLevel.INFO,
                "admin.account.token", loginName);
        return new AccessToken(loginName, token, hash);
    }

    @Override
    public AccessToken getAccessToken(String loginName) {
        // Unlike generateUserToken, asking for "admin" is refused as access denied rather than as
        // an invalid argument.
        if (!"ROLE_ADMIN".equals(getUser().getRole()) || "admin".equals(loginName)) {
            throw new NfiException("Access denied");
        }
        User dto = userDao.getUser(loginName);
        if (dto == null) {
            throw new IllegalArgumentException(loginName + " user not found");
        }
        if (!dto.isInternal()) {
            throw new IllegalArgumentException("External user doesn't have token: " + loginName);
        }
        // read token hash and decrypt token stored as password
        String hash = userDao.getTokenHash(loginName);
        // Decryption uses the same tokenEncryptor that generateUserToken used to store the token.
        String token = tokenEncryptor.decryptPassword(dto.getPassword());
        return new AccessToken(loginName, token, hash);
    }

    private String getRandomToken() {
        // 64 characters from A-Z, a-z and 0-9, from a secure random source.
        return RandomStringUtils.secure().nextAlphanumeric(64);
    }

    @Override
    public List<ADServer> getADServersCached() {
        synchronized (adConfigMonitor) {
            if (adServers == null) {
                cacheADConfig(getADConfig(), null);
            }
            return adServers;
        }
    }

    @Override
    public List<ADAccount> getADAccountsCached() {
        synchronized (adConfigMonitor) {
            if (adAccounts == null) {
                cacheADConfig(getADConfig(), null);
            }
            return adAccounts;
        }
    }

    /**
     * Always reads the database, never the cached lists.
     */
    @Override
    public ADConfig getADConfig() {
        synchronized (adConfigMonitor) {
            // get database configuration
            return userDao.getADConfig();
        }
    }

    /**
     * Steps: validate and normalise, protect admin disabling, encrypt, diff and audit, save, then
     * cache and notify. A null server or account list in the request means "leave that list
     * unchanged".
     */
    @Override
    public void saveOrUpdateADConfig(ADConfig config) {
        synchronized (adConfigMonitor) {
            // validate before processing
            if (config.getServers() != null) {
                // Validation edits entries in place, filling default user DN, search filter,
                // search base and group attribute before they are encrypted and saved.
                config.getServers().forEach(this::validateADServer);
            }
            if (config.getAccounts() != null) {
                config.getAccounts().forEach(this::validateADAccount);
            }

            // validate and secure account disabling in case of all account types are disabled
            ADConfig confOld = userDao.getADConfig();
            // isEmpty treats a null new list as the old list. If no AD server, no service account
            // and no OAuth registration would remain, the admin account cannot be disabled.
            if (isEmpty(confOld.getServers(), config.getServers())
                    && isEmpty(confOld.getAccounts(), config.getAccounts())
                    && oauthRepository.isEmpty()) {
                // don't allow to disable all accounts including admin
                config.setAdminDisabled(false);
            }

            // encrypt passwords
            PasswordEncryptor encryptor = new PasswordEncryptor(getADConfigKey());
            // The key comes from getADConfigKey, created and stored on first use, and the same key
            // is later used to decrypt for the cache.
            encryptor.encryptAD(config);

            // log all differences between received config and database to create proper audit messages
            compareAndLogADChanges(confOld, config);

            userDao.saveOrUpdateADConfig(config);

            // store in memory only servers and accounts to use in authentication and user service
            if (config.getServers() == null) {
                config.setServers(confOld.getServers());
            }
            if (config.getAccounts() == null) {
                config.setAccounts(confOld.getAccounts());
            }
            // cache config with decrypted service account password
            cacheADConfig(config, encryptor);

            // notify all users about new AD configuration
            logService.sendRefresh("ad.href");
        }
    }

    private boolean isEmpty(Collection<?> colOld, Collection<?> colNew) {
        // Example: a null new list with old [a] gives false; an empty new list gives true whatever
        // the old list held.
        return colNew == null? CollectionUtils.isEmpty(colOld) :
                colNew.isEmpty();
    }

    /**
     * Shared checks and defaults for servers and service accounts. Domain and user group are
     * trimmed, with blank treated as missing. The domain must contain a dot and pass the
     * domain-name check. The port is optional unless SSL is on. The timeout must be 1..600. An
     * explicit address needs a host and a valid port.
     */
    private void validateADCommon(ADServer svr) {
        svr.setDomain(StringUtils.trimToNull(svr.getDomain()));
        svr.setUserGroup(StringUtils.trimToNull(svr.getUserGroup()));
        if (svr.getDomain() == null) {
            throw new IllegalArgumentException("Domain is a required field");
        }
        // Example: "corp" is rejected for lacking a dot before the format check runs.
        if (!svr.getDomain().contains(".") || !ValidationUtils.isValidDomainName(svr.getDomain())) {
            throw new IllegalArgumentException("Wrong domain format, expect something like \"example.com\"");
        }
        if (svr.getUserGroup() == null) {
            throw new IllegalArgumentException("User Group is a required field");
        }
        if (svr.getDefaultPort() != null) {
            if (!InetAddressUtils.isValidPort(svr.getDefaultPort())) {
                throw new IllegalArgumentException("Invalid AD port: " + svr.getDefaultPort());
            }
        }
        if (BooleanUtils.isTrue(svr.getDefaultSsl()) && svr.getDefaultPort() == null) {
            throw new IllegalArgumentException("AD port is a required field " +
                    "when Use SSL is checked, please specify it");
        }
        // Example: 0 and 601 are rejected, 1 and 600 are accepted.
        if (svr.getTimeout() <= 0 || svr.getTimeout() > 600) {
            throw new IllegalArgumentException("Invalid AD timeout: " + svr.getTimeout() +
                    ", expected value between 1 and 600") ;
        }
        if (svr.getAddress() != null) {
            svr.getAddress().setHost(StringUtils.trimToNull(svr.getAddress().getHost()));
            if (svr.getAddress().getHost() == null) {
                throw new IllegalArgumentException("Active Directory host is a required field");
            }
            if (!InetAddressUtils.isValidPort(svr.getAddress().getPort())) {
                throw new IllegalArgumentException("Active Directory invalid port: " +
                        svr.getAddress().getPort());
            }
        }

        // A search base is derived from the domain only when none was given; then an empty group
        // attribute defaults to "memberOf".
        updaterSearchBase(svr);
        if (StringUtils.isEmpty(svr.getGroupAttribute())) {
            svr.setGroupAttribute("memberOf");
        }
    }

    /**
     * After the common checks, an empty user DN or search filter gets a template default. A
     * supplied value must pass LdapValidator.
     */
    private void validateADServer(ADServer svr) {
        validateADCommon(svr);

        // validate filter parameters
        if (StringUtils.isEmpty(svr.getUserDN())) {
            // use default user DN
            svr.setUserDN("${userName}@${domain}");
        } else {
            LdapValidator.validateUserDN(svr.getUserDN());
        }
        if (StringUtils.isEmpty(svr.getSearchFilter())) {
            // use default search filter
            svr.setSearchFilter("(&(objectClass=person)(userPrincipalName=${userName}@${domain}))");
        } else {
            LdapValidator.validate(svr.getSearchFilter());
        }
    }

    /**
     * Service accounts need a DN and a password; an empty search filter gets a template default, a
     * given one must pass LdapValidator.
     */
    private void validateADAccount(ADAccount acc) {
        validateADCommon(acc);

        // validate service account parameters
        if (StringUtils.isEmpty(acc.getUserDN())) {
            throw new IllegalArgumentException("Service account DN is a required field");
        }
        if (StringUtils.isEmpty(acc.getPassword())) {
            throw new IllegalArgumentException("Service account password is a required field");
        }
        // A new account (id 0) has no stored password to keep, so the masked value that means
        // "unchanged" cannot be accepted for it.
        if (acc.getId() == 0 && "**********".equals(acc.getPassword())) {
            throw new IllegalArgumentException(
                    "Invalid service account password, please enter it again");
        }

        // validate filter parameters
        if (StringUtils.isEmpty(acc.getSearchFilter())) {
            // use default search filter
            acc.setSearchFilter("(&(objectClass=person)(userPrincipalName=${UPN}))");
        } else {
            LdapValidator.validate(acc.getSearchFilter());
        }
    }

    /**
     * Writes one audit entry per changed flag (AD enabled, X509 enabled, admin disabled), then
     * diffs servers and accounts with type-specific extra fields.
     */
    private void compareAndLogADChanges(ADConfig confOld, ADConfig configNew) {
        if (confOld.isEnabled() != configNew.isEnabled()) {
            logService.saveCtrlLogRollbackSupport(LogLevel.INFO,
                    configNew.isEnabled() ? "admin.ad.enabled" : "admin.ad.disabled");
        }
        if (confOld.isX509Enabled() != configNew.isX509Enabled()) {
            logService.saveCtrlLogRollbackSupport(LogLevel.INFO,
                    configNew.isX509Enabled() ? "admin.ad.acc.enabled" : "admin.ad.acc.disabled");
        }
        if (confOld.isAdminDisabled() != configNew.isAdminDisabled()) {
            logService.saveCtrlLogRollbackSupport(LogLevel.INFO,
                    configNew.isAdminDisabled() ? "admin.account.disabled" : "admin.account.enabled");
        }
        logADChanges(confOld.getServers(), configNew.getServers(), (buf, svrOld, svrNew) -> {
            if (!StringUtils.equals(svrOld.getUserDN(), svrNew.getUserDN())) {
                buf.append(", user DN: ").append(svrNew.getUserDN());
            }
        }, "admin.ad.add", "admin.ad.edited", "admin.ad.remove");
        // For accounts, a masked password is replaced by the old stored value before saving. Any
        // other differing password is logged only as masked. This applies only to accounts matched
        // to an old entry through the list's indexOf.
        logADChanges(confOld.getAccounts(), configNew.getAccounts(), (buf, svrOld, svrNew) -> {
            if (!StringUtils.equals(svrOld.getUserDN(), svrNew.getUserDN())) {
                buf.append(", service account DN: ").append(svrNew.getUserDN());
            }
            if ("**********".equals(svrNew.getPassword())) {
                // unchanged password
                svrNew.setPassword(svrOld.getPassword()); // set password to save without update
            } else if (!StringUtils.equals(svrOld.getPassword(), svrNew.getPassword())) {
                buf.append(", service account password: ").append("**********");
            }
        }, "admin.ad.acc.add", "admin.ad.acc.edited", "admin.ad.acc.remove");
    }

    /**
     * Hook that lets each list type add its own changed fields to the edit text.
     */
    private interface ADChangesBuilder<E extends ADServer> {
        void append(StringBuilder buf, E svrOld, E svrNew);
    }

    /**
     * Two passes. Old items are matched against the new list by indexOf, which uses the entries'
     * equals, and logged as removed or edited. New items missing from the old list are logged as
     * added.
     */
    private <E extends ADServer> void logADChanges(List<E> listOld, List<E> listNew,
                                                             ADChangesBuilder<E> changesBuilder,
                                                             String addCode, String editCode, String rmCode) {
        if (listNew == null) {
            return; // this means skip updates
        }

        // process items for remove and edit
        for (E svrOld : listOld) {
            // An old item with no match in the new list is logged as removed and not compared
            // further.
            int idx = listNew.indexOf(svrOld);
            if (idx < 0) { // remove old item
                logService.saveCtrlLogRollbackSupport(LogLevel.INFO, rmCode, svrOld);
                continue;
            }
            E svrNew = listNew.get(idx);
            // The search base follows a domain change only if the client left it unchanged and it
            // equalled the old domain's default. Example: domain "a.com" to "b.org" with base
            // "dc=a,dc=com" becomes "dc=b,dc=org".
            if (!StringUtils.equals(svrOld.getDomain(), svrNew.getDomain())) {
                // update search base if domain changed and search base was the default one
                if (StringUtils.equals(svrOld.getSearchBase(), svrNew.getSearchBase()) &&
                        StringUtils.equals(svrOld.getSearchBase(), formatSearchBase(svrOld))) {
                    if (log.isDebugEnabled()) {
                        log.debug("Domain " + svrOld.getDomain() + " is changed to " + svrNew.getDomain() +
                                ". Update search base.");
                    }
                    svrNew.setSearchBase(formatSearchBase(svrNew));
                }
            }
            // edit existing item
            StringBuilder buf = new StringBuilder();
            if (svrOld.getTimeout() != svrNew.getTimeout()) {
                buf.append(", timeout: ").append(svrNew.getTimeout());
            }
            changesBuilder.append(buf, svrOld, svrNew);
            if (!StringUtils.equals(svrOld.getSearchBase(), svrNew.getSearchBase())) {
                buf.append(", search base: ").append(svrNew.getSearchBase());
            }
            if (!StringUtils.equals(svrOld.getSearchFilter(), svrNew.getSearchFilter())) {
                buf.append(", search filter: ").append(svrNew.getSearchFilter());
            }
            if (!StringUtils.equals(svrOld.getGroupAttribute(), svrNew.getGroupAttribute())) {
                buf.append(", group attribute: ").append(svrNew.getGroupAttribute());
            }
            // Any tracked change gives one edit entry, with text starting ", ". Otherwise the
            // toString forms are compared, and a difference is logged as a remove followed by an
            // add.
            if (buf.length() > 0) {
                logService.saveCtrlLogRollbackSupport(LogLevel.INFO, editCode, svrNew, buf);
            } else {
                // other fields changed, log as remove and add
                String sNew = svrNew.toString();
                String sOld = svrOld.toString();
                if (!sNew.equals(sOld)) {
                    logService.saveCtrlLogRollbackSupport(LogLevel.INFO, rmCode, sOld);
                    logService.saveCtrlLogRollbackSupport(LogLevel.INFO, addCode, sNew);
                }
            }
        }

        // process new items
        for (E svr : listNew) {
            if (log.isDebugEnabled()) {
                log.debug(svr.getClass().getSimpleName() + " " + svr + ", timeout=" + svr.getTimeout() +
                        ", userDN=" + svr.getUserDN() + ", searchBase=" + svr.getSearchBase() +
                        ", searchFilter=" + svr.getSearchFilter() + ", groupAttr=" + svr.getGroupAttribute());
            }
            // A new-list entry with a non-zero id that matches no stored entry refers to a row
            // that is no longer in the database, so the save is refused.
            if (!listOld.contains(svr)) {
                if (svr.getId() != 0) {
                    throw new ConcurrentModificationException(
                            "AD server concurrently modified, please refresh the page before save.");
                }
                logService.saveCtrlLogRollbackSupport(LogLevel.INFO, addCode, svr);
            }
        }
    }

    /**
     * Servers are cached only when AD is enabled. Accounts are cached only when X509 is enabled
     * and there is at least one; decryptAD is applied to conf before they are copied.
     * adminDisabled is then recomputed from the new lists.
     */
    private void cacheADConfig(ADConfig conf, PasswordEncryptor encryptor) {
        // store active directories list to memory
        adServers = conf.isEnabled() ?
                new ArrayList<>(conf.getServers()) : Collections.emptyList();

        // store service accounts list in memory
        if (conf.isX509Enabled() && CollectionUtils.isNotEmpty(conf.getAccounts())) {
            if (encryptor == null) {
                // Null when called from the lazy getters; a new encryptor is built from the stored
                // key.
                encryptor = new PasswordEncryptor(getADConfigKey());
            }
            encryptor.decryptAD(conf);
            adAccounts = new ArrayList<>(conf.getAccounts());
        } else {
            adAccounts = Collections.emptyList();
        }

        // admin account is disabled only while another login method is available
        adminDisabled.set(conf.isAdminDisabled() && (
                !adServers.isEmpty() || !adAccounts.isEmpty() || !oauthRepository.isEmpty()));
    }

    /**
     * Keeps a non-empty search base as given; only an empty one is derived from the domain.
     */
    private void updaterSearchBase(ADServer svr) {
        if (StringUtils.isNotEmpty(svr.getSearchBase())) {
            return;
        }
        svr.setSearchBase(formatSearchBase(svr));
    }

    private String formatSearchBase(ADServer svr) {
        // Example: "corp.example.com" gives "dc=corp,dc=example,dc=com".
        String[] arr = svr.getDomain().split("\\.");
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append("dc=").append(arr[i]);
        }
        return buf.toString();
    }

    /**
     * The same key encrypts AD service-account passwords and the Okta client secret. It is
     * generated as a random string only when the DAO has none, then stored, so later calls reuse
     * it.
     */
    private String getADConfigKey() {
        synchronized (adConfigMonitor) {
            String key = userDao.getConfigKey();
            if (key == null) {
                key = KeyGenerators.string().generateKey();
                userDao.saveConfigKey(key);
            }
            return key;
        }
    }

    /**
     * Returns the client secret as stored, which saveOrUpdateOktaConfig writes encrypted, or null
     * when no "okta" row exists.
     */
    @Override
    public OktaConfig getOktaConfig() {
        OAuth2ConfigDto dto = userDao.getOAuth2Config("okta");
        if (dto != null) {
            OktaConfig conf = new OktaConfig();
            conf.setEnabled(dto.isEnabled());
            conf.setClientId(dto.getClientId());
            conf.setClientSecret(dto.getClientSecret());
            conf.setIssuerUri(dto.getIssuerUri());
            return conf;
        }
        return null;
    }

    @Override
    public void saveOrUpdateOktaConfig(OktaConfig config) {
        // Held so that key creation and the cached AD list checks below stay consistent with
        // concurrent AD saves.
        synchronized (adConfigMonitor) {
            String pwd = config.getClientSecret();

            OAuth2ConfigDto dto = new OAuth2ConfigDto();

            // An empty secret leaves the stored secret unset; if the config is enabled,
            // configureOkta then logs an error and registers nothing.
            if (StringUtils.isNotEmpty(pwd)) {
                PasswordEncryptor encryptor = new PasswordEncryptor(getADConfigKey());
                // update client secret if it was changed
                if ("**********".equals(pwd)) {
                    // revert not changed client secret
                    OAuth2ConfigDto oldConfig = userDao.getOAuth2Config("okta");
                    // The masked value means "unchanged", which requires an existing row to take
                    // the old encrypted secret from.
                    if (oldConfig == null) {
                        throw new IllegalArgumentException(
                                "Okta SSO configuration is not found, please enter client secret again");
                    }
                    dto.setClientSecret(oldConfig.getClientSecret());
                    // reload decrypted client secret from database
                    pwd = encryptor.decrypt(oldConfig.getClientSecret());
                } else {
                    // A new secret is stored encrypted, while the plain value in pwd is what gets
                    // registered below.
                    dto.setClientSecret(encryptor.encrypt(pwd));
                }
            }

            dto.setRegistrationId("okta");
            dto.setEnabled(config.isEnabled());
            dto.setClientId(config.getClientId());
            dto.setIssuerUri(config.getIssuerUri());
            userDao.saveOrUpdateOAuth2Config(dto);

            // Enabling registers immediately with the plain secret. Disabling removes the
            // registration, and if no AD server, account or OAuth registration remains, admin
            // login is re-enabled in memory and in the database.
            if (config.isEnabled()) {
                configureOkta(config, pwd);
            } else {
                oauthRepository.removeRegistration("okta");
                // The cached getters fill the AD cache first if it is still empty; the monitor is
                // already held and is reentrant.
                if (adminDisabled.get() && getADServersCached().isEmpty() &&
                        getADAccountsCached().isEmpty() && oauthRepository.isEmpty()) {
                    adminDisabled.set(false);
                    userDao.disableAdminAccount(false);
                    // notify all users about new AD configuration
                    logService.sendRefresh("ad.href");
                }
            }

            logService.saveCtrlLogRollbackSupport(LogLevel.INFO,
                    "sso.oauth2.okta.save", config.isEnabled(),
                    config.getClientId(), config.getIssuerUri());

            logService.sendRefresh("sso.oauth2.okta.href");
        }
    }

    @Override
    public void configureSSO() {
        try {
            OktaConfig config = getOktaConfig();
            if (config != null && config.isEnabled()) {
                PasswordEncryptor encryptor = new PasswordEncryptor(getADConfigKey());
                configureOkta(config, encryptor.decrypt(config.getClientSecret()));
            } else {
                log.debug("Okta SSO is disabled");
            }
        } catch (Exception e) {
            log.error("Okta SSO configuration failed", e);
        }
    }

    /**
     * Reflects the live registration, not the stored flag: a saved-enabled config with missing
     * fields still reports false.
     */
    @Override
    public boolean isOktaEnabled() {
        return oauthRepository.findByRegistrationId("okta") != null;
    }

    /**
     * All three values must be non-empty; otherwise only an error is logged, nothing is registered
     * and any existing registration is left as it was.
     */
    private void configureOkta(OktaConfig config, String pwd) {
        if (!StringUtils.isNoneEmpty(config.getClientId(), pwd, config.getIssuerUri())) {
            log.error("Okta SSO configuration failed: some required parameters are missing");
        } else oauthRepository.registerOkta(config.getClientId(), pwd, config.getIssuerUri());
    }
}
