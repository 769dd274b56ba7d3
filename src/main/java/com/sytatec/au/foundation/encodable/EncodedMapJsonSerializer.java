/*
 * Writes an EncodedMap as a JSON object and is attached through the JsonSerialize annotation on
 * EncodedMap. writeMap handles each entry by its runtime type and recurses for nested EncodedMaps,
 * other Maps and Encodables. writeList handles Lists and Sets, and any other value type throws
 * IllegalArgumentException.
 */
package com.sytatec.au.foundation.encodable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EncodedMapJsonSerializer extends JsonSerializer {
	@SuppressWarnings("unchecked")
	@Override
	public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		EncodedMap<String,Object> map = (EncodedMap<String, Object>) value;
		jgen.writeStartObject();
		writeMap(map, jgen);
		jgen.writeEndObject();
	}

	@SuppressWarnings("unchecked")
	private void writeMap(EncodedMap<String, Object> map, JsonGenerator jgen) throws IOException {
		Object propValue;
		for (String propName : map.keySet()) {
			propValue = map.get(propName);
			// Null entries are left out entirely rather than written as JSON null.
			if (propValue == null) continue;
			
			if (propValue instanceof String) {
				jgen.writeStringField(propName, (String) propValue);
			} else if(propValue instanceof RawString) {
				jgen.writeFieldName(propName);
				// The RawString text goes into the output unchanged, so it must already be valid
				// JSON; for example, "[1,2]" becomes an array, not a string.
				jgen.writeRawValue(((RawString) propValue).value);
			} else if(propValue instanceof Integer) {
				jgen.writeNumberField(propName, (Integer) propValue);
			} else if(propValue instanceof Long) {
				jgen.writeNumberField(propName, (Long) propValue);
			} else if(propValue instanceof Double) {
				jgen.writeNumberField(propName, (Double) propValue);
			} else if(propValue instanceof Boolean) {
				jgen.writeBooleanField(propName, (Boolean) propValue);
			} else if(propValue instanceof EncodedMap<?,?>) {
				// recurse
				jgen.writeObjectFieldStart(propName);
				writeMap((EncodedMap<String, Object>) propValue, jgen);
				jgen.writeEndObject();
			} else if(propValue instanceof List<?>) {
				jgen.writeArrayFieldStart(propName);
				List<?> values = (List<?>) propValue;
				writeList(jgen, propValue, values);
				jgen.writeEndArray();
			} else if(propValue instanceof Set<?>) {
				jgen.writeArrayFieldStart(propName);
				// The set is copied into a list and passed as both arguments, since writeList
				// checks the first element of values but iterates over propValue.
				List<?> values = new ArrayList<Object>((Set<?>) propValue);
				writeList(jgen, values, values);
				jgen.writeEndArray();
			} else if(propValue instanceof Map<?,?>) {
				// recurse
				jgen.writeObjectFieldStart(propName);
				// Plain maps are wrapped in an EncodedMap so the same writer handles them, and
				// their keys become field names.
				writeMap(new EncodedMap<String,Object>((Map<? extends String, ? extends Object>) propValue), jgen);
				jgen.writeEndObject();
			} else if(propValue instanceof Encodable) {
				// recurse!
				jgen.writeObjectFieldStart(propName);
				writeMap(((Encodable) propValue).toEncodedMap(), jgen);
				jgen.writeEndObject();
			} else {
				throw new IllegalArgumentException("Serialization of type "+propValue.getClass().getName()+" is not supported");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void writeList(JsonGenerator jgen, Object propValue,
			List<?> values) throws IOException {
		// An empty list writes nothing between the brackets, giving []. The first element picks
		// the branch, so every later element must be of that kind or the cast fails while
		// iterating.
		if (!values.isEmpty()) {
			// Whole numbers are written as longs, others as doubles, so 2.5 stays 2.5.
			if (values.get(0) instanceof Number) {
				for (Number intVal : (List<Number>) propValue) {
					if (intVal instanceof Double || intVal instanceof Float) {
						jgen.writeNumber(intVal.doubleValue());
					} else {
						jgen.writeNumber(intVal.longValue());
					}
				}
			} else if (values.get(0) instanceof String) {
				for (String strVal : (List<String>) propValue) {
					jgen.writeString(strVal);
				}
			} else if (values.get(0) instanceof Boolean) {
				for (Boolean strVal : (List<Boolean>) propValue) {
					jgen.writeBoolean(strVal);
				}
			} else if (values.get(0) instanceof Encodable) {
				for (Encodable encodableVal : (List<Encodable>) propValue) {
					jgen.writeStartObject();
					writeMap(encodableVal.toEncodedMap(), jgen);
					jgen.writeEndObject();
				}
			} else {
				// Lists whose first element is a map or a nested list also end up here.
				throw new IllegalArgumentException("Unsupported list type: "+ values.get(0).getClass().getName());
			}
		}
	}
	
}
