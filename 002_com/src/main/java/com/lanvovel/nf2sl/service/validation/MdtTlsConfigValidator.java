/*
 * Checks the MDT TLS configurations list and keeps it consistent with the endpoints list that
 * refers to it by name. Every row needs a unique, non-empty name. Rows whose insecure column is
 * "0" also need certificate and key paths that resolve to readable regular files. Every TLS name
 * used by an endpoint must remain defined, and deleting the list is refused while any endpoint
 * uses a name.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MdtTlsConfigValidator extends AbstractMdtValidator {

    private static final int TLS_INSEC_IDX = 1;
    private static final int TLS_CERT_IDX  = 2;
    private static final int TLS_KEY_IDX   = 3;

    /**
     * Base directory used to resolve relative certificate and key paths.
     */
    private final String nfcBinDir;

    public MdtTlsConfigValidator(IDataSetService dataSetService, String nfcBinDir) {
        super(dataSetService);
        this.nfcBinDir = nfcBinDir;
    }

    @Override
    public int getWatchListId() {
        return TLS_WL_ID;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // Fetched before the empty check, because an empty list is only accepted when no endpoint
        // refers to a TLS name.
        Set<String> usedTlsNames = getUniqueColumnValues(ENDPOINT_WL_ID, ENDPOINT_TLS_NAME_IDX);
        if(ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
            if(usedTlsNames.isEmpty()) {
                return;
            }
            throw new WatchListException("Missing TLS Configurations. The following names are referenced in the MDT Endpoints List but are not defined in the MDT TLS Configurations: "
                    + usedTlsNames);
        }
        // Holds the names seen so far; add returning false marks a duplicate.
        Set<String> tlsIds = new HashSet<>();
        for(DataRecordDto rec : ds.getDataRecords()) {
            String confName = rec.getValue(TLS_NAME_IDX);
            if(StringUtils.isEmpty(confName)) {
                throw new WatchListException("Configuration Name is a required field and cannot be left blank in row " + rec.getId() + ".");
            }
            if(!tlsIds.add(confName)) {
                throw new WatchListException("Duplicate Configuration Name: " + confName);
            }
            // Path checks run only when the value is exactly "0"; any other value, including an
            // empty one, skips them.
            if("0".equals(rec.getValue(TLS_INSEC_IDX))) {
                String certPath = rec.getValue(TLS_CERT_IDX);
                String keyPath = rec.getValue(TLS_KEY_IDX);
                if(StringUtils.isEmpty(certPath) || StringUtils.isEmpty(keyPath)) {
                    throw new WatchListException("TLS Paths Missing for Configuration '"+confName+"'. Both the Certificate Path and Private Key Path are required fields.");
                }
                validatePath(certPath);
                validatePath(keyPath);
            }
        }
        // Catches renames and removals. If endpoints use "a" and "b" and the new list defines only
        // "a", this loop throws for "b".
        for(String confName : usedTlsNames) {
            if(!tlsIds.contains(confName)) {
                throw new WatchListException("Cannot remove or rename TLS Configuration '"+confName+"'. It is currently in use by one or more entries in the MDT Endpoints List.");
            }
        }
    }

    @Override
    public void onDelete() {
        // Any non-empty, non-comment TLS name in the endpoints list blocks deletion.
        Set<String> usedTlsIds = getUniqueColumnValues(ENDPOINT_WL_ID, ENDPOINT_TLS_NAME_IDX);
        if(!usedTlsIds.isEmpty()) {
            throw new WatchListException("Cannot delete data set. It is currently being used by configurations in the MDT Endpoints List. Please remove all references before deleting.");
        }
    }

    /**
     * Absolute paths are checked as given. A relative path such as "certs/server.pem" with
     * nfcBinDir "bin" becomes "bin/certs/server.pem". Readability is tested first, so a missing
     * file is reported as not readable.
     */
    private void validatePath(String path) {
        Path p = Path.of(path);
        if(!p.isAbsolute()) {
            // relative path, check if accessible from nfc binary directory
            p = Path.of(nfcBinDir, path);
        }
        if(!Files.isReadable(p)) {
            throw new WatchListException(path + " is not readable");
        }
        if(!Files.isRegularFile(p)) {
            throw new WatchListException(path + " is not a regular file");
        }
    }

}
