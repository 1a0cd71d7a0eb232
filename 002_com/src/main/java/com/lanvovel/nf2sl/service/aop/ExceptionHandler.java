/*
 * Spring throws-advice that logs each exception leaving an advised method at warn level and then
 * rethrows it. The logger is named after the target's class. An exception whose message is null or
 * empty is replaced by a RuntimeException with a generic support message, and the original becomes
 * its cause.
 */
package com.lanvovel.nf2sl.service.aop;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ThrowsAdvice;

public class ExceptionHandler implements ThrowsAdvice {

    /**
     * Keeps one logger per target class so that later failures reuse it.
     */
    private ConcurrentMap<Class, Log> loggers = new ConcurrentHashMap<Class, Log>();

    public void afterThrowing(Object target, Throwable ex) throws Throwable {
        Throwable newException = ex;
        if (StringUtils.isEmpty(ex.getMessage())) {
            newException = new RuntimeException("An error occurred in the application. Please contact support team for information.", ex);
        }
        // Logs the original exception, not the wrapper, so the real message and stack trace are
        // recorded.
        getLog(target).warn("Error occurred: ", ex);
        throw newException;
    }

    private Log getLog(Object target) {
        Log log = loggers.get(target.getClass());
        if(log == null) {
            log = LogFactory.getLog(target.getClass());
            loggers.put(target.getClass(), log);
        }
        return log;
    }

}
