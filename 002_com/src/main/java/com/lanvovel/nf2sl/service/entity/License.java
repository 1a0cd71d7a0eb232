/*
 * Reads a license object from the RLM library once, at construction, into final fields and parses
 * its options string into block counts and a module set. The options text is scanned with between,
 * which finds a key and takes the text up to the next semicolon; a missing blocks key fails, while
 * a missing snmpBlocks or modules key yields zero or an empty set. An empty module set means no
 * restriction, and getModules, isAllModulesAllowed and isModuleAllowed read it that way. Parse
 * failures surface as LicenseException from the constructor.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.reprisesoftware.rlm.RlmLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class License {

    private final String product;
    private final String customer;
    private final String issued;
    private final String expiration;
    private final int daysToExpiration;
    private final String options;
    private final int blocksCount;
    private final int snmpBlocksCount;
    private final Set<Integer> modules;

    public License(RlmLicense lic) {
        expiration = lic.getExpiration();
        issued = lic.getIssued();
        product = lic.getProduct();
        customer = lic.getCustomer();
        // A "permanent" expiration has no day count, so 100000 serves as a far-off value;
        // expiration must be read before this line for the check to work.
        daysToExpiration = "permanent".equals(expiration)? 100000 : lic.daysToExpiration();
        options = lic.getOptions();
        // For options "blocks=5;modules=[1,3];" this gives 5 blocks, 0 SNMP blocks and modules {1,
        // 3}.
        blocksCount = getBlocks(options);
        snmpBlocksCount = getSnmpBlocks(options);
        modules = getModules(options);
    }

    private int getBlocks(String options) {
        // A missing key gives null, which parseInt rejects, so a license without blocks= fails
        // construction; matching is case-sensitive, so "snmpBlocks=" never matches "blocks=".
        String blocks = between(options, "blocks=", ";");
        try {
            return Integer.parseInt(blocks);
        } catch (NumberFormatException e) {
            throw new LicenseException("Wrong blocks format: " + blocks);
        }
    }

    /**
     * Expects "snmpBlocks=N" in the same form as blocks; a licence without the key allows no SNMP blocks.
     */
    private static int getSnmpBlocks(String options) {
        String blocks = between(options, "snmpBlocks=", ";");
        try {
            return blocks == null ? 0 : Integer.parseInt(blocks);
        } catch (NumberFormatException e) {
            throw new LicenseException("Wrong snmpBlocks format: " + blocks);
        }
    }

    private static Set<Integer> getModules(String options) {
        String modulesStrArr = between(options, "modules=", ";");
        // Strips the brackets; a missing key or "[]" leaves null or empty, which means all
        // modules.
        modulesStrArr = between(modulesStrArr, "[", "]");
        if (StringUtils.isEmpty(modulesStrArr)) {
            return Collections.emptySet();
        }
        // Each piece must parse as an integer without spaces: "[1, 3]" splits into " 3", which
        // fails and raises LicenseException.
        String[] arr = StringUtils.split(modulesStrArr, ',');
        Set<Integer> modules = new HashSet<>(arr.length);
        try {
            for (String m : arr) {
                modules.add(Integer.valueOf(m));
            }
        } catch (NumberFormatException e) {
            throw new LicenseException("Wrong modules format: " + modulesStrArr);
        }
        return Collections.unmodifiableSet(modules);
    }

    private static String between(String str, String open, String close) {
        if (str == null) {
            return null;
        }
        int start = str.indexOf(open);
        if (start != -1) {
            // The close search starts after the key, and with no close the rest of the string is
            // taken; between("x=1;blocks=7", "blocks=", ";") gives "7".
            int end = str.indexOf(close, start + open.length());
            return end != -1 ? str.substring(start + open.length(), end) : str.substring(start + open.length());
        } else {
            return null;
        }
    }

    public String getProduct() {
        return product;
    }

    public String getCustomer() {
        return customer;
    }

    public String getIssued() {
        return issued;
    }

    public String getExpiration() {
        return expiration;
    }

    public int getDaysToExpiration() {
        return daysToExpiration;
    }

    public String getOptions() {
        return options;
    }

    public int getBlocksCount() {
        return blocksCount;
    }

    public int getSnmpBlocksCount() {
        return snmpBlocksCount;
    }

    public String getModules() {
        // Returns "All" when unrestricted, otherwise a sorted copy, so a set of {3, 1} prints as
        // "[1, 3]".
        if (this.modules.isEmpty()) {
            return "All";
        }
        List<Integer> modules = new ArrayList<>(this.modules);
        Collections.sort(modules);
        return modules.toString();
    }

    public boolean isAllModulesAllowed() {
        return modules.isEmpty();
    }

    public boolean isModuleAllowed(int moduleId) {
        // An empty set allows any id.
        return modules.isEmpty() || modules.contains(moduleId);
    }

    @Deprecated
    public void setProduct(String product) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setCustomer(String customer) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setIssued(String issued) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setExpiration(String expiration) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setDaysToExpiration(int daysToExpiration) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setOptions(String options) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setBlocksCount(int blocksCount) {
        // intentionally does nothing: the field is read-only
    }

    @Deprecated
    public void setModules(String modules) {
        // intentionally does nothing: the field is read-only
    }

    @Override
    public String toString() {
        // The raw options string is appended as is, not the parsed counts.
        return "License {" +
                "product='" + product + '\'' +
                ", customer='" + customer + '\'' +
                ", issued='" + issued + '\'' +
                ", expiration='" + expiration + '\'' +
                ", daysToExpiration=" + daysToExpiration +
                ", " + options +
                '}';
    }
}
