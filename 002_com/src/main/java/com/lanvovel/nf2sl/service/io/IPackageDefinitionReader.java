/*
 * Reads one package definition from a stream, reporting failures as RuleSetException.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.RuleSetException;

import java.io.InputStream;

public interface IPackageDefinitionReader {

    PackageDefinition readPackage(InputStream is) throws RuleSetException;

}
