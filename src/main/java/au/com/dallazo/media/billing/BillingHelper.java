/*
 * Rx contract for the store client: one call looks up SKU details, the other launches a purchase
 * and emits the resulting purchases.
 */
package au.com.dallazo.media.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import io.reactivex.Single;

import java.util.List;

public interface BillingHelper {
    Single<List<SkuDetails>> querySkuDetails(List<String> skus);
    Single<List<Purchase>> startPurchase(Activity activity, SkuDetails skuDetails, String userEmail);
}
