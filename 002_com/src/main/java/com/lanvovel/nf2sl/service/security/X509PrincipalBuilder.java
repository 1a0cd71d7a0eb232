/*
 * Gathers a name and a UPN through chained setters; complete reports when both are set. build
 * returns null only when neither was set, and it passes name into the principal's e-mail slot.
 */
package com.lanvovel.nf2sl.service.security;

/**
 * Helper builder that gather user name information from certificate
 */
public class X509PrincipalBuilder {
  private String name;
  private String upn;

  public X509PrincipalBuilder setName(String name) {
      this.name = name;
      return this;
  }

  public X509PrincipalBuilder setUPN(String upn) {
      this.upn = upn;
      return this;
  }

  public boolean complete() {
      return name != null && upn != null;
  }

  public X509Principal build() {
      return (name == null && upn == null) ? null : new X509Principal(name, upn);
  }
}
