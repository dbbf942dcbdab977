package ca.almetia.syncdocs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map of lists.
 */
public class ListHashMap extends HashMap {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the value to the key's list, unless the list holds it already.
	 */
	public void putElement(Object key, Object value) {
		List list = (List) get(key);
		if (list == null) {
			list = new ArrayList();
			put(key, list);
		}

		if (!list.contains(value)) {
			list.add(value);
		}
	}
}
