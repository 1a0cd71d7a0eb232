package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.exception.RuleSetException;

import java.io.InputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;

/**
 * Jaxb based reader for module definition set.
 * <p> It provides optional xml file validation.</p>
 */
public class JaxbPackageDefinitionReader implements IPackageDefinitionReader {
    /**
     * Created once and reused by every readPackage call, so calls on one reader must not run at
     * the same time. With a schema, every document is validated against it.
     */
    private final Unmarshaller unmarshaller;

    /**
     * Provides module definition set reader with optional xml file validation.
     *
     * @param context    unmarshalling context.
     * @param schema optional xsd scheme resource that will be used on xml validation. If null, validation is ignored.
     * @throws RuleSetException in case if unmarshaller can't be created or xsd resource can't be read.
     */
    public JaxbPackageDefinitionReader(JAXBContext context, Resource schema) throws RuleSetException {

        try {
            this.unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuleSetException("Unmarshaller can't be created", e);
        }

        // With a null schema, only the JAXB mapping and validatePkgDefinition check the document.
        if (schema != null) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // The resource must resolve to a file on disk. Otherwise getFile fails, and the
                // failure is reported as a schema read failure.
                Schema xmlSchema = schemaFactory.newSchema(schema.getFile());
                this.unmarshaller.setSchema(xmlSchema);
            } catch (Exception e) {
                throw new RuleSetException("Package schema read failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads module definition set from provided stream.
     *
     * @param input input stream for reading.
     * @return module definition set object representation.
     * @throws RuleSetException in case of any io error or invalid xml.
     */
    @Override
    public PackageDefinition readPackage(InputStream input) throws RuleSetException {
        try {
            // The caller keeps ownership of input and closes it. A bound root element other than
            // package fails the cast instead of raising RuleSetException.
            PackageDefinition def = (PackageDefinition) unmarshaller.unmarshal(createSecureReader(input));
            validatePkgDefinition(def);
            return def;
        } catch (JAXBException e) {
            // JAXBException often has a null message and keeps the parser's detail in the linked
            // exception, so that message is used instead.
            String details = e.getMessage();
            if (details == null && e.getLinkedException() != null) {
                details = e.getLinkedException().getMessage();
            }
            throw new RuleSetException("[manifest.xml] wrong format: " + details, e);
        } catch (XMLStreamException e) {
            throw new RuleSetException("[manifest.xml] wrong format: " + e.getMessage(), e);
        }
    }

    /**
     * Creates an xml reader that does not process DTDs or external entities.
     */
    private static XMLStreamReader createSecureReader(InputStream input) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With DTDs off, a DOCTYPE or entity reference in the manifest is reported as wrong
        // format.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(input);
    }

    /**
     * Contains content verification of module definition set.
     *
     * @param def module definition set.
     */
    private void validatePkgDefinition(PackageDefinition def) {
        // A missing id element leaves the int at 0, so 0 is treated as "not provided" and can
        // never be used as a real id.
        if (def.getId() == 0) {
            throw new RuleSetException("[manifest.xml] module set ID is not provided");
        }
        // An absent platform element, or text that matches no Platform value, leaves this null.
        if (def.getPlatform() == null) {
            throw new RuleSetException("[manifest.xml] platform unknown");
        }

        // Converters are checked before policies, so a converter error is reported first.
        validateModules(def.getConverters());
        validatePolicies(def.getPolicies());
    }

    /**
     * Contains content verification of module definition.
     *
     * @param mDefs list of module definitions;
     */
    private void validateModules(List<? extends ModuleDefinition> mDefs) {
        if (CollectionUtils.isNotEmpty(mDefs)) {
            for (ModuleDefinition m : mDefs) {
                if (StringUtils.isEmpty(m.getFile())) {
                    throw new RuleSetException("[manifest.xml] " + m.getId() + " module file attribute is not provided");
                }
                if (m.getAction() == null) {
                    throw new RuleSetException("[manifest.xml] " + m.getId() + " module action unknown");
                }
            }
        }
    }

    /**
     * Contains content verification of policy module definition.
     *
     * @param mDefs list of policy module definitions;
     */
    private void validatePolicies(List<PolicyModuleDefinition> mDefs) {
        // Policy modules must first pass the same file and action checks as converters.
        validateModules(mDefs);

        if (CollectionUtils.isNotEmpty(mDefs)) {
            for (PolicyModuleDefinition m : mDefs) {
                // A module without data sets is accepted. Each data set that is present must name
                // a file.
                if (CollectionUtils.isNotEmpty(m.getDataSets())) {
                    for (DataSetDefinition ds : m.getDataSets()) {
                        if (StringUtils.isEmpty(ds.getFile())) {
                            throw new RuleSetException("[manifest.xml] "
                                    + m.getId() + ":" + ds.getWatchListId() + " dataSet file attribute is not provided");
                        }
                    }
                }
            }
        }
    }

}
