/*
 * Unwraps a Spring AOP proxy to the object behind it and checks that object against an expected
 * class, so callers get the concrete instance of an advised bean.
 */
package com.lanvovel.nf2sl.service.aop;

import com.lanvovel.nf2sl.service.exception.NfiException;

import org.springframework.aop.framework.Advised;

public class AopUtils {

    public static <T> T getTarget(Object obj, Class<T> targetClass) {
        Object retVal = null;
        if (obj instanceof Advised) {
            try {
                // Any exception thrown while reading the target source is rethrown as
                // NfiException, keeping the cause.
                retVal = ((Advised) obj).getTargetSource().getTarget();
            } catch (Exception e) {
                throw new NfiException("Can't get target object", e);
            }
        } else {
            retVal = obj;
        }
        // Objects that are not proxies are checked as they are.
        if (!targetClass.isInstance(retVal)) {
            throw new NfiException("Unexpected target class: " + retVal.getClass().getName());
        }
        return (T) retVal;
    }

}
