/*
 * Authenticates a principal against an Active Directory server with an LDAP simple bind, then
 * checks that the directory entry found for that principal has a group attribute value matching
 * one of the configured groups. Subclasses supply the bind name and the search filter.
 * getProviders turns a server setting into an ADList of candidate URLs: either the single
 * configured URL or records parsed from the domain's _ldap._tcp DNS SRV entries. loginUser binds
 * with the environment from getLdapContextEnv and runs validateUserGroup on the open context
 * before closing it. It maps each JNDI failure to a control log entry and either a Spring Security
 * exception or a false result.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.exception.UserGroupException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Common Active Directory operations.
 */
public abstract class ADService<P extends Principal> {
    /**
     * Standard LDAP and global catalog ports; toSecurePort maps each plain port to its TLS
     * counterpart, and parseSRV treats the two TLS ports as meaning ldaps.
     */
    private static final int LDAP_PORT = 389;
    private static final int LDAPS_PORT = 636;
    private static final int LDAP_GC_PORT = 3268;
    private static final int LDAPS_GC_PORT = 3269;

    /**
     * Used for the single-provider record in getProviders and as fallbacks when an SRV priority or
     * weight can't be parsed.
     */
    private static final int DEFAULT_SVR_WEIGHT = 100;
    private static final int DEFAULT_SVR_PRIORITY = 0;

    protected final Log log = LogFactory.getLog(getClass());

    protected IUserService userService;
    protected IApplicationLogService logService;

    /**
     * Format string for each configured group, where %1$s receives the quoted group name. With the
     * default and the group Admins, a value matches case-insensitively if it is exactly Admins or
     * a DN starting cn=Admins, such as cn=Admins,ou=Groups,dc=x.
     */
    private String searchGroupPattern = "(?i)(cn=%1$s(,.+)?)|(%1$s)";
    /**
     * Separates groups in the server's user group setting; a separator preceded by a backslash
     * does not split.
     */
    private char groupSeparatorChar = ';';

    @Required
    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    @Required
    public void setLogService(IApplicationLogService logService) {
        this.logService = logService;
    }

    public void setSearchGroupPattern(String searchGroupPattern) {
        this.searchGroupPattern = searchGroupPattern;
    }

    public void setGroupSeparatorChar(char groupSeparatorChar) {
        this.groupSeparatorChar = groupSeparatorChar;
    }

    /**
     * Returns true only when the bind succeeds and validateUserGroup returns without throwing.
     * Communication failures, NamingExceptions not matched by an earlier catch, and other
     * exceptions are logged and give false. Rejected credentials, a rejected filter, and unknown
     * or invalid names are raised as Spring Security exceptions instead.
     */
    protected boolean loginUser(ADServer svr, String providerUrl, P principal, String password) throws AuthenticationException {
        final String userPrincipal = getUserDN(svr, principal);
        Hashtable<String, String> ldapEnv = getLdapContextEnv(svr, providerUrl, userPrincipal, password);

        if (log.isTraceEnabled()) {
            log.trace(userPrincipal + " is connecting to " + providerUrl);
        }

        try {
            // Create the initial directory context
            DirContext ldapCtx = new InitialDirContext(ldapEnv);
            // Creating the context performs the bind, so reaching here means the credentials were
            // accepted; the finally closes the connection whether the group check passes or
            // throws.
            try {
                validateUserGroup(ldapCtx, providerUrl, principal, svr);
            } finally {
                // Close the context to release resources
                ldapCtx.close();
            }
            return true;
        } catch (javax.naming.AuthenticationException e) {
            // The server message is flattened by formatErrorMsg before it is stored in the control
            // log.
            logService.saveCtrlLog(LogLevel.NOTICE, "ad.auth.failed", providerUrl, userPrincipal, formatErrorMsg(e.getMessage()));
            if (log.isTraceEnabled()) {
                log.info("AD authentication failed", e);
            }
            throw new BadCredentialsException("LDAP invalid credentials");
        } catch (InvalidSearchFilterException e) {
            logService.saveCtrlLog(HttpServletResponse.SC_NOT_ACCEPTABLE, LogLevel.WARNING, "ad.invalid.search.filter",
                providerUrl, getSearchStr(svr, principal), e.getMessage());
            if (log.isTraceEnabled()) {
                log.warn("AD invalid search filter", e);
            }
            throw new AuthenticationServiceException("AD invalid search filter");
        } catch (CommunicationException e) {
            // Prefers the root cause, such as a socket error, over the wrapper's message; nothing
            // is thrown here, so the method falls through to return false.
            String msg = e.getRootCause() != null ? e.getRootCause().toString() : e.getMessage();
            logService.saveCtrlLog(HttpServletResponse.SC_SERVICE_UNAVAILABLE, LogLevel.WARNING, "ad.communication.failed", providerUrl, msg);
            if (log.isTraceEnabled()) {
                log.warn("AD communication failed", e);
            }
        } catch (NameNotFoundException e) {
            // The remaining name is logged to show which part of the lookup failed.
            logService.saveCtrlLog(HttpServletResponse.SC_NOT_FOUND, LogLevel.WARNING, "ad.name.not.found",
                providerUrl, e.getRemainingName(), formatErrorMsg(e.getMessage()));
            if (log.isTraceEnabled()) {
                log.warn("Object not found", e);
            }
            throw new UsernameNotFoundException("Object not found");
        } catch (InvalidNameException e) {
            logService.saveCtrlLog(HttpServletResponse.SC_NOT_ACCEPTABLE, LogLevel.WARNING, "ad.invalid.object", providerUrl, formatErrorMsg(e.getMessage()));
            if (log.isTraceEnabled()) {
                log.warn("Invalid object", e);
            }
            throw new AuthenticationServiceException("Invalid object");
        } catch (NamingException e) {
            // No exception is thrown here, so this NamingException also ends in a false result.
            logService.saveCtrlLog(LogLevel.WARNING, "ad.ldap.exception", providerUrl, principal.getName(), e);
            if (log.isTraceEnabled()) {
                log.warn("AD ldap exception", e);
            }
        } catch (AuthenticationException e) {
            // AuthenticationExceptions raised inside the try, such as UsernameNotFoundException
            // from validateUserGroup, must pass through unchanged rather than be caught by the
            // catch-all below.
            throw e;
        } catch (Exception e) {
            logService.saveCtrlLog(LogLevel.WARNING, "ad.search.failed", providerUrl, principal.getName(), e);
            if (log.isTraceEnabled()) {
                log.warn("AD search failed", e);
            }
        }

        // Reached only after a communication failure, an unmatched NamingException or a
        // non-authentication exception.
        return false;
    }

    /**
     * Searches the subtree under the search base with the subclass filter and returns as soon as
     * any value of the group attribute on any result matches any group pattern. If there are
     * results but nothing matches, it throws UserGroupException, with a separate message for the
     * case where no result had a group value. If the search finds nothing, it throws
     * UsernameNotFoundException.
     */
    private void validateUserGroup(
        DirContext ldapCtx, String providerUrl, P principal, ADServer svr)
        throws NamingException, UsernameNotFoundException, UserGroupException {
        final String searchBase = svr.getSearchBase();
        final String searchStr = getSearchStr(svr, principal);
        // An empty group setting yields no patterns, so no value can match and the check ends in
        // UserGroupException.
        final List<Pattern> searchGroups = getUserGroupPatterns(svr.getUserGroup());

        // Create the search controls         
        SearchControls sCtrl = new SearchControls();
        sCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the group attribute is requested, so no other attribute of the entry is read.
        sCtrl.setReturningAttributes(new String[]{svr.getGroupAttribute()});

        if (log.isTraceEnabled()) {
            log.trace("Search base: " + searchBase + "\nSearch str: " + searchStr + "\nSearch groups: " + searchGroups);
        }

        // Search for objects using the filter
        NamingEnumeration<SearchResult> answer = ldapCtx.search(searchBase, searchStr, sCtrl);
        try {
            if (answer.hasMoreElements()) {
                // Records whether any result had at least one group value, which picks the error
                // logged and thrown below.
                boolean groupAttrFound = false;

                do {
                    SearchResult res = answer.nextElement();
                    Attribute attr = res.getAttributes().get(svr.getGroupAttribute());
                    if (attr != null) {
                        NamingEnumeration<?> groups = attr.getAll();
                        try {
                            while (groups.hasMoreElements()) {
                                groupAttrFound = true;
                                Object group = groups.nextElement();
                                if (log.isTraceEnabled()) {
                                    log.trace("Validate group: " + group);
                                }

                                String gStr = group.toString();
                                // Blank values are skipped and never tested against the patterns.
                                if (StringUtils.isEmpty(gStr)) {
                                    continue;
                                }
                                for (Pattern p : searchGroups) {
                                    if (p.matcher(gStr).matches()) {
                                        // The first match ends the check successfully; both
                                        // finally blocks still close their enumerations.
                                        return;
                                    }
                                }
                            }
                        } finally {
                            groups.close();
                        }
                    }
                } while (answer.hasMoreElements());

                if (groupAttrFound) {
                    logService.saveCtrlLog(LogLevel.NOTICE, "ad.group.failed", providerUrl, principal.getName(), svr.getUserGroup());
                    throw new UserGroupException("User doesn't belong to the specified group");
                } else {
                    logService.saveCtrlLog(LogLevel.NOTICE, "ad.group.attr.not.found", providerUrl, principal.getName(), svr.getGroupAttribute());
                    throw new UserGroupException("Group attribute not found");
                }
            } else {
                // No entry matched the filter under the search base, so the user is reported as
                // not found.
                logService.saveCtrlLog(HttpServletResponse.SC_NOT_FOUND, LogLevel.WARNING, "ad.search.empty", providerUrl, searchBase, searchStr);
                throw new UsernameNotFoundException("Invalid search, user not found");
            }
        } finally {
            // Closing in finally releases the search results on the success return and on every
            // throw.
            answer.close();
        }
    }

    /**
     * Splits the setting on each separator not preceded by a backslash, trims each part and drops
     * blank parts. Each remaining name is passed through searchGroupPattern in quoted form, so
     * regex characters in group names match literally. For example, ' Admins ; ;Ops' with the
     * default separator splits into ' Admins ', ' ' and 'Ops', which gives two patterns, for
     * Admins and Ops.
     */
    private List<Pattern> getUserGroupPatterns(String userGroup) {
        // Split by non-escaped separator char
        String[] groups = userGroup.split("(?<!\\\\)" + Pattern.quote(String.valueOf(groupSeparatorChar)));
        List<Pattern> patterns = new ArrayList<>(groups.length);
        for (String g : groups) {
            g = StringUtils.trimToNull(g);
            if (g == null) {
                continue;
            }
            String p = String.format(searchGroupPattern, Pattern.quote(g));
            patterns.add(Pattern.compile(p));
        }
        return patterns;
    }

    /**
     * A configured provider URL skips DNS and becomes a single record with default priority and
     * weight. Otherwise it queries the SRV records for _ldap._tcp plus the domain through the JNDI
     * DNS provider and parses each one. Lookup failures are logged and give an empty ADList rather
     * than an exception.
     */
    protected ADList getProviders(ADServer svr) {
        final String providerUrl = svr.getProviderUrl();
        if (providerUrl != null) {
            // Only one provider specified => use without SRV lookup
            return new ADList(new ADSrvRecord(DEFAULT_SVR_PRIORITY, DEFAULT_SVR_WEIGHT, providerUrl));
        }

        LinkedList<ADSrvRecord> records = new LinkedList<>();

        try {
            Hashtable<String, String> dnsEnv = new Hashtable<>();
            dnsEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            if (log.isTraceEnabled()) {
                log.trace("AD address is not provided, trying to find it ...");
            }

            // Create the initial directory context
            DirContext dnsCtx = new InitialDirContext(dnsEnv);
            try {
                Attributes attributes = dnsCtx.getAttributes("_ldap._tcp." + svr.getDomain(), new String[]{"SRV"});
                Attribute srvAttr = attributes.get("SRV");
                // With no SRV attribute, it logs and returns an empty list; the finally still
                // closes the DNS context.
                if (srvAttr == null) {
                    logService.saveCtrlLog(HttpServletResponse.SC_NOT_FOUND, LogLevel.WARNING, "ad.lookup.srv.failed", svr.getDomain());
                    return new ADList(records);
                }

                for (int i = 0; i < srvAttr.size(); i++) {
                    String srvRecord = srvAttr.get(i).toString();
                    if (log.isTraceEnabled()) {
                        log.trace("Process domain SRV record: " + srvRecord);
                    }

                    ADSrvRecord rec = parseSRV(svr, srvRecord);
                    // Records that parseSRV rejects are left out.
                    if (rec != null) {
                        records.add(rec);
                    }
                }
            } finally {
                // Close the context to release resources
                dnsCtx.close();
            }

            // All records were malformed, or the attribute had no values; the empty list is still
            // returned.
            if (records.isEmpty()) {
                logService.saveCtrlLog(HttpServletResponse.SC_NOT_FOUND, LogLevel.WARNING, "ad.lookup.srv.empty", svr.getDomain());
            }
        } catch (NameNotFoundException e) {
            logService.saveCtrlLog(HttpServletResponse.SC_NOT_FOUND, LogLevel.WARNING, "ad.lookup.name.failed", e.getMessage(), e.getRemainingName(), svr.getDomain());
            log.warn("Can't find AD servers: " + svr.getDomain(), e);
        } catch (Exception e) {
            logService.saveCtrlLog(LogLevel.WARNING, "ad.lookup.failed", e.getMessage(), svr.getDomain());
            log.warn("Can't find AD servers: " + svr.getDomain(), e);
        }

        return new ADList(records);
    }

    private ADSrvRecord parseSRV(ADServer svr, String srvRecord) {
        // SRV record parts: priority weight port target
        String[] recParts = srvRecord.split(" ");
        // Fewer than four space-separated parts means there is no target field, so the record is
        // dropped.
        if (recParts.length <= 3) {
            log.warn("Unexpected domain SRV record: " + srvRecord);
            return null;
        }

        boolean ssl = BooleanUtils.isTrue(svr.getDefaultSsl());
        int port;
        if (svr.getDefaultPort() != null) {
            // Use user provided port value
            port = svr.getDefaultPort();
        } else {
            port = getSvrPort(recParts);
            if (ssl) {
                port = toSecurePort(port);
            } else {
                ssl = port == LDAPS_PORT || port == LDAPS_GC_PORT;
            }
        }
        final int priority = getSvrPriority(recParts);
        final int weight = getSvrWeight(recParts);
        final String protocol = ssl ? "ldaps://" : "ldap://";
        final String url = protocol + recParts[3] + ":" + port;

        return new ADSrvRecord(priority, weight, url);
    }

    /**
     * Falls back to 389 when the port field is not a number or InetAddressUtils rejects it.
     */
    private int getSvrPort(String[] recParts) {
        final int port;
        try {
            port = Integer.parseInt(recParts[2]);
            if (!InetAddressUtils.isValidPort(port)) {
                log.warn("Invalid port: " + recParts[2]);
                return LDAP_PORT;
            }
            return port;
        } catch (NumberFormatException e) {
            log.warn("Invalid port: " + recParts[2]);
            return LDAP_PORT;
        }
    }

    private int getSvrPriority(String[] recParts) {
        try {
            return Integer.parseInt(recParts[0]);
        } catch (NumberFormatException e) {
            log.warn("Invalid priority: " + recParts[0]);
            return DEFAULT_SVR_PRIORITY;
        }
    }

    private int getSvrWeight(String[] recParts) {
        final int weight;
        try {
            weight = Integer.parseInt(recParts[1]);
            // A zero or negative weight becomes 1, while an unparsable weight gets the default of
            // 100.
            if (weight <= 0) {
                log.warn("Invalid weight: " + recParts[1]);
                return 1;
            }
            return weight;
        } catch (NumberFormatException e) {
            log.warn("Invalid weight: " + recParts[1]);
            return DEFAULT_SVR_WEIGHT;
        }
    }

    private int toSecurePort(int port) {
        if (port == LDAP_PORT) {
            return LDAPS_PORT;
        }
        if (port == LDAP_GC_PORT) {
            return LDAPS_GC_PORT;
        }
        // Any other port is kept as is
        return port;
    }

    /**
     * Builds the JNDI environment for a simple bind with the given name and password. The server
     * timeout is in seconds and is converted to milliseconds for the connect timeout. The read
     * timeout is LDAP_READ_TIMEOUT_FACTOR times that, so a 10-second setting gives 10000 ms to
     * connect and 50000 ms to read.
     */
    private Hashtable<String, String> getLdapContextEnv(ADServer svr, String providerUrl, String userPrincipal, String password) {
        Hashtable<String, String> ldapEnv = new Hashtable<>();
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldapEnv.put(Context.PROVIDER_URL, providerUrl);
        ldapEnv.put(Context.SECURITY_PRINCIPAL, userPrincipal);
        ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
        int timeout = svr.getTimeout() * 1000;
        ldapEnv.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
        ldapEnv.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout * SecurityConst.LDAP_READ_TIMEOUT_FACTOR));
        return ldapEnv;
    }

    /**
     * Subclasses map the principal to the bind name passed as SECURITY_PRINCIPAL.
     */
    protected abstract String getUserDN(ADServer svr, P principal);

    /**
     * Subclasses supply the LDAP filter that validateUserGroup runs; it is also logged when the
     * server rejects it.
     */
    protected abstract String getSearchStr(ADServer svr, P principal);

    /**
     * Null stays null. A run of two or more such characters, for example a carriage return and
     * newline, becomes one space, and so does a single newline or tab; a lone space is left as it
     * is.
     */
    private String formatErrorMsg(String msg) {
        // Collapse control characters and whitespace runs into single spaces
        return msg != null ? msg.replaceAll("([\\p{Cntrl}\\p{Space}]{2,})|([\\p{Cntrl}\\p{Space}&&[^ ]])", " ") : null;
    }
}
