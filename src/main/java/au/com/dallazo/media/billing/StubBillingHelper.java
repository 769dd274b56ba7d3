/*
 * Stands in for the real billing helper with a fixed table of fake product details and a single
 * fake purchase. querySkuDetails looks each requested sku up in a static map built lazily on first
 * use and answers at once; an unknown sku throws straight from the call. startPurchase ignores the
 * product it is given, shows a toast when it has an activity, and returns the same stub purchase
 * after a delay of delaySeconds seconds on the computation scheduler. The nested types subclass
 * the library's Purchase and SkuDetails, passing empty JSON to their constructors and overriding
 * the getters to return their own fields.
 */
package au.com.dallazo.media.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class StubBillingHelper implements BillingHelper {
  private static final String TAG = "StubBillingHelper";
  /**
   * Public and mutable; startPurchase reads it on each call, so a change affects only later
   * purchases.
   */
  public static int delaySeconds = 10;

  /**
   * Shared by every instance; buildSkuMap fills it once and does not rebuild it while it is
   * non-null.
   */
  private static Map<String, SkuDetails> stubSkuDetails;

  /**
   * Builds the map on the first call and returns the same map afterwards. If a StubSkuDetails
   * constructor threw JSONException part way through, the map would keep the entries added before
   * it and would not be rebuilt.
   */
  private static Map<String, SkuDetails> buildSkuMap() {
    if (stubSkuDetails == null) {
      stubSkuDetails = new HashMap<>();
      try {
        // Every key is lower-cased, and StubSkuDetails lower-cases the stored sku too, so the key
        // and getSku() agree, e.g. "playfp_row_400t_12m".
        stubSkuDetails.put("PLAYFP_ROW_400T_12M".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_400T_12M",
                "400 Thunder Annual Pass",
                "365 days of drag racing live and on-demand",
                "USD", "$2.99"));
        stubSkuDetails.put("PLAYFP_ROW_400T_3M".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_400T_3M",
                "400 Thunder Season Pass",
                "3 months of drag racing live and on-demand",
                "USD", "$9.99"));
        stubSkuDetails.put("PLAYFP_ROW_400T_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_400T_7D",
                "400 Thunder Event Pass",
                "7 days of drag racing live and on-demand ",
                "USD", "$16.99"));
        stubSkuDetails.put("PLAYFP_AU_400T_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_400T_7D",
                "400 Thunder Event Pass",
                "7 days of drag racing live and on-demand ",
                "USD", "$16.99"));
        stubSkuDetails.put("PLAYFP_AU_BWF_12M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_BWF_12M",
                "Badminton Annual Pass",
                "365 days of BWF badminton live and on-demand",
                "AUD", "$16.99"));
        stubSkuDetails.put("PLAYFP_AU_BWF_3M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_BWF_3M",
                "Badminton Season Pass",
                "3 months of BWF badminton live and on-demand ",
                "AUD", "$9.99"));
        stubSkuDetails.put("PLAYFP_AU_BWF_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_BWF_7D",
                "Badminton Event Pass",
                "7 days of of BWF badminton live and on-demand",
                "AUD", "$2.99"));
        stubSkuDetails.put("PLAYFP_AU_CSL_12M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_CSL_12M",
                "Chinese Super League",
                "365 days of of CSL live and on-demand",
                "AUD", "$2.99"));
        stubSkuDetails.put("PLAYFP_AU_CSL_3M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_CSL_3M",
                "Chinese Super League",
                "3 months of of CSL live and on-demand",
                "AUD", "$2.99"));
        stubSkuDetails.put("PLAYFP_AU_CSL_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_CSL_7D",
                "Chinese Super League",
                "7 days of of CSL live and on-demand",
                "AUD", "$2.99"));
        // The key literal is already lower case while the sku argument is upper case; the
        // constructor lower-cases the sku, so both end up as "playfp_au_rwsf_3m".
        stubSkuDetails.put("playfp_au_rwsf_3m".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_RWSF_3M",
                "Schools Rugby",
                "Schools Rugby",
                "AUD", "$2.99"));
        stubSkuDetails.put("playfp_row_rwsf_3m".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_RWSF_3M",
                "Schools Rugby",
                "Schools Rugby",
                "AUD", "$2.99"));
        stubSkuDetails.put("PLAYFP_AU_PWA_12M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_PWA_12M",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("PLAYFP_AU_PWA_1M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_PWA_1M",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("PLAYFP_AU_PWA_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_PWA_7D",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("PLAYFP_ROW_PWA_12M".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_PWA_12M",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("PLAYFP_ROW_PWA_1M".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_PWA_1M",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("PLAYFP_ROW_PWA_7D".toLowerCase(),
            new StubSkuDetails("PLAYFP_ROW_PWA_7D",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));

        stubSkuDetails.put("playfp_au_400t_1m".toLowerCase(),
            new StubSkuDetails("playfp_au_400t_1m",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_row_400t_1m".toLowerCase(),
            new StubSkuDetails("playfp_row_400t_1m",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_au_400t2_3m".toLowerCase(),
            new StubSkuDetails("playfp_au_400t2_3m",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_row_400t2_3m".toLowerCase(),
            new StubSkuDetails("playfp_row_400t2_3m",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_au_400t_1y".toLowerCase(),
            new StubSkuDetails("playfp_au_400t_1y",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_row_400t_1y".toLowerCase(),
            new StubSkuDetails("playfp_row_400t_1y",
                "Wrestling",
                "Wrestling",
                "AUD", "$266.99"));

        stubSkuDetails.put("playfp_au_snat_1m".toLowerCase(),
            new StubSkuDetails("playfp_au_snat_1m",
                "snats",
                "snats",
                "AUD", "$266.99"));
        stubSkuDetails.put("playfp_row_snat_1m".toLowerCase(),
            new StubSkuDetails("playfp_row_snat_1m",
                "snats",
                "snats",
                "AUD", "$266.99"));
        // The sku is lower-cased both here and in the constructor; the second lowering changes
        // nothing.
        stubSkuDetails.put("PLAYFP_AU_WOS_6M".toLowerCase(),
            new StubSkuDetails("PLAYFP_AU_WOS_6M".toLowerCase(),
                "world of wrestling",
                "world of wrestling",
                "AUD", "$266.99"));

        stubSkuDetails.put("playfp_row_wrl_3m".toLowerCase(),
            new StubSkuDetails("playfp_row_wrl_3m".toLowerCase(),
                "GB League",
                "GB League",
                "AUD", "$14.49"));
        stubSkuDetails.put("playfp_au_wrl_3m".toLowerCase(),
            new StubSkuDetails("playfp_au_wrl_3m".toLowerCase(),
                "GB League",
                "GB League",
                "AUD", "$9.99"));
        stubSkuDetails.put("playfp_au_nuc_12m".toLowerCase(),
            new StubSkuDetails("playfp_au_nuc_12m".toLowerCase(),
                "GB League",
                "GB League",
                "AUD", "$9.99"));
        stubSkuDetails.put("playfp_au_nuc_6m".toLowerCase(),
            new StubSkuDetails("playfp_au_nuc_6m".toLowerCase(),
                "GB League",
                "GB League",
                "AUD", "$9.99"));
        stubSkuDetails.put("playfp_au_nuc_1m".toLowerCase(),
            new StubSkuDetails("playfp_au_nuc_1m".toLowerCase(),
                "GB League",
                "GB League",
                "AUD", "$9.99"));

      } catch (JSONException e) {
      }
    }
    return stubSkuDetails;
  }

  @Override
  public Single<List<SkuDetails>> querySkuDetails(List<String> skus) {
    List<SkuDetails> details = new ArrayList<>();
    Map<String, SkuDetails> detailsMap = buildSkuMap();
    for (String sku : skus) {
      // The lookup uses the sku exactly as passed while every key is lower case, so
      // "PLAYFP_AU_BWF_3M" throws even though "playfp_au_bwf_3m" is present. The exception comes
      // out of querySkuDetails itself rather than through the Single.
      if (!detailsMap.containsKey(sku)) {
        throw new IllegalArgumentException("Unknown sku: " + sku + " for product " + detailsMap);
      }
      // Results keep the order of the requested list, and an empty list yields a Single of an
      // empty list.
      details.add(detailsMap.get(sku));
    }
    // Emits at subscription time with no delay, unlike startPurchase.
    return Single.just(details);
  }

  @Override
  public final Single<List<Purchase>> startPurchase(Activity activity, SkuDetails skuDetails, String oldSkuDetails) {
    // skuDetails and oldSkuDetails are not read, so every call yields the same purchase whatever
    // product is chosen.
    if (activity != null) Toast.makeText(activity, "Stub purchase", Toast.LENGTH_LONG).show();
    try {
      // StubPurchase can throw JSONException from its super constructor, which the catch below
      // turns into an unchecked exception thrown from startPurchase.
      StubPurchase purchase = new StubPurchase("stub_order_id", "stub_purchase_sku", "stub_purchase_token");
      new StringBuilder("Returning stub purchase: ").append(purchase);
      Single<List<Purchase>> single = Single.just(Collections.singletonList((Purchase) purchase));
      // Delays the stub result by the configured number of seconds
      long delay = delaySeconds;
      TimeUnit unit = TimeUnit.SECONDS;
      Scheduler scheduler = Schedulers.computation();
      // Emission moves to a computation thread, so subscribers are called there rather than on the
      // caller's thread; with delaySeconds at 10 the list arrives ten seconds after subscribing.
      return single.delay(delay, unit, scheduler);
    } catch (Exception e) {
      throw new RuntimeException();
    }
  }

  /**
   * Inner class, so each instance holds a reference to the enclosing helper.
   */
  class StubPurchase extends Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mPurchaseToken;

    public StubPurchase(String orderId, String sku, String purhaseToken) throws JSONException {
      // The base constructor parses the JSON string, which is why this constructor declares
      // JSONException; the three overridden getters return the fields instead of values parsed
      // from "{}".
      super("{}", "");
      this.mOrderId = orderId;
      this.mSku = sku;
      this.mPurchaseToken = purhaseToken;
    }

    @Override
    public final String getOrderId() {
      return mOrderId;
    }

    @Override
    public final String getSku() {
      return mSku;
    }

    @Override
    public final String getPurchaseToken() {
      return mPurchaseToken;
    }

    @Override
    public String toString() {
      return "StubPurchase{" +
          "mOrderId='" + mOrderId + '\'' +
          ", mSku='" + mSku + '\'' +
          ", mPurchaseToken='" + mPurchaseToken + '\'' +
          '}';
    }
  }

  /**
   * Static nested class, so the static map can build instances without a helper instance.
   */
  static class StubSkuDetails extends SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mCurrency;
    private final String mPrice;

    StubSkuDetails(String sku, String title, String description, String currency, String price) throws JSONException {
      super("{}");
      // Lower-casing here keeps getSku() equal to the lower-case map keys and to ProductPackage's
      // check, which compares the lower-cased configured sku with getSku().
      this.mSku = sku.toLowerCase();
      this.mTitle = title;
      this.mDescription = description;
      this.mCurrency = currency;
      this.mPrice = price;
    }

    @Override
    public final String getSku() {
      return mSku;
    }

    @Override
    public final String getTitle() {
      return mTitle;
    }

    @Override
    public final String getDescription() {
      return mDescription;
    }

    /**
     * Returns the display string as given, e.g. "$9.99"; getPriceAmountMicros is not overridden,
     * so the base class answers it from the "{}" JSON.
     */
    @Override
    public final String getPrice() {
      return mPrice;
    }

    @Override
    public final String getPriceCurrencyCode() {
      return mCurrency;
    }

    @Override
    public String toString() {
      return "StubSkuDetails{" +
          "mSku='" + mSku + '\'' +
          ", mTitle='" + mTitle + '\'' +
          ", mDescription='" + mDescription + '\'' +
          ", mCurrency='" + mCurrency + '\'' +
          ", mPrice='" + mPrice + '\'' +
          '}';
    }
  }
}
