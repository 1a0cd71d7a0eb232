/*
 * Manages flow templates, their field definitions and field types on top of a template DAO. Before
 * saving or deleting a template it refuses the change while data sets or watch lists still use it,
 * recomputes the fingerprint, and then records a control log entry and sends a refresh. Field
 * codes for NFv9 and IPFIX are looked up through two concurrent in-memory caches, each of which
 * can fall back to the other numbering. Import and export turn streams into DTOs and back through
 * reader and writer factories. Field types pass a visitor-based validation before they are stored.
 * All four setters must be called before any other method, since every path uses the DAO or one of
 * the factories.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.IFieldTypeVisitor;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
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
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.ITemplateService;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.TemplateDependencyException;
import com.lanvovel.nf2sl.service.exception.TemplateIOException;
import com.lanvovel.nf2sl.service.io.FieldElement;
import com.lanvovel.nf2sl.service.io.IFieldDefinitionFactory;
import com.lanvovel.nf2sl.service.io.IFieldDefinitionReader;
import com.lanvovel.nf2sl.service.io.IFieldDefinitionWriter;
import com.lanvovel.nf2sl.service.io.ITemplateDefinitionFactory;
import com.lanvovel.nf2sl.service.io.ITemplateDefinitionReader;
import com.lanvovel.nf2sl.service.io.ITemplateDefinitionWriter;
import com.lanvovel.nf2sl.service.io.TemplateDefinition;
import com.lanvovel.nf2sl.service.io.TmplField;
import com.lanvovel.nf2sl.service.io.TmplType;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataIntegrityViolationException;

public class TemplateService extends UserAwareService implements ITemplateService
{

    private static final Log                  log                = LogFactory.getLog(TemplateService.class);
    /**
     * Code returned when a field is found in neither table; it is cached like a real code, so a
     * definition added later is not seen until clearFieldCodeCache runs.
     */
    private static final String               UNKNOWN_FIELD      = "-";

    private ITemplateDao                      templateDao;
    private IFieldDefinitionFactory           fieldDefFactory;
    private ITemplateDefinitionFactory        templateDefFactory;
    private IApplicationLogService            appLogService;

    /**
     * Caches NFv9 codes by field id; a fallback result is stored here too, so one miss reaches the
     * DAO once per id.
     */
    private final Map<Integer, String>        nfv9Codes          = new ConcurrentHashMap<>();
    /**
     * Caches IPFIX codes by the combined key from getIpfixFieldKey, so the same id under different
     * enterprise numbers gets separate entries.
     */
    private final Map<Long, String>           ipfixCodes         = new ConcurrentHashMap<>();

    @Override
    @Required
    public void setTemplateDao(ITemplateDao dao)
    {
        this.templateDao = dao;
    }

    @Required
    public void setFieldDefFactory(IFieldDefinitionFactory fieldDefFactory)
    {
        this.fieldDefFactory = fieldDefFactory;
    }
    
    @Required
    public void setTemplateDefFactory(ITemplateDefinitionFactory templateDefFactory)
    {
        this.templateDefFactory = templateDefFactory;
    }
    
    @Required
    public void setApplicationLogService(IApplicationLogService appLogService)
    {
        this.appLogService = appLogService;
    }
    
    @Override
    public TemplateDto getTemplateByFingerprint(String fingerprint)
    {
        return templateDao.getTemplateByFingerprint(fingerprint);
    }
    
    @Override
    public TemplateDto getTemplateById(long templateId) {
    	return templateDao.getTemplateById(templateId);
    }

    @Override
    public List<TemplateDto> getAllTemplates()
    {
        return templateDao.getAllTemplates();
    }
    
    @Override
    public List<TemplateDto> findTemplates(String name)
    {
        return templateDao.findTemplates(name);
    }
    
    @Override
    public void saveTemplate(TemplateDto template) {
    	// Set only for an existing template, so the control log records an update rather than a
    	// new save.
    	boolean tmplUpdateFlag = false;
    	
    	// An id of zero marks a new template; only a stored one can already be in use by data sets
    	// or watch lists.
    	if(template.getId() != 0) {
    		if(templateDao.hasDataSet(template.getId())) {
    			throw new TemplateDependencyException("Template can't be updated: some Data Sets use this template");
    		}
    		if(templateDao.hasWatchList(template.getId())) {
    			throw new TemplateDependencyException("Template can't be updated: some Watch Lists use this template");
    		}
    		tmplUpdateFlag = true;
    	}
    	
    	// The fingerprint is always derived from the template content; a differing fingerprint
    	// supplied by the caller is only logged, never kept.
    	String fgp = TemplateUtils.calcStringFingerprint(template);
    	
    	if(template.getFingerprint() != null && !template.getFingerprint().equals(fgp)) {
    		log.warn("Wrong fingerprint: expected=" + fgp + ", actual=" + template.getFingerprint());
    	}
    	
    	// force fingerprint re-calculation on save
    	template.setFingerprint(fgp);

        try
        {
            // For a new template the DAO assigns the id that is logged on the next line.
            templateDao.saveOrUpdateTemplate(template);
            log.info("Save or update template: " + template.getId());
            
            if(tmplUpdateFlag) {
            	appLogService.saveCtrlLog(LogLevel.INFO, "tmpl.update", template.getName());
            } else {
            	appLogService.saveCtrlLog(LogLevel.INFO, "tmpl.save", template.getName());
            }
            // Sent only after a successful save, so listeners never refresh for a template that
            // was rejected.
            appLogService.sendRefresh("tmpl.href");
        }
        catch (DataIntegrityViolationException e)
        {
            // A unique-constraint failure from the DAO is reported as a duplicate template name.
            throw new NfiException("Template with the same name already exists.", e);
        }
    }
    
    @Override
    public void deleteTemplate(long id) {
    	// Both dependency checks run before anything is deleted, so a refused delete leaves the
    	// template and the logs untouched.
    	if(templateDao.hasDataSet(id)) {
    		throw new TemplateDependencyException("Template can't be removed: some Data Sets use this template");
    	}
    	
    	if(templateDao.hasWatchList(id)) {
    		throw new TemplateDependencyException("Template can't be removed: some Watch Lists use this template");
    	}
    	
    	// The name is read before deletion because it can no longer be looked up afterwards, and
    	// the log entries need it.
    	String name = templateDao.getTemplateName(id);
    	
    	templateDao.deleteTemplate(id);
    	
    	log.info("Delete template: " + name + ", id = " + id);
    	
    	appLogService.saveCtrlLog(LogLevel.INFO, "tmpl.delete", name);
    	appLogService.sendRefresh("tmpl.href");
    }
    
    @Override
    public List<TmplFieldDefinitionDto> getFieldsDefinition()
    {
        return templateDao.getFieldsDefinition();
    }

    @Override
    public List<TmplFieldDefinitionDto> findFieldsDefinition(String type)
    {
        return templateDao.findFieldsDefinition(type);
    }

    @Override
    public void saveFieldDefinition(TmplFieldDefinitionDto field)
    {
        try
        {
            templateDao.saveOrUpdateFieldDefinition(field);
            log.info("Save or update field definition: " + field.getId());
        }
        catch (DataIntegrityViolationException e)
        {
            // Any integrity violation here is reported as a duplicate field value.
            throw new RuntimeException("Field with the same value already exists.");
        }
    }

    @Override
    public String getNFv9FieldCode(int id)
    {
        // On a cache and DAO miss, the NFv9 id is retried as an IPFIX id with enterprise number 0;
        // if that also misses, the result is UNKNOWN_FIELD.
        return getNFv9Code(id, GET_IPFIX);
    }

    @Override
    public String getIpfixFieldCode(int id, int enterpriseId)
    {
        // Only enterprise 0 falls back to the NFv9 table; for example id 12 with enterprise 9 goes
        // straight to UNKNOWN_FIELD when the IPFIX table has no entry.
        return enterpriseId == 0 ? getIpfixCode(id, enterpriseId, GET_NFV9) : getIpfixCode(id, enterpriseId, GET_UNKNOWN);
    }

    @Override
    public void clearFieldCodeCache()
    {
        nfv9Codes.clear();
        ipfixCodes.clear();
    }

    /**
     * Every cross-table fallback ends in GET_UNKNOWN, so a miss in both tables stops after a
     * single lookup in each and cannot bounce between them.
     */
    private final IntFunction<String> GET_UNKNOWN = (id) -> UNKNOWN_FIELD;
    private final IntFunction<String> GET_IPFIX   = (id) -> getIpfixCode(id, 0, GET_UNKNOWN);
    private final IntFunction<String> GET_NFV9    = (id) -> getNFv9Code(id, GET_UNKNOWN);

    /**
     * Reads the cache, then the DAO, then onNotFound, and caches whichever value was found,
     * including a fallback or UNKNOWN_FIELD, under this id.
     */
    private String getNFv9Code(int id, IntFunction<String> onNotFound)
    {
        String code = nfv9Codes.get(id);

        // Two threads that miss at the same time may both query the DAO; the later put simply
        // overwrites the earlier one.
        if (code == null)
        {
            // Get field code by ID
            code = templateDao.getNFv9FieldCodeById(id);

            if (code == null)
            {
                // Handle code not found
                code = onNotFound.apply(id);
            }

            nfv9Codes.put(id, code);
        }

        return code;
    }

    /**
     * Works like getNFv9Code but keys the cache by id and enterprise number together; onNotFound
     * receives only the id.
     */
    private String getIpfixCode(int id, int enterpriseNumber, IntFunction<String> onNotFound)
    {
        Long key = getIpfixFieldKey(id, enterpriseNumber);
        String code = ipfixCodes.get(key);

        if (code == null)
        {
            code = templateDao.getIpfixFieldCodeById(id, enterpriseNumber);

            if (code == null)
            {
                code = onNotFound.apply(id);
            }

            ipfixCodes.put(key, code);
        }

        return code;
    }

    private long getIpfixFieldKey(int id, int enterpriseNumber)
    {
        // Puts the enterprise number in the high 32 bits; for example enterprise 9 and id 12 give
        // 9 × 4294967296 + 12 = 38654705676, and enterprise 0 gives the id itself.
        return (((long) enterpriseNumber) << 32) + id;
    }

    @Override
    public void deleteFieldDefinition(int fieldId)
    {
        templateDao.deleteFieldDefinition(fieldId);
        log.info("Delete field definition: " + fieldId);
    }

    @Override
    public List<TmplFieldTypeDto> getFieldTypes()
    {
        return templateDao.getAllFieldTypes();
    }

    @Override
    public TmplFieldTypeDto getFieldTypeByCode(String code)
    {
        return templateDao.getFieldTypeByCode(code);
    }

    @Override
    public void saveOrUpdateFieldType(TmplFieldTypeDto fieldType)
    {
        // Validation throws on an invalid type, so the DAO call below runs only for a type that
        // passed.
        fieldType.accept(new TemplateValidator(), null);

        templateDao.saveOrUpdateFieldType(fieldType);
    }

    @Override
    public void deleteFieldType(String code)
    {
        templateDao.deleteFieldType(code);
    }

    @Override
    public void importFieldsDefinition(InputStream input) throws TemplateIOException
    {
        log.debug("Importing fields definition...");

        // A new reader is created for every import, and the whole stream is parsed before anything
        // is saved.
        IFieldDefinitionReader reader = fieldDefFactory.createFieldDefinitionReader();
        List<FieldElement> fields = reader.read(input);

        for (FieldElement element : fields)
        {
            try
            {
                // CollectionUtils.isEmpty covers both null and empty lists; such an element is
                // stored once with a null enterprise number, otherwise once for each listed
                // number.
                if (CollectionUtils.isEmpty(element.getEnterpriseNumbers()))
                {
                    templateDao.saveOrUpdateFieldDefinition(DtoUtils.fieldElementToFieldDto(element, null));
                } else {
                    for (Integer eNum : element.getEnterpriseNumbers())
                    {
                        templateDao.saveOrUpdateFieldDefinition(DtoUtils.fieldElementToFieldDto(element, eNum));
                    }
                }
            }
            catch (DataIntegrityViolationException e)
            {
                // A duplicate stops the import at this element; definitions saved for earlier
                // elements have already been passed to the DAO.
                throw new RuntimeException("Duplicate fields definition values (element <id>): " + element.getId(), e);
            }
            if (log.isDebugEnabled())
            {
                log.debug("Save field definition: " + element.getId() + ' ' + element.getEnterpriseNumbers());
            }
        }

        log.info("Fields Definition imported successfully.");
    }

    @Override
    public void exportFieldsDefinition(OutputStream output) throws TemplateIOException
    {
        log.debug("Exporting field definition...");

        List<TmplFieldDefinitionDto> fields = templateDao.getFieldsDefinition();
        
        IFieldDefinitionWriter writer = fieldDefFactory.createFieldDefinitionWriter();
        
        // Elements are written in the order the DAO returns the definitions.
        List<FieldElement> elements = new ArrayList<>(fields.size());
        for(TmplFieldDefinitionDto dto : fields) {
        	elements.add(DtoUtils.fieldDtoToFieldElement(dto));
        }

        writer.write(output, elements);

        log.info("Fields definition exported");
    }

	@Override
	public void importTemplate(InputStream input) throws TemplateIOException {
		log.debug("Importing template definitions...");
		
		ITemplateDefinitionReader reader = templateDefFactory.createTemplateDefinitionReader();
		
		TemplateDefinition def = reader.read(input);
		
		// The conversion already computes the fingerprint, and that fingerprint is what finds an
		// existing template below.
		TemplateDto tmpl = templateDefinitionToDto(def);
		
		if(log.isDebugEnabled()) {
			log.debug("Template read: " + tmpl);
		}
		
		TemplateDto oldTmpl = templateDao.getTemplateByFingerprint(tmpl.getFingerprint());
		
		// An unknown fingerprint stores the imported template as a new, non-editable template.
		if(oldTmpl == null) {
			templateDao.saveOrUpdateTemplate(tmpl);
			log.info("Template " + tmpl.getName() + "(" + tmpl.getFingerprint() + ") successfully saved");
		} else {
			// A template with the same fingerprint is never replaced; only its name changes, and
			// an identical name leaves the store untouched.
			if(!StringUtils.equals(oldTmpl.getName(), tmpl.getName())) {
				log.info("Update template name: " + oldTmpl.getName());
				oldTmpl.setName(tmpl.getName());
				templateDao.saveOrUpdateTemplate(oldTmpl);
			} else {
				log.debug("Template is not changed: " + oldTmpl.getName());
			}
		}
	}

	@Override
	public void exportTemplate(OutputStream output, long templateId) throws TemplateIOException {
		log.debug("Exporting template definition...");

	    TemplateDto tmpl = templateDao.getTemplateById(templateId);
	    
	    if(tmpl == null) {
	    	// Checked before any writer is created, so nothing is written to the output for a
	    	// missing template.
	    	throw new IllegalArgumentException("Template not found: " + templateId);
	    }
	    
	    TemplateDefinition def = dtoToTemplateDefinition(tmpl);
	    
	    ITemplateDefinitionWriter writer = templateDefFactory.createTemplateDefinitionWriter();

	    writer.write(output, def);

	    log.info("Template definition exported: " + templateId);
	}

	private TemplateDto templateDefinitionToDto(TemplateDefinition def) {
		TemplateDto result;
		// The definition type picks the DTO subclass; any type other than NFv9 or IPFIX is
		// rejected before any field is read.
		switch(def.getType()) {
			case NFv9:
				result = new NFTemplateDto();
				break;
				
			case IPFIX:
				result = new IpfixTemplateDto();
				break;
				
			default:
				throw new IllegalArgumentException("Unknown template type: " + def.getType());
		}
		
		List<TemplateField> fields = new ArrayList<>(def.getFields().size());
		
		for(TmplField f : def.getFields()) {
			if(log.isTraceEnabled()) {
				log.trace("Read template field: type=" + f.getType() + 
						", value=" + f.getValue() +
						", enterpriseNumber=" + f.getEnterpriseNumber() +
						", length=" + f.getLength()); 
			}
			
			TemplateField dtoField = new TemplateField();
			// Each field gets a definition built only from its value and enterprise number, and
			// the length is kept on the template field.
			dtoField.setField(new TmplFieldDefinitionDto(f.getValue(), f.getEnterpriseNumber()));
			dtoField.setLength(f.getLength());
			fields.add(dtoField);
		}
		
		
		result.setName(def.getName());
		result.setFields(fields);
		result.setEditable(false); // imported templates are not editable
		// Computed last because the name and fields it is derived from must already be set.
		result.setFingerprint(TemplateUtils.calcStringFingerprint(result));
		
		return result;
	}

	private TemplateDefinition dtoToTemplateDefinition(TemplateDto dto) {
		
		TemplateDefinition def = new TemplateDefinition();
		
		// The reverse of templateDefinitionToDto; the DTO subclass decides the written type, and
		// any other subclass is rejected.
		if(dto instanceof NFTemplateDto) {
			def.setType(TmplType.NFv9);
		} else if(dto instanceof IpfixTemplateDto) {
			def.setType(TmplType.IPFIX);
		} else {
			throw new IllegalArgumentException("Unexpected template type: " + dto.getClass().getName());
		}
		
		List<TmplField> fields = new ArrayList<>(dto.getFields().size());
		
		for(TemplateField f : dto.getFields()) {
			// Each exported field carries the definition's code, id, enterprise number and the
			// template's field length.
			fields.add(new TmplField(f.getField().getCode(), f.getField().getId(), 
					f.getLength(), f.getField().getEnterpriseNumber()));
		}
		
		def.setName(dto.getName());
		def.setFields(fields);
		
		return def;
	}

    /**
     * Used by saveOrUpdateFieldType; only numbers, durations, big integers, strings and byte
     * arrays are checked, and every other type is accepted as is, with the data argument ignored
     * throughout.
     */
    private class TemplateValidator implements IFieldTypeVisitor<Void, Void>
    {

        @Override
        public Void visitNumber(TmplNumberFieldTypeDto type, Void data)
        {
            // Equal minimum and maximum values pass, so a type can hold exactly one value.
            if (type.getMinValue() > type.getMaxValue())
            {
                throw new IllegalArgumentException("Maximum value should be greater or equals than minimum value");
            }

            return null;
        }

        @Override
        public Void visitDuration(TmplDurationFieldTypeDto type, Void data)
        {
            // The call compiles only because a duration type is a number type, so durations get
            // the same range check.
            return visitNumber(type, data);
        }

        @Override
        public Void visitBigInteger(TmplBigIntFieldTypeDto type, Void data)
        {
            // compareTo gives the same ordering rule for BigInteger bounds that the number check
            // uses for its values.
            if (type.getMinValue().compareTo(type.getMaxValue()) > 0)
            {
                throw new IllegalArgumentException("Maximum value should be greater or equals than minimum value");
            }

            return null;
        }

        @Override
        public Void visitString(TmplStringFieldTypeDto type, Void data)
        {
            if (StringUtils.isNotEmpty(type.getRegexp()))
            {
                // The compiled pattern is discarded; compiling serves only to throw
                // PatternSyntaxException for a malformed expression before the type is saved.
                Pattern.compile(type.getRegexp());
            }

            return null;
        }

        @Override
        public Void visitPassword(TmplPasswordFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitByteArray(TmplByteArrayFieldTypeDto type, Void data)
        {
            String mask = type.getMask();
            // An empty or missing mask is allowed; any other mask must be a hex string according
            // to ByteUtils.
            if (StringUtils.isNotEmpty(mask) && !ByteUtils.isHexString(mask))
            {
                throw new RuntimeException("Wrong mask format: " + mask);
            }

            return null;
        }

        @Override
        public Void visitUInt32Array(TmplUInt32ArrayTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitIPv4(TmplIPv4FieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitIPv6(TmplIPv6FieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitDate(TmplDateFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitMac(TmplMacFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitMplsLabel(TmplMplsLabelFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
        public Void visitAppTag(TmplAppTagFieldTypeDto type, Void data)
        {
            return null;
        }

        @Override
		public Void visitFieldFormat(TmplFieldFormatTypeDto type, Void data) {
			return null;
		}

    }


}
