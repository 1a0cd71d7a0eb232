package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Jaxb based reader for template definition.
 */
public class JaxbTemplateDefinitionReader implements ITemplateDefinitionReader {
    /**
     * Reused for every read, so reads on one instance must not overlap. No schema is set, so only
     * mapping errors are detected.
     */
    private final Unmarshaller unmarshaller;

    /**
     * Provides template definition reader.
     *
     * @param context    unmarshalling context.
     * @throws TemplateIOException only if unmarshaller can't be created.
     */
    public JaxbTemplateDefinitionReader(JAXBContext context) throws TemplateIOException {
        try {
            this.unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new TemplateIOException("Unmarshaller can't be created", e);
        }
    }

    /**
     * Reads template definition from provided stream.
     *
     * @param input input stream for reading.
     * @return template definition object representation.
     * @throws TemplateIOException in case of any io error.
     */
    @Override
    public TemplateDefinition read(InputStream input) throws TemplateIOException {
        try {
            // The caller keeps ownership of input and closes it. The context must bind the root
            // element to TemplateDefinition, or the cast fails.
            return (TemplateDefinition) unmarshaller.unmarshal(createSecureReader(input));
        } catch (JAXBException e) {
            // Both exception paths produce the same message and keep the cause.
            throw new TemplateIOException("Wrong template format", e);
        } catch (XMLStreamException e) {
            throw new TemplateIOException("Wrong template format", e);
        }
    }

    /**
     * Creates an xml reader that does not process DTDs or external entities.
     */
    private static XMLStreamReader createSecureReader(InputStream input) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With DTDs off, a template that has a DOCTYPE is rejected as wrong format.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(input);
    }

}
