/*
 * Extracts the LAST-UPDATED time from a module file in MIB syntax in one forward pass over a
 * single reader. isModuleIdentityImported first consumes lines through the end of the IMPORTS
 * statement; getLastUpdated then continues to the first MODULE-IDENTITY line, whose next non-blank
 * line must be the LAST-UPDATED clause. Any mismatch, unknown date length, or parse or read
 * failure gives null.
 */
package com.lanvovel.nf2sl.service.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MibParser {
	private static final Log log = LogFactory.getLog(MibParser.class);

	private final Pattern imports = Pattern.compile("[ \t]*IMPORTS");
	private final Pattern moduleIdentity = Pattern.compile("[ \t]*\\w+[ \t]+MODULE-IDENTITY");
	/**
	 * Captures 10 to 12 digits before a closing Z; only 10 and 12 digits are parsed later, 11 is
	 * logged as unexpected.
	 */
	private final Pattern lastUpdated = Pattern.compile("[ \t]*LAST-UPDATED[ \t]+\"(\\d{10,12})Z\".*");
	private final Pattern emptyLine = Pattern.compile("\\s*");
	private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyMMddHHmm");
	private final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMddHHmm");
	{
		dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
	}


	public Date getLastUpdated(File f) {
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			if (!isModuleIdentityImported(reader)) return null;

			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first MODULE-IDENTITY line counts: every failure after it breaks out
				// and yields null.
				if (moduleIdentity.matcher(line).matches()) {
					line = skipEmptyLines(reader);
					if (line == null) break;

					Matcher m = lastUpdated.matcher(line);
					if (!m.matches()) break;

					String dateStr = m.group(1);
					try {
						// The digit count picks the format by pattern length: a 10-digit value
						// matches "yyMMddHHmm", a 12-digit one "yyyyMMddHHmm"; both are read as
						// UTC.
						if (dateFormat1.toPattern().length() == dateStr.length()) {
							return dateFormat1.parse(dateStr);
						} else if (dateFormat2.toPattern().length() == dateStr.length()) {
							return dateFormat2.parse(dateStr);
						} else {
							log.warn(f.getName() + ": unexpected date: " + dateStr);
							break;
						}
					} catch (ParseException parseEx) {
						log.warn(f.getName() + ": date parse failed: " + dateStr + ": " + parseEx);
						break;
					}
				}
			}
		} catch (Exception e) {
			log.warn(f.getName() + " read failed: " + e);
		}
		return null;
	}

	private String skipEmptyLines(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			if (emptyLine.matcher(line).matches()) continue;
			break;
		}
		return line;
	}

	/**
	 * Checks that the IMPORTS statement mentions MODULE-IDENTITY
	 */
	private boolean isModuleIdentityImported(BufferedReader reader) throws IOException {
		String line;
		boolean hasImports = false;

		while ((line = reader.readLine()) != null) {
			// The line must be IMPORTS alone apart from leading blanks; the IMPORTS line itself is
			// not searched for MODULE-IDENTITY.
			if (imports.matcher(line).matches()) {
				hasImports = true;
				break;
			}
		}
		if (!hasImports) return false;

		boolean moduleIdentityImported = false;
		while ((line = reader.readLine()) != null) {
			// Any line up to and including the one that ends the statement counts, comment text
			// included.
			if (!moduleIdentityImported && line.contains("MODULE-IDENTITY")) {
				moduleIdentityImported = true;
			}
			if (isEndImport(line)) break;
		}
		return moduleIdentityImported;
	}

	/**
	 * Returns true if the line has ';' before any '--' comment
	 */
	private static boolean isEndImport(String line) {
		// Counts consecutive dashes: "a-b;" resets after one dash and returns true, while "-- x;"
		// stops once two dashes are counted and returns false.
		int dash = 0;
		for (int i = 0; i < line.length(); i++) {
			if (dash >= 2) return false;    // after --
			switch (line.charAt(i)) {
				case ';':
					return true;    // import end
				case '-':
					dash++;
					break;
				default:
					dash = 0;
			}
		}
		return false;
	}
}
