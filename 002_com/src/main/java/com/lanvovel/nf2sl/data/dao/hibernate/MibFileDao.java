/*
 * Reads and writes MIB file records through Hibernate: listing sorted by file name, lookup by id
 * or name, saving, toggling enabled state and deleting. Each write flushes immediately so the
 * change reaches the database.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IMibFileDao;
import com.lanvovel.nf2sl.data.dto.MibFileDto;

import java.util.Date;
import java.util.List;

import org.hibernate.type.StringType;

public class MibFileDao extends HibernateCommonDao implements IMibFileDao {
    @Override
    public List<MibFileDto> getAllMibFiles() {
        return find("from MibFileDto order by fileName");
    }

    @Override
    public MibFileDto getMibFile(final long id) {
        MibFileDto dto = getHibernateTemplate().get(MibFileDto.class, id);
        if (dto != null) {
            // Evicting the entity stops the session from tracking it, so changes made to the
            // returned object are not written back automatically.
            getHibernateTemplate().evict(dto);
        }
        return dto;
    }

    @Override
    public MibFileDto getMibFile(final String fileName) {
        // uniqueResult gives null when no name matches and throws if several rows share the name.
        return getHibernateTemplate().executeWithNativeSession(session ->
            (MibFileDto)session.createQuery("from MibFileDto where fileName = ?0")
                    .setParameter(0, fileName, StringType.INSTANCE).uniqueResult());
    }

    @Override
    public void saveOrUpdateMibFile(final MibFileDto data) {
        getHibernateTemplate().saveOrUpdate(data);
        getHibernateTemplate().flush();
    }
    
    @Override
    public void enableMibFile(final long id, final boolean enabled) {
        // enabledDate is set to the current time on both enabling and disabling.
        update("update MibFileDto set enabled = ?0, enabledDate = ?1 where id = ?2", enabled, new Date(), id);
        getHibernateTemplate().flush();
    }

    @Override
    public void deleteMibFile(final long id) {
        update("delete from MibFileDto where id = ?0", id);
        getHibernateTemplate().flush();
    }
    
}
