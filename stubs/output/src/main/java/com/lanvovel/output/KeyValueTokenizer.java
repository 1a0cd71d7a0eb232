package com.lanvovel.output;

/**
 * Stand-in for the output library's key=value parser of a syslog line such as
 * {@code ip=10.0.0.1 port=80 desc="Web server" note="say \"hi\""}: pairs are separated by white
 * space, a value in double quotes may hold white space and '\' escapes the next character in it.
 * Text before a '=' is the key (possibly empty); a key without '=' has no value.
 */
public class KeyValueTokenizer {

    private final String line;
    private int pos;

    public KeyValueTokenizer(String line) {
        this.line = line;
    }

    /**
     * Returns null at the end of the line.
     */
    public String nextKey() {
        while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        if (pos == line.length()) {
            return null;
        }
        int start = pos;
        while (pos < line.length() && line.charAt(pos) != '=' && !Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        return line.substring(start, pos);
    }

    /**
     * Returns the value of the key just read, or null when the key has no '='.
     */
    public String nextValue() {
        if (pos == line.length() || line.charAt(pos) != '=') {
            return null;
        }
        pos++;
        if (pos < line.length() && line.charAt(pos) == '"') {
            StringBuilder value = new StringBuilder();
            for (pos++; pos < line.length() && line.charAt(pos) != '"'; pos++) {
                if (line.charAt(pos) == '\\' && pos + 1 < line.length()) {
                    pos++;
                }
                value.append(line.charAt(pos));
            }
            if (pos < line.length()) {
                pos++;
            }
            return value.toString();
        }
        int start = pos;
        while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        return line.substring(start, pos);
    }
}
