package com.lanvovel.nf2sl.service.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of the flow measurements (local calendar days) and durations written as text.
 * <p>
 * A duration is a number of seconds ("90") or a sequence of numbers with the units d, h, m and s
 * ("1h 30m", "2d", "45s"); formatDuration writes the latter form.
 */
public final class TimeUtils {

    /**
     * RFC 5424 (syslog) timestamp with milliseconds and zone offset, e.g.
     * 2024-05-01T10:15:30.123Z.
     */
    public static final DateTimeFormatter TIMESTAMP_RFC_5424 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private static final Pattern DURATION_PART = Pattern.compile("\\s*(\\d+)\\s*([dhms])", Pattern.CASE_INSENSITIVE);

    private static final long[] UNIT_SECONDS = {86400L, 3600L, 60L, 1L};
    private static final String UNITS = "dhms";

    private TimeUtils() {
    }

    /**
     * @return the start of the local day n days before today
     */
    public static java.sql.Date daysAgo(int days) {
        return toSqlDate(LocalDate.now().minusDays(days));
    }

    public static java.sql.Date toSqlDate(LocalDate day) {
        return java.sql.Date.valueOf(day);
    }

    /**
     * @return the start of the local day of date, or null for null
     */
    public static java.sql.Date truncateToSqlDate(Date date) {
        return date != null ? toSqlDate(toLocalDate(date)) : null;
    }

    /**
     * @return the local day of date, or null for null
     */
    public static LocalDate toLocalDate(Date date) {
        if (date == null) {
            return null;
        }
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * @throws IllegalArgumentException if text is no duration
     */
    public static long parseDurationSeconds(String text) {
        String s = text.trim();
        if (!s.isEmpty() && s.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(s);
        }
        Matcher m = DURATION_PART.matcher(s);
        long seconds = 0;
        int end = 0;
        while (m.find() && m.start() == end) {
            seconds += Long.parseLong(m.group(1)) * UNIT_SECONDS[UNITS.indexOf(Character.toLowerCase(m.group(2).charAt(0)))];
            end = m.end();
        }
        if (end == 0 || end != s.length()) {
            throw new IllegalArgumentException("Invalid duration: " + text);
        }
        return seconds;
    }

    /**
     * E.g. 5400 gives "1h 30m" and 0 gives "0s".
     */
    public static String formatDuration(long seconds) {
        StringBuilder buf = new StringBuilder();
        long rest = seconds;
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            long n = rest / UNIT_SECONDS[i];
            rest %= UNIT_SECONDS[i];
            if (n > 0) {
                buf.append(buf.length() > 0 ? " " : "").append(n).append(UNITS.charAt(i));
            }
        }
        return buf.length() > 0 ? buf.toString() : "0s";
    }
}
