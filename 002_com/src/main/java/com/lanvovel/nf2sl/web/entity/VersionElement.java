/*
 * A JAXB bean reporting the application name, build number, build date and REST API version,
 * mapped through getter and setter pairs.
 */
package com.lanvovel.nf2sl.web.entity;

import java.net.URI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Name, build and REST API version of the application.
 */
@XmlRootElement
public class VersionElement {

    /**
     * A public field with no accessors, which JAXB's default access maps as it does the
     * properties.
     */
    public URI href;

    private String application;
    private String buildNumber;
    private String buildDate;
    /**
     * A primitive, so a value that was never set reads 0.
     */
    private int apiVersion;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }
}
