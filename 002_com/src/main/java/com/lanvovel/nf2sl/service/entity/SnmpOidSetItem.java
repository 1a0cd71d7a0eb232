/*
 * Holds one SNMP OID both as the given string and as the bytes ASCIIUtils.encode returns for it.
 * The OID pair is fixed at construction, while the display name and type can be changed later.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.service.util.ASCIIUtils;

public class SnmpOidSetItem {
  final private byte[] oid;
  final private String oidString;
  private String name;
  private OidType type;

  public SnmpOidSetItem(String oidString, String name) {
    this.oid = ASCIIUtils.encode(oidString);
    this.oidString = oidString;
    this.name = name;
  }

  public byte[] getOid() {
    return oid;
  }

  public String getOidString() {
    return oidString;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public OidType getType() {
    return type;
  }

  public void setType(OidType type) {
    this.type = type;
  }

  public String toString() {
    return oidString + ':' + name;
  }
}
