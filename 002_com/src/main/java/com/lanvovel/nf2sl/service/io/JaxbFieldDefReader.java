/*
 * Reads a fieldsDefinition XML document from a stream and returns its list of field elements,
 * using one Unmarshaller created from the given context when the reader is built.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class JaxbFieldDefReader implements IFieldDefinitionReader {

    private final Unmarshaller unmarshaller;

    public JaxbFieldDefReader(JAXBContext context) throws TemplateIOException {
        try {
            unmarshaller = context.createUnmarshaller();

        } catch (JAXBException e) {
            // The JAXB cause is kept inside the TemplateIOException.
            throw new TemplateIOException("Unmarshaller can't be created", e);
        }
    }

    @Override
    public List<FieldElement> read(InputStream is) throws TemplateIOException {
        try {
            // The root must be fieldsDefinition; a different root type bound in the same context
            // fails this cast with ClassCastException rather than TemplateIOException.
            FieldsDefinition def = (FieldsDefinition) unmarshaller.unmarshal(is);

            return def.getFields();
        } catch (JAXBException e) {
            throw new TemplateIOException("Wrong Field definitions format", e);
        }
    }

}
