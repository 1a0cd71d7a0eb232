/*
 * Serves REST calls under /license. It returns the current license as an element, streams it as a
 * downloadable file, and accepts license usage reports sent by peers. Reads and exports go through
 * the LicenseService singleton. Usage reports go to the measurement service injected by Spring,
 * with the peer's IP taken from the request rather than from the body.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PeerLicenseUsage;
import com.lanvovel.nf2sl.service.impl.LicenseService;
import com.lanvovel.nf2sl.web.entity.LicenseElement;
import com.lanvovel.nf2sl.web.util.ElementUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component("licenseManagerResource")
@Path("/license")
public class LicenseManagerResource extends NfiResource {
	
	/**
	 * Set by Spring through the required setter and used only by saveLicenseUsage.
	 */
	private IFlowMeasurementService measurementService;
	
	@Required
	public void setMeasurementService(IFlowMeasurementService measurementService) {
		this.measurementService = measurementService;
	}

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public LicenseElement getLicense() {
		try {
			// Any exception from fetching or converting the license is swallowed, so the method
			// returns a null entity, which JAX-RS sends as 204 No Content rather than an error
			// status.
			License lic = LicenseService.getInstance().getLicense();
			return ElementUtils.entityToElement(lic);
		} catch (Exception e) {
			// null for unlicensed
			return null;
		}
	}
	
	@GET
	@Path("export")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportLicense(@Context HttpServletRequest request) {
		log.debug("License requested from " + request.getRemoteAddr());
		// The attachment name comes from NfiResource.getFileName, giving the shape
		// nfo_yyyyMMdd_HHmmss.lic, stamped when the response is built.
		return export("nfo", "lic", new StreamingOutput() {
			// Runs only when the container writes the response body, so the license is written
			// straight to the client's stream instead of being buffered here.
			public void write(OutputStream output) throws IOException, WebApplicationException {
				LicenseService.getInstance().exportLicense(output);
			}
		});
	}
	
	@POST
	@Path("usage")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public void saveLicenseUsage(@Context HttpServletRequest request, PeerLicenseUsage peerLicUsage) {
		// A request with no body does nothing and still completes without an error.
		if (peerLicUsage != null) {
			LicensePeerDto peer = peerLicUsage.getPeer();
			// The address in the report is overwritten with the sender's remote address, so any IP
			// the peer put in the body is ignored.
			peer.setIpAddress(request.getRemoteAddr());
			
			if (log.isDebugEnabled()) {
				log.debug("Receive license usage from ip=" + peer.getIpAddress() +
						" uuid="+peer.getNfoUuid() + " hostname=" + peer.getHostname());
			}
			
			measurementService.saveLicenseUsage(peerLicUsage);
		}
	}
	
}
