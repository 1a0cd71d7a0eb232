/*
 * Holds a list of integers treated as unsigned 16-bit entries. It is sized as entry count times
 * the UINT16 width, and visitors go to visitListUInt16.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;

import java.util.Arrays;
import java.util.List;

public class ListUInt16TlvObject extends TlvObject<List<Integer>> {

	public ListUInt16TlvObject(int typeId) {
		super(typeId);
	}

	public ListUInt16TlvObject(int typeId, List<Integer> value) {
		super(typeId, value);
	}

	public ListUInt16TlvObject(int typeId, Integer ... value) {
		// Arrays.asList wraps the varargs array as a fixed-size list, so add or remove calls on
		// the value later fail.
		this(typeId, Arrays.asList(value));
	}

	@Override
	public long getLength() {
		// Three entries give three times TlvType.UINT16.getLength(); an empty list gives 0.
		return getValue().size() * TlvType.UINT16.getLength();
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitListUInt16(this, data);
	}

}
