package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.SnmpDeviceGroup;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnmpDeviceGroupsValidator {

    private static final Log log = LogFactory.getLog(SnmpDeviceGroupsValidator.class);

    private final ISnmpService service;
    private final Map<String, SnmpDeviceGroup> groups;

    public SnmpDeviceGroupsValidator(final ISnmpService service) {
        this.service = service;
        // Groups are read once here, so groups added elsewhere after construction are not seen by
        // this instance.
        this.groups = service.getDeviceGroups(false);
    }

    /**
     * Validate device group name.
     * 
     * @param groupName device group name; if it's empty, no exception is thrown
     * @param createMissing true - create missing group, false - throw an
     *            exception
     * @throws WatchListException - if group is missing and createMissing == false
     */
    public void validate(final String groupName, final boolean createMissing) {
        if (!StringUtils.isEmpty(groupName) && !groups.containsKey(groupName)) {
            if (!createMissing) {
                throw new WatchListException("Invalid device group: " + groupName);
            }
            final SnmpDeviceGroup g = new SnmpDeviceGroup(groupName);
            // The group is cached before saving, so one instance saves a given new name at most
            // once.
            groups.put(groupName, g);
            service.saveDeviceGroup(g);
        }
    }
}
