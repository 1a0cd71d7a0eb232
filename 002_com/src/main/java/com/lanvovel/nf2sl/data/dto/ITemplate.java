package com.lanvovel.nf2sl.data.dto;

import java.util.List;

/**
 * Ordered fields of a template and the fingerprint calculated from them.
 */
public interface ITemplate {

    List<TemplateField> getFields();

    String getFingerprint();
}
