/*
 * Turns the server's processed-record counter into licensing "flow blocks" and SNMP blocks, rolls
 * them up per day, and exchanges that usage with a license manager. A scheduled task calls
 * updateTimeUnit, which compares each statistics sample with the previous one
 * (prevTime/prevRecords) and stores one time-unit row per sample. updateDateUnit runs at most once
 * per day; it aggregates past days into daily rows, prunes old data, and tells the caller whether
 * usage must be sent to the remote license manager. Server start/stop callbacks schedule or cancel
 * the task and reset sampling state through refresh. License manager settings (role, peer flag,
 * encrypted token, URL) are stored through the DAO, and clients built from them upload usage and
 * refresh the license.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IFlowMeasurementDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DateFlowMeasurement;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.IServerListener;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseManager;
import com.lanvovel.nf2sl.service.entity.LicenseUsageStat;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.PeerLicenseUsage;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.StatisticsException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.scheduling.ITimeFlowMeasurementTask;
import com.lanvovel.nf2sl.service.security.CryptoUtils;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.LicenseElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class FlowMeasurementService extends AbstractNfoClientService
    implements IFlowMeasurementService, IServerListener, InitializingBean {

    private static final Log log = LogFactory.getLog(FlowMeasurementService.class);
    /**
     * Converts System.nanoTime differences to milliseconds.
     */
    private static final long NANOS_PER_MILLIS = 1000 * 1000L;
    /**
     * Period handed to the task manager when the time measurement task is scheduled in
     * onServerStart.
     */
    private static final long INTERVAL = 300000L;
    /**
     * 60 s expressed in nanoseconds (60 × 1000 × 1,000,000 = 6e10); samples taken this close
     * together or closer are rejected by saveTimeUnit.
     */
    private static final long INTERVAL_EPS = 60 * 1000 * NANOS_PER_MILLIS;//interval adjustment
    /**
     * Kept as a double so snmpSize / SNMP_BLOCK_SIZE is a floating-point division, e.g. 120
     * entries → 2.4 → ceil → 3 blocks.
     */
    private static final double SNMP_BLOCK_SIZE = 50;

    private String nfoUUID;
    private IStatisticsService statService;
    private IFlowMeasurementDao measurementDao;
    private IDataSetDao dataSetDao;
    private IPolicyModuleDao policyModuleDao;
    private ITimeFlowMeasurementTask timeFlowMeasurementTask;
    private IConnectionContext connectionContext;
    /**
     * False until a baseline sample exists; the first sample after refresh only seeds prevTime and
     * prevRecords, because there is nothing to compare it with yet.
     */
    private volatile boolean notFirstRequest = false;
    private volatile long prevTime = 0l;
    private volatile long prevRecords = 0l;
    /**
     * Epoch day of the last daily aggregation. It defaults to 0 and is kept only in memory, so the
     * first call after startup always aggregates.
     */
    private volatile long lastDateFlowMeasurementUpdate;
    private ITaskManager taskManager;
    /**
     * Cached index of the "processed records total" item in the runtime statistics list; -1 until
     * the first lookup, and refresh does not reset it.
     */
    private int recordsNumPos = -1;

    @Override
    public void setStatService(IStatisticsService statService) {
        this.statService = statService;
    }

    @Override
    public void setMeasurementDao(IFlowMeasurementDao measurementDao) {
        this.measurementDao = measurementDao;
    }

    @Override
    public void setDataSetDao(IDataSetDao dataSetDao) {
        this.dataSetDao = dataSetDao;
    }

    @Override
    public void setPolicyModuleDao(IPolicyModuleDao policyModuleDao) {
        this.policyModuleDao = policyModuleDao;
    }

    @Override
    public void setConnectionContext(IConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public void setAppLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Override
    public void setTaskManager(ITaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void setTimeFlowMeasurementTask(ITimeFlowMeasurementTask timeFlowMeasurementTask) {
        this.timeFlowMeasurementTask = timeFlowMeasurementTask;
    }

    @Override
    public String getNfoUuid() {
        return nfoUUID;
    }

    /**
     * Init nfoUUID with the value from the application log service
     */
    @Override
    public void afterPropertiesSet() {
        // Runs after Spring injects the properties, so appLogService must already be set; nfoUUID
        // then identifies this node in usage records and exports.
        nfoUUID = appLogService.getNfoUUID();
    }

    @Override
    public synchronized void refresh() {
        notFirstRequest = false;
        prevTime = 0l;
        prevRecords = 0l;
    }

    @Override
    public synchronized boolean updateDateUnit() {

        final LocalDate today = today();
        // Same-day calls return false without touching the DAO.
        if (lastDateFlowMeasurementUpdate == today.toEpochDay()) return false;

        boolean sendToLM = false;
        // Looks for the earliest time sample within the last 30 days; null means there are no
        // samples, so nothing is aggregated or cleared.
        Date previousMonth = TimeUtils.daysAgo(30);
        Date minTime = measurementDao.getMinTimeFlowMeasurement(previousMonth);
        if (minTime != null) {
            LocalDate day = LocalDate.ofInstant(minTime.toInstant(), ZoneId.systemDefault());
            // Aggregates every whole day from that earliest day up to, but not including, today,
            // because today's samples are still arriving; e.g. a first sample three days ago
            // yields rows for D-3, D-2 and D-1. Days for which calcDateBlocks returns null are
            // skipped.
            while (day.isBefore(today)) {
                final Date d = TimeUtils.toSqlDate(day);
                DateFlowMeasurement m = measurementDao.calcDateBlocks(d);
                if (m != null) {
                    log.info(String.format("Save day %1$tY-%1$tm-%1$td flow_blocks=%2$d snmp_blocks=%3$d",
                            d, m.getUnit(), m.getSnmpBlocks()));
                    measurementDao.saveDateMeasurement(m);
                }
                day = day.plusDays(1);
            }
            // A peer in the license manager role stores its own usage directly; any other peer
            // returns true so the caller sends usage to the remote manager. Non-peers do neither.
            if (measurementDao.isLicenseMangerPeer()) {
                if (measurementDao.isLicenseManagerRole()) {
                    saveSelfLicenseUsage();
                } else {
                    sendToLM = true;
                }
            } else {
                log.debug("Not a peer, do not send to the License Manager or save self license usage");
            }
            //clear units
            measurementDao.clearTimeFlowMeasurement(TimeUtils.toSqlDate(today));
            //clear measurement
            measurementDao.clearDateFlowMeasurement(TimeUtils.toSqlDate(today.minusYears(1)));
        } else {
            log.info("Time flow measurement table is empty!");
        }
        // Marked done even when the sample table was empty, so an empty table is checked only once
        // per day.
        lastDateFlowMeasurementUpdate = today.toEpochDay();
        return sendToLM;
    }

    @Override
    public void sendLicenseUsageToLicenseManager(boolean async) {
        // The builder returns null when no URL or decryptable token is stored; sendLicUsageToLM
        // treats null as "nothing to send".
        LicenseManagerClient client = buildLicenseManagerClient();
        sendLicUsageToLM(async, client);
    }

    /**
     * Usage is read from the DAO on the calling thread even in async mode; only the network call
     * is deferred to the task manager. Empty usage sends nothing. Failures go to the control log:
     * NfiException by its message, anything else with the exception itself.
     */
    private void sendLicUsageToLM(boolean async, LicenseManagerClient client) {
        if (client == null) {
            log.debug("Usage not sent. No license manager client");
            return;
        }
        try {
            final PeerLicenseUsage peer = getSelfLicenseUsage();
            if (peer.getUsage().isEmpty()) return;
            log.debug("Sending license usage async=" + async);
            if (async) {
                taskManager.execute(() -> {
                    try {
                        client.sendLicenseUsage(peer);
                    } catch (Exception e) {
                        appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.usage.exception", e);
                    }
                });
            } else {
                client.sendLicenseUsage(peer);
            }
        } catch (NfiException e) {
            appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.usage.exception", e.getMessage());
        } catch (Exception e) {
            appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.usage.exception", e);
        }
    }

    /**
     * Single source of the current date, in the system default time zone.
     */
    private LocalDate today() {
        return LocalDate.now();
    }

    /**
     *
     * @return true - statistics processed, false - server is not connected
     */
    @Override
    public boolean updateTimeUnit() {

        // The connection lock is held for the whole sample, so the connection state cannot change
        // between the isConnected check and the statistics read; finally releases it even when a
        // StatisticsException is thrown.
        connectionContext.lock();
        try {
            if (!connectionContext.isConnected()) {
                log.debug("Server is not connected");
                return false;
            }

            // Synchronizing on this keeps the read-compare-store of prevTime/prevRecords from
            // interleaving with refresh and the server callbacks, which reset those fields under
            // the same monitor.
            synchronized(this) {

                List<StatisticsItem<Long>> stat = statService.getRuntimeStatistics();
                // nanoTime is monotonic, so only differences between two readings are meaningful.
                long curTime = System.nanoTime();

                // The position is looked up once, which assumes the statistics list keeps the same
                // order across calls.
                if (recordsNumPos < 0) {
                    recordsNumPos = getRecordsNumPos(stat);
                }

                Long curRecords = stat.get(recordsNumPos).getValue();
                // A missing counter value aborts the sample before the baseline is touched; the
                // exception reaches the caller after the lock is released.
                if (curRecords == null) {
                    throw new StatisticsException("Number of processed records is not provided");
                }

                if (notFirstRequest) {
                    saveTimeUnit(curTime, curRecords);
                } else {
                    notFirstRequest = true;
                }

                // The baseline advances even when saveTimeUnit rejected the sample, so the next
                // sample is compared with this reading.
                prevTime = curTime;
                prevRecords = curRecords;
            }

            return true;
        } finally {
            connectionContext.unlock();
        }
    }

    private void saveTimeUnit(long curTime, long curRecords) {

        // Example: 1,500,000 records and 3e11 ns (300,000 ms) since the previous sample.
        long records = curRecords - prevRecords;
        long interval = curTime - prevTime;

        // A counter lower than its previous reading gives a negative difference; the sample is
        // logged and dropped.
        if (records < 0) {
            log.error("Unexpected records " + records);
            return;
        }

        // E.g. two samples 30 s apart (3e10 ns) are rejected.
        if (interval <= INTERVAL_EPS) {
            log.error("Flow unit interval (ms) is too short: " + (interval / NANOS_PER_MILLIS));
            return;
        }

        // With the numbers above, getUnit gives 1,500,000 / 300,000 ms = 5 blocks.
        long unit = getUnit(interval, records);
        // SNMP entries are counted only when isSnmpProEnabled holds; otherwise SNMP blocks are 0.
        final int snmpSize = isSnmpProEnabled() ?
                dataSetDao.getDataSetSizeForService("snmp_service", 1, 6) :
                0;
        long snmpBlocks = (long) Math.ceil(snmpSize / SNMP_BLOCK_SIZE);
        log.info("Licensing: flow_blocks=" + unit + " snmp_blocks=" + snmpBlocks);
        measurementDao.saveTimeFlowUnit(new Date(), unit, snmpBlocks);
    }

    /**
     * True when either policy module is enabled. Otherwise it scans the credential data set and
     * returns true at the first record whose column 1 parses to 3. Unparsable values, including
     * null, throw NumberFormatException and are logged and skipped.
     */
    private boolean isSnmpProEnabled() {
        if (policyModuleDao.isEnabled(10103)
                ||
                policyModuleDao.isEnabled(10701)
        ) {
            return true;
        }
        //module is not enabled, check credentials
        DataSetDto credDS = dataSetDao.getDataSetForService(
                "snmp_service",
                3
        );
        if (credDS != null && credDS.getDataRecords() != null) {
            for (DataRecordDto rec : credDS.getDataRecords()) {
                String ver = rec.getValue(1);
                try {
                    if (3 != Integer.parseInt(ver)) {
                        continue;
                    }
                    return true;
                } catch (NumberFormatException e) {
                    log.warn("Invalid snmp version: " + ver);
                }
            }
        }
        return false;
    }

    /**
     * Used when this node holds the license manager role, so its own usage goes straight into the
     * usage table instead of over the network.
     */
    private void saveSelfLicenseUsage() {
        log.debug("Saving self license usage");
        PeerLicenseUsage peer = getSelfLicenseUsage();
        saveLicenseUsage(peer);
    }

    /**
     * The peer identity is this node's UUID, a null middle field and the local host name. Usage
     * comes from the daily rows of the last 30 days, with null passed as the end.
     */
    private PeerLicenseUsage getSelfLicenseUsage() {
        LicensePeerDto peer = new LicensePeerDto(nfoUUID, null, InetAddressUtils.getHostName());
        Date from = TimeUtils.daysAgo(30);
        List<FlowMeasurement> list = measurementDao.getDateFlowMeasurement(from, null);
        List<LicenseUsageSum> licUsage = new ArrayList<>(list.size());
        list.forEach(fm -> licUsage.add(
                new LicenseUsageSum(TimeUtils.toLocalDate(fm.getDate()), fm.getUnit(), fm.getSnmpBlocks())
        ));
        return new PeerLicenseUsage(peer, licUsage);
    }

    @Override
    public List<FlowMeasurement> getFlowMeasurement(Date begin, Date end) {
        // Truncating both bounds to dates keeps the time of day from affecting which daily rows
        // match; exportFlowMeasurement passes null for both.
        begin = TimeUtils.truncateToSqlDate(begin);
        end = TimeUtils.truncateToSqlDate(end);
        return measurementDao.getDateFlowMeasurement(begin, end);
    }

    @Override
    public byte[] exportFlowMeasurement() {
        List<FlowMeasurement> mList = getFlowMeasurement(null, null);

        // A new SimpleDateFormat per call, since that class is not thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the printer in try-with-resources flushes the writer into out before toByteArray
        // is called; without the close, buffered rows would be missing from the result. The writer
        // uses the platform default charset.
        try (CSVPrinter writer = new CSVPrinter(
                new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {

            writer.printRecord("Date", "Blocks", "SNMP Blocks");
            for(FlowMeasurement m : mList) {
                writer.printRecord(
                        df.format(m.getDate()),
                        String.valueOf(m.getUnit()),
                        String.valueOf(m.getSnmpBlocks())
                );
            }
        } catch (IOException e) {
            // Wraps the checked IOException in the unchecked NfiException.
            throw new NfiException("Flow measurement export failed: " + e.getMessage(), e);
        }

        return out.toByteArray();
    }

    @Override
    public LicenseViolations getBlocksViolations(long maxBlocks, long maxSnmpBlocks, int violationsIntervalInDays) {
        // A license manager checks the usage table holding every peer's rows; any other node
        // checks only its local daily measurements. The two branches compute the start date
        // differently: TimeUtils.daysAgo here, today().minusDays in getLicenseUsageViolations.
        LicenseViolations res;
        if (measurementDao.isLicenseManagerRole()) {
            res = getLicenseUsageViolations(maxBlocks, maxSnmpBlocks, violationsIntervalInDays);
            log.info(String.format("Total license violations: %s, inteval=%dd",
                    res, violationsIntervalInDays));
        } else {
            Date begin = TimeUtils.daysAgo(violationsIntervalInDays);
            res = measurementDao.getBlocksViolations(begin, maxBlocks, maxSnmpBlocks);
            log.info(String.format("Local license violations: %s, interval=%dd",
                    res, violationsIntervalInDays));
        }
        return res;
    }

    @Override
    public void saveLicenseUsage(PeerLicenseUsage peerLicUsage) {
        // CollectionUtils.isEmpty also covers null usage; in that case even the peer record is not
        // saved.
        if (CollectionUtils.isEmpty(peerLicUsage.getUsage())) {
            log.debug("No license usage");
            return;
        }

        String uuid = peerLicUsage.getPeer().getNfoUuid();
        if (StringUtils.isEmpty(uuid)) throw new IllegalArgumentException("NFO UUID is required");

        List<LicenseUsageDto> licUsage = new ArrayList<>(peerLicUsage.getUsage().size());
        for (LicenseUsageSum u : peerLicUsage.getUsage()) {
            // Entries without a date are skipped, not rejected.
            if (u.getDate() == null) continue;
            licUsage.add(new LicenseUsageDto(uuid, u.getDate(), u.getBlocks(), u.getSnmpBlocks()));
        }
        // The peer row is written before its usage rows.
        measurementDao.saveLicensePeer(peerLicUsage.getPeer());
        measurementDao.saveLicenseUsage(licUsage);
    }

    @Override
    public List<LicenseUsageDto> getLicenseUsage(Date beginDate) {
        // exportLicenseUsageSum reaches this path with a null date.
        return measurementDao.getLicenseUsage(TimeUtils.toLocalDate(beginDate));
    }

    @Override
    public LicenseUsageStat getLicenseUsageStat(Date beginDate, String requestedAddress) {
        return buildLicenseUsageExporter(beginDate, requestedAddress).stat();
    }

    @Override
    public byte[] exportLicenseUsageStat(Date beginDate, String requestedAddress) {
        return buildLicenseUsageExporter(beginDate, requestedAddress).export();
    }

    /**
     * Each stat or export call reads usage and peers from the DAO again; the exporter also gets
     * this node's UUID and the requested address.
     */
    private LicenseUsageExporter buildLicenseUsageExporter(Date beginDate, String requestedAddress) {
        List<LicenseUsageDto> list = getLicenseUsage(beginDate);
        List<LicensePeerDto> peerList = measurementDao.getAllLicensePeers();
        return new LicenseUsageExporter(list, peerList, nfoUUID, requestedAddress);
    }

    @Override
    public List<LicenseUsageSum> getLicenseUsageSum(Date beginDate) {
        return measurementDao.getLicenseUsageSum(TimeUtils.toLocalDate(beginDate));
    }

    @Override
    public byte[] exportLicenseUsageSum() {
        // Exports the summary from a null begin date; the rows are written as Date, Blocks and
        // SNMP Blocks, like the flow measurement export.
        List<LicenseUsageSum> list = getLicenseUsageSum(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CSVPrinter writer = new CSVPrinter(
                new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {

            writer.printRecord(
                    "Date", "Blocks", "SNMP Blocks"
            );
            for (LicenseUsageSum lu : list) {
                writer.printRecord(
                        lu.getDate().toString(),
                        String.valueOf(lu.getBlocks()),
                        String.valueOf(lu.getSnmpBlocks())
                );
            }
        } catch (IOException e) {
            throw new NfiException("License usage summary export failed: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public LicenseViolations getLicenseUsageViolations(long maxBlocks, long maxSnmpBlocks, int violationsIntervalInDays) {
        // E.g. an interval of 30 days checks usage from today minus 30 days onward.
        LocalDate begin = today().minusDays(violationsIntervalInDays);
        return measurementDao.getLicenseUsageViolations(begin, maxBlocks, maxSnmpBlocks);
    }

    @Override
    public LicenseManager getLicenseManager() {
        // The stored token is never returned; a mask string signals only that a token exists. The
        // hash and URL are returned as stored.
        LicenseManager licManager = new LicenseManager();
        licManager.setNfoUuid(nfoUUID);
        licManager.setLicenseManagerRole(measurementDao.isLicenseManagerRole());
        licManager.setPeerRole(measurementDao.isLicenseMangerPeer());
        if (StringUtils.isNotEmpty(measurementDao.getLicenseManagerToken())) {
            licManager.setToken("**********");
        }
        licManager.setTokenHash(measurementDao.getLicenseManagerTokenHash());
        licManager.setUrl(measurementDao.getLicenseManagerUrl());
        return licManager;
    }

    @Override
    public LicenseManager saveLicenseManager(LicenseManager licManager) {
        // The submitted token is tri-state: empty clears the stored token and hash; the mask
        // string keeps the stored token; any other value is a new token. A new token is hashed,
        // and that hash is the key used to encrypt the token before both are saved. The returned
        // copy carries the mask, never the plain token.
        LicenseManager lmRes = licManager.copy();
        measurementDao.setLicenseManagerRole(licManager.isLicenseManagerRole());
        measurementDao.setLicenseeMangerPeer(licManager.isPeerRole());
        if (StringUtils.isEmpty(licManager.getToken())) {
            measurementDao.saveLicenseManagerTokenHash(null);
            measurementDao.saveLicenseManagerToken(null);
            lmRes.setToken(null);
            lmRes.setTokenHash(null);
        } else if (!"**********".equals(licManager.getToken())) {
            String hash = CryptoUtils.hash(licManager.getToken());
            String token = new PasswordEncryptor(hash).encrypt(licManager.getToken());
            measurementDao.saveLicenseManagerTokenHash(hash);
            measurementDao.saveLicenseManagerToken(token);
            lmRes.setToken("**********");
            lmRes.setTokenHash(hash);
        } else {
            lmRes.setTokenHash(measurementDao.getLicenseManagerTokenHash());
        }

        // Trims the URL, and a blank URL becomes null before it is saved.
        lmRes.setUrl(StringUtils.trimToNull(licManager.getUrl()));
        measurementDao.saveLicenseManagerUrl(lmRes.getUrl());

        // A node outside the license manager role needs the plain token: it decrypts the stored
        // one when the mask was submitted, otherwise it uses the submitted value. With a token, it
        // refreshes the license in the background and, as a peer, also sends its usage. Both
        // clients use the newly saved URL.
        if (!licManager.isLicenseManagerRole()) {
            String token = "**********".equals(licManager.getToken()) ?
                    getLicenseManagerAccessToken(lmRes.getTokenHash()) :
                    licManager.getToken();
            if (StringUtils.isNotEmpty(token)) {
                final LicenseManager finalLmRes = lmRes;
                final String finalToken = token;
                taskManager.execute(() ->
                        updateLicense(buildLicenseManagerClient(finalLmRes.getUrl(), finalToken)));
                if (licManager.isPeerRole()) {
                    sendLicUsageToLM(
                            true,
                            buildLicenseManagerClient(finalLmRes.getUrl(), finalToken)
                    );
                }
            }
        } else if (licManager.isPeerRole()) {
            saveSelfLicenseUsage();
        } else {
            // A license manager that is not a peer removes the usage rows stored under its own
            // UUID.
            measurementDao.deleteLicenseUsage(nfoUUID);
        }

        appLogService.sendRefresh("lic.manager.href");
        // The control log records the hash, not the token.
        appLogService.saveCtrlLog(LogLevel.INFO, "lic.manager.config.update",
                lmRes.isLicenseManagerRole(), lmRes.isPeerRole(), lmRes.getTokenHash(), lmRes.getUrl());
        lmRes.setNfoUuid(nfoUUID);
        return lmRes;
    }

    @Override
    public List<CertificateInfo> importTrustedCertificates(InputStream certInput)
            throws GeneralSecurityException, IOException {
        // Delegates to the inherited import with this service's success message key.
        return importTrustedCertificates(certInput, "lic.manager.cert.import.success");
    }

    private String getLicenseManagerAccessToken() {
        String hash = measurementDao.getLicenseManagerTokenHash();
        return getLicenseManagerAccessToken(hash);
    }

    /**
     * Decryption needs both the hash, used as the key, and the encrypted token; either one missing
     * yields null.
     */
    private String getLicenseManagerAccessToken(String hash) {
        if (StringUtils.isEmpty(hash)) return null;
        String token = measurementDao.getLicenseManagerToken();
        if (StringUtils.isEmpty(token)) return null;
        return new PasswordEncryptor(hash).decrypt(token);
    }

    private static int getRecordsNumPos(List<StatisticsItem<Long>> stat) {
        int i = 0;
        for (StatisticsItem<Long> item : stat) {
            // Matches the description case-insensitively; if no item matches, the exception leaves
            // updateTimeUnit without changing the baseline.
            if ("processed records total".equalsIgnoreCase(item.getDescription())) return i;
            i ++;
        }
        throw new StatisticsException("'Processed records total' position not found");
    }

    /**
     *
     * @param interval (in nanos)
     * @param records
     * @return number of flow units
     */
    private static long getUnit(long interval, long records) {
        // Records per millisecond, rounded up; the 1.0 factor forces floating-point division. E.g.
        // 90,001 records over 90,000 ms → 1.00001 → 2, and 0 records → 0.
        return (long)Math.ceil(records / (interval / (1.0 * NANOS_PER_MILLIS)));
    }

    /**
     * The server stops, cancel flow unit update task execution
     */
    @Override
    public synchronized void onServerStop() {
        // Cancelling before refresh stops the task from taking another sample against the baseline
        // being cleared.
        taskManager.cancel(timeFlowMeasurementTask);
        refresh();
    }

    /**
     * The server starts, schedule flow unit update task pooling
     */
    @Override
    public synchronized void onServerStart() {
        // Refresh and scheduling happen only when cancel returns true; on false the method leaves
        // everything as it is.
        if (!taskManager.cancel(timeFlowMeasurementTask)) {
            return;
        }
        refresh();
        // Clears the task's failure count before it is scheduled again.
        timeFlowMeasurementTask.resetFailures();
        taskManager.scheduleAtFixedRate(timeFlowMeasurementTask, INTERVAL);
    }

    @Override
    public void onServerFound() {
        // Finding the server is handled exactly like a server start.
        onServerStart();
    }

    @Override
    public void onServerNotFound() {
    }

    @Override
    public void updateLicenseFromLicenseManager() {
        updateLicense(buildLicenseManagerClient());
    }

    private void updateLicense(LicenseManagerClient client) {
        if (client == null) return;
        try {
            License lic;
            // If the local license cannot be read, the client's uploadLicenseFile is called at
            // once and the comparison is skipped.
            try {
                lic = LicenseService.getInstance().getLicense();
            } catch (Exception e) {
                log.error("Invalid license, request a new one: " + e);
                client.uploadLicenseFile();
                return;
            }
            LicenseElement licElm = client.getLicense();
            if (licElm == null) {
                appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.no.license");
                return;
            }
            // Uploads only when the manager's license has more days left than the local one, e.g.
            // 200 against 30.
            if (licElm.getDaysToExpiration() > lic.getDaysToExpiration()) {
                log.debug("License manger license days to expiration: " + licElm.getDaysToExpiration() +
                    ". My license: " + lic.getDaysToExpiration());
                client.uploadLicenseFile();
            }
        } catch (Exception e) {
            log.error("Update license failed", e);
        }
    }

    private LicenseManagerClient buildLicenseManagerClient() {
        // Returns null when no URL is stored or no token can be decrypted.
        String url = measurementDao.getLicenseManagerUrl();
        if (StringUtils.isEmpty(url)) return null;
        String token = getLicenseManagerAccessToken();
        if (StringUtils.isEmpty(token)) return null;
        return buildLicenseManagerClient(url, token);
    }

    private LicenseManagerClient buildLicenseManagerClient(String url, String token) {
        try {
            URI nfoUri = URI.create(url.startsWith("https://")?
                    url :
                    "https://" + url);
            // The client authenticates with the fixed name and the plain token, and uses the
            // truststore configuration inherited from the base class.
            ClientConfig config = new ClientConfig(nfoUri, "license_manager", token, null, this.truststoreConfig, false);
            return new LicenseManagerClient(config, appLogService);
        } catch (Exception e) {
           // Any failure, including a malformed URL rejected by URI.create, is logged to both logs
           // and turned into null, which the callers treat as no client.
           log.error("License manager client build failed", e);
            appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.client.bld.failed", e);
            return null;
        }
    }
}
