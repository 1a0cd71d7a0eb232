/*
 * Maps the manifest platform strings win32, win64, linux32 and linux64 to enum constants for JAXB.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum Platform {

    @XmlEnumValue("win32")
    WIN32,

    @XmlEnumValue("win64")
    WIN64,

    @XmlEnumValue("linux32")
    LINUX32,

    @XmlEnumValue("linux64")
    LINUX64;

}
