/*
 * Declares storage for SNMP device groups, which are saved or deleted one at a time, and for OIDs,
 * which are saved singly but removed only all at once.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.SnmpDeviceGroupDto;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;

import java.util.List;

public interface ISnmpDao {

	public abstract List<SnmpDeviceGroupDto> getAllGroups();

	public abstract void saveGroup(SnmpDeviceGroupDto group);

	public abstract void deleteGroup(SnmpDeviceGroupDto group);

	public abstract List<SnmpOidDto> getAllOids();

	public abstract void saveOid(SnmpOidDto oid);

	public abstract void removeAllOids();

}
