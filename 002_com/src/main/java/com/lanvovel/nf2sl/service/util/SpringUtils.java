/*
 * Binds a servlet request's locale and attributes to the current thread through Spring's holders,
 * and later clears them and marks the request completed. It also keeps a named registry of
 * callbacks that are run with the application context on refresh. Each bind is meant to be matched
 * by one unbind on the same thread.
 */
package com.lanvovel.nf2sl.service.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SpringUtils {

    public static final int DEFAULT_TRANSACTION_TIMEOUT = 30;

    /**
     * Keyed by name, so registering again under an existing name replaces the earlier listener;
     * the concurrent map lets registrations happen while onRefresh iterates.
     */
    private static final Map<String, Consumer<ApplicationContext>> springContextRefreshListeners =
            new ConcurrentHashMap<>();

    public static void bind(HttpServletRequest request) {
        // The true flag makes the locale and the attributes below inheritable by child threads
        // started while bound.
        LocaleContextHolder.setLocale(request.getLocale(), true);
        ServletRequestAttributes requestAttributes = new ServletRequestAttributes(request);
        RequestContextHolder.setRequestAttributes(requestAttributes, true);
    }

    /**
     * Returns false when nothing is bound on this thread, for example on a second call; otherwise
     * it resets both holders and then calls requestCompleted so Spring runs the request's
     * completion work.
     */
    public static boolean unbind(HttpServletRequest request) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            RequestContextHolder.resetRequestAttributes();
            LocaleContextHolder.resetLocaleContext();
            ServletRequestAttributes attributes = (ServletRequestAttributes) requestAttributes;
            attributes.requestCompleted();
            return true;
        }
        return false;
    }

    public static void addSpringContextRefreshListener(String name, Consumer<ApplicationContext> listener) {
        springContextRefreshListeners.put(name, listener);
    }

    public static void onRefresh(ApplicationContext context) {
        // Listeners run in the map's iteration order, which is not defined; an exception from one
        // stops the rest.
        springContextRefreshListeners.forEach((k, l) -> l.accept(context));
    }
}
