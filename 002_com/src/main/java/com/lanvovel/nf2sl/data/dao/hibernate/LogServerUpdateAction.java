package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IConfigurationDao;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Reassigns address and port of non-server Syslog and JSON log servers
 */
public class LogServerUpdateAction implements IDataBaseUpdateAction {

	@Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
        IConfigurationDao dao = appContext.getBean(IConfigurationDao.class);
		List<LogServerDto> serverList = dao.getAllLogServers();

		//configure with default values in case of custom server, addresses start at 127.16.0.1
		int availableAddr = 2131755009;
		
		for (LogServerDto dto : serverList) {
			if (LogServerType.isServerOutput(dto.getServerType())) {
				continue;
			}
			session.remove(dto);

			//custom Syslog gets port 20047, custom JSON gets port 20048
			if (LogServerType.isSyslogOutput(dto.getServerType())) {
				dto.setPort(20047);
			} else if (LogServerType.isJsonOutput(dto.getServerType())) {
				dto.setPort(20048);
			} else {
				// An unknown type aborts the whole action, after earlier entries in the list were
				// already rewritten.
				throw new IllegalArgumentException("Unexpected log server type: " + dto.getServerType());
			}

			dto.setAddress(InetAddressUtils.ip4ToString(availableAddr++));
			session.save(dto);
		}
	}

}
