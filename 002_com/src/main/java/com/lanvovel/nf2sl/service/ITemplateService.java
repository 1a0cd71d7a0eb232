/*
 * Declares read, save, delete, import and export operations over templates, template field
 * definitions and field types, backed by an injected ITemplateDao. The interface-level annotation
 * makes each method run in a read-only transaction that rolls back on any Throwable. The methods
 * that save, delete or import are annotated to open a writable transaction instead. Import and
 * export work on caller-supplied streams and report failures as TemplateIOException.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.service.exception.TemplateIOException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to templates, their field definitions and field types.
 */
@Transactional(readOnly = true, rollbackFor = Throwable.class)
public interface ITemplateService {

	/**
	 * Marked required, so Spring's required-property check rejects the bean when no DAO has been
	 * injected.
	 */
	@Required
	public void setTemplateDao(ITemplateDao templatesDao);

	public TemplateDto getTemplateByFingerprint(String templateFingerprint);

	public TemplateDto getTemplateById(long templateId);

	public List<TemplateDto> getAllTemplates();

	public List<TemplateDto> findTemplates(String namePattern);

	@Transactional(readOnly = false)
	public void saveTemplate(TemplateDto templateDto);

	@Transactional(readOnly = false)
	public void deleteTemplate(long templateId);
	
	public List<TmplFieldDefinitionDto> getFieldsDefinition();

	public List<TmplFieldDefinitionDto> findFieldsDefinition(String namePattern);

	@Transactional(readOnly = false)
	public void saveFieldDefinition(TmplFieldDefinitionDto fieldDefinition);

	/**
	 * Field codes are looked up by NetFlow v9 field type, or for IPFIX by enterprise id plus field
	 * type.
	 */
	public String getNFv9FieldCode(int fieldType);

	public String getIpfixFieldCode(int enterpriseId, int fieldType);
	
	public void clearFieldCodeCache();

	@Transactional(readOnly = false)
	public void deleteFieldDefinition(int fieldId);

	public List<TmplFieldTypeDto> getFieldTypes();

	public TmplFieldTypeDto getFieldTypeByCode(String fieldCode);

	@Transactional(readOnly = false)
	public void saveOrUpdateFieldType(TmplFieldTypeDto fieldType);

	@Transactional(readOnly = false)
	public void deleteFieldType(String code);

	@Transactional(readOnly = false)
	public void importFieldsDefinition(InputStream istream) throws TemplateIOException;

	/**
	 * Export stays in the read-only transaction, unlike the import methods.
	 */
	public void exportFieldsDefinition(OutputStream ostream) throws TemplateIOException;

	@Transactional(readOnly = false)
	public void importTemplate(InputStream istream) throws TemplateIOException;

	public void exportTemplate(OutputStream ostream, long templateId) throws TemplateIOException;

}
