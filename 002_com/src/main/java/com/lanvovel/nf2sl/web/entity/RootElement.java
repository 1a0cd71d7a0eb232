/*
 * Adds the platform text and one field per top-level collection to the data inherited from
 * VersionElement. Every field is a plain property with no logic, so the builder chooses which
 * links to fill and which to leave null.
 */
package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entry point of the REST API: the version, the platform and a link to each top-level collection.
 */
@XmlRootElement
public class RootElement extends VersionElement {

    private String copyright;
    private String os;
    /**
     * Each collection field is a wildcard ListElement, so it can hold a link and total alone or
     * inline items of any type; an unset field stays null.
     */
    private ListElement<?> ruleSets;
    private ListElement<?> ruleModules;
    private ListElement<?> converterModules;
    private ListElement<?> services;
    private ListElement<?> dataSets;
    private ListElement<?> messages;
    private ListElement<?> templates;
    /**
     * Unlike the collections, the engine is nested as a full PceServerElement, so its status and
     * its own links come inside this element rather than behind a link.
     */
    private PceServerElement server;
    private ListElement<?> updaters;
    private ListElement<?> agents;

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public ListElement<?> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(ListElement<?> ruleSets) {
        this.ruleSets = ruleSets;
    }

    public ListElement<?> getRuleModules() {
        return ruleModules;
    }

    public void setRuleModules(ListElement<?> ruleModules) {
        this.ruleModules = ruleModules;
    }

    public ListElement<?> getConverterModules() {
        return converterModules;
    }

    public void setConverterModules(ListElement<?> converterModules) {
        this.converterModules = converterModules;
    }

    public ListElement<?> getServices() {
        return services;
    }

    public void setServices(ListElement<?> services) {
        this.services = services;
    }

    public ListElement<?> getDataSets() {
        return dataSets;
    }

    public void setDataSets(ListElement<?> dataSets) {
        this.dataSets = dataSets;
    }

    public ListElement<?> getMessages() {
        return messages;
    }

    public void setMessages(ListElement<?> messages) {
        this.messages = messages;
    }

    public ListElement<?> getTemplates() {
        return templates;
    }

    public void setTemplates(ListElement<?> templates) {
        this.templates = templates;
    }

    public PceServerElement getServer() {
        return server;
    }

    public void setServer(PceServerElement server) {
        this.server = server;
    }

    public ListElement<?> getUpdaters() {
        return updaters;
    }

    public void setUpdaters(ListElement<?> updaters) {
        this.updaters = updaters;
    }

    public ListElement<?> getAgents() {
        return agents;
    }

    public void setAgents(ListElement<?> agents) {
        this.agents = agents;
    }
}
