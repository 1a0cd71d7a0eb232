package com.lanvovel.nf2sl.data.dto;

import java.io.Serializable;

/**
 * DTO linking a policy module to the JAR file with its custom validators.
 */
public class CustomValidatorDto implements Serializable {
    /**
     * ID of the policy module the validator JAR is assigned to.
     */
    private int packageId;
    private String jarName;

    /**
     * No-argument constructor; packageId stays 0 and jarName null until the setters are called.
     */
    public CustomValidatorDto() {
    }

    /**
     * Creates instance
     * @param packageId ID of policy module validators JAR file assigned to
     * @param jarName name of JAR file contain validators for specified policy module
     */
    public CustomValidatorDto(int packageId, String jarName) {
        this.packageId = packageId;
        this.jarName = jarName;
    }

    /**
     * Returns policy module ID assigned to this validator JAR
     * @return policy module ID
     */
    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    /**
     * Returns full name of JAR file
     * @return the JAR file name
     */
    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

}
