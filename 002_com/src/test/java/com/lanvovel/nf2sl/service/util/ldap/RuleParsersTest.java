/*
 * Checks two grammars through their static validate methods. LdapValidator accepts search filters
 * with the ${userName} placeholder and wildcards, and rejects unparenthesised, unbalanced or
 * wrongly placeholdered filters. SnmpValidator accepts boolean rules over a given set of variable
 * names, and rejects undefined names, non-boolean roots and incomplete expressions. Errors are
 * IllegalArgumentException, and their messages are matched by substring.
 */
package com.lanvovel.nf2sl.service.util.ldap;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.validation.snmp.SnmpValidator;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The LDAP search-filter and SNMP rule grammars as their validators use them (AD settings, SNMP OID sets).
 */
class RuleParsersTest {

    private static String ldapError(String filter) {
        return assertThrows(IllegalArgumentException.class, () -> LdapValidator.validate(filter)).getMessage();
    }

    @Test
    void ldapFilters() {
        assertDoesNotThrow(() -> LdapValidator.validate("(&(objectClass=user)(sAMAccountName=${userName}))"));
        assertDoesNotThrow(() -> LdapValidator.validate("(|(cn=Babs J*)(sn=*))"));
        // A filter must open with '(', so the first column already fails; columns count from 1.
        assertTrue(ldapError("cn=foo").contains("unexpected token at column 1"));
        assertTrue(ldapError("(cn=foo").contains("parentheses not balanced"));
        // ${userName} is accepted above, while ${user} is refused.
        assertTrue(ldapError("(cn=${user})").contains("invalid placeholder ${user}"));
    }

    private static final Set<String> OIDS = Set.of("ifInOctets", "ifOutOctets", "sysDescr", "cpu");

    private static String snmpError(String rule) {
        return assertThrows(IllegalArgumentException.class, () -> SnmpValidator.validate(rule, OIDS)).getMessage();
    }

    @Test
    void snmpRules() {
        assertDoesNotThrow(() -> SnmpValidator.validate("ifInOctets + ifOutOctets >= 2 * 1000 && cpu < 90.5", OIDS));
        assertDoesNotThrow(() -> SnmpValidator.validate("sysDescr.contains(\"Linux\") || !(cpu == 0)", OIDS));
        // Both undefined names are listed, in the order they appear in the rule.
        assertTrue(snmpError("foo > 1 && bar < 2").contains("Undefined variable names (OIDs): [foo, bar]"));
        assertTrue(snmpError("cpu + 1").contains("Root expression must evaluate to a boolean type"));
        // "cpu >" has five characters, so column 6 is just past its end, where an operand was
        // expected.
        assertTrue(snmpError("cpu >").contains("expected an operand at column 6"));
    }
}
