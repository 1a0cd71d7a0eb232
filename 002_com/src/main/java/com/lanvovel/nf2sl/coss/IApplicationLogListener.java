/*
 * Callback contract for receiving new application log entries, refresh notices and upload progress
 * for a named data set.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.service.entity.Refresh;
import com.lanvovel.nf2sl.web.entity.UploadState;

public interface IApplicationLogListener {

	void newApplicationLog(ApplicationLogDto log); 
	
	void refresh(Refresh refresh); 
	
	void dataSetUploadProgress(UploadState progress, String dataSetName);
}
