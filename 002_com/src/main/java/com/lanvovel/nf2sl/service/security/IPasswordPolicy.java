/*
 * Contract for checking a candidate password through one validate method.
 */
package com.lanvovel.nf2sl.service.security;

public interface IPasswordPolicy {
    void validate(String password);
}
