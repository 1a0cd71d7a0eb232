/*
 * Exposes administrative REST operations under /admin, and each one delegates to one of five
 * injected services: licensing and the license manager, the central node and its peers, config
 * archives and load balancer pools, the current user with directory and Okta settings, and log and
 * configuration export and import. Every handler converts between request and response bodies and
 * service calls, mostly passing values straight through, while a few check input first or mask
 * secrets on the way out. The services are injected through setters, and uriInfo, log and export
 * are inherited from NfiResource. License data comes from the LicenseService singleton rather than
 * from an injected service.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.ILogService;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.AccessToken;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseManager;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.NfoConfigArchiveInfo;
import com.lanvovel.nf2sl.service.entity.NfoNodeConfig;
import com.lanvovel.nf2sl.service.entity.NfoPeerConfigState;
import com.lanvovel.nf2sl.service.entity.OktaConfig;
import com.lanvovel.nf2sl.service.entity.PeerLogError;
import com.lanvovel.nf2sl.service.entity.User;
import com.lanvovel.nf2sl.service.impl.LicenseService;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.LicenseElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.NfoPeerListItem;
import com.lanvovel.nf2sl.web.entity.UserElement;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PATCH;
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

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/admin")
public class AdminResource extends NfiResource {

    private IUserService userService;
    private ILogService logService;
    private IFlowMeasurementService measurementService;
    private IConfigurationManager configManager;
    private INfoNodeService nodeService;

    @Required
    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    @Required
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Required
    public void setMeasurementService(IFlowMeasurementService measurementService) {
        this.measurementService = measurementService;
    }

    @Required
    public void setConfigManager(IConfigurationManager configManager) {
        this.configManager = configManager;
    }

    @Required
    public void setNodeService(INfoNodeService nodeService) {
        this.nodeService = nodeService;
    }

    /* ----------------- License management ------------------*/

    @GET
    @Path("license")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public LicenseElement getLicense() {
        // Declared outside the try so that both the normal path and the fallback path reach the
        // shared license manager assignment below.
        LicenseElement elm;
        try {
            License lic = LicenseService.getInstance().getLicense();
            elm = ElementUtils.entityToElement(lic);
            // The same literal 30 is passed here and in uploadLicense, so both endpoints compute
            // violations the same way.
            elm.setViolations(measurementService.getBlocksViolations(lic.getBlocksCount(),
                    lic.getSnmpBlocksCount(), 30));
        }
        catch (Exception e) {
            elm = new LicenseElement();
        }
        // Runs on both paths, so even a response with no license still carries the license manager
        // settings.
        elm.setLicenseManager(measurementService.getLicenseManager());
        return elm;
    }

    @POST
    @Path("license")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response uploadLicense(@FormDataParam("licenseFile") InputStream fileInput,
            @FormDataParam("licenseFile") FormDataContentDisposition fileDetail)
            throws Exception {
        // Unlike getLicense, failures here are not caught and reach the caller as exceptions.
        License lic = LicenseService.getInstance().uploadLicense(fileInput);
        LicenseElement licElem = ElementUtils.entityToElement(lic);
        licElem.setLicenseManager(measurementService.getLicenseManager());
        licElem.setViolations(measurementService.getBlocksViolations(lic.getBlocksCount(),
                lic.getSnmpBlocksCount(), 30));
        // Answers 201 Created with a Location header pointing at the license resource instead of a
        // plain 200.
        return getLicenseUploadResponse(licElem);
    }
    
    private Response getLicenseUploadResponse(LicenseElement licElem) {
        URI href = HrefUtils.getLicenseHref(uriInfo);
        return Response.created(href).entity(licElem).build();
    }
    
    @GET
    @Path("license/manager")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public LicenseManager getLicenseManager() {
        return measurementService.getLicenseManager();
    }
    
    @POST
    @Path("license/manager")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public LicenseManager saveLicenseManager(LicenseManager licManager) {
        return measurementService.saveLicenseManager(licManager);
    }
    
    @GET
    @Path("license/manager/certs")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<CertificateInfo> getLicenseManagerCertificates() 
            throws KeyStoreException {
        return new ListElement<>(HrefUtils.getLicenseManagerCertHref(uriInfo), 
                measurementService.getTrustedCertificates());
    }
    
    @POST
    @Path("license/manager/certs")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<CertificateInfo> importLicenseManagerCertificate(
            @FormDataParam("file") InputStream fileInput,
            @FormDataParam("file") FormDataContentDisposition fileDetail) 
            throws IOException, GeneralSecurityException {
        // Try-with-resources closes the uploaded stream once the import returns or throws. The
        // service still reads fileInput, which is the same object as stream.
        try (InputStream stream = fileInput) {
            // fileDetail can be null when the part carries no disposition, so it is checked before
            // its file name is read.
            if (log.isDebugEnabled() && fileDetail != null) {
                log.debug("License manager import certificate: " + fileDetail.getFileName());
            }
            return new ListElement<>(HrefUtils.getLicenseManagerCertHref(uriInfo), 
                measurementService.importTrustedCertificates(fileInput));
        }
    }

    @GET
    @Path("node/nfo_central/config")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public NfoNodeConfig getNodeConfig() {
        return nodeService.getNfoNodeConfig("nfo_central");
    }

    @POST
    @Path("node/nfo_central/config")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public NfoNodeConfig saveNodeConfig(NfoNodeConfig config) {
        // A null login name is accepted, and any other value must be exactly "nfo_central". For
        // example, "nfo_central" passes, null passes and "admin" is rejected before anything is
        // saved.
        if (config.getUserLoginName() != null && !"nfo_central".equals(config.getUserLoginName())) {
            throw new IllegalArgumentException("Invalid username: " + config.getUserLoginName());
        }
        return nodeService.saveNfoCentralConfig(config);
    }

    @GET
    @Path("node/nfo_central/certs")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<CertificateInfo> getTrustedCertificates() throws KeyStoreException {
        return new ListElement<>(HrefUtils.getNfoCentralCertHref(uriInfo, "nfo_central"),
            nodeService.getTrustedCertificates());
    }

    @POST
    @Path("node/nfo_central/certs")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<CertificateInfo> importTrustedCertificates(@FormDataParam("file") InputStream fileInput,
                                                                  @FormDataParam("file") FormDataContentDisposition fileDetail)
            throws IOException, GeneralSecurityException {
        // Same close-after-import pattern as the license manager certificate upload, but the
        // certificates go into the node service's trust store.
        try (InputStream stream = fileInput) {
            if (log.isDebugEnabled() && fileDetail != null) {
                log.debug("NFO Central import certificate: " + fileDetail.getFileName());
            }
            return new ListElement<>(HrefUtils.getNfoCentralCertHref(uriInfo, "nfo_central"),
                    nodeService.importTrustedCertificates(fileInput));
        }
    }

    @GET
    @Path("node/nfo_central/peers")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<NfoPeerListItem> getAllNfoPeers() {
        // Error counts are fetched once as a map for all peers, while config state is fetched with
        // one service call per peer inside the stream.
        Map<String, Integer> peerErrorCounts = nodeService.getPeerErrorCounts();
        List<NfoPeerListItem> items = nodeService.getAllPeers().stream()
                .map(peer -> {
                    NfoPeerConfigState configState = nodeService.getPeerConfigState(peer.getUuid());
                    // A peer whose uuid has no entry in the map is shown with 0 errors. For
                    // example, with counts {"a": 3}, peer "a" reports 3 and peer "b" reports 0.
                    return new NfoPeerListItem(
                            peer,
                            peerErrorCounts.getOrDefault(peer.getUuid(), 0),
                            configState.currentConfigTag(),
                            configState.configApplyFailedTag(),
                            configState.configApplyFailedMessage()
                    );
                })
                .toList();
        // Stream.toList produces an unmodifiable list, which is wrapped together with the peers
        // href.
        return new ListElement<>(HrefUtils.getNfoPeersHref(uriInfo, "nfo_central"), items);
    }

    @POST
    @Path("node/nfo_central/config-archives/{tag}")
    @Produces(MediaType.APPLICATION_JSON)
    public NfoConfigArchiveInfo createConfigArchive(@PathParam("tag") String tag,
                                                    @QueryParam("description") String description) {
        return nodeService.createConfigArchive(tag, description);
    }

    @GET
    @Path("node/nfo_central/config-archives")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<NfoConfigArchiveInfo> getConfigArchives() {
        // No href is attached here, and getPeerErrors returns its list the same way.
        return new ListElement<>(null, nodeService.getConfigArchives());
    }

    @GET
    @Path("node/nfo_central/config-archives/{tag}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public NfoConfigArchiveInfo getConfigArchive(@PathParam("tag") String tag) {
        NfoConfigArchiveInfo info = nodeService.getConfigArchive(tag);
        // A missing archive becomes a NotFoundException, which JAX-RS turns into a 404 response
        // rather than an empty body.
        if (info == null) {
            throw new NotFoundException("Config archive not found: " + tag);
        }
        return info;
    }

    @DELETE
    @Path("node/nfo_central/config-archives/{tag}")
    public void deleteConfigArchive(@PathParam("tag") String tag) {
        nodeService.deleteConfigArchive(tag);
    }

    @GET
    @Path("node/nfo_central/peers/{uuid}/errors")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<PeerLogError> getPeerErrors(@PathParam("uuid") String uuid) {
        return new ListElement<>(null, nodeService.getPeerErrors(uuid));
    }

    @DELETE
    @Path("node/nfo_central/peers/{uuid}/errors")
    public Response clearPeerErrors(@PathParam("uuid") String uuid) {
        // Returns an explicit 204 No Content, while the other void DELETE handlers get the same
        // status implicitly from the framework.
        nodeService.clearPeerErrors(uuid);
        return Response.noContent().build();
    }

    @GET
    @Path("node/nfo_central/config-archives/{tag}/from-peer/{uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public NfoConfigArchiveInfo createConfigArchiveFromPeer(@PathParam("tag") String tag,
                                                            @PathParam("uuid") String peerUuid,
                                                            @QueryParam("description") String description,
                                                            @QueryParam("peerUrl") String peerUrl) {
        // Only tag, description and peer uuid are passed to the service.
        return nodeService.createConfigArchiveFromPeer(tag, description, peerUuid);
    }

    @DELETE
    @Path("node/nfo_central/peers/{uuid}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteNfoPeer(@PathParam("uuid") String uuid) {
        nodeService.deleteNfoPeer(uuid);
    }

    @GET
    @Path("node/nfo_central/lb/pools")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ListElement<LoadBalancerPool> getAllLoadBalancerPools() {
        return new ListElement<>(HrefUtils.getLoadBalancerPoolsHref(uriInfo, "nfo_central"),
                nodeService.getAllPools());
    }

    @POST
    @Path("node/nfo_central/lb/pools")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public LoadBalancerPool saveLoadBalancerPool(LoadBalancerPool pool) {
        return nodeService.savePool(pool);
    }

    @PUT
    @Path("node/nfo_central/lb/pools/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public LoadBalancerPool updateLoadBalancerPool(@PathParam("id") int id, LoadBalancerPool pool) {
        // The id in the path must match the id in the body. For example, PUT /pools/5 with a body
        // id of 7 is rejected, and a match leads to the same savePool call that the POST endpoint
        // makes.
        if (id != pool.getId()) {
            throw new IllegalArgumentException("Invalid pool id");
        }
        return nodeService.savePool(pool);
    }

    @DELETE
    @Path("node/nfo_central/lb/pools/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void deleteLoadBalancerPool(@PathParam("id") int id) {
        nodeService.deletePool(id);
    }

    /* ------------------ Users and security ---------------*/

    @GET
    @Path("user")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public UserElement getCurrentUser() {
        // Reads the current user from the service and converts it to its web form.
        return ElementUtils.userToElement(userService.getUser());
    }
    
    @PATCH
    @Path("user")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public synchronized UserElement updateUser(UserElement userElm) {
        // Merges the incoming element onto the current user object. The old password travels
        // separately so the service can check it.
        User user = ElementUtils.elementToUser(userElm, userService.getUser());
        userService.updateUser(user, userElm.getOldPassword());
        // The user is read back after the update, so the response shows what the service stored
        // rather than echoing the request.
        return ElementUtils.userToElement(userService.getUser());
    }

    @GET
    @Path("user/{name}/access_token")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public AccessToken getToken(@PathParam("name") String loginName) {
        return userService.getAccessToken(loginName);
    }
    
    @GET
    @Path("user/{name}/access_token/new")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public synchronized AccessToken generateToken(@PathParam("name") String loginName) {
        return userService.generateUserToken(loginName);
    }

    @GET
    @Path("adconfig")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ADConfig getADConfig() {
        // Account passwords are masked before the config leaves the server.
        return hidePasswords(userService.getADConfig());
    }

    @PUT
    @Path("adconfig")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ADConfig saveOrUpdateADConfig(ADConfig config) {
        // Saving must come before masking. hidePasswords changes the same object in place, so
        // masking first would store the asterisks.
        userService.saveOrUpdateADConfig(config);
        return hidePasswords(config);
    }

    /**
     * Overwrites every account's password in place on the given config, and a null account list is
     * left alone. Callers must not reuse the object when they need the real passwords.
     */
    private ADConfig hidePasswords(ADConfig config) {
        if (config.getAccounts() != null) {
            config.getAccounts().forEach(acc -> acc.setPassword("**********"));
        }
        return config;
    }

    @GET
    @Path("okta")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public OktaConfig getOktaConfig() {
        OktaConfig conf = userService.getOktaConfig();
        // When no Okta config exists, an empty OktaConfig is returned instead of null.
        return conf != null ? hidePassword(conf) : new OktaConfig();
    }

    @POST
    @Path("okta")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public OktaConfig saveOrUpdateOktaConfig(OktaConfig config) {
        // As with the directory config, the secret is saved before it is masked, although here
        // masking works on a copy.
        userService.saveOrUpdateOktaConfig(config);
        return hidePassword(config);
    }

    private OktaConfig hidePassword(OktaConfig config) {
        // Null configs and empty secrets are returned unchanged. Otherwise the secret is masked on
        // a copy, so the object passed in keeps its real value.
        if (config != null && StringUtils.isNotEmpty(config.getClientSecret())) {
            config = config.copy();
            config.setClientSecret("**********");
        }
        return config;
    }

    /* ------------ Logs & Configuration ------------ */

    @GET
    @Path("logs")
    @Produces("application/zip")
    public Response zipLogs() {
        // The host name is escaped before use, since it becomes part of the download file name
        // "logs_" plus host with a zip extension.
        CharSequence hostName = ASCIIUtils.escapeFileName(InetAddressUtils.getHostName());
        // The StreamingOutput is run when the response body is written, so logs are zipped
        // straight into the response stream instead of being built first in memory.
        return export("logs_" + hostName, "zip", new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                logService.zipLogs(output);
            }
        });
    }

    @GET
    @Path("config")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ApplicationLogDto dumpConfig() throws IOException {
        // Returns the dump as an XML or JSON body, while logs are sent as a zip file.
        return configManager.dumpConfig();
    }

    @POST
    @Path("config")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void importConfig(@FormDataParam("file") InputStream fileInput,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
            throws IOException {

        // The uploaded stream is closed after importDump finishes or fails. The import itself
        // reads fileInput, which is the same object.
        try (InputStream stream = fileInput) {
            if (fileDetail != null) {
                // Unlike the certificate uploads, this logs at info level, so configuration
                // imports are recorded whatever the debug setting.
                log.info("Import configuration: " + fileDetail.getFileName());
            }
            configManager.importDump(fileInput);
        }
    }

}
