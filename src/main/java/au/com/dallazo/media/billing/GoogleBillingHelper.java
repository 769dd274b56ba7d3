/*
 * Wraps the Play Billing client in RxJava types so callers can query product details and run
 * purchases as Singles. Both public calls first run connect(), which completes at once if the
 * client is ready and otherwise starts a connection. A query completes inside its own callback. A
 * purchase only launches the billing flow and keeps its emitter in a field; the result arrives
 * later through onPurchasesUpdated. That method starts consuming each purchase and emits without
 * waiting, and onConsumeResponse logs an analytics error for any failed consume.
 */
package au.com.dallazo.media.billing;

import android.app.Activity;
import android.content.Context;

import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleBillingHelper implements BillingHelper, ConsumeResponseListener, PurchasesUpdatedListener {
  private static final String TAG = "GoogleBillingHelper";

  private final BillingClient billingClient;
  /**
   * Emitter of the purchase now in flight; onPurchasesUpdated reports to it, and launchBillingFlow
   * replaces it.
   */
  private SingleEmitter<List<Purchase>> purchaseEmitter;
  private final Disposable disposables = new CompositeDisposable();

  public GoogleBillingHelper(Context context) {
    // Builds the billing client with this helper as the purchases listener. A bad context fails at
    // construction rather than at first use.
    this.billingClient = BillingClient.newBuilder(context).setListener(this).build();
  }

  @Override
  public Single<List<SkuDetails>> querySkuDetails(final List<String> skuList) {
    // The Single.create body runs only after connect() completes, so a failed connection reaches
    // the subscriber as a BillingException and no query is sent.
    return connect().andThen(Single.create((SingleOnSubscribe<List<SkuDetails>>) e -> fetchSkuDetails(skuList, e)));
  }

  @Override
  public final Single<List<Purchase>> startPurchase(final Activity activity, SkuDetails skuDetails, String oldSku) {
    Completable connection = connect();
    new StringBuilder("Initiating purchase of ").append(skuDetails.getSku());
    return connection
        .andThen(Single.create((SingleOnSubscribe<List<Purchase>>) e -> launchBillingFlow(skuDetails, oldSku, activity, e)));
  }

  /**
   * Starts the billing client connection.
   *
   * @return Completable connecting to billing client.
   */
  private Completable connect() {
    // Deferred by Completable.create, so each subscription checks readiness again rather than
    // reusing an earlier result.
    return Completable.create((CompletableOnSubscribe) this::connect);
  }

  private void connect(final CompletableEmitter emitter) throws Exception {
    if (billingClient.isReady()) {
      emitter.onComplete();
    } else {
      billingClient.startConnection(new BillingClientStateListener() {
        @Override public final void onBillingSetupFinished(int responseCode) {
          // 0 is the library's OK response code; any other code fails the Completable with that
          // code.
          if (responseCode == 0) {
            emitter.onComplete();
          } else {
            emitter.onError(new BillingException(responseCode, "Failed to connect to billing service"));
          }
        }

        // The client is no longer ready, so the next query or purchase connects again.
        @Override public final void onBillingServiceDisconnected() {
        }
      });
    }
  }

  private void launchBillingFlow(SkuDetails item, String oldSku, Activity activity, SingleEmitter emitter)
      throws Exception {
    if (purchaseEmitter != null && !purchaseEmitter.isDisposed()) {
      disposables.dispose(); // Cancel the pending purchase first.
    }
    // Only the latest emitter is kept, so a purchase update goes to the most recent startPurchase
    // subscriber.
    purchaseEmitter = emitter;
    emitter.setDisposable(disposables);

    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(item);
    // A null oldSku leaves the account id unset.
    if (oldSku != null) {
      builder.setAccountId(oldSku);
    }
    billingClient.launchBillingFlow(activity, builder.build());
  }

  /**
   * The sku list is copied into the params, and the "inapp" type queries one-time products only.
   */
  private void fetchSkuDetails(final List skuList, final SingleEmitter emitter) throws Exception {
    SkuDetailsParams params = SkuDetailsParams.newBuilder()
        .setSkusList(new ArrayList<String>(skuList))
        .setType("inapp")
        .build();
    billingClient.querySkuDetailsAsync(params,
        (responseCode, skuDetailsList) ->
            onSkuDetailsResponse(emitter, skuList, responseCode, skuDetailsList));
  }

  private static void onSkuDetailsResponse(SingleEmitter emitter, List skuList, int responseCode, List skuDetailsList) {
    if (responseCode == 0) {
      emitter.onSuccess(skuDetailsList);
    } else {
      emitter.onError(new BillingException(responseCode,
          "Failed to get sku details for " + skuList));
    }
  }

  @Override
  public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    // Updates that arrive with no live emitter are dropped before the consume loop, so those
    // purchases are not consumed here.
    if (purchaseEmitter == null || purchaseEmitter.isDisposed()) {
      return;
    }
    if (responseCode == 0) {
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          new StringBuilder("Consuming purchase: ").append(purchase);
          // Consumption runs asynchronously and reports to onConsumeResponse; the Single below
          // succeeds without waiting for it.
          billingClient.consumeAsync(purchase.getPurchaseToken(), this);
        }
      }
      // RxJava 2 does not allow null values, so a null list becomes an empty one.
      purchaseEmitter.onSuccess(purchases == null ? Collections.<Purchase>emptyList() : purchases);
    } else {
      purchaseEmitter.onError(new BillingException(responseCode, "Purchase Failed"));
    }
  }

  @Override
  public final void onConsumeResponse(int responseCode, String purchaseToken) {
    new StringBuilder("Purchase ").append(purchaseToken).append(" consumed with code ").append(responseCode);
    // Failed consumes are only logged, because the purchase Single has already emitted by the time
    // this callback runs.
    if (responseCode != 0) {
      new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
          .addError("purchase_fail", "Failed to consume purchase: " + purchaseToken, (Throwable) null)
          .log();
    }
  }
}
