/*
 * Runs at most one SignalFx output client, built from the stored log-server settings. configure
 * takes the first enabled output, applies its address, port and properties to the client's
 * configurator, loads converters from a required default file and an optional local file, then
 * starts the client on udpServerPool. If no output is enabled, it stops the client. start reads
 * and decrypts the outputs from configDao the first time, and stop closes and drops the client.
 * All of these methods lock on the instance.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.SignalFxProperty;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.util.LogServerMapper;
import com.lanvovel.output.IClientConfigurator;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.OutputStat;
import com.lanvovel.output.sf.SignalFxClientConfigurator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class SignalFxOutputService extends AbstractOutputService  {
	
	/**
	 * Both paths are relative, so they resolve against the process working directory.
	 */
	private final String defaultCvtFile = ".." + File.separatorChar + ".." + File.separatorChar + 
					"etc" + File.separatorChar + "signalfx.conf";
	private final String customCvtFile = ".." + File.separatorChar + ".." + File.separatorChar + 
			        "etc"+ File.separatorChar + "signalfx-local.conf";
	
	private OutputBootstrapper<SignalFxClientConfigurator> client;


	@Override
	public synchronized IClientConfigurator getConfigurator(long logServerId) {
		// logServerId is not used, because a single client serves every SignalFx output.
		return client != null ? client.getConfigurator() : null;
	}
	
	
	@Override
	//assume that outputs are not null, but may have all outputs disabled
	public synchronized void configure(List<LogServerDto> outputs) {
		for (LogServerDto out: outputs) {
			if (out.getServerType() != LogServerType.SIGNALFX.getId())
				throw new IllegalArgumentException("SignalFX invalid output type: " + out.getServerType());
			if (out.isEnabled()) {
				configure(out);
				return;
			}
		}
		
		stop();
	}

	
	private void configure(LogServerDto out) {
		out = LogServerMapper.map(out);
		// The client is kept between calls, so noChanges can compare the new settings with those
		// it already holds.
		if (client == null) 
			client = newSFBootstrapper();
		client.setPort(out.getPort());
		try {
			client.setAddress(InetAddress.getByName(out.getAddress()));
		} catch (UnknownHostException e) {
			log.warn("Invalid address: " + e);
			client.setAddress(InetAddress.getLoopbackAddress());
		}
		
		for (LogServerProperty p : out.getProperties()) {
			final SignalFxProperty sfProp = SignalFxProperty.getById(p.getId());
			// Interval and timeout values are in seconds and become milliseconds, so "30" gives
			// 30000. A bad number makes parseInt or parseLong throw out of configure.
			switch(sfProp) {
				case TOKEN: client.getConfigurator().setOrgToken(p.getValue()); break;
				case REALM: client.getConfigurator().setRealm(p.getValue()); break;
				case OUT_THREADS: 
						client.getConfigurator().setOutThreads(Integer.parseInt(p.getValue())); 
						break;
				case OUT_INTERVAL: 
						client.getConfigurator().setOutIntMillis(Long.parseLong(p.getValue()) * 1000); 
						break;
				case MAX_MSG_SIZE: 
						client.getConfigurator().setOutMsgSize(Integer.parseInt(p.getValue()));
						break;
				case SO_TIMEOUT: 
						client.getConfigurator().setTimeoutMillis(Integer.parseInt(p.getValue()) * 1000);
						break;
				case SOURCE: client.getConfigurator().setSource(p.getValue()); break;
				default:
			}
		}
		
		// Returning here skips the converter reload and the restart, so a running client keeps
		// going as it is.
		if (client.noChanges()) {
			log.debug("SignalFX output no changes");
			return;
		}
		
		// If the default file cannot be read, the error is saved to the control log and the
		// built-in converters are used instead.
		try (FileReader reader = new FileReader(defaultCvtFile)) {
			final int size = client.getConfigurator().setCustomConverters(reader);
			log.debug("Read default sl2sf converters: " + size);
		} catch (Exception e) {
			log.error(defaultCvtFile + " read failed", e);
			onCvtFileException(defaultCvtFile, e);
			final int size = client.getConfigurator().configureDefaultConverters();
			log.debug("Set internal sl2sf converters: " + size);
		}
		
		// Local converters are added on top of the defaults. A missing local file is normal, and
		// other read errors are reported without stopping startup.
		try (FileReader reader = new FileReader(customCvtFile)) {
			final int size = client.getConfigurator().addCustomConverters(reader);
			log.debug("Read user defined sl2sf converters: " + size);
		} catch (FileNotFoundException e) {
			log.debug(customCvtFile + " not found");
		} catch (Exception e) {
			log.error(customCvtFile + " file read failed", e);
			onCvtFileException(customCvtFile, e);
		}
		
		client.start(udpServerPool);
	}

	
	private void onCvtFileException(String fileName, Exception e) {
		appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.conf.failed", 
				LogServerType.SIGNALFX.toString(), fileName, e);
	}
	
	
	protected OutputBootstrapper<SignalFxClientConfigurator> newSFBootstrapper() {
		return new OutputBootstrapper<>(LogServerType.SIGNALFX.toString(), 
											new SignalFxClientConfigurator(outputLogService));
	}
	

	@Override
	protected synchronized void start() {
		if (client != null) 
			return;
		
		try {
			List<LogServerDto> outputs = configDao.getLogServersByType(LogServerType.SIGNALFX.getId());
			if (outputs.isEmpty()) { 
				log.info("No SignalFx output configured");
				return;
			}
			
			decryptOutput(outputs);
			 configure(outputs);
		} catch (Exception e) {
			log.warn("SignalFX client start failed", e);
			appLogService.saveCtrlLog(LogLevel.ERROR,
					"cfg.update.ctrlOutput.start.failed", LogServerType.SIGNALFX.toString(), e);
		}
	}
	
	
	@Override
	protected synchronized void stop() {
		if (client != null) {
			client.close();
			client = null;
		}
	}
	
	
	@Override
	public synchronized List<StatisticsItem<Long>> getStatistics() {
		if (client != null) {
			OutputStat stat = client.getConfigurator().getStat();
			if (stat != null)
				return Arrays.asList(
					new StatisticsItem<>("Splunk Observability total input syslogs", stat.getIn()),
					new StatisticsItem<>(client.getName() + " total accepted syslogs", stat.getOut()),
					new StatisticsItem<>(client.getName() + " total data points", stat.getDataPoints()),
					new StatisticsItem<>(client.getName() + " queue length", stat.getQueueSize()),
					new StatisticsItem<>(client.getName() + " queue size KB", stat.getQueueContentSizeKB())
					);
		}
		
		return null;
	}
	
	
}
