package com.lanvovel.nf2sl.service.util;

/**
 * Dotted version numbers, e.g. "2.9.3.1045"; a missing component counts as 0.
 */
public final class VersionUtils {

    /**
     * Major and minor version decide compatibility.
     */
    private static final int COMPATIBILITY_COMPONENTS = 2;

    private VersionUtils() {
    }

    /**
     * @return a negative number, zero or a positive number as v1 is lower than, equal to or higher
     * than v2
     * @throws NumberFormatException if a component isn't a number
     */
    public static int compareVersions(String v1, String v2) {
        return compareVersions(v1, v2, Integer.MAX_VALUE);
    }

    /**
     * A package or module built for a newer NFO (higher major.minor version) can't run on this
     * one. Missing or unreadable versions are not checked.
     */
    public static boolean versionIncompatible(String nfoVersion, String moduleVersion) {
        if (nfoVersion == null || moduleVersion == null) {
            return false;
        }
        try {
            return compareVersions(moduleVersion, nfoVersion, COMPATIBILITY_COMPONENTS) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int compareVersions(String v1, String v2, int components) {
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        int n = Math.min(components, Math.max(p1.length, p2.length));
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(i < p1.length ? Integer.parseInt(p1[i]) : 0, i < p2.length ? Integer.parseInt(p2[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
