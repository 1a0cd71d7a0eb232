/*
 * Information element definition, holding a code, description, length, variable-length and
 * editable flags, and a field type. Equality and hashing use only the id and the enterprise
 * number; code, length and type are ignored. Two instances built by the id-only constructor are
 * therefore equal whenever their ids match.
 */
package com.lanvovel.nf2sl.data.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * NetFlow v9 or IPFIX information element. An IPFIX element is identified by id and enterprise
 * number together (the instance is its own composite key), a NetFlow v9 element by id alone and
 * has no enterprise number.
 */
public class TmplFieldDefinitionDto implements Serializable {

    private int id;
    /**
     * Boxed, so null can stand for "no enterprise number", as a NetFlow v9 element has.
     */
    private Integer enterpriseNumber;
    private String code;
    private String description;
    private int length;
    private boolean variableLength;
    private boolean editable;
    private TmplFieldTypeDto type;

    public TmplFieldDefinitionDto() {
    }

    public TmplFieldDefinitionDto(int id) {
        this.id = id;
    }

    /**
     * Builds a bare key for lookups by the composite id; the other fields stay empty.
     */
    public TmplFieldDefinitionDto(int id, Integer enterpriseNumber) {
        this.id = id;
        this.enterpriseNumber = enterpriseNumber;
    }

    /**
     * Leaves the enterprise number null, so the key behaves as a NetFlow v9 one.
     */
    public TmplFieldDefinitionDto(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getEnterpriseNumber() {
        return enterpriseNumber;
    }

    public void setEnterpriseNumber(Integer enterpriseNumber) {
        this.enterpriseNumber = enterpriseNumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public void setVariableLength(boolean variableLength) {
        this.variableLength = variableLength;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public TmplFieldTypeDto getType() {
        return type;
    }

    public void setType(TmplFieldTypeDto type) {
        this.type = type;
    }

    /**
     * Uses instanceof, so a subclass instance can equal a plain one with the same key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TmplFieldDefinitionDto)) {
            return false;
        }
        TmplFieldDefinitionDto other = (TmplFieldDefinitionDto) o;
        // Objects.equals treats two null enterprise numbers as equal. As a result, (5, null)
        // equals (5, null) but not (5, 9).
        return id == other.id && Objects.equals(enterpriseNumber, other.enterpriseNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps instances usable as hash
        // keys.
        return Objects.hash(id, enterpriseNumber);
    }

    @Override
    public String toString() {
        // Prints code/id and appends /enterprise only when present. For example, code srcAddr with
        // id 8 gives "srcAddr/8", and with enterprise 9 it gives "srcAddr/8/9".
        return code + '/' + id + (enterpriseNumber != null ? "/" + enterpriseNumber : "");
    }
}
