/*
 * Logs the contents of saved states of module 40001 by decoding a fixed 28-byte OID and a 522-byte
 * version-2 payload. onSave logs the OID fields first and then the payload header. It then walks
 * the template field list with parseNfv9 or parseIpfix, which pass each type and size pair to the
 * injected formatter and join the results into one info line. Input with the wrong size or version
 * is logged as raw bytes at warn level instead.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.nio.ByteBuffer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the content of saved template module states.
 */
public class TemplateStateHandler implements IStateHandler {

    private static final Log log = LogFactory.getLog(TemplateStateHandler.class);
    private static final byte SP_TEMPLATE_VERSION_2 = 2;
    private static final int SP_TMPL_OID_SIZE = 28;
    /**
     * Payload layout is version, reserved, a 2-byte template id, the ipfix flag, a 512-byte field
     * buffer, a 2-byte field size, the option flag and a 2-byte scope size: 1+1+2+1+512+2+1+2 =
     * 522.
     */
    private static final int SP_TMPL_OBJ_SIZE = 522;
    private static final int SP_FIELDS_BUF_SIZE = 512;
    /**
     * NetFlow v9 and standard IPFIX entries are two shorts, type and size; an IPFIX custom entry
     * also carries an int, hence 8.
     */
    private static final int NFV9_TMPL_FIELD_SIZE = 4;
    private static final int IPFIX_TMPL_FIELD_STD_SIZE = 4;
    private static final int IPFIX_TMPL_FIELD_ENT_SIZE = 8;

    private final ITemplateFieldFormatter fieldFormatter;

    public TemplateStateHandler(ITemplateFieldFormatter fieldFormatter) {
        this.fieldFormatter = fieldFormatter;
    }

    @Override
    public boolean supports(ModuleStateDto state) {
        // Both conditions must hold, so no state is handled while info logging is off.
        return state.getModuleId() == 40001 && log.isInfoEnabled();
    }

    @Override
    public void onSave(ModuleStateDto state) {
        logTemplateOid(state);
        logTemplateObj(state);
    }

    @Override
    public void onUpdate(ModuleStateDto state) {
        // No action is required
    }

    private void logTemplateOid(ModuleStateDto state) {
        if (state.getOid().length != SP_TMPL_OID_SIZE) {
            log.warn("Unexpected template OID size: " + ByteUtils.byteArrayToString(state.getOid()));
        } else {
            ByteBuffer buf = ByteBuffer.wrap(state.getOid());
            // ByteBuffer.wrap reads big-endian, and each read moves the position on: 4 bytes of
            // id, then 4, 4 and 16, ending at 28.
            long tmplId = ByteUtils.getUnsignedInteger(buf.getInt());
            byte[] srcId = readByteArray(buf, 4);
            byte[] addr = readByteArray(buf, 4);
            byte[] fgp = readByteArray(buf, 16);
            log.info("Template OID: tmplId=" + tmplId + ", srcId=" + ByteUtils.byteArrayToString(srcId) + ", " +
                    "srcIP=" + ByteUtils.getUnsignedByte(addr[0]) + '.' + ByteUtils.getUnsignedByte(addr[1]) + '.' +
                    ByteUtils.getUnsignedByte(addr[2]) + '.' + ByteUtils.getUnsignedByte(addr[3]) +
                    ", fgp=" + ByteUtils.byteArrayToString(fgp));
            // This is checked only when JVM assertions are enabled.
            assert buf.position() == SP_TMPL_OID_SIZE;
        }
    }

    private void logTemplateObj(ModuleStateDto state) {
        // ArrayUtils.isEmpty is true for null as well as zero length, so the get() below has at
        // least one byte.
        if (ArrayUtils.isEmpty(state.getData())) {
            log.warn("Template empty payload");
        } else {
            ByteBuffer buf = ByteBuffer.wrap(state.getData());
            byte version = buf.get();
            // The first byte is read before the length is checked; any payload that is not version
            // 2 or not exactly 522 bytes goes to the raw warn dump.
            if (version == SP_TEMPLATE_VERSION_2 && state.getData().length == SP_TMPL_OBJ_SIZE) {
                buf.get(); //skip reserved field
                int tmplId = ByteUtils.getUnsignedShort(buf.getShort());
                int isIpfix = buf.get();
                int fieldsPos = buf.position();
                buf.position(fieldsPos + SP_FIELDS_BUF_SIZE); //skip fields for now
                int fieldsSize = ByteUtils.getUnsignedShort(buf.getShort());
                int isOption = buf.get();
                int scopeSize = ByteUtils.getUnsignedShort(buf.getShort());
                log.info("Template obj: dfsId=" + tmplId + ", ipfix=" + isIpfix +
                        ", fldSize=" + fieldsSize + ", option=" + isOption + ", scopeSize=" + scopeSize);
                assert buf.position() == SP_TMPL_OBJ_SIZE;
                // This caps the declared length at the buffer size, so a declared 600 becomes 512
                // and neither parsing nor the failure dump reads past the field area.
                fieldsSize = Math.min(fieldsSize, SP_FIELDS_BUF_SIZE);
                try {
                    buf.position(fieldsPos);
                    logTemplateFields(buf, isIpfix != 0, isOption != 0, scopeSize, fieldsSize);
                } catch (Exception e) {
                    buf.position(fieldsPos);
                    log.warn("Template fields parse failed: " +
                            ByteUtils.byteArrayToString(readByteArray(buf, fieldsSize)), e);
                }
            } else {
                log.warn("Unexpected template payload: " + ByteUtils.byteArrayToString(state.getData()));
            }
        }
    }

    private byte[] readByteArray(ByteBuffer buf, int length) {
        byte[] arr = new byte[length];
        buf.get(arr);
        return arr;
    }

    private void logTemplateFields(ByteBuffer buf, boolean isIpfix, boolean isOption,
                                   int scopeSize, int fieldsSize) {
        StringBuilder strBld = new StringBuilder("Template: ");
        if (!isIpfix) {
            parseNfv9(buf, isOption, scopeSize, fieldsSize, strBld);
        } else {
            parseIpfix(buf, isOption, scopeSize, fieldsSize, strBld);
        }
        log.info(strBld);
    }

    /**
     * Scope entries come first, and once scopeSize is used up, "; fields: " replaces the comma.
     * With scopeSize 4 and fieldsSize 12, the output is "scope: A; fields: B,C". A remainder under
     * 4 bytes is ignored.
     */
    private void parseNfv9(ByteBuffer buf, boolean isOption, int scopeSize, int fieldsSize, StringBuilder strBld) {
        int dataLeft = fieldsSize;
        boolean isScope = appendScope(strBld, isOption, scopeSize);
        while(dataLeft >= NFV9_TMPL_FIELD_SIZE) {
            int type = ByteUtils.getUnsignedShort(buf.getShort());
            int size = ByteUtils.getUnsignedShort(buf.getShort());
            strBld.append(fieldFormatter.formatNFv9(type, size));
            dataLeft -= NFV9_TMPL_FIELD_SIZE;
            if (isScope) {
                scopeSize -= NFV9_TMPL_FIELD_SIZE;
                if (scopeSize <= 0) {
                    strBld.append("; fields: ");
                    isScope = false;
                    continue;
                }
            } 
            if (dataLeft > 0) {
                strBld.append(',');
            }
        }
    }

    private void parseIpfix(ByteBuffer buf, boolean isOption, int scopeSize, int fieldsSize, StringBuilder strBld) {
        int dataLeft = fieldsSize;
        boolean isScope = appendScope(strBld, isOption, scopeSize);
        while(dataLeft >= IPFIX_TMPL_FIELD_STD_SIZE) {
            int type = ByteUtils.getUnsignedShort(buf.getShort());
            int size = ByteUtils.getUnsignedShort(buf.getShort());
            int fieldSize;
            if (TemplateUtils.isCustomIE(type)) {
                fieldSize = IPFIX_TMPL_FIELD_ENT_SIZE;
                type = TemplateUtils.getCustomIE(type);
                // When fewer than 8 bytes remain, the int is not read and -1 is passed; dataLeft
                // then goes negative and the loop ends.
                if (dataLeft >= fieldSize) {
                    strBld.append(fieldFormatter.formatIpfix(type, size, buf.getInt()));
                } else {
                    strBld.append(fieldFormatter.formatIpfix(type, size, -1));
                }
            } else {
                fieldSize = IPFIX_TMPL_FIELD_STD_SIZE;
                strBld.append(fieldFormatter.formatIpfix(type, size));
            }
            dataLeft -= fieldSize;
            if (isScope) {
                scopeSize -= fieldSize;
                if (scopeSize <= 0) {
                    strBld.append("; fields: ");
                    isScope = false;
                    continue;
                }
            }
            if (dataLeft > 0) {
                strBld.append(',');
            }
        }
    }

    /**
     * An option template with scopeSize 0 gets "scope: ; fields: " at once. The method returns
     * true only for a positive scopeSize, which tells the parsers to list scope entries first.
     */
    private boolean appendScope(StringBuilder strBld, boolean isOption, int scopeSize) {
        boolean isScope = scopeSize > 0;
        if (isOption || isScope) {
            strBld.append("scope: ");
            if (!isScope) {
                strBld.append("; fields: ");
            }
        }
        return isScope;
    }

}
