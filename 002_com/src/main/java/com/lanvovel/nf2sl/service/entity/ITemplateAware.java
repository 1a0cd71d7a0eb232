package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.TemplateDto;

/**
 * Something carrying a flow template and the fingerprint its definition declares for it.
 */
public interface ITemplateAware {

    String getFingerprint();

    TemplateDto getTemplate();

    void setTemplate(TemplateDto template);
}
