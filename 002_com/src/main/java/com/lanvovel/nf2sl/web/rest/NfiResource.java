/*
 * Base class for the REST resources, giving them a shared logger, the request's UriInfo,
 * null-tolerant parameter unwrapping, download responses with a timestamped attachment name, and a
 * license check. Subclasses call export with either ready bytes or a StreamingOutput, and both
 * paths end in the same response builder.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.impl.LicenseManager;
import com.lanvovel.nf2sl.web.entity.ByteArrayOutput;
import com.lanvovel.nf2sl.web.param.AbstractParam;
import com.lanvovel.nf2sl.web.param.BooleanParam;

import java.util.Date;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NfiResource {

	protected static final Log log = LogFactory.getLog(NfiResource.class);
	
	/**
	 * Takes a name, a Date and an extension, and yields name_yyyyMMdd_HHmmss.ext with zero-padded
	 * fields from the current local time.
	 */
	protected static final String FILE_NAME_FORMAT = "%1$s_%2$tY%2$tm%2$td_%2$tH%2$tM%2$tS.%3$s";

	@Context
    protected UriInfo uriInfo;

	public NfiResource() {
		super();
	}
	
	protected String getFileName(String name, String ext) {
		return String.format(FILE_NAME_FORMAT, name, new Date(), ext);
	}
	
	protected <V> V getParamValue(AbstractParam<V> param) {
		return param != null ? param.getValue() : null;
	}
	
	protected boolean getBooleanParam(BooleanParam param) {
		// A missing parameter counts as false.
		return param != null && param.getValue().booleanValue();
	}
	
	protected Response export(String filePrefix, String fileSuffix, byte[] yaml) {
		// The bytes are wrapped so they go through the same streaming path as the other export
		// overload.
		return export(filePrefix, fileSuffix, new ByteArrayOutput(yaml));
	}
	
	protected Response export(String filePrefix, String fileSuffix, StreamingOutput output) {
		return Response
			    .ok(output)
			    .header("Content-Disposition", "attachment;filename=\"" +
			    		getFileName(filePrefix, fileSuffix) + "\"")
			    .build();
	}
	
	/**
	 * getLicense is called only for the exception it may throw, and its result is discarded. The
	 * rethrown exception carries a fixed message in place of the original one.
	 */
	protected final void checkLicense() {
		try {
			LicenseManager.getInstance().getLicense();
		} catch (LicenseException e) {
			throw new LicenseException("License validation failed");
		}
	}
	
}
