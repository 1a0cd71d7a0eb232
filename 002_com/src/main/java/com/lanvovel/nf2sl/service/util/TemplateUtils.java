/*
 * Static helpers for flow templates. calcFingerprint builds an MD5 fingerprint from a template's
 * field ids, enterprise numbers and lengths. exportWatchListTemplate exports a watch list template
 * as CSV: a header row from getTemplateHeaders and one generated sample row. Other helpers build
 * id-keyed maps of output template fields and restore stored output templates onto submitted
 * converters, and two methods test and strip the IPFIX enterprise bit of an element type. The
 * methods share no mutable state; outputTemplateToMap feeds both outputTemplateToKeyMap and
 * validateOutputTemplate.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ITemplate;
import com.lanvovel.nf2sl.data.dto.OutputTemplateDto;
import com.lanvovel.nf2sl.data.dto.OutputTemplateField;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.ArrayUtils;

public class TemplateUtils {
	
    /**
     * Bit 15 of a 16-bit element type; when set, the type is enterprise-specific. For example,
     * 0x8005 has the flag, and getCustomIE gives 5.
     */
    private static final int IPFIX_CUSTOM_IE_FLAG = 1 << 15;
    public static final String HEADER_PREFIX = "### ";
    
    public static final int SP_TEMPLATE_MOD_ID = 40001;

	/**
	 * Writes each field in template order as a 2-byte id, then a 4-byte enterprise number only
	 * when it is non-null and non-zero, then a 2-byte length, and returns the 16-byte MD5 digest
	 * of those bytes. Reordering fields therefore changes the result. The initial buffer size of 4
	 * bytes per field is only a hint; the stream grows when enterprise numbers are written.
	 */
	public static byte[] calcFingerprint(ITemplate tmpl) {
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream(tmpl.getFields().size() * 4);
		DataOutputStream out = new DataOutputStream(buf);
		try {
			for (TemplateField f : tmpl.getFields()) {

				// Only the low 16 bits of the id are written.
				out.writeShort(f.getField().getId());
				
				Integer enterpriseNumber = f.getField().getEnterpriseNumber();
				// Null and 0 are treated alike, so a field with enterprise number 0 fingerprints
				// the same as one with none.
				if (enterpriseNumber != null && enterpriseNumber != 0) {
					out.writeInt(enterpriseNumber);
				}

				out.writeShort(f.getLength());
			}
			
			return MessageDigest.getInstance("md5").digest(buf.toByteArray());
		} catch (Exception e) {
			// Any failure, including an unknown digest algorithm or an IOException, is wrapped in
			// NfiException.
			throw new NfiException("Fingerprint calculation failed", e);
		} finally {
			// Close errors are ignored because the bytes live only in an in-memory buffer.
			try {
				out.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Same digest as calcFingerprint, turned into a String by ByteUtils.byteArrayToString.
	 */
	public static String calcStringFingerprint(ITemplate tmpl) {
		return ByteUtils.byteArrayToString(calcFingerprint(tmpl));
	}
	
	/**
	 * Compares the fingerprints already stored on both templates rather than recomputing them.
	 */
	public static boolean equals(ITemplate lhs, ITemplate rhs) {
		return lhs.getFingerprint().equals(rhs.getFingerprint());
	}
	
	/**
	 * Throws EntityNotFoundException for a null template. Each value comes from
	 * DataRecordGenerator visiting the field's type with the field's effective length. Returns an
	 * empty array when getTemplateHeaders finds no headers.
	 */
	public static byte[] exportWatchListTemplate(WatchListTemplate tmpl) {
		if (tmpl == null) {
			throw new EntityNotFoundException("Watch list not found");
		}
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream();		
		try (
		    CSVPrinter p = new CSVPrinter(new OutputStreamWriter(buf), CSVUtils.CSV_FORMAT)) {
		    
		    String[] headers = getTemplateHeaders(tmpl);
		    // Null means both the field options and the fields are empty, so no CSV is written.
		    if (headers == null) {
		        return ArrayUtils.EMPTY_BYTE_ARRAY;
		    }

		    p.printRecord((Object[]) headers);
		    
		    DataRecordGenerator gen = DataRecordGenerator.getInstance();
		    // Values follow the fields while headers may come from field options, so the two rows
		    // can differ in length.
		    String[] values = new String[tmpl.getFields().size()];
		    for (int i = 0; i < values.length; i++) {
                TemplateField fld = tmpl.getFields().get(i);
                // A template field length of 0 falls back to the element's own length; for
                // example, length 0 on an element of length 4 uses 4.
                int length = fld.getLength() != 0 ? fld.getLength() : fld.getField().getLength();
		        values[i] = fld.getField().getType().accept(gen, length);
		    }
		    
		    p.printRecord((Object[]) values);
		} catch (IOException e) {
			throw new NfiException("Watch list template export failed: " + e.getMessage(), e);
		}
		// read after the printer is closed so that all buffered output is flushed
		return buf.toByteArray();
	}
	
    /**
     * Field option names win whenever any options exist; otherwise the field codes are used. Each
     * name is prefixed with HEADER_PREFIX, so the code srcIp becomes "### srcIp". Returns null
     * when both lists are null or empty.
     */
    public static String[] getTemplateHeaders(WatchListTemplate tmpl) {
        if (CollectionUtils.isEmpty(tmpl.getFieldOptions())) {
            if (CollectionUtils.isNotEmpty(tmpl.getFields())) {
                String[] fldNames = new String[tmpl.getFields().size()];
                for (int i = 0; i < tmpl.getFields().size(); i++) {
                    fldNames[i] = HEADER_PREFIX + tmpl.getFields().get(i).getField().getCode();
                }
                return fldNames;
            } else {
                return null;            
            }
        } else {
            String[] fldNames = new String[tmpl.getFieldOptions().size()];
            for (int i = 0; i < tmpl.getFieldOptions().size(); i++) {
                fldNames[i] = HEADER_PREFIX + tmpl.getFieldOptions().get(i).getName();
            }
            return fldNames;
        }
    }
	
    /**
     * Output template fields by id, in template order.
     */
    public static Map<Integer, OutputTemplateField> outputTemplateToMap(OutputTemplateDto tmpl) {
        Map<Integer, OutputTemplateField> res = new LinkedHashMap<>();
        for (OutputTemplateField fld : tmpl.getFields()) {
            // A duplicate id keeps the last field but stays at the position of its first
            // insertion.
            res.put(fld.getId(), fld);
        }
        return res;
    }

    /**
     * Key fields only, by id; the map may be changed by the caller.
     */
    public static Map<Integer, OutputTemplateField> outputTemplateToKeyMap(OutputTemplateDto tmpl) {
        Map<Integer, OutputTemplateField> res = outputTemplateToMap(tmpl);
        // Removing through the values view deletes the matching entries from the map itself.
        res.values().removeIf(fld -> !fld.isKey());
        return res;
    }

    /**
     * Output templates are read-only: each submitted converter gets the stored one back. Null or
     * empty new converters mean "no change"; otherwise both lists must hold the same converter ids
     * in the same order.
     *
     * @return true if a submitted output template had other fields than the stored one
     */
    public static boolean validateOutputTemplate(ConverterModule moduleOld, ConverterModule moduleNew) {
        if (CollectionUtils.isEmpty(moduleNew.getConverters())) {
            return false;
        }
        // A null stored list counts as a size mismatch.
        if (moduleOld.getConverters() == null || moduleOld.getConverters().size() != moduleNew.getConverters().size()) {
            throw new IllegalArgumentException("Old and new converters count are different");
        }
        boolean changed = false;
        for (int i = 0; i < moduleNew.getConverters().size(); i++) {
            ConverterDto cvtOld = moduleOld.getConverters().get(i);
            ConverterDto cvtNew = moduleNew.getConverters().get(i);
            // Position i in both lists must refer to the same converter.
            if (cvtOld.getId() != cvtNew.getId()) {
                throw new IllegalArgumentException("Converters order changed");
            }
            // Only the sets of field ids are compared, not field attributes or order: old ids
            // {1,2} and new {2,1} count as unchanged. A new converter without an output template
            // never sets changed.
            if (cvtNew.hasOutputTemplate() && (!cvtOld.hasOutputTemplate()
                    || !outputTemplateToMap(cvtOld.getOutputTemplate()).keySet().equals(outputTemplateToMap(cvtNew.getOutputTemplate()).keySet()))) {
                changed = true;
            }
            // Runs for every converter, including those that submitted no template, so the stored
            // value, even null, always replaces the submitted one.
            cvtNew.setOutputTemplate(cvtOld.getOutputTemplate());
        }
        return changed;
    }

    /**
     * Checks if IE is IPFIX vendor-specific
     * @param t The IE Type
     * @return true if IE is IPFIX vendor-specific, otherwise false
     */
    
    public static boolean isCustomIE(int t) {
        // Example: 32773 (0x8005) is custom; 5 is not.
        return (t & IPFIX_CUSTOM_IE_FLAG) != 0;
    }
    
    /**
     * Extracts actual IPFIX vendor-specific IE ID from the vendor-specific IE Type
     * @param t The vendor-specific IE Type
     * @return actual IPFIX vendor-specific IE ID
     */
    
    public static int getCustomIE(int t) {
        // Only bit 15 is cleared; any higher bits in t pass through unchanged.
        return t & ~IPFIX_CUSTOM_IE_FLAG;
    }
}
