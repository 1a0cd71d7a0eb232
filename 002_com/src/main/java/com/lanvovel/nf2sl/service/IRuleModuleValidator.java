package com.lanvovel.nf2sl.service;

/**
 * A module validator shipped in a module package jar. Validator libraries are searched for this
 * type, so the jar lists its validators in META-INF/services/com.lanvovel.nf2sl.service.IRuleModuleValidator.
 */
public interface IRuleModuleValidator extends IModuleValidator {
}
