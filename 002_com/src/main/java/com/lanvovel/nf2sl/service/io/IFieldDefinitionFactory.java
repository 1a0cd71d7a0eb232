/*
 * Creates field definition readers and writers for one storage format.
 */
package com.lanvovel.nf2sl.service.io;

public interface IFieldDefinitionFactory {

    IFieldDefinitionReader createFieldDefinitionReader();
    IFieldDefinitionWriter createFieldDefinitionWriter();

}
