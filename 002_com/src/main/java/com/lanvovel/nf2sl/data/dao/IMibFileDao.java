/*
 * Stores MIB file records, which are found by numeric id or by file name and can be enabled or
 * disabled without a full save.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.MibFileDto;

import java.util.List;

public interface IMibFileDao {

    List<MibFileDto> getAllMibFiles();

    MibFileDto getMibFile(long id);

    MibFileDto getMibFile(String fileName);

    void saveOrUpdateMibFile(MibFileDto data);

    void enableMibFile(long id, boolean enabled);

    void deleteMibFile(long id);
}
