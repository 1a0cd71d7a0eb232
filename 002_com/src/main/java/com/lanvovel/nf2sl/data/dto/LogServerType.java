/*
 * Lists the kinds of output, each with a numeric id, a display label, a Kind and a lookup from
 * property id to property definition. The static helpers take a stored id, resolve it with getById
 * and then classify it by its Kind. An unknown id makes every check false instead of throwing.
 * Kafka, Azure Blob and Preview each come as a syslog and a JSON variant that share the same
 * property definitions, and isKafka, isAzureBlob and isPreview accept either id of the pair.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.function.IntFunction;

/**
 * Kind of output. Server outputs are sent to the flow engine as they are; the others are served
 * by this application, which takes the engine's syslog or JSON stream (per the output's format)
 * on an internal address.
 */
public enum LogServerType {
    NONE(0, "None", Kind.NONE, null),
    SYSLOG(1, "Syslog", Kind.SERVER_SYSLOG, null),
    JSON(2, "JSON", Kind.SERVER_JSON, null),
    REPEATER(3, "NF Repeater", Kind.SERVER, null),
    HEC(4, "Splunk HEC", Kind.SERVER, SplunkHecProperty.values()),
    CLICKHOUSE(5, "ClickHouse", Kind.SERVER, null),
    AWS_S3(6, "AWS S3", Kind.SERVER, AwsS3Property.values()),
    DISK(7, "Disk", Kind.SERVER, DiskOutputProperty.values()),
    LB_PEER(8, "NFO Central Peer", Kind.SERVER, null),
    KAFKA_SYSLOG(9, "Kafka Syslog", Kind.SYSLOG, KafkaProperty.values()),
    KAFKA_JSON(10, "Kafka JSON", Kind.JSON, KafkaProperty.values()),
    SIGNALFX(11, "Splunk Observability", Kind.JSON, SignalFxProperty.values()),
    OPEN_TELEMETRY(12, "OpenTelemetry", Kind.JSON, OTelProperty.values()),
    OPEN_SEARCH(13, "OpenSearch", Kind.JSON, OpenSearchProperty.values()),
    AZURE_MONITOR_LOGS(14, "Azure Monitor Logs", Kind.JSON, AzureMonitorLogsProperty.values()),
    AZURE_BLOB_SYSLOG(15, "Azure Blob Storage Syslog", Kind.SYSLOG, AzureBlobProperty.values()),
    AZURE_BLOB_JSON(16, "Azure Blob Storage JSON", Kind.JSON, AzureBlobProperty.values()),
    AZURE_MONITOR_INGESTION(17, "Azure Monitor Logs Ingestion", Kind.JSON,
            AzureMonitorIngestionProperties.values()),
    PREVIEW_SYSLOG(18, "Preview Syslog", Kind.SYSLOG, PreviewProperty.values()),
    PREVIEW_JSON(19, "Preview JSON", Kind.JSON, PreviewProperty.values());

    /**
     * SERVER_SYSLOG and SERVER_JSON count both as server outputs and as syslog or JSON outputs.
     * Plain SERVER is neither syslog nor JSON, and NONE belongs to no group.
     */
    private enum Kind {
        NONE, SERVER, SERVER_SYSLOG, SERVER_JSON, SYSLOG, JSON
    }

    private final int id;
    private final String label;
    private final Kind kind;
    private final IntFunction<ILogServerPropertyDef> propDefGetter;

    LogServerType(int id, String label, Kind kind, ILogServerPropertyDef[] propDefs) {
        this.id = id;
        this.label = label;
        this.kind = kind;
        // Types with no definitions, such as SYSLOG, get an empty array, so propDefGetter is never
        // null and every id lookup on them falls to the unknown case.
        this.propDefGetter = ILogServerPropertyDef.getter(
                propDefs != null ? propDefs : new ILogServerPropertyDef[0]);
    }

    public int getId() {
        return id;
    }

    /**
     * Definition of a property id of this type; the function gives null for an unknown id.
     */
    public IntFunction<ILogServerPropertyDef> getPropDefGetter() {
        return propDefGetter;
    }

    public boolean isServerOutput() {
        return kind == Kind.SERVER || kind == Kind.SERVER_SYSLOG || kind == Kind.SERVER_JSON;
    }

    /**
     * Null for an unknown id.
     */
    public static LogServerType getById(int id) {
        // Linear scan over the constants: 13 gives OPEN_SEARCH, while 20 or a negative id finds no
        // match.
        for (LogServerType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    public static boolean isServerOutput(int id) {
        LogServerType t = getById(id);
        // An unknown id counts as not a server output.
        return t != null && t.isServerOutput();
    }

    public static boolean isSyslogOutput(int id) {
        LogServerType t = getById(id);
        // SYSLOG (SERVER_SYSLOG) and KAFKA_SYSLOG give true; REPEATER (SERVER) and KAFKA_JSON give
        // false.
        return t != null && (t.kind == Kind.SYSLOG || t.kind == Kind.SERVER_SYSLOG);
    }

    public static boolean isJsonOutput(int id) {
        LogServerType t = getById(id);
        return t != null && (t.kind == Kind.JSON || t.kind == Kind.SERVER_JSON);
    }

    public static boolean isKafka(int id) {
        // Compares ids directly without getById, so any id other than 9 or 10 gives false.
        return id == KAFKA_SYSLOG.id || id == KAFKA_JSON.id;
    }

    public static boolean isAzureBlob(int id) {
        return id == AZURE_BLOB_SYSLOG.id || id == AZURE_BLOB_JSON.id;
    }

    public static boolean isPreview(int id) {
        return id == PREVIEW_SYSLOG.id || id == PREVIEW_JSON.id;
    }

    @Override
    public String toString() {
        return label;
    }
}
