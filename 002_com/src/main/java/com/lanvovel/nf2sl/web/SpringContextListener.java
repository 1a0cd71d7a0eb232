/*
 * Starts the application once the servlet context is ready. It fetches the configuration manager
 * bean from the Spring web context and calls initApp on it; shutdown does nothing.
 */
package com.lanvovel.nf2sl.web;

import com.lanvovel.nf2sl.service.IConfigurationManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Initializes the application through {@link IConfigurationManager} taken from the Spring web application context.
 */
public class SpringContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The lookup returns null when no Spring context has been stored in the servlet context
        // yet.
        ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        context.getBean(IConfigurationManager.class).initApp();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // do nothing
    }
}
