/*
 * Groups child TLV objects into one section whose length is the sum of the children's sizes,
 * computed once and then cached. Equality checks the type id and then compares children pairwise
 * in order, while toString shows only the child count.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * TLV section adapter.
 */
public class TlvSectionObject extends TlvObject<List<? extends TlvObject<?>>> {

	/**
	 * Cached sum of the child sizes; -1 marks it as not yet computed.
	 */
	protected long length = -1;
	public TlvSectionObject(int typeId) {
		super(typeId);
	}

	public TlvSectionObject(int typeId, List<? extends TlvObject<?>> value) {
		super(typeId, value);
	}

	public TlvSectionObject(int typeId, TlvObject<?> ... value) {
		super(typeId, Arrays.asList(value));
	}

	@Override
	public long getLength() {
		// After the first call the cached total is returned, so children added or resized later
		// are not counted.
		if (length < 0) {
			long len = 0;
			for (TlvObject t : getValue()) {
				// Adds each child's getSize(), so a nested section contributes through its own
				// getSize; a null list throws here.
				len += t.getSize();
			}
			length = len;
		}
		
		return length;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitTlvSection(this, data);
	}

	@Override
	public String toString() {
		return "TLV Section [type=" + getTypeId() + ", TLVs="
				+ getValue().size() + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TlvSectionObject that = (TlvSectionObject) o;

		if (getTypeId() != that.getTypeId()) return false;
		// The same list instance, or two null lists, counts as equal.
		if (getValue() == that.getValue()) return true;
		if (getValue() == null || that.getValue() == null) return false;
		if (getValue().size() != that.getValue().size()) return false;
		for (int i=0; i<getValue().size(); i++) {
			// ObjectUtils.equals accepts null elements on either side.
			if (!ObjectUtils.equals(getValue().get(i), that.getValue().get(i))) {
				return false;
			}
		}

		return true;
	}

}
