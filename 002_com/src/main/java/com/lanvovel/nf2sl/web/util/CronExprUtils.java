package com.lanvovel.nf2sl.web.util;

import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.support.CronExpression;

/**
 * Agents' cron expressions are stored with a leading seconds field (six fields, as "0 30 2 * * ?")
 * and shown to clients without it (five fields, as "30 2 * * ?").
 */
public class CronExprUtils {

    private static final int STORED_FIELDS = 6;

    /**
     * Drops the seconds field of a stored expression; other values (null, command words, five
     * fields) are returned as they are.
     */
    public static String trimCronSeconds(String cronExpr) {
        String[] fields = StringUtils.split(cronExpr);
        if (fields == null || fields.length != STORED_FIELDS) {
            return cronExpr;
        }
        return StringUtils.substringAfter(cronExpr.trim(), fields[0]).trim();
    }

    /**
     * Puts a zero seconds field before a five-field expression; other values are returned as
     * they are.
     */
    public static String addCronSeconds(String cronExpr) {
        String[] fields = StringUtils.split(cronExpr);
        if (fields == null || fields.length != STORED_FIELDS - 1) {
            return cronExpr;
        }
        return "0 " + cronExpr.trim();
    }

    /**
     * The next time a stored expression fires after now, or null if it never fires again. An
     * invalid expression throws IllegalArgumentException.
     */
    public static Date getNextExecTime(String cronExpr) {
        ZonedDateTime next = CronExpression.parse(cronExpr).next(ZonedDateTime.now());
        return next != null ? Date.from(next.toInstant()) : null;
    }
}
