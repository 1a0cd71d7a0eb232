/*
 * Carries a collection of data records together with the template fields that describe them,
 * always under type id 213. Its length is passed in by the creator instead of being computed from
 * the records, so the caller is responsible for making it match them.
 */
package com.lanvovel.nf2sl.coss.io.tlv;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;

import java.util.Collection;
import java.util.List;

public class WLItemGroupTlvObject extends TlvObject<Collection<DataRecordDto>> {

	private final List<TemplateField> tmplFields;
	/**
	 * Set once at construction; later changes to the record collection do not change it.
	 */
	private final long length;

	public WLItemGroupTlvObject(Collection<DataRecordDto> value, List<TemplateField> tmplFields, long length) {
		super(213, value);
		this.tmplFields = tmplFields;
		this.length = length;
	}

	@Override
	public long getLength() {
		return this.length;
	}

	public List<TemplateField> getTemplateFields() {
		return tmplFields;
	}

	@Override
	public <R, D> R accept(ITlvObjectVisitor<R, D> visitor, D data) throws Exception {
		return visitor.visitWLItemGroup(this, data);
	}

	@Override
	public String toString() {
		// Reports the record count, and throws on a null collection.
		return "WLItemGroup [type=" + getTypeId() + ", TLVs="
				+ getValue().size() + "]";
	}

}
