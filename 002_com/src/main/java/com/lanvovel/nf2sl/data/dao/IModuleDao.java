/*
 * Generic data access for modules, typed by the ModuleDto subtype M so that each extending
 * interface returns its own DTO. Watch-list operations are inherited from IWatchListDao. Modules
 * are reached by database id, native id, name or file name, and can be listed, saved, enabled or
 * disabled, and deleted.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ModuleDto;

import java.util.Collection;
import java.util.List;

public interface IModuleDao<M extends ModuleDto> extends IWatchListDao {

    public abstract M getModuleByNativeModuleId(int nativeId);

    public abstract Long getModuleIdByNativeId(int moduleType);

    public abstract Integer getNativeIdById(long id);

    public abstract M getModuleByName(String name);

    public abstract Long getModuleIdByFileName(String name);

    public abstract M getModule(long id);

    public abstract List<M> getAllModules();

    public abstract List<M> getEnabledModules(boolean enabled);

    public abstract List<M> getModulesWithWL();


    /**
     * Overload of the boolean form: it takes a collection of module ids and returns Integer ids
     * rather than modules.
     */
    public abstract List<Integer> getEnabledModules(Collection<Integer> moduleIds);

    public abstract List<Long> findAllSdkModulesIds();

    String getModuleVersionByNativeId(int nativeId);

    public abstract void saveOrUpdateModule(M pModule);

    void enableModule(long moduleID, boolean enable);

    void deleteModule(long id);

    public abstract void setTempUniqueFields();

    boolean hasDependencies(long id);
}
