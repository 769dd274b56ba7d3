package au.com.dallazo.media.billing;

import android.text.TextUtils;

import au.com.dallazo.android.billing.ProductPrice;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;

import com.android.billingclient.api.SkuDetails;

/**
 * This class fuses together the model class "ProductPrice" with the Google class "SkuDetails"
 */
public class ProductPackage {

  public final ProductPrice productPrice;
  public final SkuDetails skuDetails;
  final int index;
  final int sortOrder;

  public ProductPackage(ProductPrice productPrice, SkuDetails skuDetails, int index, int sortOrder) {
    this.productPrice = productPrice;
    this.skuDetails = skuDetails;
    this.index = index;
    this.sortOrder = sortOrder;
    // A mismatch between the lower-cased configured sku and skuDetails.getSku() is only logged, and the
    // package is still built. productPrice.sku must be non-null whenever skuDetails is set.
    if (skuDetails != null && (TextUtils.isEmpty(productPrice.sku.toLowerCase()) ||
        !productPrice.sku.toLowerCase().equals(skuDetails.getSku()))) {
      new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
          .addError("media_api",
              "Invalid Sku configuration for " + productPrice, (Throwable) null)
          .log();
    }
  }

  public final long getPriceAmountMicros() {
    // Without skuDetails this returns -5000 instead of an amount.
    return skuDetails == null ? -5000 : skuDetails.getPriceAmountMicros();
  }

  // Skus names are too long for the UI Label, clip the text
  public final String getTitle() {
    // Keeps the text before the first "(", trimmed, so "Annual Pass (App)" becomes "Annual Pass".
    // Unlike getPriceAmountMicros, this needs a non-null skuDetails.
    return skuDetails.getTitle() != null ? skuDetails.getTitle().split("\\(")[0].trim() : "";
  }
}
