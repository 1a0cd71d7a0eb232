package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ServerDto;

public interface IServerDao {

    ServerDto getServer();

    void deleteServer();

    /**
     * Keeps only the server with this server's PCE id.
     */
    void saveOrUpdateServer(ServerDto server);
}
