/*
 * Holds a TLV type id and a typed value. Each subclass supplies getLength and accept, which lets
 * an ITlvObjectVisitor handle it by its concrete type. Two objects are equal only when their
 * class, type id and value all match.
 */
package com.lanvovel.nf2sl.coss.io;

/**
* Abstract TLV object 
*/
public abstract class TlvObject<E> {
    
    private int typeId;
    private E value;

    protected TlvObject(int typeId) {
        this.typeId = typeId;
    }

    protected TlvObject(int typeId, E value) {
        this.typeId = typeId;
        this.value = value;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public E getValue() {
        return value;
    }

    public void setValue(E value) {
        this.value = value;
    }
    /**
     * The size is the subclass length plus 6, so a length of 4 gives 10.
     */
    public long getSize() {
        return getLength() + 6;
    }

    public abstract long getLength();

    public abstract <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception;

    @Override
    public String toString() {
        return "TLV [type=" + typeId + ", value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The runtime classes must be the same, so subclasses with the same type id and value are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;

        TlvObject tlvObject = (TlvObject) o;

        if (typeId != tlvObject.typeId) return false;
        if (value != null ? !value.equals(tlvObject.value) : tlvObject.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null value contributes 0, so typeId 2 with a null value hashes to 31 * 2 = 62.
        int result = typeId;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
