/*
 * Turns stored log-server records of the two Azure Blob types into configured blob output clients.
 * findOutputs gathers the syslog and JSON blob records, and configureClients passes each enabled
 * one to configure. setProperties copies each record's properties onto the
 * AzureBlobClientConfigurator that newBootstrapper creates. Every blob name gets a
 * host-and-instance prefix from getBlobNamePrefix.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.AzureBlobProperty;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.azure.blob.AzureBlobClientConfigurator;
import com.lanvovel.output.azure.blob.BlobType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AzureBlobOutputService extends MultiClientOutputService<AzureBlobClientConfigurator>  {

	/**
	 * Bytes per mebibyte. MAX_BLOB_SIZE is stored in MB and scaled by this, so "10" becomes
	 * 10485760 bytes.
	 */
	private static final long MB = 1_048_576;

	public AzureBlobOutputService() {
		super(null, "Azure Blob Storage");
	}

	@Override
	protected Set<LogServerDto> configureClients(List<LogServerDto> outputs) {
		// Holds only the outputs whose setup returned; a record whose configure call throws is
		// left out.
		Set<LogServerDto> keys = new HashSet<>();

		for (LogServerDto out: outputs) {
			if (LogServerType.isAzureBlob(out.getServerType())) {
				if (out.isEnabled()) {
					try {
						keys.add(configure(out));
					} catch (Throwable t) {
						log.warn(out.getName() + " init failed", t);

						appLogService.saveCtrlLog(LogLevel.ERROR,
								"cfg.update.ctrlOutput.start.failed", out.getName(), t);
					}
				}
			} else {
				// A record of any other type aborts the whole pass, including outputs not yet
				// reached.
				throw new IllegalArgumentException("Azure Blob Storage invalid output type: "
						+ out.getServerType());
			}
		}

		return keys;
	}

	@Override
	protected void setProperties(AzureBlobClientConfigurator conf, LogServerDto out) {
		// Only the JSON blob type turns JSON mode on; the syslog type leaves it false.
		conf.setJson(out.getServerType() == LogServerType.AZURE_BLOB_JSON.getId());

		conf.setBlobNamePrefix(getBlobNamePrefix());

		for (LogServerProperty p: out.getProperties()) {
			AzureBlobProperty prop = AzureBlobProperty.getById(p.getId());

			switch (prop) {
				case STORAGE_ACCOUNT_NAME:
					conf.setStorageAccountName(p.getValue());
					break;
				case KEY:
					conf.setKey(p.getValue());
					break;
				case CONTAINER_NAME:
					conf.setContainerName(p.getValue());
					break;
				case BLOB_NAME:
					conf.setBlobNameSuffix(p.getValue());
					break;
				case BLOCK_PUT_INTERVAL:
					// Converts seconds to milliseconds, so "30" gives 30000.
					conf.setBlockPutIntervalMillis(Long.parseLong(p.getValue())*1000);
					break;
				case GZIP:
					// A flag is on only for the exact string "1"; any other value, including null,
					// turns it off.
					conf.setGzip("1".equals(p.getValue()));
					break;
				case SINGLE_BLOCK:
					conf.setSingleBlock("1".equals(p.getValue()));
					break;
				case BLOB_TYPE:
					BlobType bt = BlobType.getById(Integer.parseInt(p.getValue()));
					conf.setBlobType(bt);
					break;
				case MAX_BLOB_SIZE:
					conf.setMaxBlobSize(Long.parseLong(p.getValue()) * MB);
					break;
				case OUT_THREADS:
					conf.setOutThreads(Integer.parseInt(p.getValue()));
					break;
				case OUT_INTERVAL:
					conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
					break;
			}
		}
	}

	@Override
	protected List<LogServerDto> findOutputs() {
		List<LogServerDto> outputs = new ArrayList<>();
		outputs.addAll(configDao.getLogServersByType(LogServerType.AZURE_BLOB_SYSLOG.getId()));
		outputs.addAll(configDao.getLogServersByType(LogServerType.AZURE_BLOB_JSON.getId()));
		return outputs;
	}

	@Override
	protected OutputBootstrapper<AzureBlobClientConfigurator> newBootstrapper(LogServerDto out) {
		return new OutputBootstrapper<>(getOutputName(out),
				new AzureBlobClientConfigurator(outputLogService));
	}

	/**
	 * Builds "host/instanceUUID/", or just "instanceUUID/" when no host name can be found.
	 */
	private String getBlobNamePrefix() {
		String name;

		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// When the resolver fails, the COMPUTERNAME environment variable is tried first, then
			// HOSTNAME.
			name = System.getenv("COMPUTERNAME");
			if (StringUtils.isEmpty(name)) {
				name = System.getenv("HOSTNAME");
			}
		}

		StringBuilder bld = new StringBuilder();

		if (StringUtils.isNotEmpty(name)) {
			bld.append(name).append('/');
		}

		bld.append(appLogService.getNfoUUID()).append('/');

		return bld.toString();
	}
}
