/*
 * Maps the manifest module action strings "update" and "remove" to enum constants for JAXB.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum ModuleAction {

    @XmlEnumValue("update")
    UPDATE,

    @XmlEnumValue("remove")
    REMOVE;

}
