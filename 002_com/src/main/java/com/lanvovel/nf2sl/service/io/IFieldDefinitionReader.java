/*
 * Parses a stream into field elements, reporting bad input as TemplateIOException.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.InputStream;
import java.util.List;

public interface IFieldDefinitionReader {

    List<FieldElement> read(InputStream is) throws TemplateIOException;

}
