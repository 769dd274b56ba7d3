package com.sytatec.au.foundation.context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @deprecated There should be no future use.
 *
*/
@Deprecated
public class AppCategorizer {
  /**
   * Tag used when logging the two hashing failures in getCategoriesForApp.
   */
  private static final String logTag = "com.sytatec.au.foundation.context.AppCategorizer";

  /**
   * Loads apps-list-categories.json from the classpath to a map
   * @return a map where each key is the hex form of the first four MD5 bytes of an app's package name
   *        and each value is the set of category IDs of that app
   */
  private Map<String, Set<Integer>> loadAppCategories() {
    Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
    try {
      ObjectMapper mapper = new ObjectMapper();
      InputStream inputStream =
          this.getClass().getResourceAsStream("/com/sytatec/au/context/apps-list-categories.json");
      String jsonString = HttpRestClient.readStream(inputStream);
      inputStream.close();
      // JsonGenerationException and JsonMappingException are IOException subclasses; on any read
      // or parse failure the empty map from above is returned instead of throwing.
      map = mapper.readValue(jsonString, new TypeReference<Map<String, Set<Integer>>>() {});
    } catch (JsonGenerationException e1) {
      e1.printStackTrace();
    } catch (JsonMappingException e2) {
      e2.printStackTrace();
    } catch (IOException e3) {
      e3.printStackTrace();
    }
    return map;
  }

  /**
   * Provides access to list of category names
   * @return
   *      the category names
   */
  public static Set<String> getCategoryNames() {
    // categories.json is re-read on every call; nothing here is cached.
    AppCategorizer appCategorizer = new AppCategorizer();
    Map<String, Integer> catIds = appCategorizer.loadCategories();
    Set<String> categoryNames = new HashSet<String>();
    for (String s : catIds.keySet()) {
      // Underscores are dropped, so "A_B" becomes "AB"; two names that differ only by underscores
      // merge into one entry.
      categoryNames.add(s.replace("_", ""));
    }
    return categoryNames;
  }

  /**
   * Loads categories.json from the classpath to a map
   * @return
   *    a map where each key is a category name and each value is the associated category ID
   */
  public final Map<String, Integer> loadCategories() {
    Map<String, Integer> map = new HashMap<String, Integer>();
    try {
      ObjectMapper mapper = new ObjectMapper();
      InputStream inputStream = this.getClass().getResourceAsStream("/com/sytatec/au/context/categories.json");
      String jsonString = HttpRestClient.readStream(inputStream);
      inputStream.close();
      map = mapper.readValue(jsonString, new TypeReference<Map<String, Integer>>() {});
    } catch (JsonGenerationException e1) {
      e1.printStackTrace();
    } catch (JsonMappingException e2) {
      e2.printStackTrace();
    } catch (IOException e3) {
      e3.printStackTrace();
    }
    return map;
  }

  /**
   * Retrieves a list of category IDs for an application
   * @param application
   *      application's package name
   * @return
   *      category IDs associated with the application
   */
  public final Set<Integer> getCategoriesForApp(String application) {
    Set<Integer> cats = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] result = md.digest(application.getBytes("UTF-8"));
      StringBuilder hexString = new StringBuilder();
      // Only the first four digest bytes are used, giving an 8-character lowercase key. "%02x"
      // pads each byte and prints a negative byte as its unsigned form, e.g. bytes 0x0a, -1, 0x10,
      // 0x3c give "0aff103c".
      for (int i = 0; i < 4; i++) {
        hexString.append(String.format("%02x", result[i]));
      }
      // The whole JSON file is reloaded on every lookup; an unknown key gives null.
      cats = loadAppCategories().get(hexString.toString());
    } catch (NoSuchAlgorithmException e1) {
      LogIncoming.logError(logTag, e1.getMessage());
    } catch (UnsupportedEncodingException e2) {
      LogIncoming.logError(logTag, e2.getMessage());
    }

    // Callers always get a non-null set; empty means an unknown app or a hashing failure.
    Set<Integer> appCategories = (cats == null) ? new HashSet<Integer>() : cats;

    return appCategories;
  }
}
