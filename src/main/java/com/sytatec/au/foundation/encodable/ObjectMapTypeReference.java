package com.sytatec.au.foundation.encodable;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * This is a utility class to act like a strong type
 * AKA workaround for generics
 */
final class ObjectMapTypeReference extends TypeReference<Map<String,Object>>{}
