/*
 * Builds ListElement wrappers for REST responses, each pairing a list of results with a collection
 * href that HrefUtils derives from the request's UriInfo. Some methods first walk the given
 * elements and set hrefs on their nested modules or services. This changes the caller's objects in
 * place before they are wrapped. The list itself is passed to ListElement as given, with no copy
 * or filtering.
 */
package com.lanvovel.nf2sl.web.util;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.NfoMessage;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.RuleSet;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.DataSetElement;
import com.lanvovel.nf2sl.web.entity.ListElement;

import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections4.CollectionUtils;

public class CollectionsFactory {
    
    /**
     * Private so the class serves only as a holder of static methods.
     */
    private CollectionsFactory() {
    }
    
    /**
     * The loop runs only for a non-null, non-empty list; a null or empty list is still wrapped,
     * with its collection href. For each rule set, both its rule modules and its converter modules
     * get their hrefs.
     */
    public static ListElement<RuleSet> getRuleSetsCollection(UriInfo uriInfo, List<RuleSet> elements) {
        if (CollectionUtils.isNotEmpty(elements)) {
            for (RuleSet rs : elements) {
                HrefUtils.setWatchListsHref(uriInfo, rs.getRuleModules());
                HrefUtils.setCvtWatchListsHref(uriInfo, rs.getConverterModules());
            }
        }
        return new ListElement<RuleSet>(HrefUtils.getRuleSetHref(uriInfo), elements);
    }


    /**
     * No emptiness check here: the list goes straight to HrefUtils, so how null is handled depends
     * on that method.
     */
    public static ListElement<PolicyModule> getPolicyModulesCollection(UriInfo uriInfo, List<PolicyModule> modules) {
        HrefUtils.setWatchListsHref(uriInfo, modules);
        return new ListElement<PolicyModule>(HrefUtils.getPolicyModuleHref(uriInfo), modules);
    }
    
    /**
     * Converter modules use the converter-specific href setter, not the one used for policy
     * modules.
     */
    public static ListElement<ConverterModule> getConverterModulesCollection(UriInfo uriInfo, List<ConverterModule> modules) {
        HrefUtils.setCvtWatchListsHref(uriInfo, modules);
        return new ListElement<ConverterModule>(HrefUtils.getConverterModuleHref(uriInfo), modules);
    }
    
    public static ListElement<Service> getServicesCollection(UriInfo uriInfo, List<Service> services) {
        HrefUtils.setSvcWatchListsHref(uriInfo, services);
        return new ListElement<Service>(HrefUtils.getServicesHref(uriInfo), services);
    }
    
    /**
     * Same pattern as rule sets, but each data set has three nested lists to update: rule modules,
     * converter modules and services.
     */
    public static ListElement<DataSetElement> getDataSetsCollection(UriInfo uriInfo, List<DataSetElement> elements) {
        if (CollectionUtils.isNotEmpty(elements)) {
            for (DataSetElement ds : elements) {
                HrefUtils.setWatchListsHref(uriInfo, ds.getRuleModules());
                HrefUtils.setCvtWatchListsHref(uriInfo, ds.getConverterModules());
                HrefUtils.setSvcWatchListsHref(uriInfo, ds.getServices());
            }
        }
        return new ListElement<DataSetElement>(HrefUtils.getDataSetHref(uriInfo), elements);
    }
    
    /**
     * The total is passed apart from the list, so it can differ from its size; for example, a page
     * of 20 records with total 135 reaches ListElement unchanged. The href depends on the data set
     * id.
     */
    public static ListElement<DataRecordDto> getDataRecordsCollection(UriInfo uriInfo, long dsId, int total, List<DataRecordDto> elements) {
        return new ListElement<DataRecordDto>(HrefUtils.getDataRecordsHref(uriInfo, dsId), total, elements);
    }
    
    public static ListElement<ApplicationLogDto> getMessagesCollection(UriInfo uriInfo, List<ApplicationLogDto> elements) {
        return new ListElement<ApplicationLogDto>(HrefUtils.getLoggingHref(uriInfo), elements);
    }
    
    @SuppressWarnings("unchecked")
    public static ListElement<TemplateDto> getTemplatesCollection(UriInfo uriInfo, List<? extends TemplateDto> elements) {
        // The raw cast lets a list of any TemplateDto subtype fill a ListElement<TemplateDto>
        // without copying; the annotation hides the unchecked warning this produces.
        return new ListElement<TemplateDto>(HrefUtils.getTemplatesHref(uriInfo), (List) elements);
    }
    
    public static ListElement<FlowMeasurement> getMeasurementsCollection(UriInfo uriInfo, List<FlowMeasurement> measurements){
        return new ListElement<FlowMeasurement>(HrefUtils.getMeasurementsHref(uriInfo), measurements);
    }

    public static ListElement<LicenseUsageDto> getLicenseUsageCollection(UriInfo uriInfo, List<LicenseUsageDto> licUsage) {
        return new ListElement<LicenseUsageDto>(HrefUtils.getLicenseUsageHref(uriInfo), licUsage);
    }

    public static ListElement<LicenseUsageSum> getLicenseUsageSumCollection(UriInfo uriInfo, List<LicenseUsageSum> licUsageSums) {
        return new ListElement<LicenseUsageSum>(HrefUtils.getLicenseUsageSumHref(uriInfo), licUsageSums);
    }

    public static ListElement<Updater> getUpdatersCollection(UriInfo uriInfo, List<Updater> updaters) {
        return new ListElement<Updater>(HrefUtils.getUpdatersHref(uriInfo), updaters);
    }

    /**
     * The href is scoped to one updater through updaterUID; the agents themselves get no hrefs
     * here.
     */
    public static ListElement<ConfigurableAgent> getAgentsCollection(UriInfo uriInfo, String updaterUID, List<ConfigurableAgent> agents) {
        return new ListElement<ConfigurableAgent>(HrefUtils.getAgentsHref(uriInfo, updaterUID), agents);
    }

    /**
     * The collection href is built from uid, so certificates are listed per owner.
     */
    public static ListElement<CertificateInfo> getCertificatesCollection(UriInfo uriInfo, String uid, List<CertificateInfo> certs) {
        return new ListElement<CertificateInfo>(HrefUtils.getCertificatesHref(uriInfo, uid), certs);
    }

    /**
     * The href is built from logServerId, giving one message collection per log server.
     */
    public static ListElement<NfoMessage> getNfoMessagesCollection(UriInfo uriInfo, long logServerId, List<NfoMessage> messages) {
        return new ListElement<NfoMessage>(HrefUtils.getNfoMessagesHref(uriInfo, logServerId), messages);
    }

}
