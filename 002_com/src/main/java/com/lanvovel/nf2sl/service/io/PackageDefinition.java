/*
 * Holds the unmarshalled package element of a manifest: id, platform, optional name, version and
 * internal flag, the rule and converter module lists, and dependency pairs. getDefinedPolicies and
 * getDefinedConverters each build a fresh id set from the matching module list, then add the
 * policy or converter id named by every dependency. A module that is only referenced by a
 * dependency therefore still counts as defined.
 */
package com.lanvovel.nf2sl.service.io;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Module set definition (analog of module manifest.xml)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "package")
public class PackageDefinition {

    /**
     * An absent id element leaves 0, which the package reader rejects as a missing module set ID.
     */
    @XmlElement(required = true)
    private int id;

    @XmlElement(required = false)
    private String name;

    /**
     * Null when the element is absent or unmatched, and the package reader rejects a null
     * platform.
     */
    @XmlElement(required = true)
    private Platform platform;

    @XmlElement(required = false)
    private String version;

    @XmlElement(required = false)
    private boolean internal;

    /**
     * Both wrappers use the same module element name, so the rules or converters wrapper alone
     * decides whether an entry becomes a policy or a plain module.
     */
    @XmlElementWrapper(name = "rules")
    @XmlElement(name = "module")
    private List<PolicyModuleDefinition> policies;

    @XmlElementWrapper(name = "converters")
    @XmlElement(name = "module")
    private List<ModuleDefinition> converters;

    /**
     * Dependency elements sit directly under package, with no wrapper element.
     */
    @XmlElement(name = "dependency")
    private List<ModuleDependencyDefinition> dependencies;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public List<PolicyModuleDefinition> getPolicies() {
        return policies;
    }

    public void setPolicies(List<PolicyModuleDefinition> policies) {
        this.policies = policies;
    }

    public List<ModuleDefinition> getConverters() {
        return converters;
    }

    public void setConverters(List<ModuleDefinition> converters) {
        this.converters = converters;
    }

    public List<ModuleDependencyDefinition> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<ModuleDependencyDefinition> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Example: rule modules 3 and 5 plus dependencies with rule ids 5 and 7 give {3, 5, 7}, and
     * the repeated 5 appears once.
     */
    public Set<Integer> getDefinedPolicies() {
        Set<Integer> set = getModuleIds(this.policies);
        if (this.dependencies != null) {
            for (ModuleDependencyDefinition d : dependencies) {
                set.add(d.getPolicyId());
            }
        }
        return set;
    }

    public Set<Integer> getDefinedConverters() {
        Set<Integer> set = getModuleIds(this.converters);
        if (this.dependencies != null) {
            for (ModuleDependencyDefinition d : dependencies) {
                set.add(d.getConverterId());
            }
        }
        return set;
    }

    /**
     * Returns a new mutable set, empty for a null list, so the callers can add dependency ids to
     * it.
     */
    private Set<Integer> getModuleIds(List<? extends ModuleDefinition> modules) {
        HashSet<Integer> set = new HashSet<Integer>();
        if (modules != null) {
            for (ModuleDefinition def : modules) {
                set.add(def.getId());
            }
        }
        return set;
    }

}
