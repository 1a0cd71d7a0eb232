/*
 * Exposes data sets over REST under /datasets, turning service DTOs into elements built with the
 * request's uriInfo and answering in XML, JSON or CSV. Reads and record updates go through
 * dsService, while deletion goes through policyModuleService. The id -1 is routed to the
 * application id catalog, which is also reachable at /datasets/appid and is always returned as not
 * editable. Several PUT handlers just forward to the matching POST or PATCH handler, so both verbs
 * behave the same for a given media type.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.exception.DataSetNotFoundException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.web.entity.DataSetElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.ElementUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/datasets")
public class DataSetResource extends NfiResource {

	private IDataSetService dsService;
	private IPolicyModuleService policyModuleService;
	
	/**
	 * Service interface is set from Spring context
	 * @param dsService
	 */
	@Required
	public void setDsService(IDataSetService dsService) {
		this.dsService = dsService;
	}
	
	@Required
	public void setPolicyModuleService(IPolicyModuleService policyModuleService) {
		this.policyModuleService = policyModuleService;
	}

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<DataSetElement> getAllDataSets() {

		List<DataSetElement> elements;
		
		List<com.lanvovel.nf2sl.data.dto.DataSetDto> dtos = dsService.getAllDataSets();
		
		// CollectionUtils.isNotEmpty treats null and an empty list alike, so both produce an
		// immutable empty element list instead of a null reaching the collection factory.
		if (CollectionUtils.isNotEmpty(dtos)) {
			elements = new ArrayList<>(dtos.size());
			for (com.lanvovel.nf2sl.data.dto.DataSetDto ds : dtos) {
				// The list view converts each DTO with false as the last flag, while the
				// single-item handlers below pass true.
				DataSetElement e = ElementUtils.entityToElement(ds, uriInfo, false);
				elements.add(e);
			}
		} else {
			elements = Collections.emptyList();
		}
		
		return CollectionsFactory.getDataSetsCollection(uriInfo, elements);
	}
	
	/**
	 * Id -1 stands for the application id catalog.
	 */
	@GET
	@Path("{id}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public DataSetElement getDataSet(@PathParam("id") long id) {
		
		// Checked before the lookup so -1 never reaches getDataSetLimitRecords; GET /datasets/-1
		// returns the same element as GET /datasets/appid.
		if (id == -1L) {
			return getAppIdCatalog();
		}
		
		DataSetDto dto = dsService.getDataSetLimitRecords(id);
		if (dto != null) {
			return ElementUtils.entityToElement(dto, uriInfo, true);
		}
		
		throw new DataSetNotFoundException();
	}
	
	@GET
	@Path("{id}/datarecords")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<DataRecordDto> getDataRecords(@PathParam("id") long id) {
		
		if (id == -1L) {
			return getAppIdCatalog().getDataRecords();
		}
		
		DataSetDto ds = dsService.getDataSetLimitRecords(id);
		if (ds != null) {
			// Passwords in the records are hidden using the set's template before they are
			// wrapped; the collection gets ds.getTotal() as a count separate from the loaded
			// records.
			WatchListUtils.hidePasswords(ds.getDataRecords(), ds.getTemplate());
			return CollectionsFactory.getDataRecordsCollection(uriInfo, id, ds.getTotal(), ds.getDataRecords());
		}
		
		throw new DataSetNotFoundException();
	}
	
	@GET
	@Path("{id}/datarecords")
	@Produces({"text/csv"})
	public Response getDataRecordsCsv(@PathParam("id") long id) {
		
		if (id == -1L) {
			return getAppIdCatalogCsv();
		}
		
		// The CSV body comes from the service as a byte array and is handed to export with the
		// base name "dataset".
		byte[] data = dsService.getDataRecords(id);
		return export("dataset", "csv", data);
	}
	
	@DELETE
	@Path("{id}")
	public void deleteDataSet(@PathParam("id") long id) {
		// Deletion is delegated to the policy module service rather than dsService.
		policyModuleService.deleteDataSet(id);
	}
	
	@PUT
	@Path("{id}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public DataSetElement updateDataSet(
			@PathParam("id") long id,
			@FormDataParam("dsName") String dsName, 
			@FormDataParam("dataRecordsFile") InputStream fileInput, 
			@FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail)
	{
		// The disposition part may be absent, so it is checked before its file name is logged; the
		// debug check also skips building the string when debugging is off.
		if (log.isDebugEnabled() && fileDetail != null) {
			log.debug("Starting import data records: " + fileDetail.getFileName());
		}
		
		try {
			// The multipart form supplies a name and a file stream and passes null for the record
			// list, the reverse of the XML/JSON update below.
			DataSetDto dto = dsService.updateDataSet(id, dsName, fileInput, null);
			return ElementUtils.entityToElement(dto, uriInfo, true);
		} catch (IOException e) {
			throw new WatchListException("Data set data records upload failed: " + e.getMessage());
		}
	}
	
	@PUT
	@Path("{id}")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public DataSetElement updateDataSetPUT(@PathParam("id") long id, DataSetElement ds) {
		// PUT with XML or JSON is a plain forward to the PATCH handler.
		return updateDataSet(id, ds);
	}
	
	@PATCH
	@Path("{id}")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public DataSetElement updateDataSet(@PathParam("id") long id, DataSetElement ds) {
		try {
			
			// A missing dataRecords wrapper becomes null records, and no input stream is passed,
			// so the service gets only the name and the given records.
			List<DataRecordDto> records = ds.getDataRecords() == null ? null : ds.getDataRecords().getItems();
			DataSetDto dto = dsService.updateDataSet(id, ds.getName(), null, records);
			return ElementUtils.entityToElement(dto, uriInfo, true);
			
		} catch (IOException e) {
			// The IOException declared by the service is rethrown as a WatchListException that
			// keeps the original as its cause.
			throw new WatchListException("Unexpected IOException: " + e.getMessage(), e);
		}
	}
	
	@POST
	@Path("{id}/datarecords")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void updateDataRecords(@PathParam("id") long id, 
			@FormDataParam("dataRecordsFile") InputStream fileInput, 
			@FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) 
	{
		if (log.isDebugEnabled() && fileDetail != null) {
			log.debug("Starting import data records: " + fileDetail.getFileName());
		}
		
		try {
			// The uploaded stream is handed to importDataRecords as is; an IOException from it
			// becomes a WatchListException carrying only its message.
			dsService.importDataRecords(id, fileInput);
		} catch (IOException e) {
			throw new WatchListException("Data set data records upload failed: " + e.getMessage());
		}
	}
	
	@PUT
	@Path("{id}/datarecords")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void updateDataRecordsPUT(@PathParam("id") long id, 
			@FormDataParam("dataRecordsFile") InputStream fileInput, 
			@FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) 
	{
		updateDataRecords(id, fileInput, fileDetail);
	}

	@POST
	@Path("{id}/datarecords")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public void updateDataRecords(@PathParam("id") long id, ListElement<DataRecordDto> dataRecords) {
		dsService.updateDataRecords(id, dataRecords.getItems());
	}
	
	@PUT
	@Path("{id}/datarecords")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public void updateDataRecordsPUT(@PathParam("id") long id, ListElement<DataRecordDto> dataRecords) {
		updateDataRecords(id, dataRecords);
	}

	@GET
	@Path("appid")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public DataSetElement getAppIdCatalog() {
		DataSetDto dto = dsService.getAppIDCatalog();
		if (dto != null) {
			DataSetElement elm = ElementUtils.entityToElement(dto, uriInfo, true); 
			// Set after conversion, so the catalog is reported as read-only whatever the
			// conversion produced.
			elm.setEditable(false);
			return elm;
		}
		throw new DataSetNotFoundException();
	}
	
	@GET
	@Path("appid")
	@Produces({"text/csv"})
	public Response getAppIdCatalogCsv() {
		byte[] data = dsService.getAppIDCatalogCsv();
		// Uses the base name "app_collector" for the exported CSV.
		return export("app_collector", "csv", data);
	}
}
