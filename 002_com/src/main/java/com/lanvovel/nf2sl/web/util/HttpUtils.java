package com.lanvovel.nf2sl.web.util;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class HttpUtils {

    public static final MediaType APPLICATION_YAML_TYPE = new MediaType("application", "yaml");

    /**
     * The first of XML or JSON that the Accept header names explicitly, in the client's order of
     * preference; null when it names neither (a missing header or wildcards only).
     */
    public static MediaType getMediaType(HttpHeaders headers) {
        for (MediaType type : headers.getAcceptableMediaTypes()) {
            if (type.isWildcardType() || type.isWildcardSubtype()) {
                continue;
            }
            if (MediaType.APPLICATION_XML_TYPE.isCompatible(type)) {
                return MediaType.APPLICATION_XML_TYPE;
            }
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(type)) {
                return MediaType.APPLICATION_JSON_TYPE;
            }
        }
        return null;
    }
}
