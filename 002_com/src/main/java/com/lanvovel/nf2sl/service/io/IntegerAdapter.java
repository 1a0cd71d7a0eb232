package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads an optional integer element: surrounding whitespace is ignored and an empty element gives
 * null rather than an error.
 */
public class IntegerAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String v) {
        String s = v != null ? v.trim() : "";
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    @Override
    public String marshal(Integer v) {
        return v != null ? v.toString() : null;
    }
}
