package com.drarino.epi.util;

import java.util.HashMap;

/**
 * A map from long keys to objects.
 */
public class LongObjectHashMap {
	private HashMap m_map = new HashMap();

	public Object put(long lKey, Object value) {
		return m_map.put(Long.valueOf(lKey), value);
	}

	/**
	 * @return the removed value, or null if the key was not mapped
	 */
	public Object remove(long lKey) {
		return m_map.remove(Long.valueOf(lKey));
	}
}
