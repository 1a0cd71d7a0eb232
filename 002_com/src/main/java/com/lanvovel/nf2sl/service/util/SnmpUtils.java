/*
 * Turns stored SNMP credentials into SNMP4J objects. getSecurityName picks the name, and
 * buildTarget wraps it, with the address, retries and timeout, into a community target for v1/v2c
 * or a user target for v3. registerUser adds the matching v3 user to a USM. The private helpers
 * map the credential enums to SNMP4J security levels and protocol OIDs, and throw
 * IllegalArgumentException for any value they don't map.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.entity.SnmpAuthProtocol;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpPrivacyProtocol;

import org.apache.commons.lang3.StringUtils;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Builds SNMP4J targets and USM users from stored SNMP credentials. Version codes are those of
 * SNMP4J (0 = v1, 1 = v2c, 3 = v3).
 */
public final class SnmpUtils {

    private SnmpUtils() {
    }

    /**
     * @return the user name for v3, the community otherwise
     */
    public static OctetString getSecurityName(SnmpCredentials cred) {
        // A null user name or community becomes empty text, so the result is never null.
        return new OctetString(StringUtils.defaultString(
                cred.getVersion() == SnmpConstants.version3 ? cred.getUserName() : cred.getCommunity()));
    }

    public static Target<Address> buildTarget(SnmpCredentials cred, OctetString securityName, Address address,
            int retries, long timeout) {
        Target<Address> target;
        // Only version 3 gets a user target; every other version code gets a community target.
        if (cred.getVersion() == SnmpConstants.version3) {
            UserTarget<Address> userTarget = new UserTarget<>();
            userTarget.setSecurityName(securityName);
            userTarget.setSecurityLevel(securityLevel(cred));
            // Without an engine ID, the target's authoritative engine ID is left unset.
            if (StringUtils.isNotEmpty(cred.getEngineID())) {
                userTarget.setAuthoritativeEngineID(engineID(cred).getValue());
            }
            target = userTarget;
        } else {
            target = new CommunityTarget<>(address, securityName);
        }
        // Set after the branch so both kinds of target get the same version, address, retries and
        // timeout; SNMP4J takes the timeout in milliseconds.
        target.setVersion(cred.getVersion());
        target.setAddress(address);
        target.setRetries(retries);
        target.setTimeout(timeout);
        return target;
    }

    /**
     * Adds the v3 user of the credentials to usm, bound to their engine ID when they have one.
     */
    public static void registerUser(USM usm, SnmpCredentials cred) {
        int level = securityLevel(cred);
        OID auth = null;
        OctetString authPass = null;
        OID priv = null;
        OctetString privPass = null;
        // SNMP4J orders the levels NOAUTH_NOPRIV < AUTH_NOPRIV < AUTH_PRIV, so authentication is
        // set for both authenticated levels and privacy only for the top one; unused protocols and
        // passwords stay null.
        if (level >= SecurityLevel.AUTH_NOPRIV) {
            auth = authProtocol(cred.getAuthProtocol());
            authPass = new OctetString(cred.getAuthPassword());
        }
        if (level == SecurityLevel.AUTH_PRIV) {
            priv = privacyProtocol(cred.getPrivacyProtocol());
            privPass = new OctetString(cred.getPrivacyPassword());
        }
        OctetString userName = new OctetString(cred.getUserName());
        UsmUser user = new UsmUser(userName, auth, authPass, priv, privPass);
        // With an engine ID, the user is added under that engine; otherwise it is added without
        // one.
        if (StringUtils.isNotEmpty(cred.getEngineID())) {
            usm.addUser(userName, engineID(cred), user);
        } else {
            usm.addUser(user);
        }
    }

    private static int securityLevel(SnmpCredentials cred) {
        // A level outside the three cases throws IllegalArgumentException; a null level makes the
        // switch throw NullPointerException.
        return switch (cred.getSecurityLevel()) {
            case noAuthNoPriv -> SecurityLevel.NOAUTH_NOPRIV;
            case authNoPriv -> SecurityLevel.AUTH_NOPRIV;
            case authPriv -> SecurityLevel.AUTH_PRIV;
            default -> throw new IllegalArgumentException("Unsupported SNMP Security Level: " + cred.getSecurityLevel());
        };
    }

    private static OID authProtocol(SnmpAuthProtocol protocol) {
        return switch (protocol) {
            case MD5 -> AuthMD5.ID;
            case SHA -> AuthSHA.ID;
            case SHA224 -> AuthHMAC128SHA224.ID;
            // The enum names the hash, and SNMP4J names the HMAC, e.g. SHA256 maps to
            // HMAC-192-SHA-256.
            case SHA256 -> AuthHMAC192SHA256.ID;
            case SHA384 -> AuthHMAC256SHA384.ID;
            case SHA512 -> AuthHMAC384SHA512.ID;
            default -> throw new IllegalArgumentException("Unsupported SNMP authentication protocol: " + protocol);
        };
    }

    private static OID privacyProtocol(SnmpPrivacyProtocol protocol) {
        return switch (protocol) {
            case DES -> PrivDES.ID;
            case DES3 -> Priv3DES.ID;
            case AES128 -> PrivAES128.ID;
            case AES192 -> PrivAES192.ID;
            case AES256 -> PrivAES256.ID;
            default -> throw new IllegalArgumentException("Unsupported SNMP privacy protocol: " + protocol);
        };
    }

    private static OctetString engineID(SnmpCredentials cred) {
        // The engine ID is hex pairs with an optional 0x or 0X prefix, e.g. "0x0102" gives the
        // bytes 01 02.
        return OctetString.fromHexStringPairs(StringUtils.removeStartIgnoreCase(cred.getEngineID(), "0x"));
    }
}
