/*
 * Declares data access for converter modules on top of the generic module operations: converters
 * looked up by one or many dfs ids, a filter of dfs ids down to those with an output template,
 * searches for modules by name or relative to a given module id, and an update of custom
 * parameters.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;

import java.util.Collection;
import java.util.List;

public interface IConverterModuleDao extends IModuleDao<ConverterModuleDto> {

	public abstract List<ConverterDto> getConvertersByDfsIds(Collection<Integer> dfsIds);

	public abstract List<Integer> getDfsIdsWithOutputTemplate(Collection<Integer> dfsIds);

	public abstract ConverterDto getConverterByDfsId(int dfsId);

	public abstract List<ConverterModuleDto> findConverterModules(String name);

	public abstract List<ConverterModuleDto> findConverterModulesToBeEnabled(long moduleId);

	public abstract List<ConverterModuleDto> findConverterModulesToBeDisabled(long moduleId);

	public abstract List<ConverterModuleDto> findIndependentConverterModules();

	public abstract void updateCustomParams(ConverterModuleDto module);
}
