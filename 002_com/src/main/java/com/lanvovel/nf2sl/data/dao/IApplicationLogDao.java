package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;

import java.util.Date;
import java.util.List;

public interface IApplicationLogDao {

    ApplicationLogDto getApplicationLog(long appLogId);

    List<ApplicationLogDto> getAllApplicationLogs();

    List<ApplicationLogDto> searchLogs(Boolean readFlag, Date afterDate, Date beforeDate);

    List<ApplicationLogDto> getUnreadApplicationLogs();

    void saveApplicationLog(ApplicationLogDto log);

    void readApplicationLog(long appLogId, boolean read);

    void readAllApplicationLogs(boolean read);

    /**
     * Date of the log at the given 1-based position, newest first; null past the last log.
     */
    Date getAppLogDate(int position);

    void deleteAppLogs(Date beforeDate);
}
