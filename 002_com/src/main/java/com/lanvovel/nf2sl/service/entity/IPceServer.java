package com.lanvovel.nf2sl.service.entity;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;

/**
 * The flow engine (PCE) this application configures: its id, configuration address, start time
 * and the static configuration it reported, by TLV id.
 */
public interface IPceServer {

    long getId();

    void setId(long id);

    String getPceId();

    void setPceId(String pceId);

    InetSocketAddress getSocketAddress();

    void setSocketAddress(InetSocketAddress socketAddress);

    Date getStartTime();

    Map<Integer, String> getStaticConfiguration();

    void setStaticConfiguration(Map<Integer, String> staticConfiguration);
}
