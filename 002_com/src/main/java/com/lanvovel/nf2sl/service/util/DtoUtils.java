/*
 * Converts between service-side entities and data-transfer DTOs in both directions, for rule-set
 * packages, policy and converter modules, services, SNMP OIDs, servers, template fields, agents,
 * updaters, users and node configs. Fields shared by several types are copied by private helpers
 * (moduleToDto/dtoToModule, copyAgent, copyUpdaterCommon), and every list field passes through
 * copyList, so a result never shares a list instance with its source, though the elements are
 * shared. Custom parameter types go entity-to-DTO through the FieldToParamTypeConverter visitor
 * and DTO-to-entity through a switch on the base type. The object converters with a null check
 * return null for null input; the SNMP, server, field, user and node-config converters dereference
 * their argument directly.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CronAgent;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.IFieldTypeVisitor;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.data.dto.ParameterTypeDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.ServerDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.SimpleUserDto;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;
import com.lanvovel.nf2sl.data.dto.TmplAppTagFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplBigIntFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplByteArrayFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDateFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldFormatTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv6FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv6FlowLabelFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplMacFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplMplsLabelFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplUInt32ArrayTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplUint64FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.UpdaterCommon;
import com.lanvovel.nf2sl.data.dto.UpdaterDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.NfoNodeConfig;
import com.lanvovel.nf2sl.service.entity.PceServer;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.RuleSet;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.SnmpOid;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.io.FieldElement;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * General utility class to convert DTOs to entities.
 */
public class DtoUtils {

    /**
     * Copies id, login name, role and internal flag. The user is dereferenced without a check, so
     * it must be non-null.
     */
    public static SimpleUserDto toSimpleUser(IUser user) {
        SimpleUserDto dto = new SimpleUserDto();
        dto.setId(user.getId());
        dto.setLoginName(user.getLoginName());
        dto.setRole(user.getRole());
        dto.setInternal(user.isInternal());
        return dto;
    }

    /**
     * Builds a new DTO from the constructor argument 1L on every call, so a caller that changes
     * the returned object does not affect later calls.
     */
    public static SimpleUserDto getAdmin() { return new SimpleUserDto(1L); }

    /**
     * Null-safe at the top level, but getRuleModules() and getConverterModules() are sized and
     * iterated directly, so the entity's module lists must be non-null. Each module goes through
     * policyToDto or converterToDto in list order, and the two new lists are attached only after
     * both loops finish.
     */
    public static PackageDto ruleSetToDto(RuleSet entity) {
        if (entity == null) {
            return null;
        }
        PackageDto pkg = new PackageDto();
        pkg.setId(entity.getId());
        pkg.setEnableDate(entity.getEnableDate());
        pkg.setCreateDate(entity.getCreateDate());
        pkg.setStatus(entity.getStatus());
        pkg.setFileName(entity.getFileName());
        pkg.setInternal(entity.isInternal());
        pkg.setLastModified(entity.getLastModified());
        pkg.setModifiedDate(entity.getModifiedDate());
        pkg.setName(entity.getName());
        pkg.setVersion(entity.getVersion());

        // The list is presized to the source size; a null element in the source becomes a null
        // element here, because policyToDto returns null for null.
        List<PolicyModuleDto> policies = new ArrayList<PolicyModuleDto>(entity.getRuleModules().size());
        for (PolicyModule p : entity.getRuleModules()) {
            policies.add(policyToDto(p));
        }

        List<ConverterModuleDto> converters = new ArrayList<ConverterModuleDto>(entity.getConverterModules().size());
        for (ConverterModule cvt : entity.getConverterModules()) {
            converters.add(converterToDto(cvt));
        }

        pkg.setRuleModules(policies);
        pkg.setConverterModules(converters);
        return pkg;
    }

    /**
     * Mirror of ruleSetToDto, except that a null module list in the DTO is skipped. For example, a
     * DTO with rule modules but null converter modules yields a RuleSet whose converter list is
     * whatever a new RuleSet holds, not an empty list set here.
     */
    public static RuleSet dtoToRuleSet(PackageDto dto) {
        if (dto == null) {
            return null;
        }
        RuleSet pkg = new RuleSet();
        pkg.setId(dto.getId());
        pkg.setEnableDate(dto.getEnableDate());
        pkg.setCreateDate(dto.getCreateDate());
        pkg.setStatus(dto.getStatus());
        pkg.setFileName(dto.getFileName());
        pkg.setInternal(dto.isInternal());
        pkg.setLastModified(dto.getLastModified());
        pkg.setModifiedDate(dto.getModifiedDate());
        pkg.setName(dto.getName());
        pkg.setVersion(dto.getVersion());

        if (dto.getRuleModules() != null) {
            List<PolicyModule> policies = new ArrayList<PolicyModule>(dto.getRuleModules().size());
            for (PolicyModuleDto p : dto.getRuleModules()) {
                policies.add(dtoToPolicy(p));
            }
            pkg.setRuleModules(policies);
        }

        if (dto.getConverterModules() != null) {
            List<ConverterModule> converters = new ArrayList<ConverterModule>(dto.getConverterModules().size());
            for (ConverterModuleDto cvt : dto.getConverterModules()) {
                converters.add(dtoToConverter(cvt));
            }
            pkg.setConverterModules(converters);
        }

        return pkg;
    }

    /**
     * Copies the base Module fields into a caller-supplied DTO and returns it with its concrete
     * type, so policyToDto and converterToDto can chain their subtype-specific setters. The entity
     * must be non-null; the public callers check this first. Custom parameters pass through
     * customParamsToDto, which can throw for unsupported field types.
     */
    private static <D extends ModuleDto> D moduleToDto(com.lanvovel.nf2sl.service.entity.Module entity, D dto) {
        dto.setId(entity.getId());
        dto.setModuleId(entity.getModuleId());
        dto.setFileName(entity.getFileName());
        dto.setName(entity.getName());
        dto.setRevisionNumber(entity.getRevisionNumber());
        dto.setEnabled(entity.isEnabled());
        dto.setCreateDate(entity.getCreateDate());
        dto.setModifiedDate(entity.getModifiedDate());
        dto.setEnableDate(entity.getEnableDate());
        dto.setVersion(entity.getVersion());
        dto.setWatchLists(copyList(entity.getWatchLists()));
        dto.setCustomParams(customParamsToDto(entity.getCustomParams()));
        return dto;
    }

    /**
     * Null in gives null out; otherwise the shared fields come from moduleToDto and the policy
     * lists are copied shallowly.
     */
    public static PolicyModuleDto policyToDto(PolicyModule entity) {
        if (entity == null) {
            return null;
        }

        PolicyModuleDto dto = moduleToDto(entity, new PolicyModuleDto());
        dto.setContentPolicies(copyList(entity.getContentPolicies()));
        dto.setCronPolicies(copyList(entity.getCronPolicies()));
        dto.setDeprecated(entity.isDeprecated());

        return dto;
    }

    /**
     * The internal name goes through the ServiceDto constructor rather than a setter; the
     * remaining fields are copied as in the module converters.
     */
    public static ServiceDto serviceToDto(Service entity) {
        if (entity == null) {
            return null;
        }
        ServiceDto dto = new ServiceDto(entity.getInternalName());
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setWatchLists(copyList(entity.getWatchLists()));
        dto.setCustomParams(customParamsToDto(entity.getCustomParams()));
        return dto;
    }

    /**
     * Maps each entity parameter to a DTO, deriving the DTO type by running the entity's field
     * type through the visitor. A null list gives null and an empty list gives an empty list. A
     * uint64 or BigInteger field type throws UnsupportedOperationException, which aborts the whole
     * list.
     */
    private static List<CustomParameterDto> customParamsToDto(List<CustomParameter> entityParams) {
        if (entityParams == null) {
            return null;
        }
        // The visitor holds no state, so one shared instance serves every call.
        FieldToParamTypeConverter converter = FieldToParamTypeConverter.getInstance();
        List<CustomParameterDto> params = new ArrayList<CustomParameterDto>(entityParams.size());
        for (CustomParameter t : entityParams) {
            CustomParameterDto p = new CustomParameterDto(t);
            // The visitor's extra argument is typed Void, so null is the only value passed. For a
            // number field with bounds 1 and 100 this yields a NUMBER ParameterTypeDto carrying 1
            // and 100.
            p.setType(t.getType().accept(converter, null));
            params.add(p);
        }
        return params;
    }

    public static ConverterModuleDto converterToDto(ConverterModule entity) {
        if (entity == null) {
            return null;
        }
        ConverterModuleDto dto = moduleToDto(entity, new ConverterModuleDto());
        dto.setFingerprint(entity.getFingerprint());
        dto.setTemplate(entity.getTemplate());
        dto.setConverters(copyList(entity.getConverters()));
        return dto;
    }

    /**
     * Reverse of moduleToDto: fills a caller-supplied entity from the shared ModuleDto fields and
     * returns it typed as the concrete subclass. Custom parameters go through dtoToCustomParams,
     * which throws for base types it does not handle.
     */
    private static <E extends com.lanvovel.nf2sl.service.entity.Module> E dtoToModule(ModuleDto dto, E entity) {
        entity.setId(dto.getId());
        entity.setModuleId(dto.getModuleId());
        entity.setFileName(dto.getFileName());
        entity.setName(dto.getName());
        entity.setRevisionNumber(dto.getRevisionNumber());
        entity.setEnabled(dto.isEnabled());
        entity.setCreateDate(dto.getCreateDate());
        entity.setModifiedDate(dto.getModifiedDate());
        entity.setEnableDate(dto.getEnableDate());
        entity.setVersion(dto.getVersion());
        entity.setWatchLists(copyList(dto.getWatchLists()));
        entity.setCustomParams(dtoToCustomParams(dto.getCustomParams()));
        return entity;
    }

    /**
     * Null-safe counterpart of policyToDto; the content and cron policy lists are copied so the
     * entity never holds the DTO's list instances.
     */
    public static PolicyModule dtoToPolicy(PolicyModuleDto dto) {
        if (dto == null) {
            return null;
        }

        PolicyModule entity = dtoToModule(dto, new PolicyModule());
        entity.setContentPolicies(copyList(dto.getContentPolicies()));
        entity.setCronPolicies(copyList(dto.getCronPolicies()));
        entity.setDeprecated(dto.isDeprecated());

        return entity;
    }

    /**
     * Builds the entity with setters, including the internal name, which serviceToDto instead
     * passes to the DTO constructor.
     */
    public static Service dtoToService(ServiceDto dto) {
        if (dto == null) {
            return null;
        }
        Service entity = new Service();
        entity.setId(dto.getId());
        entity.setInternalName(dto.getInternalName());
        entity.setName(dto.getName());
        entity.setDescription(dto.getDescription());
        entity.setWatchLists(copyList(dto.getWatchLists()));
        entity.setCustomParams(dtoToCustomParams(dto.getCustomParams()));
        return entity;
    }

    /**
     * Rebuilds entity field types from each parameter's base type. Only NUMBER, DURATION, STRING
     * and PASSWORD are handled; any other base type throws IllegalArgumentException. That includes
     * BYTE_ARRAY and IPV4, which the visitor can produce, so an entity-to-DTO-to-entity round trip
     * fails for those types. A null list returns null.
     */
    private static List<CustomParameter> dtoToCustomParams(List<CustomParameterDto> dtoParams) {
        if (dtoParams == null) {
            return null;
        }
        List<CustomParameter> params = new ArrayList<CustomParameter>(dtoParams.size());
        for (CustomParameterDto p : dtoParams) {
            CustomParameter t = new CustomParameter(p);
            TmplFieldTypeDto type;
            switch (p.getType().getBaseType()) {
                // The parameter's description becomes the type's description, and both bounds are
                // narrowed with longValue(). A NUMBER parameter with min 1 and max 100 gives
                // TmplNumberFieldTypeDto(description, 1L, 100L). A null bound would throw on the
                // longValue() call, so NUMBER and DURATION need both bounds.
                case NUMBER: type = new TmplNumberFieldTypeDto(p.getDescription(),
                        p.getType().getMinValue().longValue(), p.getType().getMaxValue().longValue());
                    break;

                case DURATION: type = new TmplDurationFieldTypeDto(p.getDescription(),
                        p.getType().getMinValue().longValue(), p.getType().getMaxValue().longValue());
                    break;

                // Only the regular expression carries over; the first constructor argument is
                // always null here, unlike the numeric cases, which pass the description.
                case STRING: type = new TmplStringFieldTypeDto(null, p.getType().getRegexp());
                    break;

                case PASSWORD: type = new TmplPasswordFieldTypeDto();
                    break;

                // Reached by every base type without a case above, so the whole conversion fails
                // instead of storing a parameter with no type.
                default: throw new IllegalArgumentException("Unsupported customer parameter type: " + p.getType());
            }
            // The type is assigned after the copy constructor runs, so the rebuilt field type
            // replaces whatever the constructor set.
            t.setType(type);
            params.add(t);
        }
        return params;
    }

    public static ConverterModule dtoToConverter(ConverterModuleDto dto) {
        if (dto == null) {
            return null;
        }

        ConverterModule entity = dtoToModule(dto, new ConverterModule());
        entity.setFingerprint(dto.getFingerprint());
        entity.setTemplate(dto.getTemplate());
        entity.setConverters(copyList(dto.getConverters()));

        return entity;
    }

    /**
     * The OID is decoded from its DTO form with ASCIIUtils. Augments are decoded only when the
     * array is neither null nor empty; otherwise the entity's augments are left as a new SnmpOid
     * holds them. The DTO must be non-null.
     */
    public static SnmpOid dtoToSnmpOid(SnmpOidDto dto) {
        SnmpOid entity = new SnmpOid();
        entity.setName(dto.getName());
        entity.setFlags(dto.getFlags());
        entity.setType(dto.getType());
        entity.setAccess(dto.getAccess());
        entity.setOid(ASCIIUtils.decode(dto.getOid()));
        if (!ArrayUtils.isEmpty(dto.getAugments())) {
            entity.setAugments(ASCIIUtils.decode(dto.getAugments()));
        }
        return entity;
    }

    /**
     * Inverse of dtoToSnmpOid: the OID is encoded with ASCIIUtils, and augments are encoded only
     * when the string is neither null nor empty, so a DTO built from an entity with no augments
     * has them unset.
     */
    public static SnmpOidDto snmpOidToDto(SnmpOid entity) {
        SnmpOidDto dto = new SnmpOidDto();
        dto.setName(entity.getName());
        dto.setFlags(entity.getFlags());
        dto.setType(entity.getType());
        dto.setAccess(entity.getAccess());
        dto.setOid(ASCIIUtils.encode(entity.getOid()));
        if (StringUtils.isNotEmpty(entity.getAugments())) {
            dto.setAugments(ASCIIUtils.encode(entity.getAugments()));
        }
        return dto;
    }

    /**
     * Splits the server's socket address into an encoded host address and a separate port. The
     * server and its socket address must be non-null.
     */
    public static ServerDto serverToDto(IPceServer server) {
        ServerDto dto = new ServerDto();
        dto.setId(server.getId());
        dto.setPceId(server.getPceId());
        dto.setAddress(InetAddressUtils.encodeAddress(server.getSocketAddress().getAddress()));
        dto.setPort(server.getSocketAddress().getPort());
        dto.setStartTime(server.getStartTime());
        return dto;
    }

    /**
     * Rebuilds the socket address from the decoded address and the port, propagating
     * UnknownHostException from the decoding. Only id, PCE id and socket address are carried over;
     * the DTO's start time is not copied onto the server.
     */
    public static IPceServer dtoToServer(ServerDto dto) throws UnknownHostException {
        PceServer server = new PceServer(dto.getId(), dto.getPceId());
        server.setSocketAddress(new InetSocketAddress(InetAddressUtils.decodeAddress(dto.getAddress()), dto.getPort()));
        return server;
    }

    /**
     * The field type is reduced to its numeric code. A single enterprise number becomes an
     * immutable one-element list; when it is null, the element's enterprise numbers are left
     * unset.
     */
    public static FieldElement fieldDtoToFieldElement(TmplFieldDefinitionDto dto) {
        FieldElement element = new FieldElement();
        element.setCode(dto.getCode());
        element.setDescription(dto.getDescription());
        element.setEditable(dto.isEditable());
        element.setId(dto.getId());
        element.setLength(dto.getLength());
        element.setVariableLength(dto.isVariableLength());
        element.setTypeCode(dto.getType().getCode());
        if (dto.getEnterpriseNumber() != null) {
            element.setEnterpriseNumbers(Collections.singletonList(dto.getEnterpriseNumber()));
        }
        return element;
    }

    /**
     * The caller supplies the enterprise number because the element may hold several. The type DTO
     * is rebuilt from the type code alone, so any other type details are not restored.
     */
    public static TmplFieldDefinitionDto fieldElementToFieldDto(FieldElement element, Integer enterpriseNumber) {
        TmplFieldDefinitionDto dto = new TmplFieldDefinitionDto();
        dto.setCode(element.getCode());
        dto.setDescription(element.getDescription());
        dto.setEditable(element.isEditable());
        dto.setId(element.getId());
        dto.setEnterpriseNumber(enterpriseNumber);
        dto.setLength(element.getLength());
        dto.setVariableLength(element.isVariableLength());
        dto.setType(new TmplFieldTypeDto(element.getTypeCode()));
        return dto;
    }

    /**
     * Null-safe. The shared CronAgent fields come from copyAgent. When the DTO has a data set,
     * that data set's modified date becomes the agent's previous execution time.
     */
    public static ConfigurableAgent dtoToAgent(ConfigurableAgentDto dto) {
        if (dto == null) {
            return null;
        }
        ConfigurableAgent agent = new ConfigurableAgent();
        copyAgent(dto, agent);
        agent.setWatchLists(copyList(dto.getWatchLists()));
        agent.setCustomParams(dtoToCustomParams(dto.getCustomParams()));
        if (dto.getDataSet() != null) {
            agent.setPrevExecTime(dto.getDataSet().getModifiedDate());
        }
        return agent;
    }

    /**
     * Reverse of dtoToAgent; no data set is attached to the DTO, so the previous execution time is
     * not carried back.
     */
    public static ConfigurableAgentDto agentToDto(ConfigurableAgent agent) {
        if (agent == null) {
            return null;
        }
        ConfigurableAgentDto dto = new ConfigurableAgentDto();
        copyAgent(agent, dto);
        dto.setWatchLists(copyList(agent.getWatchLists()));
        dto.setCustomParams(customParamsToDto(agent.getCustomParams()));
        return dto;
    }

    /**
     * Both the DTO and the entity are CronAgent, so this single helper serves both directions; the
     * argument order decides the direction. Watch lists and custom parameters are left to the
     * callers because their conversion differs per direction.
     */
    private static void copyAgent(CronAgent from, CronAgent to) {
        to.setId(from.getId());
        to.setParentId(from.getParentId());
        to.setName(from.getName());
        to.setModuleId(from.getModuleId());
        to.setServiceInternalName(from.getServiceInternalName());
        to.setWatchListId(from.getWatchListId());
        to.setCronExpr(from.getCronExpr());
        to.setDefaultCronExpr(from.getDefaultCronExpr());
        to.setEnabled(from.isEnabled());
        to.setStatus(from.getStatus());
        to.setUpdaterId(from.getUpdaterId());
    }

    /**
     * Null in gives null out; element order is kept, and a null element becomes a null agent
     * through dtoToAgent.
     */
    public static List<ConfigurableAgent> dtoListToAgents(List<ConfigurableAgentDto> dtoAgents) {
        if (dtoAgents != null) {
            List<ConfigurableAgent> agents = new ArrayList<ConfigurableAgent>(dtoAgents.size());
            for (ConfigurableAgentDto a : dtoAgents) {
                agents.add(dtoToAgent(a));
            }
            return agents;
        }
        return null;
    }

    /**
     * Same contract as dtoListToAgents in the other direction.
     */
    public static List<ConfigurableAgentDto> agentsToDtoList(List<ConfigurableAgent> agents) {
        if (agents != null) {
            List<ConfigurableAgentDto> dtos = new ArrayList<ConfigurableAgentDto>(agents.size());
            for (ConfigurableAgent a : agents) {
                dtos.add(agentToDto(a));
            }
            return dtos;
        }
        return null;
    }

    /**
     * Copies the shared updater fields, then converts the agent list, which may itself be null.
     */
    public static Updater dtoToUpdater(UpdaterDto dto) {
        if (dto == null) {
            return null;
        }
        Updater upd = new Updater();

        copyUpdaterCommon(dto, upd);
        upd.setAgents(dtoListToAgents(dto.getAgents()));

        return upd;
    }

    /**
     * Null-safe inverse of dtoToUpdater; the agent list goes through agentsToDtoList.
     */
    public static UpdaterDto updaterToDto(Updater updater) {
        if (updater == null) {
            return null;
        }
        UpdaterDto dto = new UpdaterDto();
        copyUpdaterCommon(updater, dto);
        dto.setAgents(agentsToDtoList(updater.getAgents()));
        return dto;
    }

    /**
     * The config is built from the DTO and uuid. A non-empty token is then overwritten with a
     * fixed run of asterisks, so the returned config never holds the real token; a null or empty
     * token is left as it is.
     */
    public static NfoNodeConfig dtoToNodeConfig(NfoNodeDto dto, String uuid) {
        NfoNodeConfig conf = new NfoNodeConfig(dto, uuid);
        if (StringUtils.isNotEmpty(conf.getToken())) {
            conf.setToken("**********");
        }
        return conf;
    }

    /**
     * Works on the common UpdaterCommon type, so it copies the same six fields in either
     * direction.
     */
    private static void copyUpdaterCommon(UpdaterCommon from, UpdaterCommon to) {
        to.setId(from.getId());
        to.setAddress(from.getAddress());
        to.setHost(from.getHost());
        to.setUpdaterUID(from.getUpdaterUID());
        to.setVersion(from.getVersion());
        to.setApiVersion(from.getApiVersion());
    }

    /**
     * Shallow copy that preserves null: a null list stays null, while a non-null list gets a new
     * ArrayList with the same element references.
     */
    private static <T> List<T> copyList(List<T> list) {
        return list != null ? new ArrayList<T>(list) : null;
    }

    /**
     * Private so the class, which only has static methods, cannot be instantiated.
     */
    private DtoUtils() {

    }

    /**
     * Visitor mapping each template field type to a custom-parameter type. Number and duration
     * carry their min and max, string carries its regexp, and the remaining supported types carry
     * only a base type. Uint64 and BigInteger throw UnsupportedOperationException. The Void
     * argument is never read.
     */
    private static class FieldToParamTypeConverter implements IFieldTypeVisitor<ParameterTypeDto, Void> {

        /**
         * Created eagerly when the class initializes; the visitor has no fields, so sharing one
         * instance across threads has no state to contend for.
         */
        private static final FieldToParamTypeConverter INSTANCE = new FieldToParamTypeConverter();

        private static FieldToParamTypeConverter getInstance() {
            return INSTANCE;
        }

        @Override
        public ParameterTypeDto visitNumber(TmplNumberFieldTypeDto type, Void p) {
            // Bounds are passed through as returned by the field type; dtoToCustomParams later
            // narrows them with longValue().
            return new ParameterTypeDto(BaseType.NUMBER, type.getMinValue(), type.getMaxValue());
        }

        @Override
        public ParameterTypeDto visitUint64(TmplUint64FieldTypeDto type, Void p) {
            // Throwing here aborts customParamsToDto for the entire parameter list, not just this
            // parameter.
            throw new UnsupportedOperationException("Custom parameter uint64 type is not implemented!");
        }

        @Override
        public ParameterTypeDto visitDuration(TmplDurationFieldTypeDto type, Void p) {
            // Same bound handling as visitNumber, tagged as DURATION so dtoToCustomParams rebuilds
            // a duration type.
            return new ParameterTypeDto(BaseType.DURATION, type.getMinValue(), type.getMaxValue());
        }

        @Override
        public ParameterTypeDto visitBigInteger(TmplBigIntFieldTypeDto type, Void p) {
            throw new UnsupportedOperationException("Custom parameter BigInteger type is not implemented!");
        }

        @Override
        public ParameterTypeDto visitString(TmplStringFieldTypeDto type, Void p) {
            // Only the regular expression is kept; dtoToCustomParams later rebuilds the string
            // type from it alone.
            return new ParameterTypeDto(BaseType.STRING, type.getRegexp());
        }

        @Override
        public ParameterTypeDto visitPassword(TmplPasswordFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.PASSWORD);
        }

        @Override
        public ParameterTypeDto visitByteArray(TmplByteArrayFieldTypeDto type, Void p) {
            // This and the following visits yield base types that dtoToCustomParams does not
            // handle, so such parameters convert to DTOs but not back.
            return new ParameterTypeDto(BaseType.BYTE_ARRAY);
        }

        @Override
        public ParameterTypeDto visitUInt32Array(TmplUInt32ArrayTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.UINT32_ARRAY);
        }

        @Override
        public ParameterTypeDto visitIPv4(TmplIPv4FieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.IPV4);
        }

        @Override
        public ParameterTypeDto visitIPv6(TmplIPv6FieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.IPV6);
        }

        @Override
        public ParameterTypeDto visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.IPV6_FLOW_LABEL);
        }

        @Override
        public ParameterTypeDto visitDate(TmplDateFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.DATE);
        }

        @Override
        public ParameterTypeDto visitMac(TmplMacFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.MAC);
        }

        @Override
        public ParameterTypeDto visitMplsLabel(TmplMplsLabelFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.MPLS_LABEL);
        }

        @Override
        public ParameterTypeDto visitAppTag(TmplAppTagFieldTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.APP_TAG);
        }

        @Override
        public ParameterTypeDto visitFieldFormat(TmplFieldFormatTypeDto type, Void p) {
            return new ParameterTypeDto(BaseType.FIELD_FMT);
        }
    }
}
