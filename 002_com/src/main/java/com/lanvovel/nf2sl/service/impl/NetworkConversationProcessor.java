/*
 * Handles module id 10062 by passing the received module, cast to PolicyModuleDto, to the data set
 * service's app ID catalog watch list insert.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IGetModuleProcessor;

public class NetworkConversationProcessor implements IGetModuleProcessor {

    private final IDataSetService dataSetService;

    public NetworkConversationProcessor(IDataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }

    @Override
    public int getModuleId() {
        return 10062;
    }

    @Override
    public void processModule(ModuleDto dto) {
        // The cast throws ClassCastException for any other ModuleDto type.
        dataSetService.insertAppIDCatalogWatchList((PolicyModuleDto) dto);
    }
}
