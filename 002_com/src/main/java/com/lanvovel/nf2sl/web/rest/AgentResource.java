/*
 * Exposes configurable agents as a REST resource under /agents in XML or JSON: listing, reading
 * and updating agents, uploading watch list parameters from a multipart file, and reset, start and
 * stop controls. Every agent returned, single or in a list, passes through updateAgentFields,
 * which adds its href, trims cron seconds and hides passwords. Every PUT and POST calls
 * checkLicense before handing the request to the updater service. The updater service must be
 * injected through its required setter.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.param.BooleanParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/agents")
public class AgentResource extends NfiResource {

    private IUpdaterService updaterService;

    @Required
    public void setUpdaterService(IUpdaterService updaterService) {
        this.updaterService = updaterService;
    }

    @GET
    @Produces({ "application/xml", "application/json" })
    public ListElement<ConfigurableAgent> getAllAgents() {
        List<ConfigurableAgent> agents = updaterService.getAllAgents();
        // The list is edited in place by updateFields before being wrapped with the request URI.
        return CollectionsFactory.getAgentsCollection(uriInfo, null, updateFields(agents));
    }

    @GET
    @Path("{agentId}")
    @Produces({ "application/xml", "application/json" })
    public ConfigurableAgent getAgent(@PathParam("agentId") int agentId) {
        ConfigurableAgent a = updaterService.getAgent(agentId);
        return updateAgentFields(a);
    }

    @PUT
    @Path("{agentId}")
    @Consumes({ "application/xml", "application/json" })
    @Produces({ "application/xml", "application/json" })
    public ConfigurableAgent updateAgent(@PathParam("agentId") int agentId, ConfigurableAgent agent) {
        checkLicense();
        agent.setId(agentId);
        ElementUtils.addCronSeconds(agent);
        return updateAgentFields(updaterService.updateAgent(agent));
    }

    @PUT
    @Path("{agentId}/list/{listId}")
    @Consumes("multipart/form-data")
    public void uploadAgentListParams(@PathParam("agentId") int agentId, @PathParam("listId") int listId,
            @FormDataParam("dataRecordsFile") InputStream fileInput,
            @FormDataParam("dataRecordsFile") FormDataContentDisposition fileDetail) throws IOException {
        // The file name is logged only at debug level and when the form supplied a content
        // disposition.
        if (log.isDebugEnabled() && fileDetail != null) {
            log.debug("Starting import agent list params: agentId=" + agentId +
                    " listId=" + listId + " file=" + fileDetail.getFileName());
        }
        checkLicense();
        // The uploaded stream is passed on unread; parsing and any error come from the service.
        updaterService.uploadAgentListParams(agentId, listId, fileInput);
    }

    @POST
    @Path("{agentId}/control/reset")
    @Produces({ "application/xml", "application/json" })
    public ConfigurableAgent resetAgent(@PathParam("agentId") int agentId) {
        checkLicense();
        return updateAgentFields(updaterService.resetAgent(agentId));
    }

    @POST
    @Path("{agentId}/control/start")
    @Produces({ "application/xml", "application/json" })
    public ConfigurableAgent runNow(@PathParam("agentId") int agentId, @QueryParam("dryRun") BooleanParam dryRun) {
        // The dryRun query parameter is optional and is read through getBooleanParam.
        checkLicense();
        return updateAgentFields(updaterService.runNow(agentId, getBooleanParam(dryRun)));
    }

    @POST
    @Path("{agentId}/control/stop")
    @Produces({ "application/xml", "application/json" })
    public ConfigurableAgent stopExec(@PathParam("agentId") int agentId) {
        checkLicense();
        return updateAgentFields(updaterService.stop(agentId));
    }

    /**
     * A null agent is returned as null. Otherwise the same object is changed in place: href from
     * the request URI, cron seconds trimmed, and passwords hidden in custom parameters and watch
     * lists.
     */
    private ConfigurableAgent updateAgentFields(ConfigurableAgent agent) {
        if (agent != null) {
            agent.href = HrefUtils.getAgentHref(uriInfo, null, agent);
            ElementUtils.trimCronSeconds(agent);
            CustomParamUtils.hidePassword(agent.getCustomParams());
            WatchListUtils.hidePasswords(agent.getWatchLists());
        }
        return agent;
    }

    /**
     * A null list passes through unchanged.
     */
    private List<ConfigurableAgent> updateFields(List<ConfigurableAgent> agents) {
        if (agents != null) {
            for (ConfigurableAgent a : agents) {
                updateAgentFields(a);
            }
        }
        return agents;
    }
}
