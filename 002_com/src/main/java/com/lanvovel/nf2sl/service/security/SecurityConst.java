/*
 * Shared security constants: user name and password length limits, built-in account names and
 * roles, keys for the settings that switch directory, certificate and admin login on or off, and
 * Active Directory defaults.
 */
package com.lanvovel.nf2sl.service.security;

public interface SecurityConst {

    int MAX_USER_NAME = 256;
    int MAX_PASSWORD = 256;

    String ADMIN_USER = "admin";
    String ADMIN_ROLE = "ROLE_ADMIN";
    String DEFAULT_PASSWORD = "changeme";

    String UPDATER_USER = "updater";
    String UPDATER_ROLE = "ROLE_UPDATER";

    String LICENCE_MANAGER_USER = "license_manager";
    String LICENSE_MANAGER_ROLE = "ROLE_LICENSE_MANAGER";

    String AD_INTEGRATION_ENABLED = "security.ad.integration.enabled";
    String X509_INTEGRATION_ENABLED = "security.x509.integration.enabled";
    String ADMIN_DISABLED = "security.admin.disabled";

    /**
     * Callers substitute the ${userName}, ${domain} and ${UPN} placeholders.
     */
    String AD_USER_DN            = "${userName}@${domain}";
    String AD_SEARCH_FILTER      = "(&(objectClass=person)(userPrincipalName=${userName}@${domain}))";
    String AD_GROUP_ATTR         = "memberOf";
    String AD_USER_SEARCH_FILTER = "(&(objectClass=person)(userPrincipalName=${UPN}))";

    int LDAP_MAX_TIMEOUT = 600;
    /**
     * ADService multiplies the connect timeout by this to get the read timeout.
     */
    int LDAP_READ_TIMEOUT_FACTOR = 5;
    
    String OKTA_REGISTRATION_ID = "okta";

}
