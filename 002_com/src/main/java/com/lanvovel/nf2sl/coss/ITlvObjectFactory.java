/*
 * Factory contract for creating TLV objects from a command id and an object id, optionally with a
 * string default, and for looking up configuration meta info by type id or as the static set.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.TlvObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface ITlvObjectFactory {
	
	/**
	 * Create new tlv object.
	 * 
	 */
	TlvObject<?> newTlvObject(int cmdId, int objectId);
	
	/**
	 * Create new tlv object with default value.
	 * 
	 */
	TlvObject<?> newTlvObject(int cmdId, int objectId, String value);
	
	Map<Integer,TlvObjectMetaInfo> getConfigurationMetaInfos();
	
	TlvObjectMetaInfo getConfigurationMetaInfo(int typeId);
	
	Collection<TlvObjectMetaInfo> getStaticConfigurationMetaInfos();

	void invalidate() throws IOException;
}
