/*
 * Resolves the user for a pre-authenticated X509 client-certificate token by trying each
 * configured AD account, and each provider URL of that account, in turn. loadUserDetails checks
 * the principal type and sends the updater identity straight to the local user service. For
 * everyone else it rejects expired or not-yet-valid certificates, then calls the inherited
 * loginUser with each account's internal password until one call succeeds. getUserDN and
 * getSearchStr are override hooks for the ADService base; they supply the server's user DN and a
 * search filter whose placeholders are filled with escaped certificate values.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.entity.ADAccount;
import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.security.userdetails.X509UserDetails;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class ADAuthenticationUserDetailsService extends ADService<X509Principal> implements AuthenticationUserDetailsService<PreAuthenticatedAuthenticationToken> {

    /**
     * Placeholders in a server's search filter: RFC822Name is replaced by the principal's email
     * and UPN by its user principal name, each escaped first.
     */
    public static final String RFC822NAME_PLACEHOLDER = "${RFC822Name}";
    public static final String UPN_PLACEHOLDER = "${UPN}";

    @Override
    public UserDetails loadUserDetails(PreAuthenticatedAuthenticationToken token) throws UsernameNotFoundException {

        if (token.getPrincipal() == null) {
            throw new BadCredentialsException("Bad credentials, principal not provided");
        }
        if (!(token.getPrincipal() instanceof X509Principal)) {
            log.debug("Unexpected token principal: " + token.getPrincipal().getClass().getName());
            throw new AuthenticationServiceException("Unexpected token principal");
        }

        X509Principal principal = (X509Principal)token.getPrincipal();

        //for updater with X509 authentication
        if ("updater".equals(principal.getEmail())) {
            // The updater identity is matched on the certificate email and skips the AD accounts
            // and the certificate validity check.
            return userService.loadUserByUsername(principal.getEmail());
        }

        List<ADAccount> adAccounts = userService.getADAccountsCached();
        // With no AD accounts configured, certificate login is treated as switched off and
        // reported as a service error rather than bad credentials.
        if (CollectionUtils.isEmpty(adAccounts)) {
            log.debug("X509 integration disabled");
            throw new AuthenticationServiceException("X509 integration disabled");
        }

        // Runs before any directory lookup, so an expired certificate fails with
        // CredentialsExpiredException without touching AD.
        validateCredentials(token);

        if (principal.getName().length() > 256) {
            throw new BadCredentialsException("Username too long");
        }

        //check principal for each AD server until user will be find
        for (ADAccount acc : adAccounts) {
            // An account without a stored password is written to the control log as an error and
            // skipped; it does not fail the whole login.
            if (acc.getInternalPassword() == null || acc.getInternalPassword().length == 0) {
                logService.saveCtrlLog(LogLevel.ERROR, "ad.svc.acc.password.empty", acc);
                continue;
            }

            ADList urlList = getProviders(acc);
            // An account with no provider list is skipped the same way.
            if (urlList == null) {
                continue;
            }

            String providerUrl;
            try {
                // URLs are tried until loginUser returns true; false moves to the next URL, and
                // null from nextProviderUrl ends this account. An AuthenticationException abandons
                // the account's remaining URLs and moves on to the next account.
                while ((providerUrl = urlList.nextProviderUrl()) != null) {
                    if (loginUser(acc, providerUrl, principal, new String(acc.getInternalPassword()))) {
                        return new X509UserDetails(principal.getName());
                    }
                }
            } catch (AuthenticationException e) {
                //try logon using next AD account
            }
        }

        // Reached when every account was skipped or no URL accepted the principal.
        throw new BadCredentialsException("User not found or can't be validated: " + principal);
    }

    @Override
    protected String getUserDN(ADServer server, X509Principal principal) {
        // The user DN comes straight from the server config; the principal plays no part.
        return server.getUserDN();
    }

    @Override
    protected String getSearchStr(ADServer server, X509Principal principal) {
        return replace(server.getSearchFilter(), principal);
    }

    private static String replace(String text, X509Principal principal) {
        // A leading (skipValidation) marker is stripped so it never reaches the filter; e.g.
        // "(skipValidation)(mail=${RFC822Name})" with email a*b@x becomes "(mail=a\2ab@x)".
        text = StringUtils.removeStart(text, "(skipValidation)");
        text = StringUtils.replace(text, RFC822NAME_PLACEHOLDER, escapeFilterValue(principal.getEmail()));
        text = StringUtils.replace(text, UPN_PLACEHOLDER, escapeFilterValue(principal.getUserPrincipalName()));
        return text;
    }

    private static String escapeFilterValue(String value) {
        // A null value yields null, and StringUtils.replace then leaves that placeholder in the
        // text unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Backslash, asterisk, parentheses and NUL become a backslash plus two hex digits, the
            // LDAP filter escape form; "(x)" becomes "\28x\29". Each input char is handled once,
            // so inserted backslashes are not escaped again.
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void validateCredentials(PreAuthenticatedAuthenticationToken token) {
        // Only certificate credentials are checked; any other type is logged at debug level and
        // login continues.
        if (token.getCredentials() instanceof X509Certificate) {
            log.debug("X509 client certificate provided: " + token.getPrincipal());
            X509Certificate cert = (X509Certificate) token.getCredentials();
            String expMsg = null;
            try {
                // Both failure kinds end in CredentialsExpiredException, after a warning that
                // carries the subject, issuer and validity dates.
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                expMsg = "Client certificate expired: " + token.getPrincipal() + ", " + certToString(cert);
            } catch (CertificateNotYetValidException e) {
                expMsg = "Client certificate not yet valid: " + token.getPrincipal() + ", " + certToString(cert);
            }
            if (expMsg != null) {
                log.warn(expMsg);
                throw new CredentialsExpiredException(expMsg);
            }
        } else {
            log.debug("Unexpected token credentials: " + (token.getCredentials() != null ? token.getCredentials().getClass().getName() : "null"));
        }
    }

    private static String certToString(X509Certificate cert) {
        return "Subject: " + cert.getSubjectDN() + "; Issuer: " + cert.getIssuerDN() + "; Valid From: " + cert.getNotBefore() + " until: " + cert.getNotAfter();
    }
}
