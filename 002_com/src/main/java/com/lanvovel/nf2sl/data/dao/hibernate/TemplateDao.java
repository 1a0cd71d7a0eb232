/*
 * Data access for templates, template field definitions and field types through HibernateTemplate.
 * Field definitions use two mappings, chosen by the enterprise number. A null number selects
 * NFv9FieldDef, keyed by id alone, and any other value selects IpfixFieldDef, keyed by id and
 * enterprise number. The list searches read the Immutable mappings instead. Name and code searches
 * lower-case both sides, so matching ignores case, and the has* checks run "select 1" queries and
 * report whether a row came back.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class TemplateDao extends HibernateCommonDao implements ITemplateDao {

    @SuppressWarnings("unchecked")
    public TemplateDto getTemplateByFingerprint(final String fingerprint) {
        return (TemplateDto) getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("from TemplateDto where fingerprint = ?0")
                                .setParameter(0, fingerprint, StringType.INSTANCE).uniqueResult());

    }

    public TemplateDto getTemplateById(long templateId) {
        return getHibernateTemplate().get(TemplateDto.class, templateId);
    }

    public String getTemplateName(final long templateId) {
        return (String) getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("select name from TemplateDto where id = ?0")
                                .setParameter(0, templateId, LongType.INSTANCE)
                                .uniqueResult());
    }

    @SuppressWarnings("unchecked")
    public List<TemplateDto> getAllTemplates() {
        return find("from TemplateDto order by name");
    }

    /**
     * name is lower-cased in Java and compared with lower(name) in HQL, so "Main" finds "main"; a
     * null name throws before any query runs.
     */
    public boolean hasTemplate(final String name) {
        return getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("select 1 from TemplateDto where lower(name) = ?0")
                                .setParameter(0, name.toLowerCase(), StringType.INSTANCE)
                                .uniqueResult())
                != null;
    }


    @SuppressWarnings("unchecked")
    public List<TemplateDto> findTemplates(String name) {
        if (StringUtils.isNotEmpty(name)) {
            return find("from TemplateDto where lower(name) like ?0 order by name", "%" + name.toLowerCase() + "%");
        } else {
            return getAllTemplates();
        }
    }

    public void saveOrUpdateTemplate(TemplateDto template) {
        getHibernateTemplate().saveOrUpdate(template);
        // The flush runs the insert or update now, so database errors surface in this call rather
        // than at a later flush.
        getHibernateTemplate().flush();
    }

    public void deleteTemplate(long id) {
        update("delete from TemplateDto where id = ?0", id);
    }

    @SuppressWarnings("unchecked")
    public List<TmplFieldDefinitionDto> getFieldsDefinition() {
        // Reads the NFv9FieldDefImmutable mapping, ordered by id, rather than the NFv9FieldDef
        // mapping used for single lookups and saves.
        return find("from NFv9FieldDefImmutable order by id");
    }

    @SuppressWarnings("unchecked")
    public List<TmplFieldDefinitionDto> findFieldsDefinition(final String type) {
        if (StringUtils.isNotEmpty(type)) {
            // type is matched as a case-insensitive substring of code; a null or empty type falls
            // back to the full NFv9 list.
            return find("from NFv9FieldDefImmutable where lower(code) like ?0 order by id", "%" + type.toLowerCase() + "%");
        }
        else {
            return getFieldsDefinition();
        }
    }

    @SuppressWarnings("unchecked")
    public List<TmplFieldDefinitionDto> findIpfixFieldsDefinition(final String type) {
        if (StringUtils.isNotEmpty(type)) {
            // Same substring rule as findFieldsDefinition, but over the IPFIX mapping; an empty
            // type lists every IPFIX definition by id.
            return find("from IpfixFieldDefImmutable where lower(code) like ?0 order by id", "%" + type.toLowerCase() + "%");
        }
        else {
            return find("from IpfixFieldDefImmutable order by id");
        }
    }

    @SuppressWarnings("unchecked")
    public String getNFv9FieldCodeById(final int id) {
        return (String) getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("select code from NFv9FieldDef where id = ?0")
                                .setParameter(0, id, IntegerType.INSTANCE)
                                .uniqueResult());
    }

    @SuppressWarnings("unchecked")
    public String getIpfixFieldCodeById(final int id, final int enterpriseNumber) {
        return (String) getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("select code from IpfixFieldDef where id = ?0 and enterpriseNumber = ?1")
                                .setParameter(0, id, IntegerType.INSTANCE)
                                .setParameter(1, enterpriseNumber, IntegerType.INSTANCE)
                                .uniqueResult());
    }

    @SuppressWarnings("unchecked")
    public TmplFieldDefinitionDto getFieldDefinition(final TmplFieldDefinitionDto def) {
        // NFv9 definitions are loaded by the plain id, but for IPFIX the whole def object serves
        // as the identifier, so its id and enterprise number together form the key.
        if (def.getEnterpriseNumber() == null) {
            return (TmplFieldDefinitionDto) getHibernateTemplate().get("NFv9FieldDef", def.getId());
        }
        return (TmplFieldDefinitionDto) getHibernateTemplate().get("IpfixFieldDef", def);
    }

    public boolean hasFieldDefinition(final TmplFieldDefinitionDto def) {
        return getHibernateTemplate()
                .executeWithNativeSession(session -> {
                    // Uses the same routing as getFieldDefinition, but with a "select 1" query, so
                    // no definition entity is loaded.
                    if (def.getEnterpriseNumber() == null) {
                        return session.createQuery("select 1 from NFv9FieldDef where id = ?0")
                                .setParameter(0, def.getId(), IntegerType.INSTANCE)
                                .uniqueResult();
                    } else {
                        return session.createQuery("select 1 from IpfixFieldDef where id = ?0 and enterpriseNumber = ?1")
                                .setParameter(0, def.getId(), IntegerType.INSTANCE)
                                .setParameter(1, def.getEnterpriseNumber(), IntegerType.INSTANCE)
                                .uniqueResult();
                    }
                })
                != null;
    }

    public void saveOrUpdateFieldDefinition(TmplFieldDefinitionDto field) {
        if (field.getEnterpriseNumber() == null) {
            // Passing the entity name stores the same DTO type in the NFv9 or IPFIX mapping
            // according to its enterprise number; the flush that follows then runs the SQL at
            // once.
            getHibernateTemplate().saveOrUpdate("NFv9FieldDef", field);
        } else {
            getHibernateTemplate().saveOrUpdate("IpfixFieldDef", field);
        }
        getHibernateTemplate().flush();
    }

    public void deleteFieldDefinition(final int fieldId) {
        // Always throws NfiException; no row is changed.
        throw new NfiException("Field definition can't be deleted, method not implemented");
    }

    public void deleteAllFieldsDefinition() {
        // Two separate bulk deletes empty the NFv9 and IPFIX definition tables.
        update("delete from NFv9FieldDef ");
        update("delete from IpfixFieldDef ");
    }

    public List<TmplFieldTypeDto> getAllFieldTypes() {
        return find("from TmplFieldTypeDto order by name");
    }

    public TmplFieldTypeDto getFieldTypeByCode(String code) {
        // Field types are keyed by code, so get loads one directly by that string and gives null
        // when it is absent.
        return getHibernateTemplate().get(TmplFieldTypeDto.class, code);
    }

    public boolean hasFieldType(final String code) {
        return getHibernateTemplate()
                .executeWithNativeSession(session ->
                        session.createQuery("select 1 from TmplFieldTypeDto where code = ?0")
                                .setParameter(0, code, StringType.INSTANCE)
                                .uniqueResult())
                != null;
    }

    public void saveOrUpdateFieldType(TmplFieldTypeDto fieldType) {
        // Unlike templates and field definitions, no flush follows here, so the SQL runs whenever
        // the session next flushes.
        getHibernateTemplate().saveOrUpdate(fieldType);
    }

    public void deleteFieldType(String code) {
        update("delete from TmplFieldTypeDto where code = ?0", code);
    }

    @Override
    public boolean hasWatchList(final long templateId) {
        return getHibernateTemplate()
                .executeWithNativeSession(session -> {
                    // setMaxResults(1) keeps uniqueResult from failing when several watch lists
                    // match; the match runs through each watch list's template.originTemplate id,
                    // not through the watch list's own template id.
                    return session.createQuery("select 1 from ModuleWatchListDto where template.originTemplate.id = ?0")
                            .setParameter(0, templateId, LongType.INSTANCE)
                            .setMaxResults(1)
                            .uniqueResult();
                })
                != null;
    }

    @Override
    public boolean hasDataSet(final long templateId) {
        return getHibernateTemplate()
                .executeWithNativeSession(session -> {
                    // Same check as hasWatchList, applied to the DataSet entity.
                    return session.createQuery("select 1 from DataSet where template.originTemplate.id = ?0")
                            .setParameter(0, templateId, LongType.INSTANCE)
                            .setMaxResults(1)
                            .uniqueResult();
                })
                != null;
    }

}
