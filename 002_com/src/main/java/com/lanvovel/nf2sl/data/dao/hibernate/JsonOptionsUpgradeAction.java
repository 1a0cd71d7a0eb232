/*
 * Derives JSON format flags from the stored Syslog header flags during a database upgrade. update
 * reads all configuration records through the DAO bean and decodes the hex value of record 15 into
 * bytes. It maps those bytes onto JSON flags using a scratch Configuration, then saves the result
 * as a hex string under record 56. If record 15 is missing or cannot be decoded, nothing is
 * written.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.ConfigurationRecordDto;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Prepare value of JSON format flags by parsing Syslog options
 */
public class JsonOptionsUpgradeAction implements IDataBaseUpdateAction {
	
    private final Log log = LogFactory.getLog(getClass());

    @Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
        IConfigurationDao dao = appContext.getBean(IConfigurationDao.class);
        List<ConfigurationRecordDto> records = dao.getConfiguration();

        // A null result means there is no usable source value, so the upgrade is skipped and
        // existing rows are left untouched.
        final byte[] syslogFormat = getSyslogFormat(records);
        if (syslogFormat == null) {
            return;
        }

        // Long.toHexString drops leading zeros; for example, flags 0x1F are stored as "1f".
        final String jsonFormat = Long.toHexString(toJsonFormat(syslogFormat));
        log.info("Save JSON options: " + jsonFormat);

        //save JSON format flags
        session.saveOrUpdate(new ConfigurationRecordDto(56, jsonFormat));
        session.flush();
	}

    private byte[] getSyslogFormat(List<ConfigurationRecordDto> records) {
        //return syslog options
        for (ConfigurationRecordDto r : records) {
            // Only the first record with id 15 is used, and a decode failure stops the search
            // rather than trying later matches.
            if (r.getId() == 15) {
                try {
                    log.info("Converting Syslog options " + r.getValue() + " to JSON");
                    return ByteUtils.stringToByteArray(r.getValue());
                } catch (DecoderException e) {
                    log.error("Syslog options parse failed", e);
                    break;
                }
            }
        }
        log.warn("Syslog options not configured");
        return null;
    }

    private static long toJsonFormat(byte[] syslogFormat) {
        // The Configuration is only a translator between the Syslog and JSON bit layouts and is
        // never persisted.
        final Configuration config = new Configuration();
        config.setSyslogHdrFormatFlags(syslogFormat);

        // The original-flow NFO timestamp is always enabled and the exporter timestamp always
        // disabled, whatever the Syslog flags say; the other fields copy their matching header
        // flags.
        config.setAddJsonOriginalFlowNfoTimestamp(true);
        config.setAddJsonOriginalFlowNfoHostName(config.isAddNfcHostNameToHeader());
        config.setAddJsonOriginalFlowNfoId(config.isAddNfcIdToHeader());
        config.setAddJsonOriginalFlowExpTimestamp(false);
        config.setAddJsonOriginalFlowExpId(config.isAddExporterSrcIdToMsg());

        // Each Cron field copies its corresponding Cron header flag.
        config.setAddJsonCronNfoTimestamp(config.isAddNfcTimestampToHeaderCron());
        config.setAddJsonCronNfoHostName(config.isAddNfcHostNameToHeaderCron());
        config.setAddJsonCronNfoId(config.isAddNfcIdToHeaderCron());

        return config.getJsonFormatFlags();
    }

}
