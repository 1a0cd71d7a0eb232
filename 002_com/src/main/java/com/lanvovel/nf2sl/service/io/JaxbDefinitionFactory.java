/*
 * Single JAXB-backed factory for field, template and package definition readers and writers. The
 * constructor builds one JAXBContext covering the three root types, and every reader and writer
 * created afterwards shares it, while each create call returns a new instance. Checked exceptions
 * from that construction are rethrown as NfiException, which must be unchecked because the create
 * methods declare none. The package schema has to be set before createPackageDefinitionReader is
 * called, since its current value is passed at that moment.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.RuleSetException;
import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.springframework.core.io.Resource;

public class JaxbDefinitionFactory implements
        ITemplateDefinitionFactory, IFieldDefinitionFactory, IPackageDefinitionFactory {

    private final JAXBContext context;
    /**
     * Null until setPackageSchema is called; read only when a package reader is created.
     */
    private Resource packageSchema;

    public JaxbDefinitionFactory() throws JAXBException {
        // A failure here propagates as JAXBException and no factory is created.
        context = JAXBContext.newInstance(
                PackageDefinition.class,
                TemplateDefinition.class,
                FieldsDefinition.class);
    }

    public void setPackageSchema(Resource packageSchema) {
        this.packageSchema = packageSchema;
    }

    @Override
    public IFieldDefinitionReader createFieldDefinitionReader() {
        try {
            // Each call gives a fresh reader with its own Unmarshaller made from the shared
            // context.
            return new JaxbFieldDefReader(context);
        } catch (TemplateIOException e) {
            throw new NfiException("Field definition reader initialization exception", e);
        }
    }

    @Override
    public IFieldDefinitionWriter createFieldDefinitionWriter() {
        try {
            return new JaxbFieldDefWriter(context);
        } catch (TemplateIOException e) {
            throw new NfiException("Field definition writer initialization exception", e);
        }
    }

    @Override
    public ITemplateDefinitionReader createTemplateDefinitionReader() {
        try {
            return new JaxbTemplateDefinitionReader(context);
        } catch (TemplateIOException e) {
            throw new NfiException("Template definition reader initialization exception", e);
        }
    }

    @Override
    public ITemplateDefinitionWriter createTemplateDefinitionWriter() {
        try {
            return new JaxbTemplateDefinitionWriter(context);
        } catch (TemplateIOException e) {
            throw new NfiException("Template definition writer initialization exception", e);
        }
    }

    @Override
    public IPackageDefinitionReader createPackageDefinitionReader() {
        try {
            return new JaxbPackageDefinitionReader(context, packageSchema);
        } catch (RuleSetException e) {
            throw new NfiException("Package definition reader initialization exception", e);
        }
    }

}
