/*
 * Builds slash-joined labels for flow template fields: each method looks up a field code through
 * the injected template service, then appends type and size; the enterprise variant adds its
 * number as a fourth part. The service must be set before any format call.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.io.ITemplateFieldFormatter;
import com.lanvovel.nf2sl.service.ITemplateService;

import org.springframework.beans.factory.annotation.Required;

public class TemplateFieldFormatter implements ITemplateFieldFormatter {
    private static final char SEPARATOR = '/';

    private ITemplateService tmplService;

    @Required
    public void setTmplService(ITemplateService tmplService) {
        this.tmplService = tmplService;
    }

    @Override
    public String formatNFv9(int type, int size) { 
        String code = tmplService.getNFv9FieldCode(type);
        return code + SEPARATOR + type + SEPARATOR + size;
    } 

    @Override
    public String formatIpfix(int type, int size) { 
        // Uses enterprise number 0 for the lookup but omits it from the label.
        String code = tmplService.getIpfixFieldCode(type, 0);
        return code + SEPARATOR + type + SEPARATOR + size;
    } 

    @Override
    public String formatIpfix(int type, int size, int enterpriseNumber) {
        String code = tmplService.getIpfixFieldCode(type, enterpriseNumber);
        return code + SEPARATOR + type + SEPARATOR + size + SEPARATOR + enterpriseNumber;
    } 

}
