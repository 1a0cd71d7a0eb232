package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds composite TLV for a whole set of watch lists operations. It will 
 * create multiple TLVs for each portion of operations is size of which is less 
 * than provided size.
 * Each TLV contains a sequence of TLVs for provided watch lists operations.
 */
class DataSetTlvBuilder implements Iterator<TlvObject<?>> {
    private static final Log log = LogFactory.getLog(DataSetTlvBuilder.class);

    private final List<TlvObject<?>> operations;
	    private final long maxTlvSize;
	    /**
	     * Starts at 0. It advances to the first operation not yet emitted.
	     */
	    private int firstIdx;
	    
	public DataSetTlvBuilder(List<TlvObject<?>> operations, long maxTlvSize) {
		this.operations = operations;
		this.maxTlvSize = maxTlvSize;
	}
	
	@Override
    public boolean hasNext() {
		return firstIdx < operations.size();
    }
	
	@Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public TlvObject<?> next() {
		if (firstIdx>=operations.size()) {
			throw new NoSuchElementException();
		}
	    
		//size of this (first) TLV
		long length = 0;
		int i = firstIdx;
		// The limit is checked before each operation is added. A section can exceed maxTlvSize by
		// one operation and always holds at least one.
		for(; i<operations.size() && length<maxTlvSize; i++) {
            TlvObject<?> wlOp = operations.get(i);
            length += wlOp.getLength();
		}
		//don't create a sublist, if this is a single TLV for the whole set of records
        List<TlvObject<?>> sublist = firstIdx<=0 && i>=operations.size() ? operations : operations.subList(firstIdx, i);
        if(log.isDebugEnabled()) {
            log.debug("start="+firstIdx+" end="+i+" length="+length+" total="+operations.size());
        }            
        firstIdx = i;

        // Each chunk is wrapped in a type 208 section. The section's own header is not counted
        // against maxTlvSize.
        return new TlvSectionObject(208, sublist);
    }
}
