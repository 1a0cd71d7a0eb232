/*
 * Parses a request parameter into a Boolean, with an absent value giving false.
 */
package com.lanvovel.nf2sl.web.param;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.BooleanUtils;

public class BooleanParam extends AbstractParam<Boolean> {

    public BooleanParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Boolean parse(String param) throws Throwable {
        if ( param == null ) {
        	return false;
        }
        return toBoolean(param);
    }
    
	/**
	 * && binds tighter than ||, so "1" or any string BooleanUtils accepts as true, such as "yes"
	 * or "on", gives true, while "0" or "2" gives false. The value must be non-null.
	 */
	public static boolean toBoolean(String value) {
		return ( value.length() == 1 ) && 
				( value.charAt(0) == '1' ) ||
				( BooleanUtils.toBoolean(value) );
	}

}
