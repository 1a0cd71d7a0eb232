/*
 * Turns an error-messages record into application log entries. Each TLV is fed through the
 * EventState machine, which fills a PceMessageDto, and every return to CODE means a message is
 * finished, so it is saved and a new one is started. A success code instead moves the connection's
 * server state forward one step. No response record is ever produced.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.IPceRequestHandler;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.data.dto.PceMessageDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * COSS error messages handler
 *
 */
public class ErrorHandler implements IPceRequestHandler {

	private static final Log log = LogFactory.getLog(ErrorHandler.class);

	private IApplicationLogService appLogService;
	private IConnectionContext context;

	public ErrorHandler(IApplicationLogService appLogService) {

		if (appLogService == null)
			throw new IllegalArgumentException("ApplicationLogService can't be null");

		this.appLogService = appLogService;
	}

	@Override
	public void initialize(ICossConnection cossConnection, InetAddress sourceAddress) {
		// processRequest uses this context when a success code arrives, so initialize must run
		// first or that step fails on a null context.
		context = cossConnection.getConnectionContext();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataRecord processRequest(DataRecord record) throws Exception {

		EventState state = EventState.CODE;
		PceMessageDto msg = null;
		Date currentTime = new Date();

		for (TlvObject<?> tlv : (List<TlvObject<?>>) (List) record.getValue()) {

			if (msg == null) {
				msg = new PceMessageDto();
				msg.setDate(currentTime);
			}

			state = state.process(tlv, msg);

			// Process completed event message
			switch (state) {
				// Being back at CODE means code, severity and description were all read, or an
				// out-of-order TLV was turned into a warning message, so the message is complete.
				case CODE:
					appLogService.saveAppLog(msg);
					msg = null;
					break;
				case SUCCESS_CODE:
					// This is success in response for previous connection commands
					if (context.getServerState() == ServerState.WAIT_CONF_ACK) {
						context.setServerState(ServerState.WAIT_MODULES_ACK);
					} else if (context.getServerState() == ServerState.WAIT_MODULES_ACK) {
						context.setServerState(ServerState.SEND_WL);
					}
					break;
			}
		}

		// A message still pending when the TLVs run out is only logged and never saved, unless the
		// last TLV was a success code.
		if (msg != null && state != EventState.SUCCESS_CODE)
			log.warn("Unexpected end of error messages: " + msg.toString());

		return null;
	}

	@Override
	public void afterResponse() throws Exception {
		// ignore
	}
}
