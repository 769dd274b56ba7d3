package com.sytatec.au.foundation.encodable;

import java.util.Map;

/**
 * Represents an Object Mapping that can be serialized to/from JSON.
 */
public interface Encodable  {
	
	/**
	 * Builds the an encoded map representation of the current object
	 * @return 
	 * 			An EncodedMap (which is essentially a special type of HashMap) representing the object
	 */
	public EncodedMap<String, Object> toEncodedMap();
	
	/**
	 * Loads an Object from the mapping
	 * @param rawData
	 * 			Map parsed from a JSON string by JACKSON JSON Serializer
	 */
	public void loadFrom(Map<String, Object> rawData);
}
