package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Jaxb based writer for template definition.
 */
public class JaxbTemplateDefinitionWriter implements ITemplateDefinitionWriter {
    /**
     * Reused for every write, so writes on one instance must not overlap.
     */
    private final Marshaller marshaller;

    /**
     * Provides template definition writer.
     *
     * @param context marshalling context.
     * @throws TemplateIOException only if marshaller can't be created.
     */
    public JaxbTemplateDefinitionWriter(JAXBContext context) throws TemplateIOException {
        try {
            this.marshaller = context.createMarshaller();
            // Set once here, so every written template is indented. A failure here is also
            // reported as a creation failure.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        } catch (JAXBException e) {
            throw new TemplateIOException("Marshaller can't be created.");
        }
    }

    /**
     * Writes template definition set to provided stream.
     *
     * @param output output stream for writing.
     * @param tmpl template definition object representation.
     * @throws TemplateIOException in case of any io error or invalid xml.
     */
    @Override
    public void write(OutputStream output, TemplateDefinition tmpl) throws TemplateIOException {
        try {
            // The output stream stays open, and closing it is left to the caller.
            marshaller.marshal(tmpl, output);
        } catch (JAXBException e) {
            throw new TemplateIOException("Template can't be marshalled.");
        }
    }
}
