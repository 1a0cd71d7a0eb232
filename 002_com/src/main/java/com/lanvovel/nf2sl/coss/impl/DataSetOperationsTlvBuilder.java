package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.TlvType;
import com.lanvovel.nf2sl.coss.io.DataRecordItemLengthCalculator;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.WLItemGroupTlvObject;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds composite TLV for a whole set of watch lists operations. It will 
 * create multiple TLVs for each portion of records is size of which is less 
 * than provided size.
 * Each TLV contains a sequence of TLVs for provided watch lists operations.
 */
class DataSetOperationsTlvBuilder implements Iterator<TlvObject<?>> {
    private static final Log log = LogFactory.getLog(DataSetOperationsTlvBuilder.class);

    private final WatchListDto wl;
	private final int slotId;
	private final List<DataRecordDto> records;
    private final long maxTlvSize;
    private final long overhead;
    private int firstIdx = 0;
	    
    /**
     * The per-record overhead is (24 + 2 x UINT16 length) x field count. If the UINT16 length is
     * 2, three fields give (24 + 4) x 3 = 84.
     */
    public DataSetOperationsTlvBuilder(WatchListDto wl, int slotId, List<DataRecordDto> records, long maxTlvSize) {
		this.wl = wl;
		this.slotId = slotId;
		this.records = records;
		this.maxTlvSize = maxTlvSize;
		
		//per-field overhead added to each record's length
        overhead = (24L + (TlvType.UINT16.getLength()*2L)) * wl.getTemplate().getFields().size();
	}
	
	@Override
    public boolean hasNext() {
		return firstIdx < records.size();
    }
	
	@Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public TlvObject<?> next() {
		if (firstIdx>=records.size()) {
			throw new NoSuchElementException();
		}
		long length = 0, recordsSize = 0; //size of this (first) TLV.

		// Update or unset watch list
		// for a watch list, records size has to be equal to the template fields
		List<TemplateField> fields = wl.getTemplate().getFields();
        DataRecordItemLengthCalculator lengthCalculator = DataRecordItemLengthCalculator.getInstance();
        DataRecordItem drItem = new DataRecordItem();
		int i = firstIdx;
		// The limit is checked before each record is added. A chunk can therefore exceed
		// maxTlvSize by one record, and every chunk takes at least one record.
		for(; i<records.size() && length<maxTlvSize; i++) {
		    DataRecordDto rec = records.get(i);
	        // A mismatched record throws partway through the list. firstIdx is not advanced, so
	        // the failed chunk is not consumed.
	        if (rec.getSize() != fields.size()) {
	            throw new RuleModuleException("Template fields size and data record size are different: "+wl.getDataSet().getName());
	        }
            if (slotId != rec.getSlotId()) {
                throw new WatchListException("Can't set or unset different watch list slot in one operation");
            }

	        // Comment records go into the sublist but add no length and are not counted.
	        if(!rec.isComment()) {
	            String[] recValues = rec.getStringValues();
	            for (int j=0; j<fields.size(); j++) {
	                TemplateField f = fields.get(j);
	                drItem.field = f;
	                drItem.value = recValues[j];
	                length += f.getField().getType().accept(lengthCalculator, drItem);
	            }
	            length += overhead;
	            recordsSize++;
	        }
		}
		//don't create a sublist, if this is a single TLV for the whole set of records
        List<DataRecordDto> sublist = firstIdx<=0 && i>=records.size() ? records : records.subList(firstIdx, i);
        if(log.isDebugEnabled()) {
            log.debug("start="+firstIdx+" end="+i+" size="+recordsSize+" length="+length+" total="+records.size());
        }
        // Ends the records sublist (exclusive), and the next call starts after it.
        firstIdx = i;
        // A chunk made only of comment records returns null, even though hasNext() was true.
        return recordsSize>0 ? new WLItemGroupTlvObject(sublist, fields, length) : null;
    }
}
