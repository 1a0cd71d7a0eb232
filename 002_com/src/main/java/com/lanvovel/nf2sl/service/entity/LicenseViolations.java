package com.lanvovel.nf2sl.service.entity;

/**
 * Licence use over an observation interval. Flow blocks may exceed the licence a few times
 * (ALLOWED_VIOLATIONS); maxBlocks is the highest use once those are set aside. SNMP blocks are
 * counted from the latest use, so an SNMP excess stands for the whole interval.
 */
public class LicenseViolations {

    private static final int ALLOWED_VIOLATIONS = 4;

    private final long licensedBlocks;
    private final long licensedSnmpBlocks;
    private final int blocksViolationTimes;
    private final long maxBlocks;
    private final long snmpBlocksUsage;

    public LicenseViolations(long licensedBlocks, long licensedSnmpBlocks, int blocksViolationTimes, long maxBlocks,
                             long snmpBlocksUsage) {
        this.licensedBlocks = licensedBlocks;
        this.licensedSnmpBlocks = licensedSnmpBlocks;
        this.blocksViolationTimes = blocksViolationTimes;
        this.maxBlocks = maxBlocks;
        this.snmpBlocksUsage = snmpBlocksUsage;
    }

    public long getLicensedBlocks() {
        return licensedBlocks;
    }

    public int getLicensedSnmpBlocks() {
        return (int) licensedSnmpBlocks;
    }

    /**
     * Days on which the flow blocks exceeded the licence.
     */
    public int getBlocksViolationTimes() {
        return blocksViolationTimes;
    }

    /**
     * The fifth highest daily use above the licence, 0 with four or fewer such days.
     */
    public long getMaxBlocks() {
        return maxBlocks;
    }

    public int getSnmpBlocksUsage() {
        return (int) snmpBlocksUsage;
    }

    /**
     * More than the allowed violations while the SNMP use exceeds its licence, otherwise 0.
     */
    public int getSnmpBlocksViolationTimes() {
        return snmpBlocksUsage > licensedSnmpBlocks ? ALLOWED_VIOLATIONS + 1 : 0;
    }

    @Override
    public String toString() {
        return "blocks: licensed=" + licensedBlocks + ", violations=" + blocksViolationTimes + ", max=" + maxBlocks
                + "; SNMP blocks: licensed=" + licensedSnmpBlocks + ", used=" + snmpBlocksUsage;
    }
}
