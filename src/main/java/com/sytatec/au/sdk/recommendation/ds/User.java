/*
 * A HashMap subclass with Object keys and values that adds no behaviour.
 */
package com.sytatec.au.sdk.recommendation.ds;

import java.util.HashMap;

public class User extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public User() {
    }
}
