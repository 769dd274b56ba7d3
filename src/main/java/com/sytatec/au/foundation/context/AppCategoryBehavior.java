package com.sytatec.au.foundation.context;

import android.content.ContentValues;
import android.database.Cursor;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @deprecated  There should be no future use.
 *
 */
@Deprecated
public class AppCategoryBehavior {
  static String logTag = "com.sytatec.au.foundation.context.AppCategoryBehavior";
  /**
   * Filled once, lazily, from categories.json with underscores stripped, so its keys match
   * getCategoryNames().
   */
  private static Map<String, Integer> categoryCache = new HashMap<String, Integer>();

  /**
   * Increments the number times apps indexed in the specified categories have been opened
   *
   * @param application
   *          - the opened package
   */
  @Deprecated
  static void updateCategoryCount(String application) {
    if (application == null)
      return;

    AppCategorizer ac = new AppCategorizer();
    Set<Integer> appCategories = ac.getCategoriesForApp(application);

    if (appCategories.isEmpty())
      LogIncoming.logInfo(logTag, "Unknown app" + application);

    for (int categoryId : appCategories) {
      LogIncoming.logInfo(logTag, "Updating count for cat" + categoryId + " for App " + application);
      // If the broker is unavailable, that category is skipped and its count is not changed.
      ServiceBroker sb = ServiceBroker.getInstance();
      if (sb == null) {
        LogIncoming.logError(logTag, "Failed to get service broker");
        continue;
      }
      DataService dataService = sb.getService(DataService.class);
      assert dataService != null;

      Cursor cursor =
          dataService.rawQuery("SELECT num_opens FROM application_category_opens WHERE category="
              + categoryId);
      ContentValues results = new ContentValues();
      results.put("category", categoryId);
      // Read then write: an existing row gets its count plus one; otherwise a new row starts at 1.
      if (cursor != null && cursor.moveToNext()) {
        results.put("num_opens", cursor.getInt(0) + 1);
        dataService.updateRows("application_category_opens", results, "category",
            String.valueOf(categoryId));
      } else {
        results.put("num_opens", 1);
        dataService.insertRow("application_category_opens", results);
      }

      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Calculates the share of all app opens performed in the specified app category
   *
   * @param categoryName
   *          name of the category to be queried
   * @return number of opens for applications in the category divided by the total number of opens,
   *         -1 if the service broker is unavailable, 0.0 for an unknown category
   */
  public static double getCategoryShare(String categoryName) {
    int num_opens = 0;
    // If the sum query returns no row, the total stays 1 and the share equals this category's raw
    // count.
    int total_opens = 1;

    if (categoryCache.isEmpty()) {
      AppCategorizer ac = new AppCategorizer();
      Map<String, Integer> categories = ac.loadCategories();

      for (String category : categories.keySet())
        categoryCache.put(category.replace("_", ""), categories.get(category));
    }

    // Lookup uses the underscore-stripped names, so callers must pass names in that form.
    if (categoryCache.containsKey(categoryName)) {
      int categoryNum = categoryCache.get(categoryName);
      ServiceBroker sb = ServiceBroker.getInstance();
      if (sb == null) {
        LogIncoming.logError(logTag, "Failed to get service broker");
        return -1;
      }
      DataService dataService = sb.getService(DataService.class);

      Cursor cursor = null;

      cursor =
          dataService.rawQuery("SELECT num_opens FROM application_category_opens WHERE category="
              + categoryNum);

      if (cursor != null && cursor.moveToNext())
        num_opens = cursor.getInt(0);

      if (cursor != null)
        cursor.close();

      cursor = dataService.rawQuery("SELECT SUM(num_opens) FROM application_category_opens");

      if (cursor != null && cursor.moveToFirst())
        total_opens = cursor.getInt(0);

      if (cursor != null)
        cursor.close();

      // Guards against dividing by zero on an empty table; e.g. 3 opens out of 12 gives 0.25.
      if (total_opens > 0)
        return (double) num_opens / total_opens;
    } else
      LogIncoming.logWarning(logTag, "Unknown category name " + categoryName);

    return 0.0;
  }
}
