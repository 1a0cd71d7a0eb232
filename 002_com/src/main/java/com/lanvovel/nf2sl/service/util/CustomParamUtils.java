package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.ParameterTypeDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.Module;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Updates of the custom parameters of modules, services and agents. Passwords are shown masked;
 * a masked password sent back keeps the stored one.
 */
public final class CustomParamUtils {

    private static final String HIDDEN_PASSWORD = "**********";

    private CustomParamUtils() {
    }

    /**
     * Masks the non-empty password values in place.
     */
    public static void hidePassword(List<CustomParameter> params) {
        if (params == null) {
            return;
        }
        for (CustomParameter p : params) {
            if (p.getType() instanceof TmplPasswordFieldTypeDto && StringUtils.isNotEmpty(p.getValue())) {
                p.setValue(HIDDEN_PASSWORD);
            }
        }
    }

    public static boolean validateCustomParameters(Module moduleOld, Module moduleNew, IParamChangeAction changeAction) {
        return validateCustomParameters(moduleOld.getCustomParams(), moduleNew.getCustomParams(), changeAction);
    }

    public static boolean validateCustomParameters(Service svcOld, Service svcNew, IParamChangeAction changeAction) {
        return validateCustomParameters(svcOld.getCustomParams(), svcNew.getCustomParams(), changeAction);
    }

    /**
     * Validates the new values against the stored parameters. Null or empty new parameters mean
     * "no change". Otherwise both lists must hold the same ids in the same order; description,
     * type and default value are read-only and taken from the stored parameters.
     *
     * @return true if any value changed; each change is reported to changeAction (if not null)
     * @throws CustomParameterException if a value doesn't fit its type
     */
    public static boolean validateCustomParameters(List<CustomParameter> paramsOld, List<CustomParameter> paramsNew,
            IParamChangeAction changeAction) {
        if (CollectionUtils.isEmpty(paramsNew)) {
            return false;
        }
        if (paramsOld == null || paramsOld.size() != paramsNew.size()) {
            throw new IllegalArgumentException("Old and new custom parameters count are different");
        }
        boolean needUpdate = false;
        Iterator<CustomParameter> oldIter = paramsOld.iterator();
        for (CustomParameter pNew : paramsNew) {
            CustomParameter pOld = oldIter.next();
            if (pOld.getId() != pNew.getId()) {
                throw new IllegalArgumentException("Custom parameters order changed");
            }
            pNew.setDescription(pOld.getDescription());
            pNew.setType(pOld.getType());
            pNew.setDefaultValue(pOld.getDefaultValue());
            boolean password = pOld.getType() instanceof TmplPasswordFieldTypeDto;
            if (password) {
                if (HIDDEN_PASSWORD.equals(pNew.getValue())) {
                    pNew.setValue(pOld.getValue());
                }
            } else {
                pNew.setValue(validateValue(pNew));
            }
            if (!Objects.equals(pOld.getValue(), pNew.getValue())) {
                if (changeAction != null) {
                    changeAction.onChange(pOld.getDescription(), password ? HIDDEN_PASSWORD : pOld.getValue(),
                            password ? HIDDEN_PASSWORD : pNew.getValue());
                }
                needUpdate = true;
            }
        }
        return needUpdate;
    }

    /**
     * Brings new parameter definitions (e.g. of a new module or updater version) in: a parameter
     * that was stored before with the same id and base type keeps its value, others take their
     * default value.
     *
     * @param newParams new definitions, updated in place
     * @param oldParams stored parameters, may be null
     * @throws CustomParameterException if a resulting value doesn't fit its new type
     */
    public static void updateCustomParameters(List<CustomParameterDto> newParams, List<CustomParameterDto> oldParams) {
        if (newParams == null) {
            return;
        }
        Map<Integer, CustomParameterDto> stored = new HashMap<>();
        if (oldParams != null) {
            oldParams.forEach(p -> stored.put(p.getId(), p));
        }
        for (CustomParameterDto p : newParams) {
            CustomParameterDto old = stored.get(p.getId());
            if (old != null && old.getType().getBaseType() == p.getType().getBaseType()) {
                p.setValue(old.getValue());
            } else if (p.getValue() == null) {
                p.setValue(p.getDefaultValue());
            }
            validateValue(p);
        }
    }

    private static String validateValue(CustomParameter p) {
        TmplFieldDefinitionDto def = new TmplFieldDefinitionDto();
        def.setType(p.getType());
        try {
            return (String) p.getType().accept(DataRecordItemValidator.getInstance(),
                    new DataRecordItem(new TemplateField(def, 0), p.getValue()));
        } catch (IllegalArgumentException e) {
            throw new CustomParameterException(p.getDescription() + ": " + e.getMessage());
        }
    }

    private static void validateValue(CustomParameterDto p) {
        ParameterTypeDto type = p.getType();
        if (type.getBaseType() == BaseType.PASSWORD) {
            return;
        }
        String v = StringUtils.trimToEmpty(p.getValue());
        try {
            switch (type.getBaseType()) {
                case NUMBER:
                    checkRange(p, Long.parseLong(v), type);
                    break;
                case DURATION:
                    checkRange(p, TimeUtils.parseDurationSeconds(v), type);
                    break;
                case STRING:
                    if (StringUtils.isNotEmpty(type.getRegexp()) && !StringUtils.defaultString(p.getValue()).matches(type.getRegexp())) {
                        throw new IllegalArgumentException("value doesn't match " + type.getRegexp());
                    }
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            throw new CustomParameterException(p.getDescription() + ": " + e.getMessage());
        }
    }

    private static void checkRange(CustomParameterDto p, long v, ParameterTypeDto type) {
        if ((type.getMinValue() != null && v < type.getMinValue()) || (type.getMaxValue() != null && v > type.getMaxValue())) {
            throw new IllegalArgumentException("value " + p.getValue() + " is out of range " + type.getMinValue()
                    + " .. " + type.getMaxValue());
        }
    }
}
