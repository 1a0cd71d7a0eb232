/*
 * Creates template definition readers and writers for one storage format.
 */
package com.lanvovel.nf2sl.service.io;

public interface ITemplateDefinitionFactory {

    ITemplateDefinitionReader createTemplateDefinitionReader();
    ITemplateDefinitionWriter createTemplateDefinitionWriter();

}
