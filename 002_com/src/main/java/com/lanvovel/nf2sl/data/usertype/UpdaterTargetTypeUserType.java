/*
 * Maps UpdaterTargetType to and from its constant name for the shared enum user type; a stored
 * name matching no constant reads back as null instead of throwing.
 */
package com.lanvovel.nf2sl.data.usertype;

import com.lanvovel.nf2sl.data.dto.UpdaterTargetType;

public class UpdaterTargetTypeUserType extends AbstractEnumUserType<UpdaterTargetType> {

	@Override
	public Class<UpdaterTargetType> returnedClass() {
		return UpdaterTargetType.class;
	}

	@Override
	protected UpdaterTargetType getObject(String name) {
		try {
			return UpdaterTargetType.valueOf(name);
		} catch (java.lang.IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	protected String getStringValue(UpdaterTargetType value) {
		return value.name();
	}

}
