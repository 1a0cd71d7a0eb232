/*
 * Parses error messages as a repeating run of three TLVs: a numeric code, a severity, then a
 * string description. Each state checks the TLV it expects, stores its value in the PceMessageDto
 * and returns the next state. DESCRIPTION returns CODE, which tells the caller the message is
 * complete. For example, code 5, a severity and a text go CODE → SEVERITY → DESCRIPTION → CODE.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.SeverityTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.PceMessageDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Error parsing state machine
 *
 */
enum EventState {

	CODE {
		@Override
		public EventState process(TlvObject<?> tlv, PceMessageDto msg) {

			if (tlv.getValue() instanceof Number) {
				int codeValue = ((Number) tlv.getValue()).intValue();
				msg.setCode(codeValue);
				// Type 0 with value 0 is the success code
				return tlv.getTypeId() == 0 && codeValue == 0 ? SUCCESS_CODE : SEVERITY;
			}

			log.warn("Expected code, but actual is " + tlv.getTypeId());
			return processException(tlv, msg);
		}
	},

	SUCCESS_CODE {
		@Override
		public EventState process(TlvObject<?> tlv, PceMessageDto msg) {
			// After a success code, a severity TLV continues the message as if the code were an
			// ordinary one. Any other TLV is read as a new code for the same message object.
			return tlv instanceof SeverityTlvObject ? SEVERITY.process(tlv, msg) : CODE.process(tlv, msg);
		}
	},

	SEVERITY {
		@Override
		public EventState process(TlvObject<?> tlv, PceMessageDto msg) {

			if (tlv instanceof SeverityTlvObject) {
				msg.setLevel((LogLevel) tlv.getValue());
				return DESCRIPTION;
			} else {
				log.warn("Expected severity, but actual is " + tlv.getTypeId());
				return processException(tlv, msg);
			}
		}
	},

	DESCRIPTION {
		@Override
		public EventState process(TlvObject<?> tlv, PceMessageDto msg) {

			if (tlv instanceof StringTlvObject) {
				msg.setMessage(tlv.getValue().toString());
				return CODE;
			} else {
				log.warn("Expected description, but actual is " + tlv.getTypeId());
				return processException(tlv, msg);
			}
		}
	};

	private static final Log log = LogFactory.getLog(EventState.class);

	public abstract EventState process(TlvObject<?> tlv, PceMessageDto msg);

	/**
	 * Any TLV that arrives out of order replaces the message with code 0, level WARNING and a text
	 * rendering of that TLV. It returns CODE, so the caller saves it at once and drops what was
	 * collected so far.
	 */
	protected EventState processException(TlvObject<?> tlv, PceMessageDto msg) {

		msg.setCode(0);
		msg.setLevel(LogLevel.WARNING);
		String descr;

		try {
			descr = tlv.accept(TlvToString.getInstance(), null);
		} catch (Exception e) {
			log.warn("Unexpected exception", e);
			descr = tlv.getValue().toString();
		}

		msg.setMessage("COSS: unexpected message from the server: " + descr);
		return CODE;
	}
}
