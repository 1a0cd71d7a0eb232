/*
 * Exposes REST endpoints under /services for reading and updating monitored services, and for the
 * SNMP side: MIB files, SNMP credentials, device groups, trap inputs, and one-off SNMP get/walk
 * probes. Each handler checks or reshapes the request data and then delegates to one of three
 * injected services. List handlers wrap their results in a ListElement whose href is built from
 * the inherited uriInfo of the current request. Device groups carry no stored id, so the group
 * listing assigns each one the URL-safe Base64 of its name. The update and delete handlers decode
 * their path id back from that form.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.MibFileDto;
import com.lanvovel.nf2sl.data.dto.SnmpDeviceGroupDto;
import com.lanvovel.nf2sl.service.IMibFileService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpDeviceGroup;
import com.lanvovel.nf2sl.service.entity.SnmpRequest;
import com.lanvovel.nf2sl.service.entity.SnmpResponse;
import com.lanvovel.nf2sl.service.entity.SnmpTrap;
import com.lanvovel.nf2sl.service.entity.SystemMIB;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.ServiceNotFoundException;
import com.lanvovel.nf2sl.service.snmp.SnmpConnectionTester;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

/**
 * Spring bean and JAX-RS root resource. The log, uriInfo, export helper and watch-list endpoints
 * come from WatchListResource, keyed by the service's long id.
 */
@Component
@Path("/services")
public class ServicesResource extends WatchListResource<Long>
{
    /**
     * Backs the service endpoints here and, through setWatchListService, the inherited watch-list
     * endpoints as well.
     */
    private IServicesManager servicesManager;
    private IMibFileService mibFileService;
    private ISnmpService snmpService;

    /**
     * Spring checks during bean configuration that this setter was called.
     */
    @Required
    public void setServicesManager(IServicesManager servicesManager)
    {
        this.servicesManager = servicesManager;
        // Passes the same manager to the base class so that the inherited watch-list endpoints
        // work on the same services as this class.
        setWatchListService(servicesManager);
    }

    @Required
    public void setMibFileService(IMibFileService mibFileService)
    {
        this.mibFileService = mibFileService;
    }

    @Required
    public void setSnmpService(ISnmpService snmpService)
    {
        this.snmpService = snmpService;
    }

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<Service> getAllServices()
    {
        // CollectionsFactory builds the list wrapper, with hrefs taken from the current request's
        // uriInfo.
        List<Service> services = servicesManager.getAllServices();
        return CollectionsFactory.getServicesCollection(uriInfo, services);
    }

    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Service getService(@PathParam("id") long id)
    {
        Service svc = servicesManager.getService(id);
        // A null result means no service has this id, and it is reported as
        // ServiceNotFoundException instead of returning an empty body.
        if (svc != null)
        {
            return HrefUtils.setSvcWatchListsHref(uriInfo, svc);
        }

        throw new ServiceNotFoundException();
    }

    @PUT
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Service updateService(@PathParam("id") long id, Service svc)
    {
        // A missing body is rejected with NfiException before any id is assigned.
        if (svc == null)
        {
            throw new NfiException("Service is not provided");
        }

        // The path id overrides any id in the body, so PUT /services/5 with a body id of 7 still
        // updates service 5.
        svc.setId(id);
        svc = servicesManager.updateService(svc);
        // The manager's returned object, not the request body, gets its watch-lists href and is
        // sent back.
        return HrefUtils.setSvcWatchListsHref(uriInfo, svc);
    }

    @GET
    @Path("snmp_service/system_mibs")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<SystemMIB> getSystemMIBs()
    {
        List<SystemMIB> mibFiles = mibFileService.getSystemMIBs();
        return new ListElement<>(HrefUtils.getSystemMibFilesHref(uriInfo), mibFiles);
    }

    @GET
    @Path("snmp_service/mibs")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<MibFileDto> getAllMibFiles()
    {
        List<MibFileDto> mibFiles = mibFileService.getAllMibFiles();
        return new ListElement<>(HrefUtils.getMibFilesHref(uriInfo), mibFiles);
    }

    @GET
    @Path("snmp_service/mibs/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public MibFileDto getMibFiles(@PathParam("id") long id)
    {
        return mibFileService.getMibFile(id);
    }

    @PATCH
    @Path("snmp_service/mibs/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void enableMibFile(@PathParam("id") long id, MibFileDto mibFile)
    {
        // Only the body's enabled flag is used; any other fields in the PATCH body are ignored.
        mibFileService.enableMibFile(id, mibFile.isEnabled());
    }

    @POST
    @Path("snmp_service/mibs")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response uploadMibFile(@FormDataParam("file") List<FormDataBodyPart> parts)
    {
        // Each part of the multipart field named file is one uploaded MIB, and the parts are
        // processed in order.
        for (FormDataBodyPart part : parts)
        {
            FormDataContentDisposition fileDetail = part.getFormDataContentDisposition();
            InputStream fileInput = part.getEntityAs(InputStream.class);

            if (log.isDebugEnabled())
            {
                log.debug("Starting upload MIB file: " + fileDetail.getFileName());
            }

            try
            {
                // Multiple files may be uploaded, but the created entity is returned only for a single file upload
                MibFileDto dto = mibFileService.uploadMibFile(fileDetail.getFileName(), fileInput);
                // Example: one part with a non-null result gives 201 with a Location for the new
                // MIB. With two parts, no entity is returned and the loop ends with 204.
                if (parts.size() == 1 && dto != null)
                {
                    URI href = HrefUtils.getMibFileHref(uriInfo, dto.getId());
                    return Response.created(href).entity(dto).build();
                }
            }
            catch (IOException e)
            {
                // An IOException on any part ends the loop and surfaces as ServiceException,
                // keeping the original cause.
                throw new ServiceException("MIB file upload failed: " + e.getMessage(), e);
            }
        }

        // Reached for uploads of several files, an empty part list, or a single upload whose
        // service call returned null.
        return Response.noContent().build();
    }

    @DELETE
    @Path("snmp_service/mibs/{id}")
    public void deleteMibFile(@PathParam("id") long id) throws IOException
    {
        mibFileService.deleteMibFile(id);
    }

    /**
     * Shares its path with getAllMibFiles; JAX-RS chooses this method when the client's Accept
     * asks for application/zip.
     */
    @GET
    @Path("snmp_service/mibs")
    @Produces({"application/zip"})
    public Response exportAllMibFiles()
    {
        // The archive is produced inside StreamingOutput.write, which JAX-RS calls when the
        // response body is written, so the MIB service writes straight into the response stream.
        return export("mibs", "zip", new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException
            {
                mibFileService.exportAllMibFiles(output);
            }
        });
    }

    @GET
    @Path("snmp_service/credentials")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<SnmpCredentials> getAllSnmpCredentials()
    {
        List<SnmpCredentials> credList = snmpService.getAllCredentials(true);
        return new ListElement<>(HrefUtils.getSnmpCredentialsHref(uriInfo), credList);
    }

    @POST
    @Path("snmp_service/credentials")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response saveSnmpCredentials(SnmpCredentials cred)
    {
        // An empty hash marks a new credential. It is saved and answered with 201 and a Location
        // built from the saved object.
        if (StringUtils.isEmpty(cred.getHash()))
        {
            cred = snmpService.saveOrUpdateCredentials(cred);
            return Response.created(HrefUtils.getSnmpCredentialsHref(uriInfo, cred)).entity(cred).build();
        }
        else
        {
            // A non-empty hash is treated as an update even through POST. It still succeeds with
            // 200, after a warning.
            log.warn("POST method for update SNMP credentials, use PUT");
            return Response.ok(snmpService.saveOrUpdateCredentials(cred)).build();
        }
    }

    @PUT
    @Path("snmp_service/credentials/{hash}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public SnmpCredentials updateSnmpCredentials(@PathParam("hash") String hash, SnmpCredentials cred)
    {
        // The path hash must equal the body's hash exactly; a body with no hash also fails this
        // check.
        if (!hash.equals(cred.getHash()))
        {
            throw new IllegalArgumentException("Path parameter and entity hash are different");
        }

        return snmpService.saveOrUpdateCredentials(cred);
    }

    @DELETE
    @Path("snmp_service/credentials/{hash}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteSnmpCredentials(@PathParam("hash") String hash)
    {
        snmpService.deleteCredentials(hash);
    }

    @GET
    @Path("snmp_service/groups")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<SnmpDeviceGroup> getAllDeviceGroups()
    {
        // The map keys are dropped and the groups are copied into a list so they can be sorted by
        // name.
        Map<String, SnmpDeviceGroup> groups = snmpService.getDeviceGroups(true);
        List<SnmpDeviceGroup> groupList = new ArrayList<>(groups.values());
        groupList.sort(Comparator.comparing(SnmpDeviceGroupDto::getName));
        // Each group's id is the URL-safe Base64 of its name in Const.Protocol.CHARSET. For
        // example, core becomes Y29yZQ==, and that string is what update and delete receive as
        // their path id.
        groupList.forEach(g ->
                g.setId(Base64.getUrlEncoder().encodeToString(g.getName().getBytes(Const.Protocol.CHARSET))));

        return new ListElement<>(HrefUtils.getSnmpDeviceGroupsHref(uriInfo), groupList);
    }

    @POST
    @Path("snmp_service/groups")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void saveDeviceGroup(SnmpDeviceGroup group)
    {
        snmpService.saveDeviceGroup(group);
    }

    @PUT
    @Path("snmp_service/groups/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void updateDeviceGroup(@PathParam("id") String id, SnmpDeviceGroup group)
    {
        // The path id is the listing's Base64 form of the group name and must match the body's name.
        String name = ASCIIUtils.decode(Base64.getUrlDecoder().decode(id));
        // Example: a path id of Y29yZQ== decodes to core, so the body must carry the name core or
        // the request fails with IllegalArgumentException.
        if (!name.equals(group.getName()))
        {
            throw new IllegalArgumentException("Path parameter and entity group name are different");
        }
        snmpService.saveDeviceGroup(group);
    }

    @DELETE
    @Path("snmp_service/groups/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteDeviceGroup(@PathParam("id") String id)
    {
        // Uses the same decoding as update. An id that is not valid URL-safe Base64 makes the
        // decoder throw IllegalArgumentException before the service is called.
        String name = ASCIIUtils.decode(Base64.getUrlDecoder().decode(id));
        // Deletion passes a new group object that carries only the decoded name.
        snmpService.deleteDeviceGroup(new SnmpDeviceGroup(name));
    }

    @GET
    @Path("snmp_service/traps")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<SnmpTrap> getAllSnmpTraps()
    {
        List<SnmpTrap> traps = snmpService.getAllTraps();
        return new ListElement<>(HrefUtils.getSnmpTrapsHref(uriInfo), traps);
    }

    @POST
    @Path("snmp_service/traps")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void saveTrapInput(SnmpTrap trap)
    {
        // An id above zero marks an existing trap; POST still saves it and only logs a warning.
        if (trap.getId() > 0)
        {
            log.warn("Trap is about to be updated using POST method, use PUT method instead");
        }
        snmpService.saveTrap(trap);
    }

    @PUT
    @Path("snmp_service/traps/{ver}/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void saveTrapInput(@PathParam("ver") long ver, @PathParam("id") int id, SnmpTrap trap)
    {
        // The path id and version must both match the body. The id is checked first, so a request
        // that mismatches both reports the id error.
        if (id != trap.getId())
        {
            throw new IllegalArgumentException("Save failed, path param ID and trap ID are different!");
        }
        else if (ver != trap.getVersion())
        {
            throw new IllegalArgumentException("Save failed, path param version and trap version are different!");
        }
        snmpService.saveTrap(trap);
    }

    @DELETE
    @Path("snmp_service/traps/{ver}/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteTrapInput(@PathParam("ver") long ver, @PathParam("id") int id)
    {
        // Deletion builds a bare trap that holds only the id and version given in the path.
        SnmpTrap trap = new SnmpTrap();
        trap.setId(id);
        trap.setVersion(ver);
        snmpService.deleteTrap(trap);
    }

    @POST
    @Path("snmp_service/snmpget")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public SnmpResponse snmpGet(SnmpRequest request)
    {
        // Runs a single SNMP GET against the target in the request, using the credentials that the
        // request names.
        return buildSnmpConnectionTester(request).snmpGet();
    }

    @POST
    @Path("snmp_service/snmpwalk")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public SnmpResponse snmpWalk(SnmpRequest request)
    {
        return buildSnmpConnectionTester(request).snmpWalk();
    }

    private SnmpConnectionTester buildSnmpConnectionTester(SnmpRequest request)
    {
        // A new tester is built for each call, pairing the request with the stored credentials
        // found under its credential name.
        SnmpCredentials cred = snmpService.findCredentials(request.getCredName());

        return new SnmpConnectionTester(request, cred);
    }
}
