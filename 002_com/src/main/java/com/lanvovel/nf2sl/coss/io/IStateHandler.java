/*
 * Handles saving and updating those module states that supports accepts.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.data.dto.ModuleStateDto;

public interface IStateHandler {
    boolean supports(ModuleStateDto state);
    void onSave(ModuleStateDto state);
    void onUpdate(ModuleStateDto state);
}
