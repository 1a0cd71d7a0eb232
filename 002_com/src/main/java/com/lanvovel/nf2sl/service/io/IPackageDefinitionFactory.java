/*
 * Supplies readers that turn an input stream into package definitions.
 */
package com.lanvovel.nf2sl.service.io;

public interface IPackageDefinitionFactory {

    IPackageDefinitionReader createPackageDefinitionReader();

}
