/*
 * Builds a policy module from a parsed document. readModule parses the file with the policy flag,
 * then fills one module object in a fixed order: attributes from <attr>, content and cron policy
 * lists, custom parameters, watch lists and version. The attribute step runs first, so a missing
 * <attr> rejects the module before any list is read. Both policy groups are optional and give an
 * empty list when absent.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.exception.ModuleDefenitionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PolicyModuleMetaInfoReader extends AbstractModuleMetaInfoReader<PolicyModuleDto> {

    public PolicyModuleMetaInfoReader(File file, String moduleReaderExecPath) throws FileNotFoundException {
        super(file, moduleReaderExecPath);
    }

    @Override
    public PolicyModuleDto readModule() throws Exception {
        Document doc = parseModule("-pmodule", file);
        PolicyModuleDto module = new PolicyModuleDto();
        Element root = doc.getDocumentElement();
        readAttrs(module, root);
        List<ContentPolicyDto> contentPolicies = readContentPolicies(root);
        List<CronPolicyDto> cronPolicies = readCronPolicies(root);
        module.setContentPolicies(contentPolicies);
        module.setCronPolicies(cronPolicies);
        module.setCustomParams(readCustomParameters(root));
        module.setWatchLists(readWatchLists(root));
        readVersion(module, root);
        return module;
    }

    /**
     * Requires an <attr> child carrying the module id and a required name; without it a
     * ModuleDefenitionException stops readModule.
     */
    private void readAttrs(PolicyModuleDto module, Element root) {
        Element attr = getElementByName(root, "attr");
        if (attr == null) {
            throw new ModuleDefenitionException("Tag <attr> not found");
        }
        module.setModuleId(getElementIntValue(attr, "id"));
        module.setName(getElementRequiredValue(attr, "name"));
    }

    /**
     * Reads every policy element under the content group, matched at any depth; a group with no
     * policies gives an empty mutable list, while a missing group gives the shared immutable empty
     * list.
     */
    private List<ContentPolicyDto> readContentPolicies(Element root) {
        Element policiesGroup = getElementByName(root, "contentPoliciesGroup");
        if (policiesGroup == null) {
            log.debug("No content policies");
            return Collections.emptyList(); // no content policies
        }
        NodeList pElements = policiesGroup.getElementsByTagName("policy");
        List<ContentPolicyDto> policies = new ArrayList<>(pElements.getLength());
        for (int i = 0; i < pElements.getLength(); i++) {
            Element pElm = (Element) pElements.item(i);
            ContentPolicyDto p = new ContentPolicyDto();
            // The ordinal element, not an id element, supplies the policy id.
            p.setId(getElementIntValue(pElm, "ordinal"));
            p.setName(getElementRequiredValue(pElm, "name"));
            p.setFingerprint(getElementHexValue(pElm, "fingerprint"));
            // Every content policy gets this same fixed priority, since none is read from the
            // document.
            p.setPriority(65535);
            policies.add(p);
        }
        return policies;
    }

    /**
     * Same shape as the content reader but for the kronPoliciesGroup tag, with an interval block
     * required on each policy.
     */
    private List<CronPolicyDto> readCronPolicies(Element root) {
        Element policiesGroup = getElementByName(root, "kronPoliciesGroup");
        if (policiesGroup == null) {
            log.debug("No cron policies");
            return Collections.emptyList(); // no cron policies
        }
        NodeList pElements = policiesGroup.getElementsByTagName("policy");
        List<CronPolicyDto> policies = new ArrayList<>(pElements.getLength());
        for (int i = 0; i < pElements.getLength(); i++) {
            Element pElm = (Element) pElements.item(i);
            CronPolicyDto p = new CronPolicyDto();
            p.setId(getElementIntValue(pElm, "ordinal"));
            p.setName(getElementRequiredValue(pElm, "name"));
            // The name is read before this check so the error can say which policy lacks its
            // interval; a policy named nightly with no <interval> fails with "nightly kron policy
            // interval element is not provided."
            Element interval = getElementByName(pElm, "interval");
            if (interval == null) {
                throw new ModuleDefenitionException(p.getName() + " kron policy interval element is not provided.");
            }
            // The min, max and default children of <interval> become the minimum, maximum and
            // current interval.
            p.setMinInterval(getElementIntValue(interval, "min"));
            p.setMaxInterval(getElementIntValue(interval, "max"));
            p.setInterval(getElementIntValue(interval, "default"));
            policies.add(p);
        }
        return policies;
    }
}
