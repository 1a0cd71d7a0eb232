/*
 * Writes field elements as an indented fieldsDefinition XML document. Each call wraps the list in
 * a new root object, and the one Marshaller made at construction is reused for every call.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.OutputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class JaxbFieldDefWriter implements IFieldDefinitionWriter {

    private final Marshaller marshaller;

    public JaxbFieldDefWriter(JAXBContext context) throws TemplateIOException {
        try {
            marshaller = context.createMarshaller();
            // Indents the XML so the output is readable line by line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        } catch (JAXBException e) {
            throw new TemplateIOException("Marshaller can't be created.");
        }
    }

    @Override
    public void write(OutputStream os, List<FieldElement> fields) throws TemplateIOException {
        try {
            // The list is wrapped, not copied, so the elements are written as they stand at this
            // call.
            marshaller.marshal(new FieldsDefinition(fields), os);

        } catch (JAXBException e) {
            throw new TemplateIOException("Field definitions can't be marshalled.");
        }
    }
}
