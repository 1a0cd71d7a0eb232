package com.lanvovel.nf2sl.launcher;

import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ICossInputService;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IDatabaseManager;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.IPackageService;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpOidService;
import com.lanvovel.nf2sl.service.impl.LicenseService;
import com.lanvovel.nf2sl.service.IUserService;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.web.SpringContextListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.context.ApplicationContext;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the web application (002_com/src/main/webapp: its web.xml and Spring contexts) in embedded Tomcat 9 on
 * 127.0.0.1 with a fresh home folder under 002_com/target laid out by bin/nfi-home.sh, as bin/start.sh does, but
 * behind the licence check: {@link SpringContextListener} is replaced by {@link BehindLicenceCheck}. Ports are free
 * ones picked at run time (HTTP, HSQLDB, controller, config). {@link #get()} starts one instance per JVM, stopped
 * when the JVM ends; a second one runs in another JVM ({@link #main}, bin/launch.sh).
 */
public final class Launcher {

    private static final Log log = LogFactory.getLog(Launcher.class);
    private static Launcher shared;
    private static Exception failed;

    public final Path root;
    public final Path home;
    public final int port;
    private final Tomcat tomcat = new Tomcat();
    private final Context context;

    private Launcher() throws Exception {
        Path module = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent();
        root = module.getParent();
        home = Files.createTempDirectory(Files.createDirectories(module.resolve("target/launcher")), "nfi-home-");
        script("layout", Path.of(org.hsqldb.server.Server.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).toString());
        int[] ports = freePorts(5);
        port = ports[0];
        // initApp takes the COSS ports from the server config file
        Path cfg = home.resolve("server/etc/nfc_server.cfg");
        Files.writeString(cfg, Files.readString(cfg)
                .replaceAll("(?m)^CONTROLLER_PORT .*", "CONTROLLER_PORT " + ports[2])
                .replaceAll("(?m)^CONFIG_PORT .*", "CONFIG_PORT " + ports[3]));
        System.setProperty("nfi.home", home.toString());
        // log4j2.xml writes logs/nfi.log under nfi.home, known only now: the log zip of /admin/logs holds it
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        System.setProperty("nfi.db.port", String.valueOf(ports[1]));
        System.setProperty("nfi.controller.port", String.valueOf(ports[2]));
        System.setProperty("nfi.config.port", String.valueOf(ports[3]));
        System.setProperty("nfi.engine.dir", root.resolve("stubs/engine").toString());
        System.setProperty("nfi.moduleReader", root.resolve("stubs/module-reader/module-reader.sh").toString());
        System.setProperty("nfi.aws.instanceIdUrl", "http://127.0.0.1:" + ports[4] + "/latest/meta-data/instance-id");
        // bin/start.sh hands these to the engine stand-in through its environment
        Properties settings = new Properties();
        settings.load(Launcher.class.getResourceAsStream("/nfi.properties"));
        settings.putAll(System.getProperties());
        String env = "env ENGINE_LOG=" + home.resolve("logs/nfc_server.log")
                + " ENGINE_MODULE_READER=" + settings.get("nfi.moduleReader")
                + " ENGINE_MODULE_DIRS=" + home.resolve("server/modules/policies")
                + ":" + home.resolve("server/modules/converters")
                + " ENGINE_MIB_DIRS=" + home.resolve("server/mibs") + ":" + home.resolve("mibs");
        for (String cmd : List.of("nfi.engine.startCmd", "nfi.engine.restartCmd")) {
            System.setProperty(cmd, env + " " + new PropertyPlaceholderHelper("${", "}")
                    .replacePlaceholders(settings.getProperty(cmd), settings));
        }

        tomcat.setBaseDir(home.resolve("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        context = tomcat.addWebapp("", module.resolve("src/main/webapp").toString());
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        // After ContextConfig has read web.xml: the same listeners in the same order, one replaced; Tomcat's
        // default JSP servlet dropped (no Jasper here, no JSP in the web app)
        context.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                context.removeServletMapping("*.jsp");
                context.removeServletMapping("*.jspx");
                context.removeChild(context.findChild("jsp"));
                for (String listener : context.findApplicationListeners()) {
                    context.removeApplicationListener(listener);
                    context.addApplicationListener(SpringContextListener.class.getName().equals(listener)
                            ? BehindLicenceCheck.class.getName() : listener);
                }
            }
        });
        try {
            tomcat.start();
            if (context.getState() != LifecycleState.STARTED) {
                throw new IllegalStateException("The web application did not start, see the log; home " + home);
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /** The instance of this JVM, started on the first call. */
    public static synchronized Launcher get() throws Exception {
        if (failed != null) {
            throw new IllegalStateException("The launcher failed to start before", failed);
        }
        if (shared == null) {
            try {
                shared = new Launcher();
            } catch (Exception e) {
                failed = e;
                throw e;
            }
            Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
        }
        return shared;
    }

    public URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    public ServletContext servletContext() {
        return context.getServletContext();
    }

    public ApplicationContext spring() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext());
    }

    /** Stops Tomcat, then what the application started: the engine stand-in and the HSQLDB server. */
    public synchronized void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            log.warn("Tomcat stop failed", e);
        } finally {
            try {
                script("stop");
            } catch (Exception e) {
                log.warn("bin/nfi-home.sh stop failed", e);
            }
        }
    }

    private void script(String command, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(
                List.of("bash", root.resolve("bin/nfi-home.sh").toString(), command, home.toString()));
        cmd.addAll(List.of(more));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException(cmd + " exited with " + rc);
        }
    }

    private static int[] freePorts(int count) throws Exception {
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            while (sockets.size() < count) {
                sockets.add(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
            }
            return sockets.stream().mapToInt(ServerSocket::getLocalPort).toArray();
        } finally {
            for (ServerSocket socket : sockets) {
                socket.close();
            }
        }
    }

    /** Runs one instance (bin/launch.sh) until Ctrl-C or a kill; Tomcat's threads keep the JVM running. */
    public static void main(String[] args) throws Exception {
        Launcher launcher = get();
        System.out.println("nfirapi ready at " + launcher.uri("/nfirapi/") + " home " + launcher.home);
    }

    /**
     * Stands in for {@link SpringContextListener}: the steps of ConfigurationManager.initApp, in its order, without
     * the licence check of step 2 (its LicenseService.init stays: the scheduled licence check then meets the refusal),
     * through the Spring beans.
     */
    public static class BehindLicenceCheck implements ServletContextListener {

        @Override
        public void contextInitialized(ServletContextEvent event) {
            ApplicationContext spring =
                    WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext());
            DatabaseInitResult initResult = spring.getBean(IDatabaseManager.class).initDB();
            LicenseService.getInstance().init(spring);

            IPackageService pkgService = spring.getBean(IPackageService.class);
            Set<Integer> installedModules = pkgService.synchronizeAllPackages();
            pkgService.removeDeprecatedPackages();
            try {
                pkgService.validateModulesDependencies();
            } catch (Exception e) {
                log.error("Module dependencies validation failed, some policy-converter pairs may be inconsistent", e);
            }
            IServicesManager svcManager = spring.getBean(IServicesManager.class);
            svcManager.synchronizeServices();
            try {
                svcManager.uploadDefaultDataSets();
            } catch (Exception e) {
                log.error("Services default data sets upload failed", e);
            }
            IUserService userService = spring.getBean(IUserService.class);
            userService.checkPasswordResetRequirement(initResult.isFirstStart());
            userService.configureSSO();
            spring.getBean(IConfigurationService.class).disablePreviewOutputs();

            IServerStaticConfig svrCfg = spring.getBean(IServerStaticConfig.class);
            if (svrCfg.getConfigPort() != null) {
                spring.getBean(ICossConnection.class).setDefaultPcePort(svrCfg.getConfigPort());
            }
            ICossInputService cossInputSvc = spring.getBean(ICossInputService.class);
            if (svrCfg.getControllerPort() != null) {
                cossInputSvc.setPort(svrCfg.getControllerPort());
            }
            cossInputSvc.start();
            if (installedModules != null && installedModules.contains(10103)) {
                spring.getBean(ISnmpOidService.class).synchronizeGroups();
            }
            INfoNodeService nodeService = spring.getBean(INfoNodeService.class);
            nodeService.init();
            spring.getBean(IServerService.class).startServerIfRequired();
            spring.getBean(ITaskManager.class).scheduleAllTasks();
            nodeService.scheduleNodeTask();
        }

        @Override
        public void contextDestroyed(ServletContextEvent event) {
        }
    }
}
