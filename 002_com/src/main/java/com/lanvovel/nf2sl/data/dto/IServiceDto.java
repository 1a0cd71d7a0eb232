package com.lanvovel.nf2sl.data.dto;

import java.util.List;

/**
 * Persistent owner of watch lists and custom parameters: a service or a module.
 */
public interface IServiceDto {

    List<WatchListDto> getWatchLists();

    void setWatchLists(List<WatchListDto> watchLists);

    List<CustomParameterDto> getCustomParams();

    void setCustomParams(List<CustomParameterDto> customParams);
}
