/*
 * Runs as a database update step: it takes the data set DAO and SNMP service from the Spring
 * context, reads the SNMP service data sets of watch lists 1 and 6, and hands every record's group
 * value to one SnmpDeviceGroupsValidator with the second argument set to true.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.validation.SnmpDeviceGroupsValidator;

import java.sql.SQLException;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Gets previously added snmp device groups from snmp service WL datasets and passes them to the groups validator
 */
public class SnmpDevGroupUpgradeAction implements IDataBaseUpdateAction {

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dataSetDao = appContext.getBean(IDataSetDao.class);
        ISnmpService snmpService = appContext.getBean(ISnmpService.class);
        
        SnmpDeviceGroupsValidator groupsValidator = new SnmpDeviceGroupsValidator(snmpService);
        addGroups(groupsValidator, dataSetDao, 1);
        addGroups(groupsValidator, dataSetDao, 6);
    }
     
    
    private void addGroups(SnmpDeviceGroupsValidator groupsValidator, IDataSetDao dao, int wlId) {
        DataSetDto ds = dao.getDataSetForService("snmp_service", wlId);
        // A missing data set or one without records is skipped, and the other watch list is still
        // processed.
        if(ds != null && CollectionUtils.isNotEmpty(ds.getDataRecords())) {
            for(DataRecordDto rec : ds.getDataRecords()) {
                // Index 4 is read as the group name and passed unchecked, so null or blank values
                // reach the validator as they are.
                String groupName = rec.getValue(4); // group name
                groupsValidator.validate(groupName, true);
            }
        }
    }
    
}
