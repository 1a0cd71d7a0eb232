/*
 * Stores at most one server record, keyed by PCE id, through Spring's HibernateTemplate.
 * saveOrUpdateServer keeps that limit by deleting rows with any other PCE id before it saves,
 * which lets getServer() load the single row with uniqueResult. The query lookups evict their
 * result, so a caller's later edits are not written back unless the server is saved again.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IServerDao;
import com.lanvovel.nf2sl.data.dto.ServerDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.StringType;

public class ServerDao extends HibernateCommonDao implements IServerDao {

    public ServerDao() {
    }

    public ServerDto getServer(final long id) {
        return getHibernateTemplate().get(ServerDto.class, id);
    }

    public ServerDto getServerByPceId(final String pceId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            ServerDto dto = (ServerDto) session.createQuery("from ServerDto where pceId = ?0")
                    .setParameter(0, pceId, StringType.INSTANCE).uniqueResult();
            if (dto != null) {
                session.evict(dto);
            }
            return dto;
        });
    }

    /**
     * uniqueResult returns null on an empty table and throws if more than one row exists, so this
     * depends on the single-row rule that saveOrUpdateServer keeps.
     */
    public ServerDto getServer() {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            ServerDto dto = (ServerDto) session.createQuery("from ServerDto").uniqueResult();
            if (dto != null) {
                session.evict(dto);
            }
            return dto;
        });
    }

    public void deleteServer() {
        update("delete from ServerDto");
    }

    public List<ServerDto> getAllServers() {
        return find("from ServerDto");
    }

    public void saveOrUpdateServer(final ServerDto server) {
        // A null or empty PCE id is rejected before the delete runs, so a server without an id
        // never triggers the cleanup below.
        if (StringUtils.isEmpty(server.getPceId())) {
            throw new IllegalArgumentException("Server instance doesn't contain PCE id");
        }
        // remove servers with another PCE id so that only one server is stored
        update("delete from ServerDto where pceId != ?0", server.getPceId());
        getHibernateTemplate().saveOrUpdate(server);
    }

}
