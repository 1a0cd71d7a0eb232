/*
 * Authenticates the single node name nfo_central with a shared token. authenticate checks the
 * request, loads that node's configuration through the injected configuration DAO, decrypts the
 * stored token using the node's tokenHash, and compares the result with the presented credentials.
 * Any other name yields null, so other providers can handle it. Every rejection is a
 * BadCredentialsException. setConfigDao must be called before the first authentication.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Authenticates the nfo_central node by comparing the presented token with the token
 * stored (encrypted) in the NFO node configuration.
 */
public class NfoCentralTokenAuthenticationProvider implements AuthenticationProvider {

    private static final Log log = LogFactory.getLog(NfoCentralTokenAuthenticationProvider.class);

    /**
     * Not null-checked here, so it must be injected before authenticate runs.
     */
    private IConfigurationDao configDao;

    public void setConfigDao(IConfigurationDao configDao) {
        this.configDao = configDao;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (authentication == null) {
            return null;
        }

        String username = authentication.getName();
        // Returning null instead of throwing tells Spring's ProviderManager that this provider
        // does not handle the name, so another configured provider can try it.
        if (!"nfo_central".equals(username)) {
            return null;
        }

        // Used only in debug log lines; it stays null when the details are not web request
        // details.
        String remoteAddr = null;
        Object details = authentication.getDetails();
        if (details instanceof WebAuthenticationDetails) {
            remoteAddr = ((WebAuthenticationDetails) details).getRemoteAddress();
        }

        Object creds = authentication.getCredentials();
        // Null credentials become null and are rejected below, along with empty or whitespace-only
        // tokens.
        String presentedToken = creds == null ? null : Objects.toString(creds, null);
        if (StringUtils.isBlank(presentedToken)) {
            throw new BadCredentialsException("Empty token");
        }

        NfoNodeDto node = configDao.getNfoNode("nfo_central");
        if (node == null) {
            throw new BadCredentialsException("NFO node configuration not found");
        }

        // A null mode is treated like STANDALONE, so token login needs an explicitly configured
        // non-standalone mode.
        if (node.getMode() == null || node.getMode() == NfoNodeMode.STANDALONE) {
            throw new BadCredentialsException("Token login is disabled in STANDALONE mode");
        }

        // tokenHash is what PasswordEncryptor is built with and token is the value it decrypts, so
        // both must be present before decryption is tried.
        if (StringUtils.isBlank(node.getTokenHash())) {
            throw new BadCredentialsException("Token is not configured");
        }

        if (StringUtils.isBlank(node.getToken())) {
            throw new BadCredentialsException("Token is not configured");
        }

        try {
            String storedToken = new PasswordEncryptor(node.getTokenHash()).decrypt(node.getToken());
            if (!presentedToken.equals(storedToken)) {
                throw new BadCredentialsException("Bad credentials");
            }
            if (log.isDebugEnabled()) {
                log.debug("NFO central token auth success: remote: " + remoteAddr + ", mode: " + node.getMode());
            }
        } catch (BadCredentialsException e) {
            throw e;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Token decryption failed for " + "nfo_central" +
                        ": remote: " + remoteAddr + ", err: " + e);
            }
            throw new BadCredentialsException("Bad credentials");
        }

        // The three-argument constructor gives an authenticated token, with the fixed principal
        // name, no credentials kept, and the single role ROLE_NFO_CENTRAL.
        return new UsernamePasswordAuthenticationToken(
                "nfo_central",
                null,
                AuthorityUtils.createAuthorityList("ROLE_NFO_CENTRAL"));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts UsernamePasswordAuthenticationToken and its subclasses; the manager skips this
        // provider for any other type.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
