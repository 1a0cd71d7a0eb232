/*
 * Maps the template type attribute "9" to NFv9 and "10" to IPFIX.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum TmplType {

    @XmlEnumValue("9")
    NFv9,

    @XmlEnumValue("10")
    IPFIX;

}
