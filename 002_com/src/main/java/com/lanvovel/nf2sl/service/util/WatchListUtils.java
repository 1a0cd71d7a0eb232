package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.ITemplate;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for watch list records: the comment marker of disabled records ("@@@" before the first
 * value) and password columns, which are shown masked.
 */
public final class WatchListUtils {

    public static final String COMMENT = "@@@";

    private static final String HIDDEN_PASSWORD = "**********";

    private WatchListUtils() {
    }

    public static boolean isComment(String value) {
        return value != null && value.startsWith(COMMENT);
    }

    /**
     * @return true if the record of values is commented (disabled)
     */
    public static boolean isComment(String[] values) {
        return values.length > 0 && isComment(values[0]);
    }

    /**
     * @return value without its comment marker; other values unchanged
     */
    public static String uncomment(String value) {
        return isComment(value) ? value.substring(COMMENT.length()) : value;
    }

    /**
     * Removes the comment marker of the record in place.
     */
    public static void uncomment(String[] values) {
        if (values.length > 0) {
            values[0] = uncomment(values[0]);
        }
    }

    /**
     * Marks the record in place as commented.
     */
    public static void comment(String[] values) {
        if (values.length > 0 && !isComment(values[0])) {
            values[0] = COMMENT + StringUtils.defaultString(values[0]);
        }
    }

    /**
     * @return the indexes of the password columns, or null if there are none
     */
    public static List<Integer> getPasswordIndexes(ITemplate tmpl) {
        List<Integer> res = null;
        for (int i = 0; i < tmpl.getFields().size(); i++) {
            if (tmpl.getFields().get(i).getField().getType() instanceof TmplPasswordFieldTypeDto) {
                if (res == null) {
                    res = new ArrayList<>();
                }
                res.add(i);
            }
        }
        return res;
    }

    public static boolean hasPasswords(ITemplate tmpl) {
        return getPasswordIndexes(tmpl) != null;
    }

    /**
     * Masks the non-empty passwords of the records in place; empty ones stay empty.
     */
    public static void hidePasswords(List<DataRecordDto> records, ITemplate tmpl) {
        if (CollectionUtils.isEmpty(records) || tmpl == null) {
            return;
        }
        List<Integer> pwdIdx = getPasswordIndexes(tmpl);
        if (pwdIdx == null) {
            return;
        }
        for (DataRecordDto rec : records) {
            String[] values = rec.getStringValues();
            boolean changed = false;
            for (int i : pwdIdx) {
                if (i < values.length && StringUtils.isNotEmpty(values[i])) {
                    values[i] = HIDDEN_PASSWORD;
                    changed = true;
                }
            }
            if (changed) {
                rec.setStringValues(values);
            }
        }
    }

    /**
     * Masks the passwords of the watch lists' records in place.
     */
    public static void hidePasswords(List<WatchListDto> watchLists) {
        if (watchLists == null) {
            return;
        }
        for (WatchListDto wl : watchLists) {
            if (wl.getDataSet() != null) {
                hidePasswords(wl.getDataSet().getDataRecords(), wl.getTemplate());
            }
        }
    }

    /**
     * Compares the records sent for watch lists with the stored ones. A watch list sent without
     * records is left as it is. The stored template is kept, and a masked password of a sent
     * record takes the stored password of the record at the same position.
     *
     * @param wlOld stored watch lists
     * @param wlNew watch lists sent by the user
     * @param onChange called for each watch list whose records changed
     * @return true if any watch list changed
     * @throws IllegalArgumentException for a watch list that isn't stored
     */
    public static boolean validateWatchLists(List<WatchListDto> wlOld, List<WatchListDto> wlNew,
            Consumer<WatchListDto> onChange) {
        if (CollectionUtils.isEmpty(wlNew)) {
            return false;
        }
        Map<Integer, WatchListDto> stored = new HashMap<>();
        if (wlOld != null) {
            wlOld.forEach(wl -> stored.put(wl.getId(), wl));
        }
        boolean changed = false;
        for (WatchListDto wl : wlNew) {
            WatchListDto prev = stored.get(wl.getId());
            if (prev == null) {
                throw new IllegalArgumentException("Watch list not found: " + wl.getId());
            }
            DataSetDto ds = wl.getDataSet();
            if (ds == null || ds.getDataRecords() == null) {
                continue;
            }
            wl.setTemplate(prev.getTemplate());
            List<DataRecordDto> recsOld = prev.getDataSet() != null ? prev.getDataSet().getDataRecords() : null;
            restorePasswords(ds.getDataRecords(), recsOld, prev.getTemplate());
            if (!Objects.equals(ds.getDataRecords(), recsOld)) {
                onChange.accept(wl);
                changed = true;
            }
        }
        return changed;
    }

    private static void restorePasswords(List<DataRecordDto> records, List<DataRecordDto> recsOld, ITemplate tmpl) {
        List<Integer> pwdIdx = tmpl != null ? getPasswordIndexes(tmpl) : null;
        if (pwdIdx == null || recsOld == null) {
            return;
        }
        for (int r = 0; r < records.size() && r < recsOld.size(); r++) {
            String[] values = records.get(r).getStringValues();
            String[] valuesOld = recsOld.get(r).getStringValues();
            boolean changed = false;
            for (int i : pwdIdx) {
                if (i < values.length && i < valuesOld.length && HIDDEN_PASSWORD.equals(values[i])) {
                    values[i] = valuesOld[i];
                    changed = true;
                }
            }
            if (changed) {
                records.get(r).setStringValues(values);
            }
        }
    }
}
