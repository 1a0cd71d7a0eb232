package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

/**
 * Watch lists of one owner (module or service), addressed by owner id and watch list id.
 */
public interface IWatchListDao {

    WatchListDto getWatchList(long ownerId, int watchListId);

    WatchListTemplate getWatchListTemplate(long ownerId, int watchListId);

    DataSetDto getAssignedDataSet(long ownerId, int watchListId);

    void updateWatchList(WatchListDto wl);

    void enableWatchList(long ownerId, int watchListId, boolean enabled);
}
