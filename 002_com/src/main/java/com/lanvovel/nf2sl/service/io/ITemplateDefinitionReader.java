/*
 * Parses a stream into one template definition or throws TemplateIOException.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.InputStream;

public interface ITemplateDefinitionReader {

    TemplateDefinition read(InputStream is) throws TemplateIOException;

}
