package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.IServiceDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract policy manager class 
 * with implementation of general methods
 */
public abstract class AbstractServiceManager {

    /**
     * Names are abbreviated to this width before the " (n)" suffix is appended, so a suffixed name
     * can be longer, e.g. 100 + 4 characters.
     */
    private static final int TMPL_NAME_MAX_WIDTH = 100;
    protected final Log log = LogFactory.getLog( getClass() );

    protected ITemplateDao templateDao;
    
    /** Set template data access object 
     * @param templateDao template DAO
     */
    public void setTemplateDao(ITemplateDao templateDao) {
        this.templateDao = templateDao;
    }
    
    /**
     * Returns the stored template with the same fingerprint, or saves this one under a unique
     * name. Returns null when an IPFIX template has no fields or a field without a definition.
     */
    protected TemplateDto correlateTemplate(TemplateDto moduleTmpl, String name) {
        TemplateDto tmpl = templateDao.getTemplateByFingerprint(moduleTmpl.getFingerprint());
        
        if (tmpl == null) {
            
            if (moduleTmpl instanceof IpfixTemplateDto) {
                
                //if tmplate based on IPFIX template, then check all fields definitions
                if (CollectionUtils.isEmpty(moduleTmpl.getFields())) {
                    return null; // empty ipfix templates are not supported
                }
                
                for (TemplateField f : moduleTmpl.getFields()) {
                    if (!templateDao.hasFieldDefinition(f.getField())) {
                        log.warn("Template field definition not found: " + f.getField());
                        return null;
                    }
                }
            }
            
            //save new template
            name = StringUtils.abbreviate(name, TMPL_NAME_MAX_WIDTH);
            String mName = name;
            int i = 1;
            
            // E.g. if "Converter template 5" is taken, the next tries are "Converter template 5
            // (1)", then "(2)", and so on.
            while (templateDao.hasTemplate(mName))
                mName = name + " (" + (i++) + ')';
            
            moduleTmpl.setName(mName);
            templateDao.saveOrUpdateTemplate(moduleTmpl);
            
            log.debug("Save new template: " + moduleTmpl);
            
            return moduleTmpl;
        }
        
        log.debug("Use existing template: " + tmpl.getId() + " fgp=" + tmpl.getFingerprint());
        
        return tmpl;
    }
    
    /**
     * Merges the new watch lists into the old module's list in place. Lists are matched by
     * WatchListDto.equals, and old objects are kept where they still match.
     */
    protected void updateWatchLists(IServiceDto moduleOld, IServiceDto moduleNew) {
        List<WatchListDto> wLists = moduleOld.getWatchLists();
        List<WatchListDto> newWLists = moduleNew.getWatchLists();
        
        // After this branch wLists is never null.
        if (wLists == null)
            moduleOld.setWatchLists(wLists = new ArrayList<>(collectionSize(newWLists)));
        else // generate templates fingerprints to be able to compare origin templates
            setTemplateFingerprints(wLists);
        
        if (newWLists != null) {
            //if new wl lists are present...
            
            setTemplateFingerprints(newWLists);
            
            if (wLists.isEmpty()){ // old lists are not present => all are new watch lists
                
                wLists.addAll(newWLists);
                
            } else {
                
                Iterator<WatchListDto> iter = wLists.iterator();
                
                //first step - iterate through old lists and update it or delete
                while (iter.hasNext()) {
                    WatchListDto wl = iter.next();
                    
                    //retrieve NEW watch list for the same meta info object 
                    WatchListDto newWL = getListElement(newWLists, wl);
                    
                    if (newWL != null) {
                        // NEW watch list found, just check if origin templates are the same
                        // in case of different template - just delete old list
                        
                        if (!TemplateUtils.equals(newWL.getTemplate(), wl.getTemplate())) {
                            
                            log.debug("WL template fingerprint changed: " + wl.getId());
                            // Removing through the iterator avoids ConcurrentModificationException
                            // while looping.
                            iter.remove();
                            
                        } else { // update watch list field options
                            
                            // check field options list equality
                            if (!isEqualList(wl.getTemplate().getFieldOptions(), 
                                             newWL.getTemplate().getFieldOptions())) {
                                
                                wl.getTemplate().getFieldOptions().clear();
                                wl.getTemplate().getFieldOptions().addAll(newWL.getTemplate().getFieldOptions());
                                
                                log.debug("WL template field options changed: " + wl.getId());
                            }
                            
                            wl.setName(newWL.getName());
                            
                            wl.setEnabled(newWL.isEnabled());
                        }
                        
                    } else { // new watch list not found => just delete old list
                        
                        log.debug("WL template removed: " + wl.getId());
                        iter.remove();
                    }
                }
                
                //second step - iterate through NEW lists and add missing one
                for (WatchListDto newWL : newWLists) {
                    // contains uses equals, so lists already matched in the first step are not
                    // added twice.
                    if (!wLists.contains(newWL)) {
                        log.debug("New WL: " + newWL.getId());
                        //this is not just copy, but copy of refered object
                        wLists.add(newWL);
                    }
                }
                
            }
            
            // Runs over every remaining list, kept or new. The origin template may become null
            // when correlateTemplate rejects it.
            correlateWLTemplates(moduleOld);
            
        } else { // new watch lists list doesn't contain lists => remove all from the DB
            
            // A null new list removes all existing watch lists rather than keeping them.
            wLists.clear();
        }
    }
    
    private void setTemplateFingerprints(List<WatchListDto> wLists) {
        for (WatchListDto wl : wLists) {
            // Every watch list must have a template. A fingerprint is computed only when it is
            // missing or empty.
            if (StringUtils.isEmpty(wl.getTemplate().getFingerprint())) {
                wl.getTemplate().setFingerprint(TemplateUtils.calcStringFingerprint(wl.getTemplate()));
            }
        }
    }
    
    protected void updateCustomParameters(IServiceDto moduleOld, IServiceDto moduleNew) {
        List<CustomParameterDto> oldCustParams = moduleOld.getCustomParams();
        List<CustomParameterDto> newCustParams = moduleNew.getCustomParams();
        
        // Argument order is new, then old. The new list then replaces the old one on the module.
        CustomParamUtils.updateCustomParameters(newCustParams, oldCustParams);
              
        moduleOld.setCustomParams(newCustParams);   
    }
    
    
    protected void correlateWLTemplates(IServiceDto module) {
        for (WatchListDto wlDto : module.getWatchLists()) {
            TemplateDto tmpl = correlateTemplate(wlDto.getTemplate().getOriginTemplate(), 
                                                 wlDto.getName());
            wlDto.getTemplate().setOriginTemplate(tmpl);
        }
    }
    
    private int collectionSize (Collection<?> c) {
        return c != null ? c.size() : 0;
    }
    
    /**
     * Returns the first element equal to o, or null if none.
     */
    protected <E> E getListElement(List<E> list, E o) {
        int i = list.indexOf(o);
        return i >= 0 ? list.get(i) : null;
    }
    
    /**
     * Null and empty lists count as equal, so a null-to-empty change is not treated as a
     * field-option change.
     */
    private <E> boolean isEqualList(List<E> list1, List<E> list2) {
        if (collectionSize(list1) == 0) 
            return collectionSize(list2) == 0;
        else return ListUtils.isEqualList(list1, list2);
    }
    
}
