package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.LogServerDto;

/**
 * What makes two log servers the same output for the flow engine: type, address, port,
 * protocol, output producer and exporter id filter.
 */
public record LogServerKey(int serverType,
                           String address,
                           int port,
                           int protocol,
                           int outputProducer,
                           String nfcIdFilter) {

    public LogServerKey(LogServerDto server) {
        this(server.getServerType(), server.getAddress(), server.getPort(), server.getProtocol(),
                server.getOutputProducer(), server.getNfcIdFilter());
    }
}
