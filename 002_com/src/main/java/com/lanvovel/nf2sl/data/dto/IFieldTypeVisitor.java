package com.lanvovel.nf2sl.data.dto;

/**
 * Visitor over the template field types; P is the visit argument, R its result.
 */
public interface IFieldTypeVisitor<R, P> {

    R visitNumber(TmplNumberFieldTypeDto type, P data);

    /**
     * A uint64 is a number with unsigned bounds, so visitors that don't tell them apart treat it
     * as a number.
     */
    default R visitUint64(TmplUint64FieldTypeDto type, P data) {
        return visitNumber(type, data);
    }

    R visitDuration(TmplDurationFieldTypeDto type, P data);

    R visitBigInteger(TmplBigIntFieldTypeDto type, P data);

    R visitString(TmplStringFieldTypeDto type, P data);

    R visitPassword(TmplPasswordFieldTypeDto type, P data);

    R visitByteArray(TmplByteArrayFieldTypeDto type, P data);

    R visitUInt32Array(TmplUInt32ArrayTypeDto type, P data);

    R visitIPv4(TmplIPv4FieldTypeDto type, P data);

    R visitIPv6(TmplIPv6FieldTypeDto type, P data);

    R visitIPv6FlowLabel(TmplIPv6FlowLabelFieldTypeDto type, P data);

    R visitDate(TmplDateFieldTypeDto type, P data);

    R visitMac(TmplMacFieldTypeDto type, P data);

    R visitMplsLabel(TmplMplsLabelFieldTypeDto type, P data);

    R visitAppTag(TmplAppTagFieldTypeDto type, P data);

    R visitFieldFormat(TmplFieldFormatTypeDto type, P data);
}
