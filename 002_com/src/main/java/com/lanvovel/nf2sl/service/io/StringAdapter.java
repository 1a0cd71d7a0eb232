package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter that helps to avoid redundant whitespaces in field name definitions inside of template xml.
 */
public class StringAdapter extends XmlAdapter<String, String> {
    /**
     * Matches runs of two or more whitespace characters. A single tab between words is kept as a
     * tab.
     */
    private static final String EXTRA_SPACES = "\\s{2,}";

    @Override
    public String unmarshal(String v) throws Exception {
        return removeExtraWhitespaces(v);
    }

    @Override
    public String marshal(String v) throws Exception {
        return removeExtraWhitespaces(v);
    }

    /**
     * "  src   addr " becomes "src addr". Null passes through unchanged.
     */
    private String removeExtraWhitespaces(String v) {
        if (v != null) {
            String trimmed = v.trim();
            return trimmed.replaceAll(EXTRA_SPACES, " ");
        }
        return null;
    }
}
