package com.lanvovel.nf2sl.web.param;

import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * A date given as milliseconds since the epoch or as an ISO-8601 (xsd:dateTime or xsd:date) text,
 * for example 1700000000000, 2024-01-31T10:15:00Z or 2024-01-31.
 */
public class DateParam extends AbstractParam<Date> {

    public DateParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Date parse(String param) throws Throwable {
        if (StringUtils.isNumeric(param)) {
            return new Date(Long.parseLong(param));
        }
        return DatatypeConverter.parseDateTime(param).getTime();
    }
}
