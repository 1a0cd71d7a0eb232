package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.SnmpDeviceGroupDto;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An SNMP device group as listed to the user, with a URL-safe id made from its name and the
 * number of devices in it.
 */
@XmlRootElement(name = "snmpDeviceGroup")
@XmlType(name = "snmpDeviceGroup")
public class SnmpDeviceGroup extends SnmpDeviceGroupDto {

    private String id;
    private int devices;

    public SnmpDeviceGroup() {
    }

    public SnmpDeviceGroup(String name) {
        setName(name);
    }

    public SnmpDeviceGroup(SnmpDeviceGroupDto group) {
        super(group);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDevices() {
        return devices;
    }

    public void setDevices(int devices) {
        this.devices = devices;
    }

    public void incrementDevices() {
        devices++;
    }
}
