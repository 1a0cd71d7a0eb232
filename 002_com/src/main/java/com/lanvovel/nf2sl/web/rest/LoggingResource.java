/*
 * Exposes application log messages under /messages: a filtered listing, a CSV download, marking
 * one message read or unread, and marking all messages read. Each operation delegates to the
 * application log service injected by Spring. For a single message, the PATCH and POST variants in
 * JSON or XML all end in readAppLog. The XML variants first unwrap the NfiRestMessage envelope.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.param.DateParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

/**
 * A resource for searching, exporting and marking application log messages.
 *
 */
@Component("loggingResource")
@Path("/messages")
public class LoggingResource extends NfiResource {
	
	private IApplicationLogService appLogService;

	@Required
	public void setAppLogService(IApplicationLogService appLogService) {
		this.appLogService = appLogService;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<ApplicationLogDto> searchLogs(@QueryParam("readFlag") Boolean readFlag, 
			@QueryParam("afterDate") DateParam afterDate, @QueryParam("beforeDate") DateParam beforeDate) {
        // Absent query parameters become null through getParamValue and are passed to the service
        // as they are.
        List<ApplicationLogDto> logs = appLogService.searchLogs(readFlag, getParamValue(afterDate),
        		getParamValue(beforeDate));
		return CollectionsFactory.getMessagesCollection(uriInfo, logs);
	}
	
	/**
	 * Shares the collection path with searchLogs, and JAX-RS picks this method when the client
	 * accepts text/csv rather than XML or JSON.
	 */
	@GET
	@Produces("text/csv")
	public Response exportLogs() {
		// The whole export is held in memory as one byte array, then sent as an attachment named
		// nfi_logs_yyyyMMdd_HHmmss.csv.
		byte[] csv = appLogService.exportAllApplicationLogs();
		return export("nfi_logs", "csv", csv);
	}
	
	/**
	 * Maximum compatibility.
	 */
	@PATCH
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ApplicationLogDto readAppLog(@PathParam("id") long appLogId, ApplicationLogDto log) {
		// Only the read flag of the body is used, and the returned DTO is whatever the service
		// gives back, not the client's copy.
		return appLogService.readApplicationLog(appLogId, log.isReadFlag());
	}
	
	/**
	 * Maximum compatibility.
	 */
	@PATCH
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public ApplicationLogDto readAppLogXml(@PathParam("id") long appLogId, 
			NfiRestMessage<ApplicationLogDto> msg) {
		// XML bodies arrive wrapped in NfiRestMessage, so the DTO is taken out and handed to the
		// JSON handler.
		return readAppLog(appLogId, msg.getContent());
	}
	
	/**
	 * Has the same effect as the PATCH handler, for clients or proxies that can only send POST.
	 */
	@POST
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ApplicationLogDto readAppLogPost(@PathParam("id") long appLogId, ApplicationLogDto log) {
		return readAppLog(appLogId, log);
	}
	
	@POST
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public ApplicationLogDto readAppLogPostXml(@PathParam("id") long appLogId, 
			NfiRestMessage<ApplicationLogDto> msg) {
		return readAppLog(appLogId, msg.getContent());
	}
	
	@POST
	@Path("control/readAll")
	public void readAllAppLogs() {
		// Always passes true, so this endpoint can only mark messages read, never unread.
		appLogService.readAllApplicationLogs(true);
	}
	
}
