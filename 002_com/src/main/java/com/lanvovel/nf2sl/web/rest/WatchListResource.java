/*
 * REST endpoints under "{id}/watchlists/{wl_id}" that manage one watch list of an owner whose
 * numeric id type is N. Its data set can be filled from a multipart file or an XML/JSON body,
 * replaced with a new one, removed, enabled or disabled, and its CSV template exported. Every
 * endpoint hands its path ids straight to the injected watch list service, so that service must be
 * set before any request arrives. I/O failures become WatchListException, and creations answer
 * through one shared response builder.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IWatchListService;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.web.entity.DataSetElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class WatchListResource<N extends Number> extends NfiResource {

    /**
     * Stays null until the setter runs, and every endpoint dereferences it without a check.
     */
    protected IWatchListService<N> watchListService;

    public void setWatchListService(IWatchListService<N> watchListService) {
        this.watchListService = watchListService;
    }

    /**
     * This and the next method share the same PUT path, and JAX-RS picks between them by the
     * request Content-Type: multipart goes here, XML or JSON goes to updateDataSet.
     */
    @PUT
    @Path("{id}/watchlists/{wl_id}/dataset")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void importDataSet(@PathParam("id") N id, @PathParam("wl_id") int watchListId,
            @FormDataParam("dataRecordsFile") final InputStream fileInput,
            @FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) {
        // The content disposition is used only for this log line, so a missing one is tolerated.
        if (log.isDebugEnabled() && fileDetail != null) {
            log.debug("Starting update data records: " + fileDetail.getFileName());
        }
        try {
            // The upload stream goes to the service unread, and any IOException is rethrown
            // unchecked with its message kept.
            watchListService.importDataRecords(id, watchListId, fileInput);
        } catch (IOException e) {
            throw new WatchListException("Import failed: " + e.getMessage(), e);
        }
    }

    @PUT
    @Path("{id}/watchlists/{wl_id}/dataset")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void updateDataSet(@PathParam("id") N id, @PathParam("wl_id") int watchListId,
            ListElement<DataRecordDto> dataRecords) {
        // Only the items of the wrapper element are forwarded.
        watchListService.updateDataRecords(id, watchListId, dataRecords.getItems());
    }

    @POST
    @Path("{id}/watchlists/{wl_id}/dataset")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response assignNewDataSet(@PathParam("id") N id, @PathParam("wl_id") int watchListId,
            @FormDataParam("dsName") final String dsName,
            @FormDataParam("dataRecordsFile") final InputStream fileInput,
            @FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) {
        if (log.isDebugEnabled() && fileDetail != null) {
            log.debug("Starting import new data records: " + fileDetail.getFileName());
        }
        // The new data set carries only the name from the "dsName" form field; its records come
        // from the uploaded file stream.
        DataSetDto ds = new DataSetDto();
        ds.setName(dsName);
        try {
            DataSetDto dto = this.watchListService.assignDataSetStream(id, watchListId, ds, fileInput);
            return getDSCreatedResponse(dto);
        } catch (IOException e) {
            throw new WatchListException("Assignment failed: " + e.getMessage(), e);
        }
    }

    @POST
    @Path("{id}/watchlists/{wl_id}/dataset")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response assignNewDataSet(@PathParam("id") N id, @PathParam("wl_id") int watchListId,
            DataSetElement dsElm) {
        // Same POST path as the multipart variant, selected when the body is XML or JSON; the
        // element is converted to a DTO first.
        DataSetDto ds = ElementUtils.elementToEntity(dsElm);
        DataSetDto dto = this.watchListService.assignDataSet(id, watchListId, ds);
        return getDSCreatedResponse(dto);
    }

    @DELETE
    @Path("{id}/watchlists/{wl_id}/dataset")
    public void deleteDataSet(@PathParam("id") N id, @PathParam("wl_id") int watchListId) {
        // Removal is expressed as assigning a null data set, with no separate delete call on the
        // service.
        this.watchListService.assignDataSet(id, watchListId, null);
    }

    @PATCH
    @Path("{id}/watchlists/{wl_id}")
    public void enableWatchList(@PathParam("id") N id, @PathParam("wl_id") int watchListId, WatchListDto wl) {
        // Only the enabled flag of the body is read; all other fields are ignored.
        this.watchListService.enableWatchList(id, watchListId, wl.isEnabled());
    }

    @GET
    @Path("{id}/watchlists/{wl_id}/template")
    @Produces("text/csv")
    public Response exportWatchListTemplate(@PathParam("id") N id, @PathParam("wl_id") int watchListId) {
        byte[] data = watchListService.exportWatchListTemplate(id, watchListId);
        // The service's bytes are sent with base name "watchListTemplate" and extension "csv".
        return export("watchListTemplate", "csv", data);
    }

    /**
     * Builds a 201 Created whose Location is the data set's href and whose body is the converted
     * element; a null DTO from the service yields 204 No Content instead.
     */
    protected Response getDSCreatedResponse(DataSetDto dto) {
        if (dto != null) {
            URI href = HrefUtils.getDataSetHref(uriInfo, dto.getId());
            return Response.created(href).entity(ElementUtils.entityToElement(dto, uriInfo, true)).build();
        } else {
            return Response.noContent().build();
        }
    }
}
