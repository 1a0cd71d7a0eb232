/*
 * Exposes converter modules over REST under /convertermodules, covering listing, fetching and
 * updating modules, plus updating, importing and exporting one module output addressed by module
 * id and dfs_id. Each handler delegates to the injected converter module service. Entities it
 * returns are decorated with links built from the request URI. The service must be injected
 * through the required setter, which also hands it to the watch list superclass.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.ModuleOutput;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.param.BooleanParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/convertermodules")
public class ConverterModuleResource extends WatchListResource<Integer>
{

    private IConverterModuleService cvtService;

    @Required
    public void setCvtService(IConverterModuleService cvtService)
    {
        this.cvtService = cvtService;
        // The same service object is registered as the superclass's watch list service, so
        // inherited watch list handling works on converter modules.
        super.setWatchListService(cvtService);
    }

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<ConverterModule> getAllModules(@QueryParam("withWatchLists") BooleanParam withWatchLists)
    {
        List<ConverterModule> modules;
        // With no withWatchLists parameter, the plain module list is returned. When the parameter
        // is given and its value is not the Boolean.FALSE instance, for example
        // ?withWatchLists=true, the variant carrying watch lists is loaded.
        if (withWatchLists != null && withWatchLists.getValue() != Boolean.FALSE) {
            modules = cvtService.getModulesWithWL();
        } else {
            modules = cvtService.getAllModules();
        }
        return CollectionsFactory.getConverterModulesCollection(uriInfo, modules);
    }

    @GET
    @Path("{cm_id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ConverterModule getModule(@PathParam("cm_id")int cmId)
    {
        // The module found by its native id goes straight to link decoration, so the response
        // carries hrefs built from the current request URI.
        return HrefUtils.setConverterModuleHrefs(uriInfo, cvtService.getModuleByNativeId(cmId));
    }

    @PUT
    @Path("{cm_id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ConverterModule updateModule(@PathParam("cm_id")int cmId, ConverterModule module)
    {
        // An absent body is rejected here, before setModuleId would be called on null.
        if (module == null) {
            throw new NfiException("Module is not provided");
        }
        // The path id overrides any id in the body: a body with id 5 sent to /convertermodules/7
        // updates module 7.
        module.setModuleId(cmId);
        return HrefUtils.setConverterModuleHrefs(uriInfo, cvtService.updateModule(module));
    }

    @PUT
    @Path("{cm_id}/output/{dfs_id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ModuleOutput updateOutput(@PathParam("cm_id")int cmId, @PathParam("dfs_id")int dfsId, ModuleOutput out)
    {
        if (out == null) {
            throw new NfiException("ModuleOutput is not provided");
        }
        // The object returned by the service replaces the request body, so links are added to what
        // was actually stored.
        out = cvtService.updateModuleOutput(cmId, dfsId, out);
        return HrefUtils.setModuleOutputHref(uriInfo, cmId, dfsId, out);
    }

    @POST
    @Path("{cm_id}/output/{dfs_id}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void importOutput(@PathParam("cm_id")int cmId, @PathParam("dfs_id")int dfsId,
            @FormDataParam("fileInput") InputStream fileInput,
            @FormDataParam("fileInput") FormDataContentDisposition fileDetail)
    {
        // The file name is only logged when the multipart part carries a content disposition.
        if (log.isDebugEnabled() && fileDetail != null) {
            log.debug("Starting import module output: id="+cmId+" dfs_id="+dfsId+" file="+fileDetail.getFileName());
        }

        try {
            cvtService.importModuleOutput(cmId, dfsId, fileInput);
        } catch (IOException e) {
            throw new WatchListException("Module output upload failed: " + e.getMessage());
        }
    }

    @GET
    @Path("{cm_id}/output/{dfs_id}")
    @Produces("text/csv")
    public Response exportOutput(@PathParam("cm_id")final int cmId, @PathParam("dfs_id")final int dfsId)
    {
        // The CSV is written lazily by the StreamingOutput, so the service streams the module
        // output straight into the response body.
        return export("dataset", "csv", new StreamingOutput() {
            @Override
            public void write(OutputStream out) throws IOException, WebApplicationException
            {
                cvtService.exportModuleOutput(cmId, dfsId, out);
            }
        });
    }

}
