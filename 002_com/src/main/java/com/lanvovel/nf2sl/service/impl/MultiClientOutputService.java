/*
 * Keeps one output client per enabled log server of a single server type, and creates, restarts or
 * closes clients as the configured list changes. configure gathers the keys that survived through
 * configureClients and the per-server configure, closes every client whose key is gone, then
 * rebuilds sortedClients, the name-ordered view that getStatistics reads. start loads outputs from
 * configDao only while no client exists. Subclasses build clients in newBootstrapper, fill
 * settings in setProperties and may hook onStart and onClose. Methods that change both collections
 * are synchronized on the instance so the map and list change together.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.LogServerMapper;
import com.lanvovel.output.IClientConfigurator;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.OutputStat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class MultiClientOutputService<C extends IClientConfigurator> extends AbstractOutputService {
    /**
     * Every output handed to configure must carry this type's id, otherwise an
     * IllegalArgumentException aborts the whole call.
     */
    protected final LogServerType type;
    /**
     * Prefix for log messages and for the client names built in getOutputName.
     */
    protected final String name;
    /**
     * Keyed by the whole incoming DTO, so a later configure reuses a client only when the new DTO
     * equals the old key.
     */
    protected final Map<LogServerDto, OutputBootstrapper<C>> clients = new HashMap<>();
    /**
     * Same clients as the map, ordered case-insensitively by name; rebuilt at the end of each
     * configure and cleared by stop.
     */
    protected final List<OutputBootstrapper<C>> sortedClients = new ArrayList<>();

    protected MultiClientOutputService(LogServerType type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public synchronized IClientConfigurator getConfigurator(long logServerId) {
        // Linear scan by id because the map key is the whole DTO; null when no enabled server with
        // this id has a client.
        for (Map.Entry<LogServerDto, OutputBootstrapper<C>> entry : clients.entrySet()) {
            if (entry.getKey().getId() == logServerId) {
                return entry.getValue().getConfigurator();
            }
        }
        return null;
    }

    @Override
    public synchronized void configure(List<LogServerDto> outputs) {
        Set<LogServerDto> keys = configureClients(outputs);
        // No key survived (empty list, all disabled or all failed), so stop closes every client
        // and clears both collections.
        if (keys.isEmpty()) {
            stop();
        } else { //close all unused clients
            // onClose runs before close so a subclass still sees an open client; removeIf drops
            // the entry in the same pass.
            clients.entrySet().removeIf(e -> {
                if (keys.contains(e.getKey())) {
                    return false;
                }
                onClose(e.getKey(), e.getValue());
                e.getValue().close();
                return true;
            });
        }
        sortedClients.clear();
        clients.values().stream()
                .sorted((c1, c2) -> String.CASE_INSENSITIVE_ORDER.compare(c1.getName(), c2.getName()))
                .forEach(sortedClients::add);
    }

    protected Set<LogServerDto> configureClients(List<LogServerDto> outputs) {
        Set<LogServerDto> keys = new HashSet<>();
        for (LogServerDto out : outputs) {
            // The check comes before the try, so a mismatch propagates and leaves clients started
            // earlier in this loop running, with none closed.
            if (out.getServerType() != type.getId()) {
                throw new IllegalArgumentException(name + " invalid output type: " + out.getServerType());
            }
            // A disabled or failing server leaves its key out of the result, and configure then
            // closes any client it already had.
            if (out.isEnabled()) {
                try {
                    keys.add(configure(out));
                } catch (Throwable t) {
                    log.warn(out.getName() + " init failed", t);
                    appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.start.failed", out.getName(), t);
                }
            }
        }
        return keys;
    }

    protected LogServerDto configure(LogServerDto key) {
        // The mapped copy supplies settings and the new client, while the raw DTO stays the map
        // key.
        LogServerDto out = LogServerMapper.map(key);
        OutputBootstrapper<C> client = clients.get(key);
        if (client == null) {
            client = newBootstrapper(out);
            clients.put(key, client);
        } else {
            // The name is refreshed on reuse because the server's name may have changed.
            client.setName(getOutputName(key));
        }
        client.setPort(out.getPort());
        try {
            client.setAddress(InetAddress.getByName(out.getAddress()));
        } catch (UnknownHostException e) {
            log.warn(client.getName() + " invalid address: " + e);
            // An unresolvable address falls back to loopback so the client is still configured and
            // started.
            client.setAddress(InetAddress.getLoopbackAddress());
        }
        setProperties(client.getConfigurator(), out);
        // The client restarts only when its settings differ; onStart follows each restart.
        if (client.noChanges()) {
            log.debug(client.getName() + " output no changes");
        } else {
            client.start(udpServerPool);
            onStart(key, client);
        }
        return key;
    }

    protected void onStart(LogServerDto key, OutputBootstrapper<C> client) {
    }

    protected void onClose(LogServerDto key, OutputBootstrapper<C> client) {
    }

    protected abstract void setProperties(C configuration, LogServerDto out);

    @Override
    protected synchronized void start() {
        // Clients already exist, so start does not reload outputs from the database.
        if (!clients.isEmpty()) { //configured
            return;
        }
        try {
            List<LogServerDto> outputs = findOutputs();
            if (outputs.isEmpty()) {
                log.info(name + " no output configured");
                return;
            }

            // Outputs are decrypted before configure reads their settings.
            decryptOutput(outputs);
            configure(outputs);

        } catch (Exception e) {
            log.warn(name + " client start failed", e);
            appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.start.failed", name, e);
        }
    }

    protected List<LogServerDto> findOutputs() {
        return configDao.getLogServersByType(type.getId());
    }

    protected abstract OutputBootstrapper<C> newBootstrapper(LogServerDto out);

    @Override
    protected synchronized void stop() {
        // Clients close in parallel before both collections are emptied.
        clients.values().parallelStream().forEach(OutputBootstrapper::close);
        clients.clear();
        sortedClients.clear();
    }

    protected String getOutputName(LogServerDto out) {
        if (StringUtils.isEmpty(out.getName())) {
            //offset of the address from 127.16.0.0
            int id = InetAddressUtils.ip4StringToInt(out.getAddress()) - 2131755008;
            return name + " " + id;
        } else {
            // With name "Out", a server named "OUT-1" keeps its name, while one named "main"
            // becomes "Out (main)".
            return StringUtils.containsIgnoreCase(out.getName(), name)
                    ? out.getName()
                    : (name + " (" + out.getName() + ")");
        }
    }

    @Override
    public synchronized List<StatisticsItem<Long>> getStatistics() {
        if (sortedClients.isEmpty()) {
            // Null, not an empty list, when no client is configured.
            return null;
        } else {
            List<StatisticsItem<Long>> statItems = new ArrayList<>(sortedClients.size() * 5);
            for (OutputBootstrapper<C> c : sortedClients) {
                OutputStat stat = c.getConfigurator().getStat();
                if (stat != null) {
                    // An out value of -1 marks a client without output counters, which reports
                    // only processed and dropped.
                    if (stat.getOut() != -1) {
                        statItems.add(new StatisticsItem<>(c.getName() + " output generated", stat.getIn()));
                        // A non-negative data point count switches to accepted, sent and dropped
                        // data point lines in place of one sent line.
                        if (stat.getDataPoints() >= 0) {
                            statItems.add(new StatisticsItem<>(c.getName() + " output accepted", stat.getOut()));
                            statItems.add(new StatisticsItem<>(c.getName() + " output data points sent", stat.getDataPoints()));
                            statItems.add(new StatisticsItem<>(c.getName() + " output data points dropped", stat.getDroppedDataPoints()));
                        } else {
                            statItems.add(new StatisticsItem<>(c.getName() + " output sent", stat.getOut()));
                        }
                        statItems.add(new StatisticsItem<>(c.getName() + " output queue length", stat.getQueueSize()));
                        statItems.add(new StatisticsItem<>(c.getName() + " output queue size KB", stat.getQueueContentSizeKB()));
                    } else {
                        statItems.add(new StatisticsItem<>(c.getName() + " processed", stat.getIn()));
                    }
                    statItems.add(new StatisticsItem<>(c.getName() + " dropped", stat.getDropped()));
                }
            }
            // Also null when every client returned no stat.
            if (!statItems.isEmpty()) {
                return statItems;
            } else {
                return null;
            }
        }
    }
}
