package com.lanvovel.nf2sl.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.web.SpringContextListener;

import java.util.Properties;

import javax.servlet.ServletContextEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

/** Start and API discovery. */
class StartTest {

    @Test
    void apiAnswersBehindTheLicenceCheck() throws Exception {
        Properties settings = new Properties();
        settings.load(StartTest.class.getResourceAsStream("/nfi.properties"));
        Http admin = Http.admin();

        JsonNode root = Http.json(admin.get("/nfirapi/"));
        assertEquals("nf2sl", root.path("application").asText(), root::toString);
        assertEquals(settings.getProperty("nfi.copyright"), root.path("copyright").asText(), root::toString);
        JsonNode version = Http.json(admin.get("/nfirapi/version"));
        assertEquals(settings.getProperty("nfi.build.date"), version.path("buildDate").asText(), version::toString);
        assertEquals(settings.getProperty("nfi.api.version"), version.path("apiVersion").asText(), version::toString);

        assertEquals(302, new Http(Launcher.get()).get("/nfirapi/version").statusCode());
    }

    @Test
    void ownStartStopsAtTheLicenceCheck() throws Exception {
        Launcher launcher = Launcher.get();
        assertNotNull(launcher.spring().getBean(IUserDao.class).getUser("admin"));

        // SpringContextListener -> initApp: initDB, then the licence check refuses (the stand-in licence library)
        Throwable refusal = assertThrows(Throwable.class, () -> new SpringContextListener()
                .contextInitialized(new ServletContextEvent(launcher.servletContext())));
        String trace = ExceptionUtils.getStackTrace(refusal);
        // LicenseManager's own check refuses when its class loads; a later load names the class that failed
        assertTrue(trace.contains("LicenseService.checkLicenseViolation")
                && (trace.contains("LicenseException") || trace.contains("LicenseManager")), trace);
    }
}
