/*
 * Runs an external module-reader program against a module file and turns its XML output into DTOs.
 * parseModule starts the reader with a command and the module's path, then parses its standard
 * output into a DOM Document. The read methods walk that document and build templates, custom
 * parameters and watch lists from its elements. The value getters look only at direct children and
 * trim the text; an absent required value or a malformed number raises ModuleDefenitionException.
 * Each parseModule call starts a new process, while the reader path and module file are fixed at
 * construction.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterTypeless;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.ParameterTypeDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.exception.ModuleDefenitionException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.ProcessUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.nf2sl.service.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads meta information from module.
 *
 * Each call to a module executes a new process.
 */
public abstract class AbstractMetaInfoReader {
    protected static final Log log = LogFactory.getLog(AbstractMetaInfoReader.class);
    /**
     * Executable launched by parseModule as the first process argument.
     */
    private final String moduleReaderExecPath;
    /**
     * Module file, checked at construction to be an existing regular file.
     */
    protected final File file;

    /**
     * Rejects a path that is missing or is not a regular file, such as a directory, with
     * FileNotFoundException before any field is set.
     */
    protected AbstractMetaInfoReader(final File file, final String moduleReaderExecPath) throws FileNotFoundException {
        if (file.isFile()) {
            this.file = file;
            this.moduleReaderExecPath = moduleReaderExecPath;
        } else {
            throw new FileNotFoundException(file.getAbsolutePath() + " not found");
        }
    }

    /**
     * The command line is the reader path, then cmd, then the module's absolute path. All captured
     * output is parsed as one XML string, and failures from starting the process or parsing reach
     * the caller through throws Exception.
     */
    protected Document parseModule(final String cmd, final File moduleFile) throws Exception {
        final ProcessBuilder builder = new ProcessBuilder(moduleReaderExecPath, cmd,
            moduleFile.getAbsolutePath());
        final Process p = builder.start();
        final String out = ProcessUtils.readProcessOutput(p, null);
        return XmlUtils.stringToDocument(out);
    }

    /**
     * Returns the trimmed text of the first direct child named tagName, and throws with the
     * parent's tag name when there is none. A present but empty element gives an empty string, not
     * an error.
     */
    protected String getElementRequiredValue(final Element parent, final String tagName) {
        final Element e = getElementByName(parent, tagName);
        if (e == null) {
            throw new ModuleDefenitionException(parent.getTagName() + " doesn't contain <" + tagName + ">");
        }
        return e.getTextContent().trim();
    }

    /**
     * Optional counterpart of getElementRequiredValue: null when the child is absent, otherwise
     * its trimmed text.
     */
    protected String getElementValue(final Element parent, final String tagName) {
        final Element e = getElementByName(parent, tagName);
        return (e == null || e.getTextContent() == null ? null : e.getTextContent().trim());
    }

    /**
     * An absent child and text such as "12a" both end in ModuleDefenitionException, while " 12 "
     * parses as 12 because the text is trimmed first.
     */
    protected int getElementIntValue(final Element parent, final String tagName) {
        final String value = getElementRequiredValue(parent, tagName);
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new ModuleDefenitionException("Wrong <" + tagName + "> format, expected integer: " + value);
        }
    }

    /**
     * The default applies only when the child is absent; a present but non-numeric value,
     * including an empty element, still throws.
     */
    protected int getElementIntValue(final Element parent, final String tagName, final int defaultValue) {
        final Integer val = getElementIntegerValue(parent, tagName);
        return (val != null ? val : defaultValue);
    }

    /**
     * Null when the child is absent; otherwise Integer.valueOf on the trimmed text, with format
     * errors rethrown as ModuleDefenitionException.
     */
    protected Integer getElementIntegerValue(final Element parent, final String tagName) {
        final String value = getElementValue(parent, tagName);
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (final NumberFormatException e) {
                throw new ModuleDefenitionException("Wrong <" + tagName + "> format, expected integer: " + value);
            }
        }
        return null;
    }

    /**
     * Same as the required int reader but with long range; it is used for parameter bounds and
     * defaults.
     */
    protected long getElementLongValue(final Element parent, final String tagName) {
        final String value = getElementRequiredValue(parent, tagName);
        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            throw new ModuleDefenitionException("Wrong <" + tagName + "> format, expected long: " + value);
        }
    }

    /**
     * Returns the trimmed text unchanged when ByteUtils.isHexString accepts it, and throws
     * otherwise.
     */
    protected String getElementHexValue(final Element parent, final String tagName) {
        final String value = getElementRequiredValue(parent, tagName);
        if (ByteUtils.isHexString(value)) {
            return value;
        }
        throw new ModuleDefenitionException("Wrong <" + tagName + "> format, expected hex: " + value);
    }

    /**
     * Position comes from an optional <ordinal> child and is 0 when that child is absent.
     */
    protected int getElementPositionValue(final Element parent) {
        return getElementIntValue(parent, "ordinal", 0);
    }

    /**
     * Scans only direct children in document order and returns the first matching element. Deeper
     * descendants and non-element nodes are ignored, and null means no match.
     */
    protected Element getElementByName(final Element e, final String tagName) {
        final NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * Returns null when the element has no direct <template> child, leaving callers to decide
     * whether that is an error.
     */
    protected TemplateDto readTemplate(final Element wlElement) {
        final Element tmplElm = getElementByName(wlElement, "template");
        if (tmplElm == null) {
            return null;
        }

        boolean ipfixTemplate;
        final TemplateDto tmpl;
        final String type = tmplElm.getAttribute("type");
        // A type of "ipfix" in any case, or "10", selects IPFIX. Anything else, including a
        // missing attribute (which getAttribute reads as an empty string), gives an NFTemplateDto.
        if ("ipfix".equalsIgnoreCase(type) || "10".equals(type)) {
            tmpl = new IpfixTemplateDto();
            ipfixTemplate = true;
        } else {
            tmpl = new NFTemplateDto();
            ipfixTemplate = false;
        }

        // getElementsByTagName searches all descendants, unlike getElementByName, so nested
        // <field> elements count too, in document order. Type and length are required and name is
        // optional.
        final NodeList fieldsElements = tmplElm.getElementsByTagName("field");
        final List<TemplateField> fieldsList = new ArrayList<>(fieldsElements.getLength());
        for (int i = 0; i < fieldsElements.getLength(); i++) {
            final Element fldElm = (Element)fieldsElements.item(i);
            final int fldType = getElementIntValue(fldElm, "type");
            final int fldLen = getElementIntValue(fldElm, "length");
            final String fldName = getElementValue(fldElm, "name");

            final TmplFieldDefinitionDto def = new TmplFieldDefinitionDto(fldType);
            def.setCode(fldName);
            def.setLength(fldLen);
            if (ipfixTemplate) {
                // Only IPFIX fields carry an enterprise number, and an absent one becomes 0.
                Integer entNumber = getElementIntegerValue(fldElm, "enterpriseNumber");
                if (entNumber == null) {
                    entNumber = Integer.valueOf(0);
                }
                def.setEnterpriseNumber(entNumber);
            }

            // The parsed length is stored on both the definition and the template field.
            fieldsList.add(new TemplateField(def, fldLen));
        }

        tmpl.setEditable(false);
        tmpl.setFields(fieldsList);
        // The fingerprint is derived from the template object itself, so it is computed only after
        // the fields and the editable flag are set.
        tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
        return tmpl;
    }

    /**
     * Returns null when there is no direct <customParametersGroup>. Otherwise it returns an
     * id-sorted list of every string, int32 and duration parameter found anywhere beneath that
     * group.
     */
    protected List<CustomParameterDto> readCustomParameters(final Element root) {
        final Element paramsGroup = getElementByName(root, "customParametersGroup");
        if (paramsGroup == null) {
            log.debug("Not custom parameters");
            return null;
        }

        final NodeList strParamElements = paramsGroup.getElementsByTagName("stringCustomParam");
        final NodeList intParamElements = paramsGroup.getElementsByTagName("int32CustomParam");
        final NodeList durationParamElements = paramsGroup.getElementsByTagName("durationCustomParam");
        final List<CustomParameterDto> params = new ArrayList<>(strParamElements.getLength() +
            intParamElements.getLength() + durationParamElements.getLength());

        // Int32 defaults become decimal text, so 300 gives "300"; duration defaults go through
        // TimeUtils.formatDuration instead.
        parseIntParams(intParamElements, BaseType.NUMBER, params, String::valueOf);
        parseIntParams(durationParamElements, BaseType.DURATION, params, TimeUtils::formatDuration);

        // String parameters need an id, a description and a defaultValue, and the default is kept
        // as trimmed text with no min or max range.
        for (int i = 0; i < strParamElements.getLength(); i++) {
            final Element paramElem = (Element)strParamElements.item(i);
            final CustomParameterDto param = new CustomParameterDto(
                getElementIntValue(paramElem, "id"),
                getElementRequiredValue(paramElem, "description"),
                new ParameterTypeDto(BaseType.STRING),
                getElementRequiredValue(paramElem, "defaultValue")
            );
            param.setPosition(getElementPositionValue(paramElem));
            params.add(param);
        }

        // List.sort is stable, so parameters that share an id keep their insertion order: int32,
        // then duration, then string.
        params.sort(Comparator.comparingInt(CustomParameterTypeless::getId));
        return params;
    }

    /**
     * Appends one parameter per element to params. The id, description, minValue, maxValue and
     * defaultValue are all required, and defValueFmt turns the long default into text.
     */
    protected void parseIntParams(final NodeList elements, final BaseType type,
                                  final List<CustomParameterDto> params, final LongFunction<String> defValueFmt) {
        for (int i = 0; i < elements.getLength(); i++) {
            final Element paramElem = (Element)elements.item(i);
            final CustomParameterDto param = new CustomParameterDto(
                getElementIntValue(paramElem, "id"),
                getElementRequiredValue(paramElem, "description"),
                new ParameterTypeDto(type,
                    getElementLongValue(paramElem, "minValue"),
                    getElementLongValue(paramElem, "maxValue")),
                defValueFmt.apply(getElementLongValue(paramElem, "defaultValue"))
            );
            param.setPosition(getElementPositionValue(paramElem));
            params.add(param);
        }
    }

    /**
     * Returns null without a direct <watchListGroup>. Every <watchList> beneath it needs an id, a
     * name and a template with at least one field, or the whole read fails with
     * ModuleDefenitionException.
     */
    protected List<WatchListDto> readWatchLists(final Element root) {
        final Element wlGroup = getElementByName(root, "watchListGroup");
        if (wlGroup == null) {
            log.debug("Not watch lists");
            return null;
        }

        final NodeList wlElements = wlGroup.getElementsByTagName("watchList");
        final List<WatchListDto> wLists = new ArrayList<>(wlElements.getLength());
        for (int i = 0; i < wlElements.getLength(); i++) {
            final Element wlElm = (Element)wlElements.item(i);

            final WatchListDto wlDto = new WatchListDto();
            wlDto.setId(getElementIntValue(wlElm, "id"));
            wlDto.setName(getElementRequiredValue(wlElm, "name"));
            wlDto.setPosition(getElementPositionValue(wlElm));

            final TemplateDto tmpl = readTemplate(wlElm);
            if (tmpl == null || CollectionUtils.isEmpty(tmpl.getFields())) {
                throw new ModuleDefenitionException("Watch list template is not provided: " + wlDto.getName());
            }
            // This is null when any template field lacks a name, and the WatchListTemplate is
            // built with that null as it stands.
            List<WLFieldOption> fieldsOptions = getTemplateFieldsOptions(tmpl);
            wlDto.setTemplate(new WatchListTemplate(tmpl, fieldsOptions));

            wLists.add(wlDto);
        }

        return wLists;
    }

    /**
     * Builds one option per field from its code, in field order. A single unnamed field makes the
     * whole result null rather than a partial list.
     */
    private List<WLFieldOption> getTemplateFieldsOptions(final TemplateDto tmpl) {
        final List<WLFieldOption> fieldsOptions = new ArrayList<>(tmpl.getFields().size());
        for (final TemplateField fld : tmpl.getFields()) {
            final String fldName = fld.getField().getCode();
            if (fldName == null) {
                return null;
            }
            fieldsOptions.add(new WLFieldOption(fldName));
        }
        return fieldsOptions;
    }
}
