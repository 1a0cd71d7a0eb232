/*
 * Implements the watch-list validator contract by reporting fixed module and watch-list ids and
 * handing each data set to a shared ValidationUtils check.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class ClassIDUniquenessValidator implements IWatchListValidator {
  
  @Override
  public int getModuleId() {
    return 10964;
  }
  
  @Override
  public int getWatchListId() {
    return 2;
  }
  
  @Override
  public void validate(DataSetDto ds) throws WatchListException {
    // Any WatchListException thrown by the helper propagates unchanged to the caller.
    ValidationUtils.validateClassIDUniqueness(ds);
  }
  
}
