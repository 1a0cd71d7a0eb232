/*
 * Buffers application log entries added during a transaction. Once afterCommit runs, each entry
 * goes to IApplicationLogService.notifyApplicationLog in the order it was added.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;

/**
 * Sends application logs only after the transaction has been committed.
 *
 */
public class AppLogTransactionSynchronization extends TransactionSynchronizationAdapter {

  private final IApplicationLogService logService;

  private final List<ApplicationLogDto> appLogs = new ArrayList<ApplicationLogDto>(4);

  public AppLogTransactionSynchronization(IApplicationLogService logService) {
    this.logService = logService;
  }

  public void addLog(ApplicationLogDto log) {
    appLogs.add(log);
  }

  @Override
  public void afterCommit() {
    for (ApplicationLogDto l : appLogs) {
      logService.notifyApplicationLog(l);
    }
    // Clearing means a later afterCommit call sends nothing twice. On rollback Spring never calls
    // afterCommit, so the buffered logs are dropped unsent.
    appLogs.clear();
  }
}
