package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A rule (policy) module element of the package manifest; the manifest reader also checks that
 * each of its data sets names a file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyModuleDefinition extends ModuleDefinition {
}
