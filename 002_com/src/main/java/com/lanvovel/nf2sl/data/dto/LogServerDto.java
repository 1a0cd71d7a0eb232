/*
 * Describes one output with its transport, target and typed properties, and supplies the
 * comparisons and copies built on them. equals and hashCode read the same eight fields, while
 * equalsProperties compares the property lists separately as id-to-value maps. findProperty and
 * toStringProperties match properties by the numeric id of an ILogServerPropertyDef.
 * toStringProperties also resolves display names through the LogServerType found for serverType.
 * clone gives the copy its own list, so adding or removing properties on one instance leaves the
 * other's list alone.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Output (log server). serverType is a LogServerType id, protocol an IPType id and outputProducer a
 * LogServerOutputProducer id. Two outputs are equal when they send the same data to the same
 * place: name, keep-alive timings and properties are not compared (see equalsProperties).
 */
public class LogServerDto implements Cloneable {

    private long id;
    private int serverType;
    private String name;
    private String address;
    private int port;
    private int protocol;
    private int outputProducer;
    private boolean enabled;
    private String nfcIdFilter;
    /**
     * Boxed so an unset timing is null; the getters turn null into 0, so through them unset and an
     * explicit 0 look the same.
     */
    private Integer keepAliveIdleTime;
    private Integer keepAliveProbesInterval;
    private Integer keepAliveProbesNumber;
    /**
     * May be null; findProperty, equalsProperties, toStringProperties and clone each check for
     * that before use.
     */
    private List<LogServerProperty> properties;

    public LogServerDto() {
    }

    public LogServerDto(long id, String name, String address, int port, int serverType, int protocol,
                        int outputProducer) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
        this.serverType = serverType;
        this.protocol = protocol;
        this.outputProducer = outputProducer;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getOutputProducer() {
        return outputProducer;
    }

    public void setOutputProducer(int outputProducer) {
        this.outputProducer = outputProducer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Comma-separated NFO ids whose data the output takes; null for all.
     */
    public String getNfcIdFilter() {
        return nfcIdFilter;
    }

    public void setNfcIdFilter(String nfcIdFilter) {
        this.nfcIdFilter = nfcIdFilter;
    }

    /**
     * Keep-alive timings (ms) apply to TCP keep-alive only; unset ones read as 0.
     */
    public int getKeepAliveIdleTime() {
        return keepAliveIdleTime != null ? keepAliveIdleTime : 0;
    }

    public void setKeepAliveIdleTime(Integer keepAliveIdleTime) {
        this.keepAliveIdleTime = keepAliveIdleTime;
    }

    public int getKeepAliveProbesInterval() {
        return keepAliveProbesInterval != null ? keepAliveProbesInterval : 0;
    }

    public void setKeepAliveProbesInterval(Integer keepAliveProbesInterval) {
        this.keepAliveProbesInterval = keepAliveProbesInterval;
    }

    public int getKeepAliveProbesNumber() {
        return keepAliveProbesNumber != null ? keepAliveProbesNumber : 0;
    }

    public void setKeepAliveProbesNumber(Integer keepAliveProbesNumber) {
        this.keepAliveProbesNumber = keepAliveProbesNumber;
    }

    public List<LogServerProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<LogServerProperty> properties) {
        this.properties = properties;
    }

    /**
     * First property with the id of def, or null.
     */
    public LogServerProperty findProperty(ILogServerPropertyDef def) {
        if (properties != null) {
            for (LogServerProperty p : properties) {
                // Only ids are compared and the first match returns, so with duplicate ids the
                // later entries are never found.
                if (p.getId() == def.getId()) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Same property ids with the same values, in any order; null and empty lists are equal.
     */
    public boolean equalsProperties(LogServerDto other) {
        // A null other throws NullPointerException. Property types are not compared, only ids and
        // values, and duplicate ids keep their last value, e.g. [1=a, 1=b] equals [1=b].
        return propertyValues(properties).equals(propertyValues(other.properties));
    }

    private static Map<Integer, String> propertyValues(List<LogServerProperty> props) {
        Map<Integer, String> res = new HashMap<>();
        if (props != null) {
            for (LogServerProperty p : props) {
                // put overwrites earlier entries with the same id. A null value is still stored,
                // so {1=null} differs from an empty map when the maps are compared.
                res.put(p.getId(), p.getValue());
            }
        }
        return res;
    }

    /**
     * Properties as "[NAME=value, ...]" for logs, with password values masked.
     */
    public String toStringProperties() {
        if (properties == null) {
            return "[]";
        }
        // When the type is not resolved, or has no definition for an id, the numeric id stands in
        // for the name, e.g. "3=value".
        LogServerType type = LogServerType.getById(serverType);
        List<String> res = new ArrayList<>(properties.size());
        for (LogServerProperty p : properties) {
            ILogServerPropertyDef def = type != null ? type.getPropDefGetter().apply(p.getId()) : null;
            // Masking is chosen by the property's own type, not by its definition, and the fixed
            // ten asterisks hide the length of the value as well.
            res.add((def != null ? def.toString() : String.valueOf(p.getId())) + '='
                    + (p.getType() == BaseType.PASSWORD ? "**********" : p.getValue()));
        }
        return res.toString();
    }

    /**
     * Copy with its own property list; the properties themselves are shared.
     */
    @Override
    public LogServerDto clone() {
        try {
            LogServerDto res = (LogServerDto) super.clone();
            if (properties != null) {
                // Without the new list, the clone and the original would share one list, and
                // adding to either would change both.
                res.properties = new ArrayList<>(properties);
            }
            return res;
        } catch (CloneNotSupportedException e) {
            // super.clone succeeds here because the class implements Cloneable; wrapping the
            // checked exception lets clone be declared without throws.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LogServerDto)) {
            return false;
        }
        LogServerDto other = (LogServerDto) o;
        // id is part of the comparison, so two outputs with the same target and settings but
        // different ids are not equal.
        return id == other.id && serverType == other.serverType && port == other.port
                && protocol == other.protocol && outputProducer == other.outputProducer
                && enabled == other.enabled && Objects.equals(address, other.address)
                && Objects.equals(nfcIdFilter, other.nfcIdFilter);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal outputs hash alike; adding a
        // field to one method requires adding it to the other.
        return Objects.hash(id, serverType, address, port, protocol, outputProducer, enabled, nfcIdFilter);
    }

    @Override
    public String toString() {
        // Shows the type, protocol and producer by their enum names and leaves out the properties,
        // so property values, passwords included, never appear here; toStringProperties covers
        // those.
        return "LogServerDto [id=" + id + ", type=" + LogServerType.getById(serverType) + ", name=" + name
                + ", address=" + address + ':' + port + ", protocol=" + IPType.getById(protocol)
                + ", producer=" + LogServerOutputProducer.getById(outputProducer) + ", enabled=" + enabled
                + ", nfcIdFilter=" + nfcIdFilter + "]";
    }
}
