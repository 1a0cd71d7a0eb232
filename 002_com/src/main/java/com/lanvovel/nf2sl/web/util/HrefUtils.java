/*
 * Builds the hypermedia links that the REST layer puts into its responses, all relative to the
 * application's base URI taken from the request's UriInfo. Each getter starts from getUriBuilder,
 * appends a fixed path template and fills its {placeholders} in build, so no state is shared
 * between calls. The set* methods walk module and service DTOs and write the built links into
 * their href fields in place, then return the same objects so callers can chain them. Converter
 * modules get both watch-list and per-converter output links.
 */
package com.lanvovel.nf2sl.web.util;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ModuleOutput;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.Updater;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections4.CollectionUtils;

public class HrefUtils {

    /**
     * Path fragments for SNMP OID sets, which the getters below nest under "rulemodules/"; for
     * example, getSnmpOidSetHref with id 7 yields base + rulemodules/10103/snmpOidSets/7.
     */
    public static final String SNMP_OID_SETS_URI = "10103/snmpOidSets";
    public static final String SNMP_OID_SET_URI = "10103/snmpOidSets/{id}";
    public static final String SNMP_OID_FOREST_URI = "10103/snmpOidSets/{id}/forest";
    public static final String SNMP_OID_SET_YAML_URI = "10103/snmpOidSets/yaml";

    /**
     * The leading slash in "/" and "/version" is joined by UriBuilder.path with the base path, so
     * the result stays under the base rather than at the host root; compare getStatisticsHref.
     */
    public static URI getRootHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("/")
                .build();
    }

    public static URI getVersionHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("/version")
                .build();
    }

    public static URI getRuleSetHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("rulesets")
                .build();
    }

    /**
     * Goes to uriInfo.getBaseUriBuilder directly, which is the same builder getUriBuilder returns,
     * so the link has the same form as the other helpers.
     */
    public static URI getRuleSetHref(UriInfo uriInfo, int rsId) {
        return uriInfo.getBaseUriBuilder().path("rulesets/{id}")
                .build(rsId);
    }

    public static URI getPolicyModuleHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("rulemodules")
                .build();
    }

    public static URI getConverterModuleHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("convertermodules")
                .build();
    }

    public static URI getServicesHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services")
                .build();
    }

    public static URI getSystemMibFilesHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services/snmp_service/system_mibs")
                .build();
    }

    public static URI getMibFilesHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services/snmp_service/mibs")
                .build();
    }

    /**
     * build substitutes its arguments into the template placeholders in order of first appearance,
     * so id fills {id}.
     */
    public static URI getMibFileHref(UriInfo uriInfo, long id) {
        return getUriBuilder(uriInfo).path("services/snmp_service/mibs/{id}")
                .build(id);
    }

    public static URI getSnmpCredentialsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services/snmp_service/credentials")
                .build();
    }

    /**
     * The credentials are addressed by their hash rather than a numeric id; cred must be non-null.
     */
    public static URI getSnmpCredentialsHref(UriInfo uriInfo, SnmpCredentials cred) {
        return getUriBuilder(uriInfo).path("services/snmp_service/credentials/{hash}")
                .build(cred.getHash());
    }

    public static URI getSnmpDeviceGroupsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services/snmp_service/groups")
                .build();
    }

    public static URI getSnmpTrapsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("services/snmp_service/traps")
                .build();
    }

    /**
     * The constant is concatenated before path(), so the {id} placeholders inside SNMP_OID_SET_URI
     * and SNMP_OID_FOREST_URI stay templates and are filled by build in the next two methods.
     */
    public static URI getSnmpOidSetsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("rulemodules/" + SNMP_OID_SETS_URI).build();
    }

    public static URI getSnmpOidSetHref(UriInfo uriInfo, long oidSetId) {
        return getUriBuilder(uriInfo).path("rulemodules/" + SNMP_OID_SET_URI).build(oidSetId);
    }

    public static URI getSnmpOidForestHref(UriInfo uriInfo, long oidSetId) {
        return getUriBuilder(uriInfo).path("rulemodules/" + SNMP_OID_FOREST_URI).build(oidSetId);
    }

    public static URI getDataSetHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("datasets")
                .build();
    }

    public static URI getDataSetHref(UriInfo uriInfo, long dsId) {
        return getUriBuilder(uriInfo).path("datasets/{id}")
                .build(dsId);
    }

    public static URI getDataRecordsHref(UriInfo uriInfo, long dsId) {
        return getUriBuilder(uriInfo).path("datasets/{id}/datarecords")
                .build(dsId);
    }

    public static URI getLoggingHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("messages")
                .build();
    }

    /**
     * Unlike the other id getters, the id is concatenated into the path instead of passed to
     * build; a long has only digits and a sign, so no encoding is needed. For logId 42 the link is
     * base + messages/42.
     */
    public static URI getLoggingHref(UriInfo uriInfo, long logId) {
        return getUriBuilder(uriInfo).path("messages/" + logId)
                .build();
    }

    /**
     * A null module gives back null. Otherwise watch-list links are set first, then one output
     * link per converter that has output, keyed by module id and the converter's dfs id. For
     * module 3 and a converter with dfsId 5 this yields convertermodules/3/output/5. Converters
     * without output are left unchanged.
     */
    public static ConverterModule setConverterModuleHrefs(UriInfo uriInfo, ConverterModule module) {
        if (module == null) {
            return null;
        }

        setWatchListsHref(uriInfo, module);

        for (ConverterDto cvt : module.getConverters()) {
            if (cvt.getOutput() != null) {
                setModuleOutputHref(uriInfo, module.getModuleId(), cvt.getDfsId(), cvt.getOutput());
            }
        }
        return module;
    }

    /**
     * Writes the link into out.href and returns out, so out must be non-null.
     */
    public static ModuleOutput setModuleOutputHref(UriInfo uriInfo, int cmId, int dfsId, ModuleOutput out) {
        out.href = getUriBuilder(uriInfo).path("convertermodules/{cm_id}/output/{dfs_id}")
                .build(cmId, dfsId);
        return out;
    }

    /**
     * Null and empty lists are skipped by isNotEmpty. Each element is passed to the PolicyModule
     * overload, which itself ignores null entries.
     */
    public static void setWatchListsHref(UriInfo uriInfo, List<PolicyModule> modules) {
        if (CollectionUtils.isNotEmpty(modules)) {
            for (PolicyModule m : modules) {
                setWatchListsHref(uriInfo, m);
            }
        }
    }

    /**
     * This carries its own name because List<PolicyModule> and List<ConverterModule> erase to the
     * same type, so Java cannot declare both as overloads of setWatchListsHref.
     */
    public static void setCvtWatchListsHref(UriInfo uriInfo, List<ConverterModule> modules) {
        if (CollectionUtils.isNotEmpty(modules)) {
            for (ConverterModule m : modules) {
                setWatchListsHref(uriInfo, m);
            }
        }
    }

    /**
     * Policy-module watch lists are linked under rulemodules/{pm_id}/watchlists/{wl_id}. A null
     * module, or one with no watch lists, is returned untouched.
     */
    public static PolicyModule setWatchListsHref(UriInfo uriInfo, PolicyModule module) {
        if (module != null && CollectionUtils.isNotEmpty(module.getWatchLists())) {
            for (WatchListDto wl : module.getWatchLists()) {
                wl.href = HrefUtils.getWatchListHref(uriInfo, module.getModuleId(), wl.getId());
            }
        }
        return module;
    }

    /**
     * Same walk as the PolicyModule overload, but links go under convertermodules/, so a module of
     * either kind resolves to its own collection.
     */
    public static ConverterModule setWatchListsHref(UriInfo uriInfo, ConverterModule module) {
        if (module != null && CollectionUtils.isNotEmpty(module.getWatchLists())) {
            for (WatchListDto wl : module.getWatchLists()) {
                wl.href = HrefUtils.getCvtWatchListHref(uriInfo, module.getModuleId(), wl.getId());
            }
        }
        return module;
    }

    private static URI getWatchListHref(UriInfo uriInfo, int moduleId, int wlId) {
        return getUriBuilder(uriInfo).path("rulemodules/{pm_id}/watchlists/{wl_id}")
                .build(moduleId, wlId);
    }

    private static URI getCvtWatchListHref(UriInfo uriInfo, int moduleId, int wlId) {
        return getUriBuilder(uriInfo).path("convertermodules/{cm_id}/watchlists/{wl_id}")
                .build(moduleId, wlId);
    }

    /**
     * The null and empty rules match the module list methods; null services inside the list are
     * skipped by the single-service overload.
     */
    public static void setSvcWatchListsHref(UriInfo uriInfo, List<Service> services) {
        if (CollectionUtils.isNotEmpty(services)) {
            for (Service svc : services) {
                setSvcWatchListsHref(uriInfo, svc);
            }
        }
    }

    /**
     * Service ids are long while watch-list ids are int, so the link takes both widths. For
     * service 12 and watch list 4 it is services/12/watchlists/4.
     */
    public static Service setSvcWatchListsHref(UriInfo uriInfo, Service service) {
        if (service != null && CollectionUtils.isNotEmpty(service.getWatchLists())) {
            for (WatchListDto wl : service.getWatchLists()) {
                wl.href = HrefUtils.getSvcWatchListHref(uriInfo, service.getId(), wl.getId());
            }
        }
        return service;
    }

    public static URI getSvcWatchListHref(UriInfo uriInfo, long svcId, int wlId) {
        return getUriBuilder(uriInfo).path("services/{svc_id}/watchlists/{wl_id}")
                .build(svcId, wlId);
    }

    public static URI getTemplatesHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("templates")
                .build();
    }

    public static URI getStaticConfigHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("server/static-config")
                .build();
    }

    public static URI getMeasurementsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("server/measurements")
                .build();
    }

    public static URI getLicenseUsageHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("server/license_usage")
                .build();
    }

    public static URI getLicenseUsageSumHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("server/license_usage_sum")
                .build();
    }

    public static URI getStatisticsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).replacePath("/subscribe/messages").build();
    }

    public static URI getLicenseHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("admin/license").build();
    }

    public static URI getLicenseManagerCertHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("admin/license/manager/certs").build();
    }

    /**
     * build percent-encodes the template values, so userName stays within its own path segment; a
     * null userName makes build throw IllegalArgumentException under the JAX-RS contract.
     */
    public static URI getNfoCentralCertHref(UriInfo uriInfo, String userName) {
        return getUriBuilder(uriInfo).path("admin/node/{userName}/certs").build(userName);
    }

    public static URI getNfoPeersHref(UriInfo uriInfo, String userName) {
        return getUriBuilder(uriInfo).path("admin/node/{userName}/peers").build(userName);
    }

    public static URI getLoadBalancerPoolsHref(UriInfo uriInfo, String userName) {
        return getUriBuilder(uriInfo).path("admin/node/{userName}/lb/pools").build(userName);
    }

    public static URI getUpdatersHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("updaters").build();
    }

    public static URI getUpdaterHref(UriInfo uriInfo, Updater u) {
        return getUriBuilder(uriInfo).path("updaters/{uid}").build(u.getUpdaterUID());
    }

    /**
     * A non-null uid selects the agents nested under that updater; null selects the top-level
     * agents collection.
     */
    public static URI getAgentsHref(UriInfo uriInfo, String uid) {
        if (uid != null) {
            return getUriBuilder(uriInfo).path("updaters/{uid}/agents").build(uid);
        } else {
            return getUriBuilder(uriInfo).path("agents").build();
        }
    }

    /**
     * The null-uid rule is the same as in getAgentsHref; agent must be non-null in both branches
     * because its id fills {id}.
     */
    public static URI getAgentHref(UriInfo uriInfo, String uid, ConfigurableAgent agent) {
        if (uid != null) {
            return getUriBuilder(uriInfo).path("updaters/{uid}/agents/{id}").build(uid, agent.getId());
        } else {
            return getUriBuilder(uriInfo).path("agents/{id}").build(agent.getId());
        }
    }

    /**
     * This getter has no null branch, so uid must be given; build rejects null values.
     */
    public static URI getCertificatesHref(UriInfo uriInfo, String uid) {
        return getUriBuilder(uriInfo).path("updaters/{uid}/certs").build(uid);
    }

    public static URI getDeviceStatsHref(UriInfo uriInfo) {
        return getUriBuilder(uriInfo).path("server/devices").build();
    }

    /**
     * The preview messages are addressed by the log server's numeric id.
     */
    public static URI getNfoMessagesHref(UriInfo uriInfo, long logServerId) {
        return getUriBuilder(uriInfo).path("server/preview/{id}/messages").build(logServerId);
    }

    /**
     * This is the single starting point for almost every link here, so changing it moves all of
     * them together; each helper obtains a builder from this call and appends its own path before
     * building.
     */
    public static UriBuilder getUriBuilder(UriInfo uriInfo) {
        return uriInfo.getBaseUriBuilder();
    }

}
