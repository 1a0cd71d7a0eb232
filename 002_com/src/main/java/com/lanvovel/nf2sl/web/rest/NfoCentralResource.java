/*
 * Serves internal endpoints under /central. postPeerInfo records a peer's heartbeat through
 * nodeService and answers with the config tag assigned to that peer. The other handlers hand out
 * configuration as a zip dump built by configManager, a plain-text preview, or a stored archive
 * file looked up by tag. Zip bodies are written by StreamingOutput callbacks, so the real work and
 * its failures happen while the response is written, after the handler has returned.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerConfigAssignment;
import com.lanvovel.nf2sl.service.entity.NfoPeerHeartbeat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/central")
public class NfoCentralResource extends NfiResource {
	
	private static final Log log = LogFactory.getLog(NfoCentralResource.class);
	
	private INfoNodeService nodeService;
	private IConfigurationManager configManager;

	@Required
	public void setNodeService(INfoNodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Required
	public void setConfigManager(IConfigurationManager configManager) {
		this.configManager = configManager;
	}

	@POST
    @Path("internal/peers")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response postPeerInfo(@Context HttpServletRequest request, NfoPeerHeartbeat heartbeat) {
		if (heartbeat == null || heartbeat.getPeer() == null) {
			throw new BadRequestException("Missing peer payload");
		}

		NfoPeer peer = heartbeat.getPeer();
		// The address is taken from the connection, replacing whatever the payload carried.
		peer.setIpAddress(request.getRemoteAddr());
		// The peer is saved before its current tag and errors, which are stored keyed by its uuid;
		// the assigned tag is read last and returned wrapped in NfoPeerConfigAssignment.
		nodeService.saveNfoPeer(peer);
		nodeService.savePeerCurrentConfigTag(peer.getUuid(), heartbeat.getCurrentConfigTag());
		nodeService.savePeerErrors(peer.getUuid(), heartbeat.getErrors());
		String tag = nodeService.getPeerAssignedConfigTag(peer.getUuid());
		return Response.ok(new NfoPeerConfigAssignment(tag)).build();
	}

	@GET
    @Path("internal/config-export")
    @Produces("application/zip")
    public Response exportLocalConfig(final @Context HttpServletRequest request) {
    	// Captured into a final local because the anonymous StreamingOutput below reads it; a null
    	// request logs "unknown".
    	final String remote = request != null ? request.getRemoteAddr() : "unknown";
    	log.info("Config export requested: remote: " + remote);
		return export("nfo_cfg_export", "zip", new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				// Timing starts when the runtime calls write, not when the request arrives; the
				// elapsed milliseconds are truncated to whole seconds, so 2999 ms logs 2.
				long startTime = System.currentTimeMillis();
				try {
					configManager.exportDump(output);
					log.info("Config export generated: seconds: " 
							+ TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) 
							+ ", remote: " + remote);
				} catch (Exception ex) {
					log.error("Config export failed: remote: " + remote, ex);
					// Any failure, checked or not, is logged with the remote address and rethrown
					// as a 500.
					throw new WebApplicationException("Config export failed", ex, Response.Status.INTERNAL_SERVER_ERROR);
				}
			}
		});
    }

	@GET
	@Path("internal/config-preview")
	@Produces(MediaType.TEXT_PLAIN)
	public Response exportConfigPreview() {
		try {
			// trimToNull maps a null, empty or blank preview to null, so all three take the
			// IllegalStateException path and end as a 500 through the catch below; a non-blank
			// preview is sent trimmed.
			String preview = StringUtils.trimToNull(configManager.buildConfigPreview());
			if (preview == null) {
				throw new java.lang.IllegalStateException("Configuration preview is empty");
			}
			return Response.ok(preview).type("text/plain; charset=UTF-8").build();
		} catch (Exception ex) {
			log.error("Config preview failed", ex);
			throw new WebApplicationException("Config preview failed", ex, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@GET
    @Path("internal/config-archives/{tag}")
	@Produces("application/zip")
	public Response downloadConfigArchive(@PathParam("tag") String tag) {
		final File file = nodeService.getConfigArchiveFile(tag);
		if (file == null) {
			// A tag with no archive file gives a 404 whose message names the tag.
			throw new NotFoundException("Config archive not found: " + tag);
		}
		// The tag also forms the download's base name, so tag "a1" gives "nfo_cfg_a1"; the file is
		// only read when write copies it to the response.
		return export("nfo_cfg_" + tag, "zip", new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				Files.copy(file.toPath(), output);
			}
		});
	}
}
