/*
 * Sets up Kafka log outputs on top of the multi-client output service base class. findOutputs
 * gathers the stored log servers of both Kafka types, and configureClients runs the inherited
 * configure on each enabled one. A failure while configuring one output is logged and saved as a
 * control-log error, and the loop goes on, so the returned set holds only the outputs that were
 * configured. setProperties maps each stored property onto the Kafka client configurator.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.KafkaProperty;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.kafka.KafkaClientConfigurator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.KafkaException;

public class KafkaOutputService extends MultiClientOutputService<KafkaClientConfigurator> {

	public KafkaOutputService() {
		super(null, "Kafka");
	}
	
	@Override
	protected Set<LogServerDto> configureClients(List<LogServerDto> outputs) {
		Set<LogServerDto> keys = new HashSet<>();
		for (LogServerDto out : outputs) {
			// A non-Kafka entry aborts the whole loop, so the outputs after it are not configured.
			if (!LogServerType.isKafka(out.getServerType())) {
				throw new IllegalArgumentException("Kafka invalid output type: " + out.getServerType());
			}
			if (out.isEnabled()) {
				try {
					keys.add(configure(out));
				} catch (KafkaException e) {
					// Kafka failures are logged without a stack trace, unlike other throwables
					// below.
					log.warn(out.getName() + " kafka init failed");
					appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.start.failed", out.getName(), e.getMessage());
				} catch (Throwable t) {
					log.warn(out.getName() + " init failed", t);
					appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.start.failed", out.getName(), t);
				}
			}
		}
		return keys;
	}

	@Override
	protected void setProperties(KafkaClientConfigurator conf, LogServerDto out) {
		// JSON mode is set only for KAFKA_JSON, so KAFKA_SYSLOG outputs get false.
		conf.setJson(out.getServerType() == LogServerType.KAFKA_JSON.getId());
		
		for (LogServerProperty p : out.getProperties()) {
			KafkaProperty prop = KafkaProperty.getById(p.getId());
			switch (prop) {
				case TOPIC_ID:
					conf.setTopicId(p.getValue());
					break;
				case RECORD_KEY:
					conf.setRecordKey(p.getValue());
					break;
				case PROPERTIES:
					conf.setKafkaPropertiesFile(p.getValue());
					break;
				case OUT_THREADS:
					// Integer.parseInt throws NumberFormatException on a non-numeric value.
					conf.setOutThreads(Integer.parseInt(p.getValue()));
					break;
				case OUT_INTERVAL:
					// The stored interval is in seconds, so "5" becomes 5000 milliseconds.
					conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
					break;
			}
		}
	}
	
	
	@Override
	protected List<LogServerDto> findOutputs() {
		List<LogServerDto> outputs = new ArrayList<>();
		outputs.addAll(configDao.getLogServersByType(LogServerType.KAFKA_SYSLOG.getId()));
		outputs.addAll(configDao.getLogServersByType(LogServerType.KAFKA_JSON.getId()));
		return outputs;
	}

	@Override
	protected OutputBootstrapper<KafkaClientConfigurator> newBootstrapper(LogServerDto out) {
		// Each output gets its own configurator, named by getOutputName.
		return new OutputBootstrapper<KafkaClientConfigurator>(getOutputName(out), new KafkaClientConfigurator(outputLogService));
	}

}
