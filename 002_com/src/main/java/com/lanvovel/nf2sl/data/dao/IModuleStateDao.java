/*
 * Declares storage of module states by module type, with a cap set through setMaxStates. States
 * can be looked up directly, through findNext or through findLast, then put, deleted singly or by
 * creation time, and fetched in bulk. getState and deleteState key by a byte array id, while
 * findNext takes an int.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ModuleStateDto;

import java.util.Date;
import java.util.List;

public interface IModuleStateDao {

	public abstract void setMaxStates(int maxStates);

	public abstract ModuleStateDto getState(int moduleType, byte[] id);

	public abstract ModuleStateDto findNext(int moduleType, int id);

	public abstract ModuleStateDto findLast(int moduleType);

	public abstract boolean putState(ModuleStateDto moduleState);

	void putStateUnique(ModuleStateDto moduleState);

	public abstract boolean deleteState(int moduleType, byte[] id);

	public abstract int deleteStatesBefore(int moduleType, Date creationTime);

	public abstract List<ModuleStateDto> fetchStatesWithPermissions(int moduleType, int statesNumber);

	public abstract List<Object[]> getAllStateOids(int moduleType);

}
