/*
 * Formats a template field id and length as text for NFv9 or IPFIX, with an optional enterprise
 * id.
 */
package com.lanvovel.nf2sl.coss.io;

public interface ITemplateFieldFormatter {
    String formatNFv9(int fieldId, int fieldLength);
    String formatIpfix(int fieldId, int fieldLength);
    String formatIpfix(int fieldId, int fieldLength, int enterpriseId);
}
