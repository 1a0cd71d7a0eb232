/*
 * Serves policy modules under /rulemodules and SNMP OID sets under the fixed segment 10103,
 * turning HTTP requests into calls on three injected services. Module endpoints list, read,
 * replace, enable, delete and fetch module states. OID set endpoints list sets and return a set's
 * forest, and they create, update, delete, export and import sets, including single sets as YAML.
 * On create and update, the selected nodes of the submitted forest become set items, and an
 * optional rule expression is checked against their names. uriInfo, log, export and getFileName
 * come from WatchListResource, and all three setters must run before any request.
 */
package com.lanvovel.nf2sl.web.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.IModuleStateService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.ISnmpOidService;
import com.lanvovel.nf2sl.service.entity.OidType;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.SnmpObjectsSet;
import com.lanvovel.nf2sl.service.entity.SnmpOid;
import com.lanvovel.nf2sl.service.entity.SnmpOidSet;
import com.lanvovel.nf2sl.service.entity.SnmpOidSetItem;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.validation.snmp.SnmpValidator;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.SnmpOidSetElement;
import com.lanvovel.nf2sl.web.param.BooleanParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;
import com.lanvovel.nf2sl.web.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/rulemodules")
public class PolicyModuleResource extends WatchListResource<Integer>
{
   
   /**
    * One mapper writes and reads YAML, so a file downloaded from getSnmpOidSetYaml uses the same
    * mapping that saveSnmpOidSetYaml parses on upload.
    */
   private final YAMLMapper yamlMapper = new YAMLMapper();
   
   private IPolicyModuleService pmService;
   private IModuleStateService stateService;
   private ISnmpOidService snmpOidService;

  
   /**
    * The same service is also handed to the base class as its watch list service, so the inherited
    * watch list handling works on policy modules.
    */
   @Required
	public void setPmService(IPolicyModuleService pmService)
   {
	   this.pmService = pmService;
	   setWatchListService(pmService);
   }

   @Required
   public void setStateService(IModuleStateService stateService)
   {
      this.stateService = stateService;
   }
   
   @Required
   public void setSnmpOidService(ISnmpOidService snmpOidService)
   {
      this.snmpOidService = snmpOidService;
   }

   
   @GET
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public ListElement<PolicyModule> getAllPolicyModules(@QueryParam("withWatchLists") BooleanParam withWatchLists)
   { 
      // Only an absent parameter or an explicit false gives the plain module list; any other
      // parameter value loads modules together with their watch lists.
      List<PolicyModule> modules = withWatchLists != null && withWatchLists.getValue() != Boolean.FALSE 
            ? pmService.getModulesWithWL() : pmService.getAllModules();
      return CollectionsFactory.getPolicyModulesCollection(uriInfo, modules);
   }

   @GET
   @Path("{pm_id}")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public PolicyModule getPolicyModule(@PathParam("pm_id") int pmId)
   {
      // The module gets watch-list links built from the current request URI before it is returned.
      return HrefUtils.setWatchListsHref(uriInfo, pmService.getModuleByNativeId(pmId));
   }
   
   
   @PUT
   @Path("{pm_id}")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public PolicyModule updateModule(@PathParam("pm_id") int pmId, PolicyModule module)
   {
      if (module == null)
      {
         throw new NfiException("Module is not provided");
      }
      
      // The id from the path replaces any id in the body, so the body cannot redirect the update
      // to a different module.
      module.setModuleId(pmId);
      return HrefUtils.setWatchListsHref(uriInfo, pmService.updateModule(module));
   }

   
   @PATCH
   @Path("{pm_id}")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public PolicyModule enableModule(@PathParam("pm_id") int pmId, PolicyModule module)
   {
      if (module == null)
      {
         throw new NfiException("Module is not provided");
      }

      try
      {
         // Only the enabled flag is read from the body, and the service's IOException is reported
         // as a RuleModuleException carrying the original message.
         return HrefUtils.setWatchListsHref(uriInfo, pmService.enableModuleByNativeId(pmId, module.isEnabled()));
      }
      catch (IOException e)
      {
         throw new RuleModuleException("Module operation failed: " + e.getMessage());
      }
   }

   
   @DELETE
   @Path("{pm_id}")
   public void deleteModule(@PathParam("pm_id") int pmId)
   {
      try
      {
         pmService.deleteModuleByNativeId(pmId);
      }
      catch (IOException e)
      {
         throw new RuleModuleException("Module can't be deleted: " + e.getMessage());
      }       
   }

   
   @GET
   @Path("{pm_id}/states/fetch")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public ListElement<ModuleStateDto> fetchStates(@PathParam("pm_id") int moduleId, @QueryParam("limit") int limit)
   {
      // A missing limit query parameter binds to 0 for a primitive int, so it is rejected here
      // just like a negative value.
      if (limit <= 0) throw new IllegalArgumentException("Invalid limit: " + limit);

      return new ListElement<>(null, stateService.fetchStatesWithPermissions(moduleId, limit));
   }

   
   @GET
   @Path("10103/snmpOidSets")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public ListElement<SnmpOidSetElement> getSnmpOidSets()
   {
      List<SnmpOidSet> osList = snmpOidService.getSnmpOidSets();
      return toSnmpOidSetElementList(osList);
   }

   
   /**
    * Converts each set in list order with link information from uriInfo and wraps the elements
    * with the collection link; listing and import both use it.
    */
   private ListElement<SnmpOidSetElement> toSnmpOidSetElementList(List<SnmpOidSet> osList)
   {
      List<SnmpOidSetElement> elements = new ArrayList<>(osList.size());      
      for (SnmpOidSet os : osList)
      {         
         elements.add(ElementUtils.entityToElement(os, uriInfo));
      }
      return new ListElement<>(HrefUtils.getSnmpOidSetsHref(uriInfo), elements);
   }
   
   
   @GET
   @Path("10103/snmpOidSets/yaml/{id}")
   @Produces("application/yaml")
   public Response getSnmpOidSetYaml(@PathParam("id") long oidSetId) throws JsonProcessingException
   {      
      SnmpObjectsSet objSet = snmpOidService.getObjectsSet(oidSetId);
      
      // A name containing any character from this group, for example "core/net", is replaced by
      // "oid_set" before getFileName adds the yaml extension.
      String fileName = getFileName(StringUtils.containsAny(objSet.getName(), "\\/:*?\"<>|") ? 
            "oid_set" : objSet.getName(), "yaml");
      
      // The whole set is serialised in memory and sent as a file download, with the chosen name
      // placed in the Content-Disposition header.
      return Response.ok(yamlMapper.writeValueAsString(objSet), HttpUtils.APPLICATION_YAML_TYPE)
            .header("Content-Disposition", "attachment;filename=\"" + fileName + "\"").build();
   }

   
   
   @POST
   @Path("10103/snmpOidSets/yaml")
   @Consumes(MediaType.MULTIPART_FORM_DATA)
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public Response saveSnmpOidSetYaml(
         @FormDataParam("overwrite") Boolean overwrite,
         @FormDataParam("fileInput") InputStream fileInput,
         @FormDataParam("fileInput") FormDataContentDisposition fileDetail) throws IOException
   {
      if (log.isDebugEnabled() && fileDetail != null)
      {
         log.debug("Starting import SNMP objects set: " + fileDetail.getFileName());
      }
      
      // The entire upload is parsed into one objects set, and a missing overwrite field counts as
      // false.
      SnmpObjectsSet objSet = yamlMapper.readValue(fileInput, SnmpObjectsSet.class);
      SnmpOidSet oidSet = snmpOidService.saveObjectsSet(objSet, overwrite != null ? overwrite : false);

      // The response is 201 with only a Location header pointing at the saved set, and it has no
      // body.
      return Response.created(HrefUtils.getSnmpOidSetHref(uriInfo, oidSet.getId())).build();
   }

   
   @GET
   @Path("10103/snmpOidSets/{id}/forest")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public ListElement<SnmpOid> getSnmpOidForest(@PathParam("id") long oidSetId)
   {
      List<SnmpOid> rootNodes = snmpOidService.getSnmpOidForest(oidSetId);
      
      // The service supplies the root nodes, and the list link points back at this forest path.
      return new ListElement<>(HrefUtils.getSnmpOidForestHref(uriInfo, oidSetId), rootNodes);
   }

   
      
   /**
    * This POST and importOidSets share a path; JAX-RS picks this one for XML or JSON bodies and
    * the other for multipart uploads.
    */
   @POST
   @Path("10103/snmpOidSets")
   @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public Response saveSnmpOidSet(SnmpOidSetElement os)
   {
      // Creation reuses the update logic with id 0, so the body id must also be 0 or the id check
      // rejects it; id 0 also skips both steps that disable or re-enable existing items.
      SnmpOidSetElement updatedOS = updateSnmpOidSet(0, os);
      URI href = HrefUtils.getSnmpOidSetHref(uriInfo, updatedOS.getId());
      return Response.created(href).entity(updatedOS).build();
   }
   
   
   @PUT
   @Path("10103/snmpOidSets/{id}")
   @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public SnmpOidSetElement updateSnmpOidSet(@PathParam("id") long oidSetId, SnmpOidSetElement os)
   {
      // The body's id must equal the path id, and a POST counts as id 0.
      if (os.getId() != oidSetId) throw new IllegalArgumentException("Path param OID Set ID and object ID are different");

      List<SnmpOidSetItem> selectedItems = null;
      
      // The forest is optional, and when it has items the selected nodes are gathered from every
      // level of the tree.
      if (os.getForest() != null && os.getForest().getItems() != null)
      {
         selectedItems = new ArrayList<>(os.getForest().getItems().size());
         findSelected(os.getForest().getItems(), selectedItems);

         // validate rule expression
         if (StringUtils.isNotEmpty(os.getRuleExpr()))
         {
            // The rule expression is validated only against the names of the selected items, and
            // only when a forest with items was sent.
            Set<String> oidNames = selectedItems.stream().map(snmpOidSetItem -> snmpOidSetItem.getName())
                  .collect(Collectors.toSet());

            SnmpValidator.validate(os.getRuleExpr(), oidNames);
         }
      }

      int disabledCnt = 0;

      // An existing set marked disabled has its items disabled before the save, and the returned
      // count records whether there is anything to undo.
      if (oidSetId != 0 && os.isDisabled())
      {
         disabledCnt = snmpOidService.disableSnmpOidSetItems(oidSetId, os.isDisabled());
      }
      
      SnmpOidSet updatedOS;

      try
      {
         updatedOS = snmpOidService.saveSnmpOidSet(ElementUtils.elementToEntity(os));
      }
      catch (Exception e)
      {
         // If saving fails after items were disabled, they are switched back to enabled before the
         // exception propagates.
         if (disabledCnt > 0)
            snmpOidService.disableSnmpOidSetItems(oidSetId, false);
            
         throw e;      
      }

      if (selectedItems != null)
      {
         // Items are stored under the id returned by the save, which for a new set is its newly
         // assigned id rather than 0.
         snmpOidService.saveSnmpOidSetItems(updatedOS.getId(), selectedItems);
      }
      else if (oidSetId != 0 && !os.isDisabled())
      {
         // only update disabled flag if no forest items were provided
         snmpOidService.disableSnmpOidSetItems(oidSetId, os.isDisabled());
      }

      return ElementUtils.entityToElement(updatedOS, uriInfo);
   }

   
   /**
    * Walks the tree depth-first and adds a selected parent before its selected descendants; an
    * unselected node is skipped but its children are still searched.
    */
   private void findSelected(List<? extends SnmpOid> nodeList, List<SnmpOidSetItem> selected)
   {
      for (SnmpOid node : nodeList)
      {
         if (node.getSelected() == Boolean.TRUE)
         {
            // The trimmed alias wins over the trimmed name, and when both are blank the item gets
            // a null name.
            String name = StringUtils.trimToNull(node.getAlias());
            if (name == null) name = StringUtils.trimToNull(node.getName());
            
            SnmpOidSetItem item = new SnmpOidSetItem(node.getOid(), name);

            // Only custom nodes carry an explicit type, which is used as an ordinal, so type 0
            // maps to the first OidType constant and a value past the last constant throws.
            if (node.getCustom() != null && node.getCustom())
            {
               item.setType(OidType.values()[node.getType()]);
            }
            
            selected.add(item);
         }
         
         if (CollectionUtils.isNotEmpty(node.getChildren()))
         {
            findSelected(node.getChildren(), selected);
         }
      }
   }
   
   
   /**
    * Removal is left entirely to the service, and the method returns no content.
    */
   @DELETE
   @Path("10103/snmpOidSets/{id}")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public void deleteSnmpOidSet(@PathParam("id") long oidSetId)
   {
      snmpOidService.deleteSnmpOidSet(oidSetId);
   }
   
   
   /**
    * This GET shares its path with getSnmpOidSets, and a request that accepts only application/zip
    * selects this export instead of the XML or JSON list.
    */
   @GET
   @Path("10103/snmpOidSets")
   @Produces("application/zip")
   public Response exportOidSets()
   {
      // The service writes the zip straight to the response stream when the body is sent, and the
      // base export helper supplies the "snmp_oid_set" file name with the zip extension.
      return export("snmp_oid_set", "zip", new StreamingOutput() {
         @Override
         public void write(final OutputStream output) throws IOException, WebApplicationException
         {
            snmpOidService.exportSnmpOidSets(output);
         }
      });
   }
   

   @POST
   @Path("10103/snmpOidSets")
   @Consumes(MediaType.MULTIPART_FORM_DATA)
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public ListElement<SnmpOidSetElement> importOidSets(
         @FormDataParam("fileInput") InputStream fileInput,
         @FormDataParam("fileInput") FormDataContentDisposition fileDetail)
   {
      if (log.isDebugEnabled() && fileDetail != null)
      {
         log.debug("Starting import OID Sets: " + fileDetail.getFileName());
      }
      
      // The response lists the sets created by the import, converted in the same way as the plain
      // listing.
      return toSnmpOidSetElementList(snmpOidService.importSnmpOidSets(fileInput));
   }

}
