package com.sytatec.au.foundation.encodable;

/**
 * A special type of string designed to write out as raw json
 * and not a string representation
 */
public class RawString {
	/**
	 * EncodedMapJsonSerializer writes this unquoted, so it must be complete JSON such as 42 or
	 * {"a":1}.
	 */
	final String value;
	public RawString(String stringValue) {
		value = stringValue;
	}
}
