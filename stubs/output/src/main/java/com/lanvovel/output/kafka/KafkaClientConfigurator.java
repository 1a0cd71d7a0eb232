package com.lanvovel.output.kafka;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.StandInConfigurator;

/**
 * Stand-in for the output library's Kafka producer output (syslog or JSON records): it takes the
 * settings and counts what it receives (see {@link StandInConfigurator}).
 */
public class KafkaClientConfigurator extends StandInConfigurator {

    public KafkaClientConfigurator(ILogService logService) {
        super(logService, -1);
    }

    public void setJson(boolean json) {
        set("json", json);
    }

    public void setTopicId(String topicId) {
        set("topicId", topicId);
    }

    public void setRecordKey(String recordKey) {
        set("recordKey", recordKey);
    }

    public void setKafkaPropertiesFile(String kafkaPropertiesFile) {
        set("kafkaPropertiesFile", kafkaPropertiesFile);
    }
}
