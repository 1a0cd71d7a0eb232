/*
 * Serialises a list of field elements to a stream, failing with TemplateIOException.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.OutputStream;
import java.util.List;

public interface IFieldDefinitionWriter {

    void write(OutputStream os, List<FieldElement> fields) throws TemplateIOException;

}
