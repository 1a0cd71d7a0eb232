/*
 * Jersey ServletContainer that starts from an empty DefaultResourceConfig and takes its components
 * from Spring. It does this by giving the WebApplication a SpringComponentProviderFactory built
 * over the root web application context. That context must already be registered in the servlet
 * context, otherwise initialization throws IllegalStateException. Runtime failures during
 * initiation are logged and rethrown, so the servlet fails to start.
 */
package com.lanvovel.nf2sl.web.servlet;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebConfig;
import com.sun.jersey.spi.spring.container.SpringComponentProviderFactory;

import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RestServlet extends ServletContainer {

	private static final Log log = LogFactory.getLog(RestServlet.class);

	@Override
	protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, WebConfig webConfig) throws ServletException {
		// Nothing is scanned or listed here, so resources come from what the Spring factory
		// supplies.
		return new DefaultResourceConfig();
	}
	
	@Override
	protected void initiate(ResourceConfig resourceConfig, WebApplication webApplication) {
		try {
			webApplication.initiate(resourceConfig, new SpringComponentProviderFactory(resourceConfig, 
					findApplicationContext()));
		} catch (RuntimeException e) {
			log.error("REST initialization failed", e);
			// Rethrown after logging so the container sees the failed init.
			throw e;
		}
	}
	
	protected ConfigurableApplicationContext findApplicationContext() {
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		if (wac == null) {
			throw new IllegalStateException("No WebApplicationContext found: initializer not registered?");
		}
		// The cast assumes the registered context is configurable, which the Spring factory
		// constructor requires.
		return (ConfigurableApplicationContext) wac;
	}
}
