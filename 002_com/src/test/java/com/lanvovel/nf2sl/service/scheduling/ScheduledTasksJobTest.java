/*
 * Exercises the program's scheduled tasks on the running instance. The scheduled helper samples
 * the queue of the ThreadPoolTaskScheduler bean. The first test uses it to check that the
 * start-time tasks are queued, that the server-start tasks appear after both onServerStart
 * listeners, and that they vanish again after both onServerStop calls. Other tests run single
 * tasks directly as Runnable beans: backup pruning, day blocks and licence usage from stored
 * samples, the failing licence check, and a near-expiry warning pushed over long polling. The last
 * builds a ResourceUsageTask itself and expects one alert for two runs.
 */
package com.lanvovel.nf2sl.service.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IFlowMeasurementDao;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.aop.AopUtils;
import com.lanvovel.nf2sl.service.impl.FlowMeasurementService;
import com.lanvovel.nf2sl.web.servlet.HttpSessionCollector;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The tasks the program schedules at its start and on a server start, and what they do. */
class ScheduledTasksJobTest {

    /**
     * Bean names of the tasks queued once the program has started; each bean is looked up by name
     * and matched by its toString.
     */
    private static final List<String> AT_START = List.of("keepAliveTask", "licenseExpirationTask",
            "applicationLogCleanerTask", "databaseBackupTask", "dateFlowMeasurementTask", "resourceUsageTask",
            "restSystemStatsTask", "restGlobalStatisticsTask", "httpSessionExpirationTask");
    /**
     * Tasks that only the server-start listeners queue and that the stop listeners remove.
     */
    private static final List<String> ON_SERVER_START = List.of("restStatisticsTask", "outdatedTemplatesTask",
            "timeFlowMeasurementTask");

    @Test
    void programSchedulesItsTasks() throws Exception {
        ApplicationContext spring = Launcher.get().spring();
        String scheduled = scheduled(spring);
        for (String task : AT_START) {
            // A task counts as queued when its toString appears right after " for " and before a
            // closing bracket in some queue entry's text.
            assertTrue(scheduled.contains(" for " + spring.getBean(task) + "]"), task + " not in " + scheduled);
        }
        // on a server start (the engine's start stops at the licence check): the server listeners schedule theirs
        ServerTasksScheduler serverTasks = spring.getBean(ServerTasksScheduler.class);
        // getTarget yields a FlowMeasurementService on which the server listeners are called
        // directly.
        FlowMeasurementService measurements = AopUtils.getTarget(spring.getBean(IFlowMeasurementService.class),
                FlowMeasurementService.class);
        // Both start listeners run before the queue is sampled again.
        serverTasks.onServerStart();
        measurements.onServerStart();
        scheduled = scheduled(spring);
        for (String task : ON_SERVER_START) {
            assertTrue(scheduled.contains(" for " + spring.getBean(task) + "]"), task + " not in " + scheduled);
        }
        // The stop calls mirror the start calls, and every server-start task must then be gone
        // from the queue.
        serverTasks.onServerStop();
        measurements.onServerStop();
        scheduled = scheduled(spring);
        for (String task : ON_SERVER_START) {
            assertFalse(scheduled.contains(" for " + spring.getBean(task) + "]"), task);
        }
    }

    @Test
    void dailyTasksBackUpMeasureAndMeetTheLicenceCheck() throws Exception {
        Launcher launcher = Launcher.get();
        ApplicationContext spring = launcher.spring();
        // backups: the new one with the prefix, the oldest pruned down to the count
        Path backups = launcher.home.resolve("hsqldb/backup");
        // Eight old archives plus the one the task makes give nine files; keeping seven means two
        // go, and the check on the 02 archive shows that more than the single oldest was removed.
        for (int day = 1; day <= 8; day++) {
            Files.writeString(backups.resolve("nf2sl_.2001-01-0" + day + ".00_00_00.tar.gz"), "old");
        }
        ((Runnable) spring.getBean("databaseBackupTask")).run();
        List<Path> kept;
        try (Stream<Path> files = Files.list(backups)) {
            // Only files with the backup prefix count; sorting by name orders them by the date in
            // the name, so today's archive sorts last, at index 6.
            kept = files.filter(f -> f.getFileName().toString().startsWith("nf2sl_")).sorted().collect(Collectors.toList());
        }
        assertEquals(7, kept.size(), kept::toString);
        assertFalse(kept.contains(backups.resolve("nf2sl_.2001-01-02.00_00_00.tar.gz")), kept::toString);
        Path made = kept.get(6);
        // The size check separates the new archive from the files written above, each of which
        // holds three bytes.
        assertTrue(made.getFileName().toString().startsWith("nf2sl_." + LocalDate.now()) && Files.size(made) > 1000);

        // day blocks from the 5-minute samples of the past days (the top 5 % left out), kept by a licence
        // manager that is its own peer as its own licence usage
        Http admin = Http.admin();
        IFlowMeasurementDao measurementDao = spring.getBean(IFlowMeasurementDao.class);
        // Two samples fall on this day and one on the next. The day row expected below carries 20
        // and 3, the larger of this day's two samples. The next day's usage carries 8 and 1 from
        // its single sample.
        LocalDate day = LocalDate.now().minusDays(2);
        // The three samples are written in one transaction through the program's transaction
        // manager.
        new TransactionTemplate(spring.getBean(PlatformTransactionManager.class)).executeWithoutResult(tx -> {
            measurementDao.saveTimeFlowUnit(at(day, 10), 12, 2);
            measurementDao.saveTimeFlowUnit(at(day, 11), 20, 3);
            measurementDao.saveTimeFlowUnit(at(day.plusDays(1), 10), 8, 1);
        });
        admin.send("POST", "/nfirapi/admin/license/manager", "{\"licenseManagerRole\":true,\"peerRole\":true}");
        Field lastUpdate = FlowMeasurementService.class.getDeclaredField("lastDateFlowMeasurementUpdate");
        lastUpdate.setAccessible(true);
        // lastDateFlowMeasurementUpdate is set to 0 on the service object itself; reflection is
        // needed because the field is not public.
        lastUpdate.set(AopUtils.getTarget(spring.getBean(IFlowMeasurementService.class), FlowMeasurementService.class), 0L);
        try {
            ((Runnable) spring.getBean("dateFlowMeasurementTask")).run();
            JsonNode days = Http.json(admin.get("/nfirapi/server/measurements?afterDate=" + day));
            assertTrue(days.toString().contains("\"date\":\"" + day + "\",\"unit\":20,\"snmpBlocks\":3"), days::toString);
            String uuid = Http.json(admin.get("/nfirapi/admin/license/manager")).path("nfoUuid").asText();
            String usage = Http.json(admin.get("/nfirapi/server/license_usage?afterDate=" + day)).toString();
            // The usage row is keyed by this instance's own nfoUuid, read just above, and dated
            // the day after the two-sample day.
            assertTrue(usage.contains("{\"nfoUuid\":\"" + uuid + "\",\"date\":\"" + day.plusDays(1)
                    + "\",\"blocks\":8,\"snmpBlocks\":1}"), usage);
        } finally {
            // The roles are dropped in two steps, peer first and then licence manager, whatever
            // the assertions did.
            admin.send("POST", "/nfirapi/admin/license/manager", "{\"licenseManagerRole\":true}");
            admin.send("POST", "/nfirapi/admin/license/manager", "{}");
        }

        // the daily licence check meets the refusal of the stand-in licence library
        Throwable refusal = assertThrows(Throwable.class, ((Runnable) spring.getBean("licenseExpirationTask"))::run);
        assertTrue(ExceptionUtils.getStackTrace(refusal).contains("LicenseManager"));
    }

    @Test
    void sessionNearItsEndIsWarned() throws Exception {
        Http subscriber = new Http(Launcher.get());
        String cookie = subscriber.login("admin", "changeme").headers().firstValue("Set-Cookie").orElseThrow();
        // The regex keeps the session id between "JSESSIONID=" and the first ';', so
        // "JSESSIONID=abc; Path=/" gives "abc".
        HttpSession session = HttpSessionCollector.find(cookie.replaceAll("^JSESSIONID=([^;]*);.*", "$1"));
        // idle until 30 s before its end; the polls below are marked as refreshes, no user activity
        session.setAttribute(HttpSessionCollector.LAST_ACCESS_ATTR,
                System.currentTimeMillis() - (session.getMaxInactiveInterval() - 30) * 1000L);
        String poll = "/subscribe/messages?X-Atmosphere-Transport=long-polling&X-Atmosphere-Framework=2.3.0"
                + "&X-atmo-protocol=true&X-Atmosphere-tracking-id=";
        // The first poll uses tracking id 0; the text before the first '|' of its answer becomes
        // the tracking id for later polls.
        String trackingId = body(subscriber, poll + "0").trim().split("\\|")[0];
        StringBuilder pushed = new StringBuilder();
        // Polls repeat for at most 45 seconds, stopping as soon as a push mentions
        // secondsToExpiration.
        long end = System.currentTimeMillis() + 45000;
        while (!pushed.toString().contains("secondsToExpiration") && System.currentTimeMillis() < end) {
            pushed.append(body(subscriber, poll + trackingId));
        }
        // The pattern accepts a two-digit value from 10 to 39, around the 30 seconds left.
        assertTrue(pushed.toString().matches("(?s).*\"secondsToExpiration\":[1-3]\\d.*"), pushed::toString);
    }

    @Test
    void memoryAboveTheThresholdIsAlertedOncePerInterval() throws Exception {
        ApplicationContext spring = Launcher.get().spring();
        // start is taken one millisecond early so the afterDate filter includes messages stamped
        // in the current millisecond.
        long start = System.currentTimeMillis() - 1;
        // the task as the program makes it, with a threshold that every host's memory use is above
        ResourceUsageTask task = new ResourceUsageTask(spring.getBean(IConnectionContext.class),
                spring.getBean(IStatisticsService.class), spring.getBean(IServerStaticConfig.class),
                spring.getBean(IApplicationLogService.class), Runnable::run, 0.0, 2.0, "WARNING");
        task.run();
        // Two runs follow each other at once, yet only one alert message may result.
        task.run();
        JsonNode messages = Http.json(Http.admin().get("/nfirapi/messages?afterDate=" + start)).path("items");
        // Only messages beginning with "High memory usage: total " are counted, and exactly one is
        // expected.
        assertEquals(1, StreamSupport.stream(messages.spliterator(), false)
                .filter(m -> m.path("message").asText().startsWith("High memory usage: total ")).count(), messages::toString);
    }

    private static String body(Http http, String path) throws Exception {
        // Every poll sends x-nfi-refresh set to true; the body bytes are decoded with the
        // platform's default charset.
        return new String(http.getBytes(path, "x-nfi-refresh", "true").body());
    }

    private static Date at(LocalDate day, int hour) {
        // The hour is taken on the given day in the system time zone.
        return Date.from(day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** What the program's scheduler holds, seen over 3 s (a task that runs leaves it meanwhile). */
    private static String scheduled(ApplicationContext spring) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // Six samples 500 ms apart are appended together, so a task seen in any one of them counts
        // as queued.
        for (int i = 0; i < 6; i++) {
            spring.getBean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getQueue()
                    .forEach(task -> seen.append(task).append('\n'));
            Thread.sleep(500);
        }
        return seen.toString();
    }
}
