/*
 * Checks the new settings of replay_service before they are accepted. When custom parameters
 * exist, parameter 3 selects the output type. For any type other than 0 (memory), parameter 4 must
 * name an existing, writable directory. getParamById looks up each parameter and throws when one
 * is missing.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.ServiceException;

import java.io.File;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReplayValidator implements IServiceValidator {

    private static final int OUTPUT_PARAM_ID = 3;
    private static final int PATH_PARAM_ID = 4;
    private static final int MEMORY_OUTPUT = 0;

    @Override
    public String getServiceName() {
        return "replay_service";
    }

    @Override
    public void validate(Service svcOld, Service svcNew) throws ServiceException {
        List<CustomParameter> params = svcNew.getCustomParams();
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        // A value such as "1" goes on to the path checks, while a missing parameter 3 or a
        // non-numeric value throws here.
        int outputType = Integer.parseInt(getParamById(params, OUTPUT_PARAM_ID).getValue());
        if (outputType == MEMORY_OUTPUT) {
            return;
        }

        CustomParameter pathParam = getParamById(params, PATH_PARAM_ID);
        String path = pathParam.getValue();
        // The message names the parameter's description rather than its id, so the error shows the
        // field label.
        if (StringUtils.isEmpty(path)) {
            throw new CustomParameterException(String.format("\"%s\" is a required field", pathParam.getDescription()));
        }

        File dir = new File(path);
        // A path that exists but is a regular file fails here too.
        if (!dir.exists() || !dir.isDirectory()) {
            throw new CustomParameterException(
                    String.format("\"%s\": directory not found: %s", pathParam.getDescription(), path));
        }

        if (!dir.canWrite()) {
            throw new CustomParameterException(
                    String.format("\"%s\": directory doesn't have write permission: %s"
                            , pathParam.getDescription(), path));
        }
    }

    private CustomParameter getParamById(List<CustomParameter> params, int id) {
        for (CustomParameter param : params) {
            if (param.getId() == id) {
                return param;
            }
        }
        // For example, without parameter 4 the message is "replay_service custom parameter 4 not
        // found".
        throw new CustomParameterException(getServiceName() + " custom parameter " + id + " not found");
    }
}
