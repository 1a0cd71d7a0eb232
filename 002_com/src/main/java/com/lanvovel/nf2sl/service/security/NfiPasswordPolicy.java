/*
 * Accepts passwords of at least eight printable ASCII characters with no space, holding at least
 * one digit, uppercase letter, lowercase letter and symbol. Every failure throws
 * PasswordPolicyException: rule failures carry the policy text, and a forbidden character carries
 * its code.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.service.exception.PasswordPolicyException;

import org.apache.commons.lang.CharUtils;

public class NfiPasswordPolicy implements IPasswordPolicy {
    private static final int MIN_PWD_LEN = 8;

    private static final String POLICY_DESCR =
            "Password MUST be at least eight characters in length. Contain characters from all of the following four categories:\n" +
            "  - English uppercase characters (A through Z).\n" +
            "  - English lowercase characters (a through z).\n" +
            "  - Base 10 digits (0 through 9).\n" +
            "  - Non-alphabetic characters (for example, !, $, #, %).";

    @Override
    public void validate(String password) {
        // Length is checked first, so a short password gets the policy text even if it holds a
        // forbidden character; a null password throws NullPointerException here.
        if (password.length() < MIN_PWD_LEN) {
            throw new PasswordPolicyException(POLICY_DESCR);
        }

        // no whitespaces allowed
        boolean hasDigit = false, hasUpper = false;
        boolean hasLower = false, hasPunct = false;

        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);

            if (CharUtils.isAsciiNumeric(ch)) {
                hasDigit = true;
            } else if (CharUtils.isAsciiAlphaUpper(ch)) {
                hasUpper = true;
            } else if (CharUtils.isAsciiAlphaLower(ch)) {
                hasLower = true;
            } else if (isVisible(ch)) {
                hasPunct = true;
            } else {
                throw new PasswordPolicyException(String.format("Character not allowed: '\\u%04X'", (int)ch));
            }
        }

        // Example: "Abcdefg1" passes the loop but has no symbol, so it fails here.
        if (!hasDigit || !hasUpper || !hasLower || !hasPunct) {
            throw new PasswordPolicyException(POLICY_DESCR);
        }
    }

    /**
     * is Printable char, but not space
     */
    private static boolean isVisible(char ch) {
        // Range 0x21 to 0x7E; letters and digits are caught earlier, so only symbols reach this.
        return ch > 0x20 && ch < 0x7f;
    }
}
