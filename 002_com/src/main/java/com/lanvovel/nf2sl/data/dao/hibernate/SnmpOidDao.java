/*
 * Hibernate DAO for SnmpOidDto rows: it loads all of them, saves one, or deletes every row.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.ISnmpOidDao;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SnmpOidDao extends HibernateDaoSupport implements ISnmpOidDao {

    @Override
    public List<SnmpOidDto> getAllOids() {
        return getHibernateTemplate().loadAll(SnmpOidDto.class);
    }

    @Override
    public void saveOid(SnmpOidDto dto) {
        getHibernateTemplate().save(dto);
    }

    @Override
    public void removeAll() {
        // A bulk HQL delete runs straight against the table, without loading each row into the
        // session first.
        getHibernateTemplate().bulkUpdate("delete from SnmpOidDto");
        getHibernateTemplate().flush();
    }
}
