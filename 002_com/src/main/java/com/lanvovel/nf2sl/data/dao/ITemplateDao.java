/*
 * Data access for flow templates and for the field definitions and field types they are built
 * from. Templates are found by fingerprint, by id or by name. Field codes are resolved from
 * numeric field ids, and field types by their code. The last two methods take a template id and
 * answer a yes/no question about it.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;

import java.util.List;

public interface ITemplateDao {

    TemplateDto getTemplateByFingerprint(String fingerprint);

    TemplateDto getTemplateById(long templateId);

    String getTemplateName(long templateId);

    List<TemplateDto> getAllTemplates();

    boolean hasTemplate(String name);

    List<TemplateDto> findTemplates(String name);

    void saveOrUpdateTemplate(TemplateDto template);

    void deleteTemplate(long id);

    List<TmplFieldDefinitionDto> getFieldsDefinition();

    List<TmplFieldDefinitionDto> findFieldsDefinition(String type);

    String getNFv9FieldCodeById(int id);

    /**
     * IPFIX field ids are unique only together with an enterprise number, so this lookup needs
     * both, while the NetFlow v9 lookup needs the id alone.
     */
    String getIpfixFieldCodeById(int id, int enterpriseNumber);

    boolean hasFieldDefinition(TmplFieldDefinitionDto def);

    void saveOrUpdateFieldDefinition(TmplFieldDefinitionDto field);

    void deleteFieldDefinition(int fieldId);

    List<TmplFieldTypeDto> getAllFieldTypes();

    TmplFieldTypeDto getFieldTypeByCode(String code);

    void saveOrUpdateFieldType(TmplFieldTypeDto fieldType);

    void deleteFieldType(String code);

    boolean hasWatchList(long templateId);

    boolean hasDataSet(long templateId);
}
