package com.sytatec.au.foundation.encodable;

import android.util.Pair;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a simple hash map for objects to write themselves to
 */
@JsonSerialize(using=EncodedMapJsonSerializer.class)
public class EncodedMap<K,V> extends HashMap<String, Object> {

	private static final long serialVersionUID = 2492002215115897273L;

	public EncodedMap() {
		super();
	}

	public EncodedMap(Map<? extends String, ? extends Object> m) {
		super(m);
	}

	/**
	 * Puts a pair value into the map
	 * @param pair
	 * 			The pair object to place 
	 * @param toMap
	 * 			The map to place a pair in
	 * @param key
	 * 			The String key for the map	
	 */
	public static void putPair(Pair<?, ?> pair, Map<String, Object> toMap, String key) {
		// A pair is stored as the two-element list [first, second], the form EncodingUtils.getPair
		// reads back. A null pair leaves the key absent instead of mapping it to null.
		if (pair != null) {
			List<Object> pairList = new ArrayList<Object>();
			pairList.add(pair.first);
			pairList.add(pair.second);
			toMap.put(key, pairList);
		}
	}

}
