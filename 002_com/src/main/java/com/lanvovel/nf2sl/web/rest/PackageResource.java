/*
 * Exposes rule sets under /rulesets, backed by the package service. It lists them, fetches one,
 * enables or disables one, uploads a new one from a multipart form, and deletes one. Each
 * PackageDto from the service is converted to a RuleSet with DtoUtils before it is returned.
 * IOExceptions from the service are rethrown as RuleSetException with the cause's message
 * appended. A successful upload answers 201 Created with a Location link to the new rule set.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.service.IPackageService;
import com.lanvovel.nf2sl.service.entity.RuleSet;
import com.lanvovel.nf2sl.service.exception.RuleSetException;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.stereotype.Component;

@Component("packageResource")
@Path("/rulesets")
public class PackageResource extends NfiResource {
	
	private IPackageService packageService;

	public void setPackageService(IPackageService packageService) {
		this.packageService = packageService;
	}

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<RuleSet> getAllPackages() {
        List<PackageDto> packages = packageService.getAllPackages();
        List<RuleSet> ruleSets;
        // CollectionUtils.isEmpty treats a null list like an empty one, so a null result from the
        // service still yields an empty collection.
        if (CollectionUtils.isEmpty(packages)) {
        	ruleSets = Collections.emptyList();
        } else {
        	// Presized to the package count, with the output keeping the service's order.
        	ruleSets = new ArrayList<RuleSet>(packages.size());
        	for (PackageDto pkg : packages) {
        		ruleSets.add(DtoUtils.dtoToRuleSet(pkg));
        	}
        }
        
        return CollectionsFactory.getRuleSetsCollection(uriInfo, ruleSets);
    }

    @GET
    @Path(value = "{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public RuleSet getPackage(@PathParam("id") int packageId) {
        return DtoUtils.dtoToRuleSet(packageService.getPackage(packageId));
    }
    
    @PATCH
    @Path(value = "{id}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public RuleSet enablePackage(@PathParam("id") int id, RuleSet ruleSet) {
    	// get status from message
    	PackageDto pkg = packageService.enablePackage(id, ruleSet.getStatus() == 1);
    	return DtoUtils.dtoToRuleSet(pkg);
    }
    
    /**
     * Rejects a plain POST on a module set; a PATCH has to be tunnelled through a
     * method override header or query parameter.
     */
    @POST
    @Path(value = "{id}")
    public void enablePackage(@PathParam("id") int id) {
    	throw new RuleSetException("Method not allowed without X-HTTP-Method-Override header or _method=? query parameter. Allow GET, PATCH or DELETE");
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response uploadPackage(@FormDataParam("ruleSetFile") InputStream fileInput,
            @FormDataParam("ruleSetFile") FormDataContentDisposition fileDetail) {
        try {
            // Both parameters read the same form part, ruleSetFile: one as its content stream, the
            // other for the client-supplied file name passed to the service.
            PackageDto pkg = packageService.uploadPackage(fileDetail.getFileName(), fileInput);
            return getPackageCreatedResponse(DtoUtils.dtoToRuleSet(pkg));
        } catch (IOException e) {
        	// The new exception keeps only the cause's message text; the IOException itself is not
        	// attached.
        	throw new RuleSetException("Module Set upload failed: " + e.getMessage());
        }
    }

    @DELETE
    @Path(value = "{id}")
    public void deletePackage(@PathParam("id") int id) {
        try {
            // The method returns no body, so on success JAX-RS answers 204 No Content.
            packageService.deletePackage(id);
        } catch (IOException e) {
        	throw new RuleSetException("Module set can't be deleted: " + e.getMessage());
        }
    }
    
    private Response getPackageCreatedResponse(RuleSet rs) {
        // The Location header points at the rule set's own URL built from its id, and the body
        // repeats the rule set.
        URI href = HrefUtils.getRuleSetHref(uriInfo, rs.getId());
        return Response
                .created(href)
                .entity(rs)
                .build();
    }
	
}
