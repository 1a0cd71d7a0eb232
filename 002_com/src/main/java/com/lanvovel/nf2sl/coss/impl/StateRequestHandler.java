/*
 * Handles state persistence requests. The record's TLVs are collected by type id into sequence
 * number, module id, OID, action, payload, context index and permissions. The action is then
 * checked and passed to the IModuleStateScheduler, and a record holding the sequence number and a
 * return code is sent back. The return code only reports validation and dispatch: 0 after a
 * scheduler call, 22 for missing fields or any other exception, and 16 when the scheduler rejects
 * the task. The scheduler's own results are not read here.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.IPceRequestHandler;
import com.lanvovel.nf2sl.coss.StateAction;
import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.scheduling.IModuleStateScheduler;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * This handler process state persistence requests from PCE and returns the response.
 *
 */
public class StateRequestHandler implements IPceRequestHandler {

	private static final Log log = LogFactory.getLog(StateRequestHandler.class);

	private IModuleStateScheduler stateScheduler;

	public StateRequestHandler() {
	}

	@Required
	public void setStateScheduler(IModuleStateScheduler stateScheduler) {
		this.stateScheduler = stateScheduler;
	}

	@Override
	public void initialize(ICossConnection cossConnection, InetAddress sourceAddress) {
		// ignore
	}

	@Override
	public boolean needLock() {
		// PceConnection takes the connection context lock only for handlers that return true, so
		// state requests never take it on their own.
		return false;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataRecord processRequest(DataRecord record) throws Exception {

		Integer seqNum = null;
		Integer moduleId = null;
		byte[] oid = null;
		StateAction action = null;
		byte[] payload = null;
		Integer index = null;
		Byte perm = null;

		// When a type id appears twice, the later TLV overwrites the earlier value. The getters
		// cast without checking, so a TLV of another class throws ClassCastException. That
		// exception leaves processRequest uncaught, because this loop is outside the try below.
		for (TlvObject<?> tlv : (List<TlvObject<?>>) (List) record.getValue()) {

			switch (tlv.getTypeId()) {
				case 370: // sequence number
					seqNum = getIntegerTlvValue(tlv);
					break;
				case 371: // module id
					moduleId = getIntegerTlvValue(tlv);
					break;
				case 372: // OID
					oid = getByteArrayTlvValue(tlv);
					break;
				case 373: // action
					action = StateAction.getById(getIntegerTlvValue(tlv));
					break;
				case 374: // payload
					payload = getByteArrayTlvValue(tlv);
					break;
				case 376: // action context
					index = getIntegerTlvValue(tlv);
					break;
				case 377: // permissions
					perm = getByteTlvValue(tlv);
					break;
				default:
					log.warn("Unexpected state persistence TLV type: " + tlv.getTypeId());
			}
		}

		// The response uses record type 12 + 1 and is always returned, even when the request is
		// incomplete.
		DataRecord rec = new DataRecord(12 + 1);

		// Due to nothing can be done without sequence number, just send response without it
		if (seqNum == null) {
			log.warn("State persistence SEQ_NUM is not provided");
			rec.setValue(Arrays.asList(new Int32TlvObject(375, Integer.valueOf(22))));
		} else {
			int returnCode;

			try {
				// Only exceptions raised during validation and dispatch become return codes here.
				// A rejected scheduler task gives 16, and any other exception gives 22.
				returnCode = processStateAction(seqNum, moduleId, oid, action, payload, perm, index);
			} catch (RejectedExecutionException e) {
				// Task rejected by the scheduler: report a temporary error
				log.warn("Task rejected: " + action + ' ' + moduleId);
				returnCode = 16;
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				returnCode = 22;
			}

			// 370 is the sequence number, 375 the return code
			rec.setValue(Arrays.asList(new Int32TlvObject(370, seqNum),
					new Int32TlvObject(375, Integer.valueOf(returnCode))));
		}

		return rec;
	}

	@Override
	public void afterResponse() throws Exception {
		// ignore
	}

	/**
	 * Validate state request parameters and process state persistence action, e.g. store, get or
	 * delete state.
	 *
	 * @return result code as expected in SP return code
	 */
	private int processStateAction(Integer seqNum, Integer moduleId, byte[] oid, StateAction action, byte[] payload,
		Byte perm, Integer index) {

		if (action == null) {
			log.warn("State persistence action is not provided");
			return 22;
		}

		// Action and module id are needed by every action, so they are checked before the switch.
		// The per-action checks below then add the OID, payload or context that each action needs.
		if (moduleId == null) {
			log.warn("State persistence module_id is not provided");
			return 22;
		}

		// Take the context from the OID when the context is missing and the OID is INT32 sized
		if (action == StateAction.FIND_NEXT && index == null && oid != null && oid.length == TlvType.INT32.getLength())
			index = ByteUtils.byteArrayToInt(oid);

		if (log.isDebugEnabled())
			log.debug(String.format("%s: moduleId=%s, ctx=%s, oid=%s", action, moduleId, index, Arrays.toString(oid)));

		if (log.isTraceEnabled() && payload != null)
			log.trace("payload=" + Arrays.toString(payload));

		switch (action) {
			case GET:

				if (oid == null) {
					log.warn("SP_GET: State persistence OID is not provided");
					return 22;
				}

				stateScheduler.getState(seqNum, moduleId, oid);
				break;
			case FIND_FIRST:
				// FIND_FIRST is a findNext call that starts from context 0.
				stateScheduler.findNext(seqNum, moduleId, 0);
				break;
			case FIND_NEXT:

				if (index == null) {
					log.warn("SP_FIND_NEXT: State persistence action context is not provided");
					return 22;
				}

				stateScheduler.findNext(seqNum, moduleId, index);
				break;
			case LAST:
				stateScheduler.findLast(seqNum, moduleId);
				break;
			case POST:

				if (oid == null) {
					log.warn("SP_POST: State persistence OID is not provided");
					return 22;
				}

				if (payload == null) {
					log.warn("SP_POST: State persistence payload is not provided");
					return 22;
				}

				// The permissions byte is null when TLV 377 was absent, and it is passed on
				// unchanged.
				stateScheduler.putState(seqNum, new ModuleStateDto(moduleId, oid, payload, perm));
				break;
			case POST_UNIQUE:

				if (oid == null) {
					log.warn("SP_POST_UNIQUE: State persistence OID is not provided");
					return 22;
				}

				if (payload == null) {
					log.warn("SP_POST_UNIQUE: State persistence payload is not provided");
					return 22;
				}

				stateScheduler.putStateUnique(seqNum, new ModuleStateDto(moduleId, oid, payload, perm));
				break;
			case DELETE:

				if (oid == null) {
					log.warn("SP_DELETE: State persistence OID is not provided");
					return 22;
				}

				stateScheduler.deleteState(seqNum, moduleId, oid);
				break;
			default:
				log.warn("Unexpected state persistence action: " + action);
				return 22;
		}

		// 0 is returned once the scheduler call returns without an exception. The scheduler's own
		// outcome is not read here.
		return 0;
	}

	private Integer getIntegerTlvValue(TlvObject<?> tlv) {
		return (Integer) tlv.getValue();
	}

	private byte[] getByteArrayTlvValue(TlvObject<?> tlv) {
		return ((ByteArrayTlvObject) tlv).getValue();
	}

	private Byte getByteTlvValue(TlvObject<?> tlv) {
		return (Byte) tlv.getValue();
	}
}
