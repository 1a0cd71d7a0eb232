/*
 * Encrypts and decrypts password values held in configuration objects (log server properties, AD
 * accounts, agent custom parameters and watch list data records) with one Spring TextEncryptor
 * that is built on first use and then reused. The encryptor's password is a fixed char sequence
 * followed by WL_KEY, which the static initializer assembles. The constructor's key is used as the
 * salt. Every method except encrypt and decrypt returns at once when key is null, so a null key
 * turns them into no-ops. Each method checks CryptoUtils.isEncrypted first, so values already in
 * the target form stay as they are and repeated calls don't wrap them twice.
 */
package com.lanvovel.nf2sl.service.security;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.ITemplate;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.ADAccount;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.EncodingException;
import com.lanvovel.nf2sl.service.util.WatchListUtils;

import java.math.BigInteger;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.crypto.codec.Utf8;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Encrypt/decrypt passwords.
 */
public final class PasswordEncryptor {

    /**
     * Second part of the encryption password.
     */
    private static final char[] WL_KEY;
    
    static {
        Utf8.encode("PLACEHOLDER_KEY_PART_001");
        // The two byte parts are combined through BigInteger, and the resulting bytes become the
        // second half of the encryptor password built in getEncryptor.
        byte arr1[] = new byte[] {'K','E','Y','_','P','A','R','T', };
        byte arr2[] = new byte[] {'K','E','Y','_','P','A','R','T', };
        // The key is the bitwise OR of both parts
        BigInteger combined = new BigInteger(arr1).or(new BigInteger(arr2));
        // toByteArray returns the minimal two's-complement big-endian form, so its length can
        // differ from the parts'; for example, OR-ing {0x00,0x41} with itself gives 65, whose
        // array is the single byte {0x41}.
        byte[] key = combined.toByteArray();
        // The combined bytes are decoded as UTF-8 and kept as chars, so the encryptor password can
        // be appended to a builder without creating a separate String for it.
        WL_KEY = new String(Utf8.decode(key)).toCharArray();
    }
    
    /**
     * Salt handed to Encryptors.text; Spring expects it as a hex string.
     */
    private final String key;
    /**
     * Null until the first call to getEncryptor; after that, every operation shares this instance.
     */
    private TextEncryptor encryptor;

    public PasswordEncryptor(String key) {
        this.key = key;
    }

    /**
     * Builds the encryptor on first call and returns the same instance afterwards; the capacity of
     * 32 is only the initial size, and the builder grows as needed.
     */
    private TextEncryptor getEncryptor() {
        if (encryptor == null) {
            StringBuilder bld = new StringBuilder(32)
            .append(new char[] {'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_','P','A','R','T','_','0','0','1',})
            .append(WL_KEY);
            // The StringBuilder is passed directly as the password CharSequence, followed by the
            // salt.
            encryptor = Encryptors.text(bld, key);
        }
        return encryptor;
    }
    
    public String encrypt(String value) {
        // Already-encrypted input is returned unchanged; unlike the bulk methods, this one doesn't
        // check for a null key.
        return CryptoUtils.isEncrypted(value) ? value : CryptoUtils.encrypt(getEncryptor(), value);
    }
    
    /**
     * Values not recognised as encrypted come back unchanged.
     */
    public String decrypt(String value) {
        // This method doesn't check for a null key either; the encryptor is created only when the
        // value is recognised as encrypted.
        return CryptoUtils.isEncrypted(value) ? CryptoUtils.decrypt(getEncryptor(), value) : value;
    }

    /**
     * Encrypts the non-empty PASSWORD properties of the outputs; an empty value stays empty.
     */
    public void encryptLogServers(List<LogServerDto> servers) {
        // A null or empty list, or a null key, leaves everything untouched.
        if ((key == null) || CollectionUtils.isEmpty(servers)) {
            return;
        }

        for (LogServerDto svr : servers) {
            if (svr.getProperties() != null) {
                for (LogServerProperty p : svr.getProperties()) {
                    // Only PASSWORD-typed properties are affected, and encrypt itself skips values
                    // that are already encrypted.
                    if ((p.getType() == BaseType.PASSWORD) && (p.getValue() != null) && !p.getValue().isEmpty()) {
                        p.setValue(encrypt(p.getValue()));
                    }
                }
            }
        }
    }

    public void decryptLogServers(List<LogServerDto> servers) {
        if ((key == null) || CollectionUtils.isEmpty(servers)) {
            return;
        }

        for (LogServerDto svr : servers) {
            if (svr.getProperties() != null) {
                for (LogServerProperty p : svr.getProperties()) {
                    // Empty and null values are passed on as well; decryptLogServerProperty leaves
                    // alone any value that isn't in encrypted form.
                    if (p.getType() == BaseType.PASSWORD) {
                        decryptLogServerProperty(p);
                    }
                }
            }
        }
    }

    /**
     * The stored (encrypted) form is kept in encryptedPassword while the value becomes plain.
     */
    public void decryptLogServerProperty(LogServerProperty p) {
        if ((key != null) && CryptoUtils.isEncrypted(p.getValue())) {
            // The ciphertext must be copied before the next line overwrites the value, otherwise
            // the stored form would be lost.
            p.setEncryptedPassword(p.getValue());
            p.setValue(CryptoUtils.decrypt(getEncryptor(), p.getValue()));
        }
    }
    
    public void encryptAD(ADConfig config) {
        if ((key == null) || CollectionUtils.isEmpty(config.getAccounts())) {
            return;
        }
        
        for (ADAccount acc : config.getAccounts()) {
            // The masked placeholder of ten asterisks and already-encrypted passwords are left as
            // they are; every other password is replaced by its ciphertext.
            if (!"**********".equals(acc.getPassword()) && !CryptoUtils.isEncrypted(acc.getPassword())) {
                acc.setPassword(CryptoUtils.encrypt(getEncryptor(), acc.getPassword()));
            }
        }
    }
    
    public void decryptAD(ADConfig config) {
        if ((key == null) || CollectionUtils.isEmpty(config.getAccounts())) {
            return;
        }
        
        for (ADAccount acc : config.getAccounts()) {
            if (CryptoUtils.isEncrypted(acc.getPassword())) {
                // The stored password stays encrypted, and the plain text goes only into
                // internalPassword as a char array; accounts whose password isn't encrypted keep
                // their internalPassword unchanged.
                acc.setInternalPassword(CryptoUtils.decrypt(getEncryptor(), acc.getPassword()).toCharArray());
            }
        }
    }
    
    public void encryptCustomParams(ConfigurableAgentDto agent) {
        if ((key == null) || CollectionUtils.isEmpty(agent.getCustomParams())) {
            return;
        }
        
        for (CustomParameterDto p : agent.getCustomParams()) {
            // The check uses the parameter type's base type, while decryptAgent matches on the
            // type class instead.
            if (p.getType().getBaseType() == BaseType.PASSWORD) {
                if (!CryptoUtils.isEncrypted(p.getValue())) {
                    p.setValue(CryptoUtils.encrypt(getEncryptor(), p.getValue()));
                }
            }
        }
    }
    
    public void encryptDataSet(WatchListDto wl) {
        if ((key == null) || CollectionUtils.isEmpty(wl.getDataSet().getDataRecords())) {
            return;
        }

        // These are the column positions of password fields in the template; null means the
        // template has none, and no record is touched.
        List<Integer> pwdIdx = WatchListUtils.getPasswordIndexes(wl.getTemplate());
        if (pwdIdx != null) {
            // The encryptor is fetched once, outside the record loop.
            TextEncryptor encryptor = getEncryptor();
            for (DataRecordDto rec : wl.getDataSet().getDataRecords()) {
                String[] values = rec.getStringValues();
                boolean changed = false;
                for (Integer i : pwdIdx) {
                    // Each index must be within the record's value array, or this throws.
                    String pwd = values[i.intValue()];
                    if (!CryptoUtils.isEncrypted(pwd)) {
                        values[i.intValue()] = CryptoUtils.encrypt(encryptor, pwd);
                        changed = true;
                    }
                }
                if (changed) {
                    // The array is written back through setStringValues only when at least one
                    // column changed, so records with nothing to encrypt are not re-set.
                    rec.setStringValues(values);
                }
            }
        }
    }
    
    /**
     * Decrypts custom parameters whose type is a password field type, then delegates each watch
     * list's data set to decryptDataSet.
     */
    public void decryptAgent(ConfigurableAgent agent) {
        if (key == null) {
            return;
        }

        if (CollectionUtils.isNotEmpty(agent.getCustomParams())) {
            for (CustomParameter p : agent.getCustomParams()) {
                if (p.getType() instanceof TmplPasswordFieldTypeDto) {
                    if (CryptoUtils.isEncrypted(p.getValue())) {
                        p.setValue(CryptoUtils.decrypt(getEncryptor(), p.getValue()));
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(agent.getWatchLists())) {
            for (WatchListDto wl : agent.getWatchLists()) {
                decryptDataSet(wl.getTemplate(), wl.getDataSet());
            }
        }
    }
    
    public void decryptDataSet(ITemplate tmpl, DataSetDto ds) {
        if (key == null) {
            return;
        }

        // A null data set, or one without records, needs no work.
        if ((ds == null) || CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }

        List<Integer> pwdIdx = WatchListUtils.getPasswordIndexes(tmpl);
        // A null index list means the template has no password columns.
        if (pwdIdx == null) {
            return;
        }
        TextEncryptor encryptor = getEncryptor();
        for (DataRecordDto rec : ds.getDataRecords()) {
            String[] values = rec.getStringValues();
            boolean changed = false;
            for (Integer i : pwdIdx) {
                String pwd = values[i.intValue()];
                if (CryptoUtils.isEncrypted(pwd)) {
                    values[i.intValue()] = CryptoUtils.decrypt(encryptor, pwd);
                    changed = true;
                }
            }
            if (changed) {
                try {
                    rec.setStringValues(values);
                }
                catch (EncodingException e) {
                    // Writing the values back can fail on a character that cannot be encoded; the
                    // error is rethrown with the record id so the caller knows which line failed.
                    // Only the invalid character is carried over, and the original exception isn't
                    // chained.
                    throw new EncodingException(e.getInvalidChar(), "Line: " + rec.getId());
                }
            }
        }
    }
}
