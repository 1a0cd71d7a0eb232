/*
 * Declares one restore operation, run in a writable transaction that rolls back on any Throwable.
 */
package com.lanvovel.nf2sl.service;

import org.springframework.transaction.annotation.Transactional;

public interface INfoCentralRestorer {
	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	void restore();
}
