/*
 * Gathers what a connection to the PCE needs: the injected connection context, TLV object factory
 * and configuration service, plus the default PCE host and port and a connection timeout. A new
 * serializer or deserializer is made for each stream. Each deserializer is given the factory and
 * the same shared context, while a serializer gets only its output stream. getUniqueDataRecord
 * then picks a record of a given type out of a parsed packet.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ITlvObjectFactory;
import com.lanvovel.nf2sl.coss.io.CossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.CossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ICossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.ICossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * The class is responsible for the connection state maintain.
 * It contains the connection context and serializer/deserializer objects. 
 *
 */
public class CossConnection implements ICossConnection {

    private static final Log log = LogFactory.getLog(CossConnection.class);

    protected IConnectionContext connectionContext;

    protected ITlvObjectFactory tlvObjectFactory;

    protected IConfigurationService configService;

    /**
     * Resolved only when getDefaultPceSocketAddress is called, so a bad host name surfaces there
     * as UnknownHostException.
     */
    private String defaultPceHost = "127.0.0.1";
    
    private int defaultPcePort = 20048;

    /**
     * The setter rejects values below zero and keeps the current one; zero is accepted.
     */
    protected int connectionTimeout = 60000; // ms = 1 min

    @Override
    public IConnectionContext getConnectionContext() {
        return connectionContext;
    }

	@Required
	public void setConnectionContext(IConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
	}

	@Required
	public void setConfigurationService(IConfigurationService configService) {
		this.configService = configService;
	}

	@Override
    public ITlvObjectFactory getTlvObjectFactory() {
        return tlvObjectFactory;
    }

	@Required
	public void setTlvObjectFactory(ITlvObjectFactory tlvObjectFactory) {
		this.tlvObjectFactory = tlvObjectFactory;
	}

    public void setDefaultPceHost(String defaultPceHost) {
        this.defaultPceHost = defaultPceHost;
    }

    public void setDefaultPcePort(int defaultPcePort) {
    	// An invalid port is logged and ignored, so the previous value stays, 20048 unless a valid
    	// port was set earlier.
    	if (InetAddressUtils.isValidPort(defaultPcePort)) {
    		this.defaultPcePort = defaultPcePort;
    	} else {
    		log.warn("Wrong Default PCE port, use default: " + this.defaultPcePort);
    	}
    }

    /**
     * @return the connectionTimeout
     */
    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout the connectionTimeout to set
     */
    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout >= 0) {
            this.connectionTimeout = connectionTimeout;
        } else {
        	log.warn("Wrong connectionTimeout, use default one: " + this.connectionTimeout);
        }
    }

    @Override
    public InetSocketAddress getDefaultPceSocketAddress() throws UnknownHostException {
        // Resolves the host name on every call rather than caching the address.
        return new InetSocketAddress(InetAddress.getByName(defaultPceHost), defaultPcePort);
    }

    @Override
    public int getDefaultPcePort() {
    	return defaultPcePort;
    }

    @Override
    public ICossMessageSerializer newMessageSerializer(OutputStream output) {
        return new CossMessageSerializer(output);
    }

    @Override
    public ICossMessageDeserializer newMessageDeserializer(InputStream input) {
        // Every deserializer from this object shares one connection context and one factory.
        return new CossMessageDeserializer(input, tlvObjectFactory, connectionContext);
    }

    /**
     * Returns the first record whose type id matches, or null when none does. A count other than
     * one is only logged, not rejected. Example: records of types 3 and 5 with typeId 5 log a
     * warning and return the type-5 record.
     */
    @Override
    public DataRecord getUniqueDataRecord(Packet p, int typeId) {
    	if (p.getDataRecords().size() != 1) {
    		log.warn("Unexpected data records count: " + p.getDataRecords().size());
    	}
    	for (DataRecord rec : p.getDataRecords()) {
    		if (rec.getTypeId() == typeId) {
    			return rec;
    		}
    	}
    	return null;
    }
}
