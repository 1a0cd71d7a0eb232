/*
 * Tracks upload sessions per thread and records each progress message of a session. A START call
 * gives the calling thread a new id from a global counter and an empty history list. Later calls
 * on that thread reuse the id and append to the list. FINISH clears the thread's id and drops its
 * history. getOldProgress returns copies of the histories still open.
 */
package com.lanvovel.nf2sl.web.util;

import com.lanvovel.nf2sl.web.entity.DataSetUploadProgress;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadProgressUtils {
	private final static Log log = LogFactory.getLog(UploadProgressUtils.class);
	
	/**
	 * Ids start at 1 and rise by one for each START on any thread. Example: two threads starting
	 * in turn get 1 and 2.
	 */
	private static final AtomicInteger globalSessionId = new AtomicInteger(1);
	/**
	 * The id is per thread, so START, the updates and FINISH for one upload must all run on the
	 * same thread.
	 */
	private static final ThreadLocal<Integer> sessionId = new ThreadLocal<Integer>();
	private static final Map<Integer, List<DataSetUploadProgress>> history = 
			new WeakHashMap<Integer, List<DataSetUploadProgress>>();
	
	private static Integer getSessionId(UploadState state) {
		Integer sId = sessionId.get();
		if (state == UploadState.START) {
			if (sId != null) {
				// A second START on the same thread discards the unfinished session's history.
				history.remove(sId);
			}
			
			sId = new Integer(globalSessionId.getAndIncrement());
			sessionId.set(sId);
			
			List<DataSetUploadProgress> h = new ArrayList<DataSetUploadProgress>(
					UploadState.values().length);
			history.put(sId, h);
			if (log.isTraceEnabled())
				log.trace("Upload session start: " + sId);
		} else if (state == UploadState.FINISH && sId != null) {
			sessionId.remove();
			history.remove(sId);
			if (log.isTraceEnabled()) {
				log.trace("Upload session finish: " + sId);
				log.trace("History messages: " + history.size());
			}
		}
		
		// Before any START this is null, so getProgress returns null. On FINISH the cleared id is
		// still returned, so the finish message is built but not stored.
		return sId; 
	}
	
	/**
	 * The class-level lock guards the shared map and its lists against getOldProgress.
	 */
	public synchronized static DataSetUploadProgress getProgress(
			UploadState state, String msg) {
		Integer sId = getSessionId(state);
		
		if (sId != null) {
			DataSetUploadProgress dsup = new DataSetUploadProgress(sId, state, msg);
			
			List<DataSetUploadProgress> h = history.get(sId);
			if (h != null) {
				h.add(dsup);
			}
			
			return dsup;
		}
		
		return null;
	}
	
	public synchronized static Map<Integer, List<DataSetUploadProgress>> getOldProgress() {
		// With no open sessions this returns null rather than an empty map.
		if (history.isEmpty())
			return null;

		Map<Integer, List<DataSetUploadProgress>> clone = 
				new HashMap<Integer, List<DataSetUploadProgress>>(history);
		
		for (Map.Entry<Integer, List<DataSetUploadProgress>> e : clone.entrySet()) {
			// Each list is copied so callers can iterate without seeing later additions.
			e.setValue(new ArrayList<DataSetUploadProgress>(e.getValue()));
		}
		
		return clone;
	}
}
