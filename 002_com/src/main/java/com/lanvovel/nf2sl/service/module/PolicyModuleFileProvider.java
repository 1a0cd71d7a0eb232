/*
 * Synchronizes policy module libraries with their database records. synchronizeModule reads the
 * file, then merges it into the stored module with the same native module id, or into a new SDK
 * module. Name and version are copied, content and cron policies are merged in place by equality,
 * and then the base class merges watch lists and custom parameters. The directory-wide
 * synchronization adds a DAO call on content policy ranks after the base scan.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.IPolicyVisitor;
import com.lanvovel.nf2sl.data.dto.PolicyDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.module.reader.IModuleMetaInfoReader;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates work with policy SDK modules storage.
 */
public class PolicyModuleFileProvider extends AbstractModuleFileProvider<PolicyModuleDto>{

    @Override
    public PolicyModuleDto synchronizeModule(File file) throws Exception{
        
        PolicyModuleDto moduleNew = readModule(file);
        PolicyModuleDto moduleOld = moduleDao.getModuleByNativeModuleId(moduleNew.getModuleId());
        
        if (moduleOld == null) {
            
            // A first-seen module gets a creation date and the sdk flag, so later scans find its
            // id among the SDK modules.
            moduleOld = new PolicyModuleDto();
            moduleOld.setCreateDate(new Date());
            moduleOld.setSdk(true); // define sdk module
            moduleOld.setModuleId(moduleNew.getModuleId());
            
        } 
        moduleOld.setName(moduleNew.getName());
        moduleOld.setVersion(moduleNew.getVersion());    
            
        // Merging keeps the stored policy objects that still exist, so values the updater doesn't
        // overwrite survive a resync, such as the priority of a content policy whose fingerprint
        // is unchanged or a cron interval that is still valid.
        updatePolicies(moduleOld, moduleNew);
        
        updateWatchLists(moduleOld, moduleNew);
        
        updateCustomParameters(moduleOld, moduleNew);
                
        return moduleOld;
    }
    
    
    @Override
    public PolicyModuleDto readModule(File file) throws Exception {
        IModuleMetaInfoReader<PolicyModuleDto> reader = readerFactory.createNewPolicyReader(file);
        
        return reader.readModule();
    }


    @Override
    public String formatModuleName(PolicyModuleDto dto, int n) {
        return System.mapLibraryName("m_" + dto.getModuleId() + "_p_" + n);
    }

    
    private void updatePolicies(PolicyModuleDto moduleOld, PolicyModuleDto moduleNew) {
        PolicyUpdater updater = new PolicyUpdater();
        
        // With no stored list, the new list is taken over as is; otherwise the stored list is
        // merged in place.
        if (moduleOld.getContentPolicies() == null)
            moduleOld.setContentPolicies(moduleNew.getContentPolicies());
        else 
            updatePolicies(moduleOld.getContentPolicies(), moduleNew.getContentPolicies(), updater);
        
        if (moduleOld.getCronPolicies() == null)
            moduleOld.setCronPolicies(moduleNew.getCronPolicies());
        else 
            updatePolicies(moduleOld.getCronPolicies(), moduleNew.getCronPolicies(), updater);
    }
    
    
    /**
     * Example: stored [A, B] and new [B2, C], where B2 equals B, leave [B, C]; B now carries B2's
     * values through the updater, and C is appended.
     */
    private <T extends PolicyDto> void updatePolicies(List<T> policies, 
                                                      List<T> newPolicies, 
                                                      PolicyUpdater updater) {
        Iterator<T> iter = policies.iterator();
        //update matching old policies from the new ones
        //and remove the others
        while (iter.hasNext()) {
            T p = iter.next();
            boolean notFound = true;
            
            for (T newPolicy : newPolicies) {
                // Matching uses equals, so the policy classes decide which fields identify a
                // policy, not this method.
                if (newPolicy.equals(p)){
                    p.accept(updater, newPolicy);
                    notFound = false;
                    break;
                }
            }
            
            if (notFound) 
                iter.remove();
        }
        
        //add new policies to module
        for (T p : newPolicies) {
            // contains also uses equals, so a policy that was just updated is not added a second
            // time.
            if (!policies.contains(p))
                policies.add(p);
        }
    }
    
    
    /**
     * Copies new values into a stored policy. accept dispatches to the method for the stored
     * policy's own type, and that method casts the second argument to the same type.
     */
    private class PolicyUpdater implements IPolicyVisitor<Void, PolicyDto> {

        @Override
        public Void visitCronPolicy(CronPolicyDto dto, PolicyDto data) {
            CronPolicyDto newPolicy = (CronPolicyDto)data;
            dto.setName(newPolicy.getName());
            dto.setMinInterval(newPolicy.getMinInterval());
            dto.setMaxInterval(newPolicy.getMaxInterval());
            
            // The stored interval is kept while it is still valid under the new bounds and is
            // replaced by the module's interval only otherwise.
            if (!dto.isValidInterval()) {
                
                dto.setInterval(newPolicy.getInterval());
            }
            
            return null;
        }

        @Override
        public Void visitContentPolicy(ContentPolicyDto dto, PolicyDto data) {
            ContentPolicyDto newPolicy = (ContentPolicyDto)data;
            
            dto.setName(newPolicy.getName());
            
            //update priority if fingerprint is changed
            if (!dto.getFingerprint().equals(newPolicy.getFingerprint())) {
                // An unchanged fingerprint keeps the stored priority; only a changed fingerprint
                // resets it to the module's value.
                dto.setPriority(newPolicy.getPriority());
                dto.setFingerprint(newPolicy.getFingerprint());
            }
            
            dto.setTemplate(newPolicy.getTemplate());
            
            return null;
        }
        
    }


    /**
     * The cast requires moduleDao to implement IPolicyModuleDao. The extra DAO call runs after the
     * base scan has deleted and saved modules, within the same synchronized call.
     */
    @Override
    public synchronized void synchronizeDatabaseAndModuleDir() {
        super.synchronizeDatabaseAndModuleDir();
        ((IPolicyModuleDao)moduleDao).contentPoliciesRankDefragmentation();
    }

}
