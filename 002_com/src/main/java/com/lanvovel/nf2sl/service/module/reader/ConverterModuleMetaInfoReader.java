/*
 * Builds a converter module from a parsed document. readModule parses the file with the converter
 * flag, collects every converter element under the root and hands each to readConverter, which
 * fills one converter object field by field. At least one converter is required; with none the
 * whole module is rejected.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.service.exception.ModuleDefenitionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConverterModuleMetaInfoReader extends AbstractModuleMetaInfoReader<ConverterModuleDto> {

    public ConverterModuleMetaInfoReader(File file, String moduleReaderExecPath) throws FileNotFoundException {
        super(file, moduleReaderExecPath);
    }

    @Override
    public ConverterModuleDto readModule() throws Exception {
        Document doc = parseModule("-cmodule", file);
        Element root = doc.getDocumentElement();
        // getElementsByTagName matches descendants at any depth, not only direct children, and
        // returns only elements, so the cast in the loop holds.
        NodeList nList = root.getElementsByTagName("converter");
        if (nList == null || nList.getLength() == 0) {
            throw new ModuleDefenitionException("Converters list is not provided, expected one or move <converter/> tags");
        }
        // Converters keep document order, since the node list is walked from index zero upward.
        List<ConverterDto> converters = new ArrayList<>(nList.getLength());
        for (int i = 0; i < nList.getLength(); i++) {
            ConverterDto converter = readConverter((Element) nList.item(i));
            converters.add(converter);
        }
        return new ConverterModuleDto(converters);
    }

    /**
     * Reads id, required name, fingerprint, template and version from one converter element; an
     * exception from any of these helpers propagates out of readModule and no module is returned.
     */
    private ConverterDto readConverter(Element parent) {
        ConverterDto converter = new ConverterDto();
        converter.setId(getElementIntValue(parent, "id"));
        converter.setName(getElementRequiredValue(parent, "name"));
        converter.setFingerprint(getElementHexValue(parent, "fingerprint"));
        converter.setTemplate(readTemplate(parent));
        readVersion(converter, parent);
        return converter;
    }
}
