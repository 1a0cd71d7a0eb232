/*
 * Exposes a JAX-RS resource under /updaters with two kinds of caller: UI-style operations that
 * list, configure, start, stop and reset updaters and their agents and manage certificates, and
 * calls from the updater process itself that register, send keep-alives, logs, task responses and
 * data record uploads. Each handler delegates to one of five injected services. Agents going back
 * to the client pass through updateAgentFields, which sets the href, trims cron seconds and
 * optionally masks passwords. Updater-originated calls first run verifyUserAgent, which tags the
 * log4j ThreadContext with the updater UID. Several of them also verify the updater host and call
 * checkLicense before changing data.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.IUpdaterTaskService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;
import com.lanvovel.nf2sl.web.param.BooleanParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

/**
 * Updater REST operations available for updater UI to configure and invoke agent,
 * for agent to register and save logs etc; for NFO internal operations like
 * watch list upload, DS operation etc.
 */
@Component
@Path("/updaters")
public class UpdaterResource extends NfiResource {
	
	/**
	 * Upper bound on certificate alias length enforced by importCertificate; an alias of 129
	 * characters is rejected.
	 */
	private static final int MAX_ALIAS = 128;
	
	private IUpdaterService updaterService;
	private IApplicationLogService appLogService;
	private IUpdaterTaskService taskService;
	private ISnmpService snmpService;
	private IDataSetService dsService;
	
	@Required
	public void setUpdaterService(IUpdaterService updaterService) {
		this.updaterService = updaterService;
	}
	
	@Required
	public void setAppLogService(IApplicationLogService appLogService) {
		this.appLogService = appLogService;
	}
	
	@Required
	public void setTaskService(IUpdaterTaskService taskService) {
		this.taskService = taskService;
	}
	
	@Required
	public void setSnmpService(ISnmpService snmpService) {
		this.snmpService = snmpService;
	}
	
	@Required
	public void setDsService(IDataSetService dsService) {
		this.dsService = dsService;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<Updater> getAllUpdaters() {
		// The service may return null; the loop is skipped and null is passed on unchanged to the
		// collection factory.
		List<Updater> updaters = updaterService.getAllUpdaters();
		if (updaters != null) {
			for (Updater upd : updaters) {
				// Masks passwords in every agent of each updater and substitutes "NA" for a
				// missing version before building the list.
				updateFields(upd, upd.getAgents(), true);
			}
		}
		return CollectionsFactory.getUpdatersCollection(uriInfo, updaters);
	}
	
	@GET
    @Path("{uid}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Updater getUpdater(@PathParam("uid") String uid) {
		Updater upd = updaterService.getUpdaterByUID(uid);
		// Same decoration as the list endpoint, applied to a single updater.
		updateFields(upd, upd.getAgents(), true);
		return upd;
	}
	
	@DELETE
    @Path("{uid}")
    public void deleteUpdater(@PathParam("uid") String uid) {
		updaterService.deleteUpdater(uid);
	}
	
	@POST
    @Path("restart")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public void restartUpdaterService() {
		updaterService.restartUpdaterService();
	}
	
	/*------------------- AGENT ------------------*/
	
	@GET
	@Path("{uid}/agents")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<ConfigurableAgent> getAllAgents(@PathParam("uid") String uid) {
		List<ConfigurableAgent> agents = updaterService.getAllAgents(uid);
		// updateFields modifies the agents in place and returns the same list, so its result can
		// feed the collection factory directly.
		return CollectionsFactory.getAgentsCollection(uriInfo, uid, updateFields(uid, agents, true));
	}
	
	@GET
    @Path("{uid}/agents/{agentId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigurableAgent getAgent(@PathParam("uid") String uid, @PathParam("agentId") int agentId) {
		ConfigurableAgent a = updaterService.getAgent(agentId);
		return updateAgentFields(uid, a, true);
	}
	
	@GET
    @Path("{uid}/agents/{agentId}/datasets/{dsId}/datarecords")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<DataRecordDto> getDataRecords(@Context HttpServletRequest request,
			@PathParam("uid") String uid,
			@PathParam("agentId") int agentId,
			@PathParam("dsId") long dsId) {
		// Tags the log context first, then resolves the Updater for this request through
		// ElementUtils and reads its records for the agent and data set; the total passed to the
		// collection is simply the size of the returned list.
		verifyUserAgent(request, uid);
		Updater upd = ElementUtils.getUpdaterFromRequest(request, uid);
		List<DataRecordDto> records = updaterService.getDataRecordsList(upd, agentId, dsId);
		return CollectionsFactory.getDataRecordsCollection(uriInfo, dsId, records.size(), records);
	}
	
	@POST
    @Path("{uid}/agents/{agentId}/datasets/{dsId}/datarecords")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void updateDataRecords(@Context HttpServletRequest request,
			@PathParam("uid") String uid,
			@PathParam("agentId") int agentId,
			@PathParam("dsId") long dsId,
			@FormDataParam("fileInput") InputStream input) {
		verifyUserAgent(request, uid);
		
		// Host verification and the license check both run before any stream is read; an
		// IOException from the import is rethrown as a WatchListException carrying the original
		// message.
		updaterService.verifyUpdaterHost(ElementUtils.getUpdaterFromRequest(request, uid), true);
		checkLicense();
		
		if (log.isDebugEnabled())
			log.debug("Starting import list parameters data records: " + uid + " agentId=" + agentId + " dsId=" + dsId);
		try {
			dsService.importDataRecords(dsId, input);
		} catch (IOException e) {
			throw new WatchListException("Agent list parameters data records upload failed: " + e.getMessage());
		}
	}
	
	@GET
    @Path("{uid}/keepalive")
	public Response keepAlive(@Context HttpServletRequest request, @PathParam("uid") String uid) {
		verifyUserAgent(request, uid);
		log.debug("Updater keep alive msg");
		// Only the User-Agent check and a debug line run; the reply is 204 No Content.
		return Response.noContent().build();
	}
	
	@POST
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response saveUpdater(@Context HttpServletRequest request, Updater updater) {
		verifyUserAgent(request, updater.getUpdaterUID());
		
		// Address and host always come from the servlet connection, overwriting whatever the
		// updater put in the body.
		updater.setAddress(request.getRemoteAddr());
		updater.setHost(request.getRemoteHost());
		
		final Updater upd = updaterService.saveUpdater(updater);
		// Passed false, so unlike the GET endpoints this response keeps agent passwords unmasked.
		updateFields(upd, upd.getAgents(), false);
		// Replies 201 Created with the updater's href as the Location and the saved updater as the
		// body.
		return Response.created(HrefUtils.getUpdaterHref(uriInfo, upd)).entity(upd).build();
	}
	
	@PUT
    @Path("{uid}/agents/{agentId}")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigurableAgent updateAgent(@PathParam("uid") String uid,
			@PathParam("agentId") int agentId, ConfigurableAgent agent) {
		checkLicense();
		// The path id overrides any id in the body, so the URL decides which agent is updated.
		agent.setId(agentId);
		// addCronSeconds is applied before saving and trimCronSeconds inside updateAgentFields on
		// the way back, so the two calls pair up around the service call.
		ElementUtils.addCronSeconds(agent);
		return updateAgentFields(uid, updaterService.updateAgent(agent), true);
	}
	
	@PUT
    @Path("{uid}/agents/{agentId}/list/{listId}")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	public void uploadAgentListParams(@PathParam("uid") String uid,
			@PathParam("agentId") int agentId, 
			@PathParam("listId") int listId,
			@FormDataParam("dataRecordsFile") InputStream fileInput, 
			@FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) throws IOException {
		// The file name is logged only when debug is on and the multipart part carried a content
		// disposition.
		if (log.isDebugEnabled() && fileDetail != null)
			log.debug("Starting import agent list params: uid=" + uid + " agentId=" + agentId + " listId=" + listId  + " file=" + fileDetail.getFileName());
		checkLicense();
		updaterService.uploadAgentListParams(agentId, listId, fileInput);
	}
	
	@POST
	@Path("{uid}/agents/{agentId}/datarecords")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importDataRecords(@Context HttpServletRequest request,
			@PathParam("uid") String uid,
			@PathParam("agentId") int agentId,
			@FormDataParam("fileInput") InputStream input) {
		verifyUserAgent(request, uid);
		updaterService.verifyUpdaterHost(ElementUtils.getUpdaterFromRequest(request, uid), true);
		checkLicense();
		
		if (log.isDebugEnabled()) {
			log.debug(uid + "(" + agentId + ") starting import data records");
		}
		
        //block data set modifications while the server is starting
		if (dsService.getConnectionContext().isStarting())
            throw new UnexpectedServerStatusException("NFO server is starting, drop data set");
		// Reached only after the User-Agent, host, license and server-starting checks; while the
		// connection context reports starting, the upload fails with
		// UnexpectedServerStatusException instead.
		updaterService.importDataRecords(agentId, input);
	}
	
	@POST
	@Path("{uid}/agents/{agentId}/dataSetOps")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public void addDataSetOperations(@Context HttpServletRequest request,
			@PathParam("uid") String uid,
			@PathParam("agentId") int agentId,
			ListElement<DataSetOps> operations) {
		verifyUserAgent(request, uid);
		updaterService.verifyUpdaterHost(ElementUtils.getUpdaterFromRequest(request, uid), true);
		
		if (log.isDebugEnabled()) {
			log.debug(uid + "(" + agentId + ") starting save DS operations");
		}
		// An empty or null item list returns here, before the server-starting check, so an empty
		// batch succeeds even while the server is starting.
		if (CollectionUtils.isEmpty(operations.getItems())) {
			log.debug("No operations");
			return;
		}
		
        //block data set modifications while the server is starting
		if (dsService.getConnectionContext().isStarting())
            throw new UnexpectedServerStatusException("NFO server is starting, drop data set operations");
		// Unlike importDataRecords, this path has no checkLicense call.
		updaterService.addDataSetOperations(agentId, operations.getItems());
	}

	@POST
    @Path("{uid}/agents/{agentId}/control/reset")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigurableAgent resetAgent(@PathParam("uid") String uid,
			@PathParam("agentId") int agentId) {
		checkLicense();
		// The agent returned by the service gets its href, trimmed cron seconds and masked
		// passwords before being sent back.
		return updateAgentFields(uid, updaterService.resetAgent(agentId), true);
	}
	
	@POST
    @Path("{uid}/agents/{agentId}/control/start")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigurableAgent runNow(@PathParam("uid") String uid, 
			@PathParam("agentId") int agentId,
			@QueryParam("dryRun") BooleanParam dryRun) {
		checkLicense();
		// The dryRun query parameter is converted with the inherited getBooleanParam before
		// reaching the service.
		return updateAgentFields(uid, updaterService.runNow(agentId, getBooleanParam(dryRun)), true);
	}
	
	@POST
    @Path("{uid}/agents/{agentId}/control/stop")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigurableAgent stopExec(@PathParam("uid") String uid,
			@PathParam("agentId") int agentId) {
		checkLicense();
		// Returns the agent state reported by the service after the stop request, decorated like
		// the other control endpoints.
		return updateAgentFields(uid, updaterService.stop(agentId), true);
	}
	
	/**
	 * Fills a missing updater version with "NA" and then decorates its agents through the UID
	 * overload; the updater itself is modified in place.
	 */
	private List<ConfigurableAgent> updateFields(Updater upd, List<ConfigurableAgent> agents, boolean hidePasswords) {
		if (upd.getVersion() == null) {
			upd.setVersion("NA");
		}
		return updateFields(upd.getUpdaterUID(), agents, hidePasswords);
	}
	
	/**
	 * Applies updateAgentFields to each agent; a null list is returned as null without error.
	 */
	private List<ConfigurableAgent> updateFields(String updaterUID, List<ConfigurableAgent> agents, boolean hidePasswords) {
		if (agents != null) {
			for (ConfigurableAgent a : agents) {
				updateAgentFields(updaterUID, a, hidePasswords);
			}
		}
		return agents;
	}
	
	/**
	 * Mutates the agent in place and returns the same instance: sets the public href field from
	 * uriInfo and the updater UID, trims cron seconds, and when hidePasswords is true masks
	 * custom-param and watch-list passwords. A null agent is returned untouched.
	 */
	private ConfigurableAgent updateAgentFields(String updaterUID, ConfigurableAgent agent, boolean hidePasswords) {
		if (agent != null) {
			agent.href = HrefUtils.getAgentHref(uriInfo, updaterUID, agent);
			
			ElementUtils.trimCronSeconds(agent);
			
			if (hidePasswords) {
				CustomParamUtils.hidePassword(agent.getCustomParams());
				WatchListUtils.hidePasswords(agent.getWatchLists());
			}
		}
		return agent;
	}
	
	@POST
	@Path("{uid}/messages")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response postMessage(@Context HttpServletRequest request, 
			@PathParam("uid") String uid, UpdaterLogDto log) {
		verifyUserAgent(request, uid);
		// The parameter named log shadows the inherited logger inside this method.
		appLogService.saveAppLog(log);
		// The Location header is built from the id read off the DTO after saveAppLog returns.
		return Response.created(HrefUtils.getLoggingHref(uriInfo, log.getId())).build();
	}
	
	@POST
    @Path("{uid}/taskResponse")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response updaterTaskResponse(@Context HttpServletRequest request, 
			@PathParam("uid") String uid, UpdaterTaskResponse response) {
		verifyUserAgent(request, uid);
		//Ensure updaterId is not required to be set in updater task response
		response.setUpdaterId(uid);
		// The response now carries the path UID regardless of what the body contained.
		taskService.onTaskResponse(response);
		return Response.noContent().build();
	}
	
	@POST
	@Path("{uid}/{taskId}/logs")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadLogs(@Context HttpServletRequest request, 
			@PathParam("uid") String uid,
			@PathParam("taskId") Long taskId, 
			@FormDataParam("file") InputStream fileInput,
			@FormDataParam("file") FormDataContentDisposition fileDetail) {
		verifyUserAgent(request, uid);
		try {
			// On success replies 204; an IOException from the task service becomes a
			// RuntimeException with the original message.
			taskService.onLogResponse(uid, taskId, fileInput);
			return Response.noContent().build();
		} catch (IOException e) {
			throw new RuntimeException("Logs upload failed: " + e.getMessage());
		}
	}
	
	@GET
	@Path("{uid}/certs")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<CertificateInfo> listCertificates(@PathParam("uid") String uid) {
		List<CertificateInfo> certs = updaterService.listCertificates(uid);
		return CollectionsFactory.getCertificatesCollection(uriInfo, uid, certs);
	}
	
	@POST
	@Path("{uid}/certs")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importCertificate(@PathParam("uid") String uid,
			@FormDataParam("alias") String alias,
			@FormDataParam("file") InputStream fileInput,
			@FormDataParam("file") FormDataContentDisposition fileDetail) throws IOException {
		// Checks run in order: empty, then length, then printable ASCII, so an alias "ab\tc" of
		// four characters fails only the last check because the tab is outside the printable
		// range.
		if (StringUtils.isEmpty(alias)) {
			throw new IllegalArgumentException("Alias is required field");
		}
		if (alias.length() > MAX_ALIAS) {
			throw new IllegalArgumentException("Alias is too long, maximum " + MAX_ALIAS + " length is supported");
		}
		if (!StringUtils.isAsciiPrintable(alias)) {
			throw new IllegalArgumentException("Alias contains invalid characters");
		}
		
		if (log.isDebugEnabled() && fileDetail != null)
			log.debug(uid + ": import certificate: " + alias + ", " + fileDetail.getFileName());
		
		// The whole upload is read into memory before validation; a zero-byte file is rejected
		// before the service is called.
		final byte[] data = IOUtils.toByteArray(fileInput);
		if (data.length == 0) {
			throw new IllegalArgumentException("Empty certificate input");
		}
		updaterService.importCertificate(uid, new CertificateUpload(alias, data));
	}
	
	@DELETE
    @Path("{uid}/certs/{alias}")
    public void deleteCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias) {
		updaterService.deleteCertificate(uid, alias);
	}
	
	@GET
	@Path("{uid}/snmp/credentials")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public List<SnmpCredentials> getAllSnmpCredentials(@Context HttpServletRequest request,
			@PathParam("uid") String uid) {
		// Same gate sequence as the data record uploads: log tagging, host verification, then
		// license, before returning the stored SNMP credentials.
		verifyUserAgent(request, uid);
		updaterService.verifyUpdaterHost(ElementUtils.getUpdaterFromRequest(request, uid), true);
		checkLicense();
		return snmpService.getAllCredentials(false);
	}
	
	/**
	 * Called first by updater-originated endpoints. A null request is logged and ignored. A wrong
	 * or missing User-Agent is only logged, so the caller's processing continues either way.
	 */
	private void verifyUserAgent(HttpServletRequest request, String uid) {
		if (request == null) {
			log.error("HttpServletRequest is not injected");
			return;
		}
		if (StringUtils.isNotEmpty(uid)) {
			// Appends the UID to the current user name for log output, e.g. "admin" with uid "u1"
			// becomes "admin/u1"; if no user name is set, ThreadContext.get returns null and the
			// value becomes "null/u1".
			final String user = ThreadContext.get("userName");
			ThreadContext.put("userName", user + "/" + uid);
			ThreadContext.put("edfnId", uid);
		}
		final String userAgent = request.getHeader("User-Agent");
		// Only the "nfi-updater/" prefix is checked; any version text after it is accepted.
		if (userAgent == null || !userAgent.startsWith("nfi-updater/")) {
			log.error("Unexpected updater User-Agent: " + userAgent);
		}
	}

}
