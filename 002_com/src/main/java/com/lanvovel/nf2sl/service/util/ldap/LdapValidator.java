/*
 * Checks LDAP user DN templates and search filters. validate first scans characters for balanced
 * parentheses, backslash escapes followed by two hex digits, and permitted ${...} placeholders.
 * Unless the filter starts with SKIP_VALIDATION, it then parses the whole filter with the
 * LdapFilter grammar. Parse and lexer failures become IllegalArgumentException messages that name
 * the column and the expected tokens.
 */
package com.lanvovel.nf2sl.service.util.ldap;

import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapValidator {
    
    private static final Log log = LogFactory.getLog(LdapValidator.class);

    /**
     * Created once over an empty reader. completeValidation reinitialises the parser through its
     * static methods for each filter and locks on this object.
     */
    private static final LdapFilter INSTANCE = new LdapFilter(new StringReader(""));
    public static final String SKIP_VALIDATION = "(skipValidation)";
    private static final String USR_DN_PREFIX = "User DN: ";
    private static final String EXC_PREFIX = "Search Filter: "; 
    private static final String EXC_SUFFIX = ". Please see RFC 4515 for details. You can skip validation by adding '(skipValidation)' prefix to the search filter.";

    /**
     * Only placeholders are checked in a DN. A '$' not followed by '{' is accepted, so
     * "cn=${userName},dc=x" passes while "cn=${user}" throws.
     */
    public static void validateUserDN(String dn) throws IllegalArgumentException {
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '$') {
                // Jumps to the closing brace so the placeholder's characters are not scanned
                // again.
                i = validatePlaceholder(dn, USR_DN_PREFIX, i);
            }
        }
    }
    
    public static void validate(String searchFilter) throws IllegalArgumentException {
        simpleValidation(searchFilter);
        
        // The prefix skips only the grammar parse; the simple scan has already run on the full
        // string, prefix included.
        if (!searchFilter.startsWith(SKIP_VALIDATION)) {
            completeValidation(searchFilter);
        }
    }
    
    /**
     * Keeps a running parenthesis depth that must never drop below zero and must end at zero. For
     * example, "(a=b))" fails at the second ')' and "((a=b)" fails after the loop.
     */
    public static void simpleValidation(String searchFilter) throws IllegalArgumentException {
        int parentheses = 0;
        
        Pattern hexPattern = null;
        
        for (int i = 0; i < searchFilter.length(); i++) {
            char c = searchFilter.charAt(i);
            
            switch (c) {
            
                case '(':
                    parentheses++;
                    break;
                case ')':
                    if (--parentheses < 0) {
                        throw new IllegalArgumentException(EXC_PREFIX + "parentheses not balanced");
                    }
                    break;
                case '\\':
                    // Two characters must follow the backslash. "\2a" passes and both digits are
                    // skipped; a backslash in either of the last two positions, or one followed by
                    // non-hex characters, falls through to the throw.
                    if (i + 2 < searchFilter.length()) {
                        // Compiled lazily, only once a backslash is seen.
                        hexPattern = hexPattern == null ? Pattern.compile("\\p{XDigit}{2}") : hexPattern;
                        if (hexPattern.matcher(searchFilter.substring(i+1, i + 3)).matches()) {
                            i+=2;
                            break;
                        }
                    }
                    // The message reports the index of the offending backslash.
                    throw new IllegalArgumentException(EXC_PREFIX + "wrong escape mechanism usage. " + 
                                                       "Two hexadecimal digits are expected after the backslash '\\' character: " + i);
                case '$':
                    i = validatePlaceholder(searchFilter, EXC_PREFIX, i);
                    break;
            }
        }
        
        if (parentheses != 0) {
            throw new IllegalArgumentException(EXC_PREFIX + "parentheses not balanced");            
        }
    }
    
    private static int validatePlaceholder(String searchFilter, String excPrefix, int i) {
        
        // Returns i unchanged when '$' is not followed by '{'. Otherwise it returns the index of
        // the first '}' after the brace, which the caller's loop then steps past.
        if (i + 1 < searchFilter.length() && searchFilter.charAt(i+1) == '{') {
            // The search starts after '{', so "${}" yields the placeholder "${}" and is rejected.
            int closeBraceIdx = searchFilter.indexOf('}', i + 2);
            if (closeBraceIdx >= 0) {
                String placeholder = searchFilter.substring(i, closeBraceIdx+1);
                // Only these four exact, case-sensitive placeholders are accepted.
                switch (placeholder) {
                
                    case "${userName}":
                    case "${domain}":
                    case "${RFC822Name}":
                    case "${UPN}":
                        return closeBraceIdx;
                }
                throw new IllegalArgumentException(excPrefix + "invalid placeholder " + placeholder + ". " + 
                                                      "If you need dollar character '$', please use '\\24' instead.");
            } else {
                throw new IllegalArgumentException(excPrefix + "invalid placeholder, close brace not found after '${'. " + 
                                                   "If you need dollar character '$', please use '\\24' instead.");
            }
        }
        return i;
    }
    
    public static void completeValidation(String filter) throws IllegalArgumentException {
        // The parser holds its input in static state, so without this lock concurrent calls could
        // overwrite each other's input mid-parse.
        synchronized (INSTANCE) {
            try {
                LdapFilter.ReInit(new StringReader(filter));
                LdapFilter.parse();
            } catch(ParseException e) {
                throw new IllegalArgumentException(processParseException(filter, e));
            } catch(TokenMgrError tme) {
                // Lexer failures arrive as TokenMgrError rather than ParseException and are
                // wrapped with the same prefix and suffix.
                throw new IllegalArgumentException(EXC_PREFIX + tme.getMessage() + EXC_SUFFIX, tme);
            }
        }
    }
    
    /**
     * Builds the user message from the column where the unexpected token starts and each expected
     * token sequence, joined by " OR ". A sequence whose last token kind is not 0, the
     * end-of-input kind in JavaCC-generated parsers, is followed by "...".
     */
    private static String processParseException(String filter, ParseException e) {
        // The full filter and raw parser message go to the log, while the caller gets the
        // rewritten message.
        log.warn("LDAP search filter '" + filter + "' parse failed: " + e.getMessage());
        
        StringBuilder buf = new StringBuilder();
        buf.append(EXC_PREFIX).
            append("unexpected token at column ").append(e.currentToken.next.beginColumn).
            append(". Expecting: ");
        for(int i = 0; i < e.expectedTokenSequences.length; i++) {
            if (i > 0) {
                buf.append(" OR ");
            }
            for(int j = 0; j < e.expectedTokenSequences[i].length; j++) {
                String token = e.tokenImage[e.expectedTokenSequences[i][j]];
                buf.append(token).append(' ');
            }
            if (e.expectedTokenSequences[i][e.expectedTokenSequences[i].length - 1] != 0) {
                buf.append( "...");
            }
        }
        buf.append(EXC_SUFFIX);
        
        return buf.toString();
    }
}
