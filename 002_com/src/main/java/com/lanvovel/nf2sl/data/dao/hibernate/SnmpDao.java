/*
 * Reads and writes SNMP device groups and OIDs through the Hibernate support inherited from
 * HibernateCommonDao: groups are listed by name and saved or deleted one at a time, while OIDs are
 * loaded, saved singly or removed all at once.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.ISnmpDao;
import com.lanvovel.nf2sl.data.dto.SnmpDeviceGroupDto;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;

import java.util.List;

public class SnmpDao extends HibernateCommonDao implements ISnmpDao {

    @Override
    public List<SnmpDeviceGroupDto> getAllGroups() {
        return find("from SnmpDeviceGroupDto order by name");
    }

    @Override
    public void saveGroup(SnmpDeviceGroupDto group) {
        saveAndEvict(group);
    }

    @Override
    public void deleteGroup(SnmpDeviceGroupDto group) {
        getHibernateTemplate().delete(group);
    }

    @Override
    public List<SnmpOidDto> getAllOids() {
        return getHibernateTemplate().loadAll(SnmpOidDto.class);
    }

    @Override
    public void saveOid(SnmpOidDto dto) {
        getHibernateTemplate().save(dto);
    }

    @Override
    public void removeAllOids() {
        update("delete from SnmpOidDto");
        // Flushing right after the bulk HQL delete sends pending session work to the database at
        // once.
        getHibernateTemplate().flush();
    }

}
