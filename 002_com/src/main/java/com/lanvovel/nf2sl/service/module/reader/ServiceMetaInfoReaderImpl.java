/*
 * Builds the list of service descriptions: readServices parses the file with the services flag,
 * finds every service element and converts each with readService, keeping document order.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ServiceDto;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceMetaInfoReaderImpl extends AbstractMetaInfoReader implements IServiceMetaInfoReader {

    public ServiceMetaInfoReaderImpl(File file, String moduleReaderExecPath) throws FileNotFoundException {
        super(file, moduleReaderExecPath);
    }

    @Override
    public List<ServiceDto> readServices() throws Exception {
        Document doc = parseModule("-services", file);
        // Searches the whole document at any depth; when no service element exists the result is
        // an empty list rather than an error, unlike the converter reader.
        NodeList elements = doc.getElementsByTagName("service");
        List<ServiceDto> services = new ArrayList<>(elements.getLength());
        for (int i = 0; i < elements.getLength(); i++) {
            services.add(readService((Element) elements.item(i)));
        }
        return services;
    }

    /**
     * Each of internalName, name and description is required; custom parameters and watch lists
     * come from the inherited readers, the same ones the policy module reader uses.
     */
    private ServiceDto readService(Element srcElm) {
        ServiceDto src = new ServiceDto();
        src.setInternalName(getElementRequiredValue(srcElm, "internalName"));
        src.setName(getElementRequiredValue(srcElm, "name"));
        src.setDescription(getElementRequiredValue(srcElm, "description"));
        src.setCustomParams(readCustomParameters(srcElm));
        src.setWatchLists(readWatchLists(srcElm));
        return src;
    }
}
