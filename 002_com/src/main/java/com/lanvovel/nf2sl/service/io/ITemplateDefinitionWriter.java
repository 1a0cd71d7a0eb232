/*
 * Writes one template definition to a stream, failing with TemplateIOException.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.OutputStream;

public interface ITemplateDefinitionWriter {

    void write(OutputStream os, TemplateDefinition tmpl) throws TemplateIOException;

}
