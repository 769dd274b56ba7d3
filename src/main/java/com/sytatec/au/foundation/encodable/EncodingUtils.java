package com.sytatec.au.foundation.encodable;

import android.util.Pair;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Static JSON helpers that share one ObjectMapper, created once when the class loads.
 */
public class EncodingUtils {
	private static ObjectMapper mapper;
	
	static {
		JsonFactory jsonFactory = new JsonFactory();
		mapper = new ObjectMapper(jsonFactory); 
	}
	
	/**
	 * Builds a JSON string of an object
	 * @param input
	 * 			The input object to convert to JSON
	 * @return
	 * 			The JSON string representation of the object provided
	 * @throws JSONException
	 */
	public static String toJson(Object input) throws JSONException {
		String strVal = null;
		try {
			strVal = mapper.writeValueAsString(input);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			// Jackson processing errors are rethrown as org.json JSONException, so callers handle
			// a single exception type.
			throw new JSONException(e.getMessage());
		}
		return strVal;
	}
	
	/**
	 * Generates an Encodable object representing the data passed in the json String
	 * @param json
	 * 			The json String to parse
	 * @param encodableClass
	 * 			The type of Encodable to create from the json String 
	 * @return
	 * 			The Encodable representation of the inputted json
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static <T extends Encodable> T fromJson(String json, Class<T> encodableClass) throws IOException, InstantiationException, IllegalAccessException {
		// Passing null keeps the raw nested values; encodableClass only applies to the returned
		// top-level object.
		Map<String, Object> rawValues = parseMap(json, null);
		Encodable encodableInstance = encodableClass.newInstance();
		encodableInstance.loadFrom(rawValues);
		return (T) encodableInstance;
	}

	/**
	 * Parses a JSON String into a Map<String, Object>, optionally turning each value into an Encodable
	 * @param jsonString
	 * 			The JSON String to be converted into a Map
	 * @param encodableClass
	 * 			The Encodable object type to create for each value, or null to keep the raw values
	 * @return
	 * 			The Map representation of the passed in json String	
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings({ "unchecked" })
	public static Map<String, Object> parseMap(String jsonString,
			Class<? extends Encodable> encodableClass) throws IOException, InstantiationException, IllegalAccessException {
		TypeReference<Map<String, Object>> typeRef = new ObjectMapTypeReference();
		Map<String, Object> values = (Map<String, Object>) mapper.readValue(jsonString, typeRef);
		instantiateValues(encodableClass, values);
		return values;
	}
	
	/**
	 * Creates an array of items from a json string
	 * @param jsonArrayString
	 * 			The json string representation of the list to parse
	 * @return
	 * 			A new list of items parsed from the json String
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked" })
	public static List<?> parseList(String jsonArrayString) throws IOException {
		// an array
        TypeReference<List<Object>> typeRef = new TypeReference<List<Object>>() {};
		List<Object> values = (List<Object>) mapper.readValue(jsonArrayString, typeRef);
		return values;
	}
	
	/**
	 * Builds an Encodable object for a map of values
	 * @param encodableClass
	 * 			The type of Encodable to create
	 * @param values
	 * 			The values to place inside the newly created Encodable instances
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private static void instantiateValues(Class<? extends Encodable> encodableClass,
			Map<String, Object> values) throws InstantiationException, IllegalAccessException {
		if (encodableClass != null) {
			// need to instantiate sub values
			for (String key : values.keySet()) {
				// Each top-level value must itself be a JSON object, and it is replaced in place
				// by a new instance loaded from it. For example, {"a":{..},"b":{..}} becomes a map
				// holding two Encodables. Only values change, so no key is added or removed while
				// the keys are iterated.
				Encodable subItem = encodableClass.newInstance();
				subItem.loadFrom((Map) values.get(key));
				values.put(key, subItem);
			}
		}
	}

	/**
	 * Loads a new instance of the ApiResponse from the response data
	 * @param responseStream
	 * 			The stream holding the JSON response from the api command
	 * @param apiRestClass
	 * 			The Class of the expected response object
	 * @return
	 * 			An ApiResponse Object which has been loaded with the response data
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Encodable parseResponse(InputStream responseStream, Class<? extends ApiResponse> apiRestClass)
			throws IOException, InstantiationException, IllegalAccessException {
		TypeReference<Map<String, Object>> typeRef = new ObjectMapTypeReference();
		Map<String, Object> values = (Map<String, Object>) mapper.readValue(responseStream, typeRef);
		// The response class needs a public no-argument constructor. Install targets are stored
		// for every response parsed here, after loadFrom.
		ApiResponse apiRest = apiRestClass.newInstance();
		apiRest.loadFrom(values);
		ApiResponse.storeInstallTargets(values);
		return apiRest;
	}
	
	/**
	 * A convenience method to grab values out of a map without having to do all the error checking
	 * @param valueMap
	 * 			The map source to pull from
	 * @param key
	 * 			The key of the item to retrieve
	 * @return
	 * 			The boolean value in the map or false if the map does not contain a key for the entry
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	public static boolean getBoolean(Map<String, Object> valueMap, String key) {
		// A present key must hold a Boolean; false comes only from a missing key.
		if(valueMap.containsKey(key)) {
			return (Boolean) valueMap.get(key);
		} // else
		return false;
		
	}
	
	/**
	 * Retrieves a pair from the values passed in
	 * @param valueMap
	 * 			The value map from which to extract the map
	 * @param key
	 * 			The key to extract the pair from
	 * @return
	 * 			The pair object or inside the map or null if one could not be found
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Pair<?,?> getPair(Map<String, Object> valueMap, String key) {
		// The list needs at least two elements, as written by EncodedMap.putPair. Any further
		// elements are ignored.
		List<?> pairList = (List) valueMap.get(key);
		if (pairList != null ) {
			Pair<?,?> pair = new Pair<Object, Object>(pairList.get(0), pairList.get(1));
			return pair;
		} else {
			return null;
		}
	}

	/**
	 * Retrieves a long value from a String object Map
	 * @param valueMap
	 * 			The map to inspect
	 * @param key
	 * 			The key of the entry to return
	 * @return
	 * 			The long entry which is currently inside the map
	 */
	public static long getLong(Map<String, Object> valueMap, String key) {
		// Accepts any Number, so an Integer 5 parsed by Jackson comes back as 5L. The key must be
		// present.
		return ((Number) valueMap.get(key)).longValue();
	}

	/**
	 * Builds a JSON String from an Encodable Object
	 * @param encodable
	 * 			The Object to convert to JSON			
	 * @return
	 * 			The json representation of the inputted Encodable object
	 * @throws JSONException
	 */
	public static String toJson(Encodable encodable) throws JSONException {
		// Chosen whenever the argument's static type is Encodable. The built map then goes through
		// the Object overload and EncodedMapJsonSerializer.
		EncodedMap<String, Object> buildMap = encodable.toEncodedMap();
		return toJson(buildMap);
	}

	/**
	 * Generates map of Strings from the json provided
	 * @param json
	 * 			The String which represents the map 
	 * @return
	 * 			A Map of Strings parsed from the json provided
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked" })
	public static Map<String, String> parseStringMap(String json) throws IOException {
        // Intended for flat JSON objects whose values are strings.
        TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
        Map<String, String> map = null;
        map = (Map<String, String>) mapper.readValue(json, typeRef);
		return map;
	}
}
