/*
 * Drives in-app purchasing and content entitlements from one process-wide presenter, posting
 * results as BillingMessage events on the bus. loadPackages joins store-side price rules with SKU
 * details from BillingHelper and posts purchasable packages. purchase creates a server
 * transaction, runs the billing flow, then verifies the outcome through a Firebase function and
 * writes an order document to Firestore. applyChannelAccess and applyMediaItemAccess stamp access
 * levels onto channels and media items. The rules, access ids and packages are cached in fields
 * that are cleared after 30 minutes, after a purchase result and after a purchase error. The
 * transaction id lives in a field only while a purchase is in flight.
 */
package au.com.dallazo.media.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.dallazo.android.R;
import au.com.dallazo.android.billing.ProductPrice;
import au.com.dallazo.android.billing.ProductRule;
import au.com.dallazo.android.billing.ProductUtils;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.firebase.FirestoreUtils;
import au.com.dallazo.media.activity.PackageListDialogFragment;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.Optional;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class BillingPresenter extends BasePresenter<BillingPresenter.BillingMessage> {
    private static final String TAG = "BillingPresenter";

    // HMAC key used to sign transaction verification requests
    private static final byte[] signingKey = "SIGNING_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    /**
     * Lazily created by getInstance and cleared by onDetach. Caches held in the instance therefore
     * survive until the presenter is detached.
     */
    private static BillingPresenter instance;

    /**
     * The constructor used decides the what code subscribers switch on: 3 carries packages, 2
     * carries a purchaseResult, 4 and 5 carry an error message, and -2 is the requesting state.
     */
    public static class BillingMessage extends BaseMessage {
        public List<ProductPackage> packages;
        public PurchaseResult purchaseResult;
        public String message;

        /**
         * Posted after a package-loading error (see onPackagesError), following the what=5 error
         * message.
         */
        public BillingMessage() {
            super(-2, R.string.requesting);
        }

        public BillingMessage(int what, String message) {
            super(what);
            this.message = message;
        }

        public BillingMessage(List<ProductPackage> packages) {
            super(3);

            this.packages = packages;
        }

        public BillingMessage(PurchaseResult result) {
            super(2);

            this.purchaseResult = result;
        }
    }

    /**
     * Built from the verification function's response. purchase is null for rejection reports and
     * when the billing flow returned an empty list. recordPurchase stores status as the
     * entitlement status.
     */
    public static class PurchaseResult {
        public final boolean success;

        final int status;
        private final Purchase purchase;
        public final ProductPackage productPackage;

        PurchaseResult(boolean success, int status, Purchase purchase, ProductPackage productPackage) {
            this.success = success;
            this.purchase = purchase;
            this.productPackage = productPackage;
            this.status = status;
        }
    }

    private final MediaApi mediaApi;
    private final SharedPrefManager prefManager;
    private final BillingHelper billingHelper;

    private boolean loading;

    /**
     * SystemClock.elapsedRealtime milliseconds of the last cache reset. -1 forces a reset on the
     * first loadPackages call.
     */
    private long lastRefreshTime = -1;
    /**
     * Rules grouped by content id. null means the next loadProductRules call fetches them again.
     */
    private Map<Integer, List<ProductRule>> productRules;
    private List<Integer> userAccessIds;
    /**
     * Packages keyed by content id. They are filled only by successful loads with parentContentId
     * 3.
     */
    private Map<Integer, List<ProductPackage>> packagesCache = new HashMap<>();

    /**
     * Server transaction id for the purchase in flight. It is set once createUserTransaction
     * succeeds, read by nextPurchase to report a rejection, and cleared in doFinally.
     */
    private String transactionId;
    /**
     * Written only by applyChannelAccess. recordPurchase stores "" while it is still null.
     */
    private String countryCode;

    private BillingPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);

        mediaApi = serviceLocator.mediaApi;
        prefManager = serviceLocator.prefManager;
        billingHelper = serviceLocator.billingHelper;
    }

    public static PackageListDialogFragment showPackageList(FragmentManager fm, String tag, Channel channel) {
        return showPackageDialog(fm, tag, channel.getChannelName(), channel.getChannelId());
    }

    /**
     * Arguments set through setArguments are kept by the FragmentManager, so a recreated dialog
     * still has the channel name and id.
     */
    private static PackageListDialogFragment showPackageDialog(FragmentManager fm, String tag, String channelName, int channelId) {
        Bundle args = new Bundle();
        args.putString("CHANNEL_NAME", channelName);
        args.putInt("CHANNEL_ID", channelId);

        PackageListDialogFragment dialog = new PackageListDialogFragment();
        dialog.setArguments(args);

        dialog.show(fm, tag);

        return dialog;
    }

    /**
     * Skips packages whose price is zero or negative. On a tie the earlier package is kept.
     * Returns null when the list is empty or has no positive price. Example: prices 0, 4990000 and
     * 2990000 micros return the third package.
     */
    public static ProductPackage cheapestPackage(List<ProductPackage> packages) {
        ProductPackage cheapest = null;

        for (ProductPackage productPackage : packages) {
            long price = productPackage.getPriceAmountMicros();
            if (price > 0 && (cheapest == null || price < cheapest.getPriceAmountMicros())) {
                cheapest = productPackage;
            }
        }

        return cheapest;
    }

    /**
     * Removing any dialog already under the tag keeps a second package dialog from stacking on top
     * of it.
     */
    public static PackageListDialogFragment showPackageListForItem(FragmentManager fm, MediaItem item) {
        Fragment removePrevious = fm.findFragmentByTag("fragment_view_packages");
        if (removePrevious != null) {
            fm.beginTransaction().remove(removePrevious).commit();
        }

        return showPackageDialog(fm, "fragment_view_packages", item.channel, item.channelId);
    }

    /**
     * Concatenates the four values in a fixed order, uppercases the whole string, HMAC-SHA256s it
     * with signingKey and returns 64 lowercase hex characters. verifyTransaction passes the
     * transaction id as purchaseToken. Example: identity "ab", id "t1", sku "sku" and status 1
     * sign the string "ABT1SKU1". A verifier must rebuild exactly this string to match.
     */
    private static String computeSignature(String userEmail, String purchaseToken, String productId, int status) throws NoSuchAlgorithmException, InvalidKeyException {
        String StringToHash = (userEmail + purchaseToken + productId + status).toUpperCase();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));

        byte[] digest = mac.doFinal(StringToHash.getBytes(StandardCharsets.UTF_8));

        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF makes negative bytes print as two unsigned digits, so -1 becomes
            // "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public final void onDetach() {
        // Dropping the singleton means the next getInstance builds a fresh presenter with empty
        // caches.
        instance = null;
    }

    public static BillingPresenter getInstance(ServiceLocator serviceLocator) {
        // The ServiceLocator argument only matters on the first call; later calls return the
        // existing instance.
        if (instance == null) {
            instance = new BillingPresenter(serviceLocator);
        }
        return instance;
    }

    /**
     * Keys are the SKUs exactly as the store returns them, and a duplicate SKU keeps the last
     * entry. buildPackages looks up lowercased SKUs, so only lowercase store SKUs will match.
     */
    private static Map<String, SkuDetails> indexSkuDetailsBySku(List<SkuDetails> skuDetailsList) {
        Map<String, SkuDetails> skuIndex = new HashMap<>();

        for (SkuDetails skuDetails : skuDetailsList) {
            skuIndex.put(skuDetails.getSku(), skuDetails);
        }

        return skuIndex;
    }

    /**
     * Order matters: the server transaction is created first. purchaseFlow is only subscribed
     * inside attachPurchaseFlow, once an id exists, and the purchases and id then go together to
     * verification. The social token is what startPurchase receives as the user email.
     */
    public final void purchase(Activity activity, ProductPackage productPackage) {
        new AnalyticsEventBuilder("buy_now_button", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addString("content_type", "content")
                .addString("item_id", String.valueOf(productPackage.index))
                .addString("sku", productPackage.skuDetails.getSku())
                .addString("region", RxUtils.getCachedCountry())
                .log();

        String email = SharedPrefManager.getInstance(activity.getApplicationContext()).getSocialToken();

        Single<List<Purchase>> purchaseFlow = billingHelper.startPurchase(activity, productPackage.skuDetails, email);

        // The id is stored in the field as well as carried in the Pair, because the error path in
        // nextPurchase has only the field to read.
        Single<Pair<String, List<Purchase>>> listSingle = ServiceLocator.requireInstance().firebaseWrapper
                .callFunction("createUserTransaction", makeUserTransactionParams(productPackage))
                .map(BillingPresenter::extractTransactionId)
                .doOnSuccess((Consumer<String>) transactionId -> setTransactionId(transactionId))
                .flatMap((Function<String, SingleSource<Pair<String, List<Purchase>>>>) transactionId -> attachPurchaseFlow(purchaseFlow, transactionId));

        // On failure the transaction is reported to the server as rejected
        Consumer<Throwable> onError = error -> nextPurchase(productPackage, error);
        // doOnError sits before the verification flatMap, so only failures in creating the
        // transaction or in the billing flow are reported as rejections. It runs before doFinally
        // clears transactionId. If creating the transaction failed, the field is still null and no
        // report is sent.
        Single<PurchaseResult> verified = listSingle.doOnError(onError)
                .flatMap((Function<Pair<String, List<Purchase>>, SingleSource<PurchaseResult>>) pair -> verifyPurchase(productPackage, pair));

        // Clears transactionId after success, error or disposal.
        Action onFinally = () -> finishPurchase();
        verified.doFinally(onFinally)
                .subscribe(result -> onPurchaseResult(result),
                        error -> onPurchaseError(productPackage, error));
    }

    /**
     * Resetting the caches makes the next load fetch rules and user access again, so the new
     * entitlement is picked up.
     */
    private void onPurchaseResult(PurchaseResult result) throws Exception {
        postMessage(new BillingMessage(result));
        resetCache();
    }

    /**
     * sortOrder is sent as the parent content id and the period type is trimmed. The other fixed
     * values are passed through as given.
     */
    private Map<String, Object> makeUserTransactionParams(ProductPackage productPackage) {
        int userId = prefManager.getUserId();

        Map<String, Object> params = new HashMap<>();

        params.put("boomUserId", userId);
        params.put("idContent", productPackage.index);
        params.put("idParentContent", productPackage.sortOrder);
        params.put("idPremiumContentPrice", productPackage.productPrice.priceId);
        params.put("idChildSchema", "201,205");
        params.put("periodType", productPackage.productPrice.periodType.trim());
        params.put("period", productPackage.productPrice.period);
        params.put("site", "OVOPLAY Android");

        return params;
    }

    /**
     * Any other failure is logged to analytics twice, posted as what=4 with the exception message
     * and followed by a cache reset. For a BillingException that message includes the code text.
     */
    private void onPurchaseError(ProductPackage productPackage, Throwable throwable) throws Exception {
        // Cancellation by the user (code 1) is not reported
        if (!(throwable instanceof BillingException
                && ((BillingException) throwable).mCode == 1)) {
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("media_api", "Payment Failure", throwable)
                    .log();

            new AnalyticsEventBuilder("purchase_fail", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addString("content_type", "content")
                    .addString("item_id", String.valueOf(productPackage.index))
                    .addString("sku", productPackage.skuDetails.getSku())
                    .addString("region", RxUtils.getCachedCountry())
                    .addString("error", throwable.getMessage())
                    .log();

            postMessage(new BillingMessage(4, throwable.getMessage()));

            resetCache();
        }
    }

    /**
     * packagesCache is cleared in place rather than replaced. Nulling the other two fields makes
     * loadProductRules and loadUserAccessIds fetch again.
     */
    private void resetCache() {
        productRules = null;
        userAccessIds = null;
        packagesCache.clear();
    }

    /**
     * Pairs every emitted purchase list with the transaction id, so verifyPurchase receives both
     * values together.
     */
    private static SingleSource<Pair<String, List<Purchase>>> attachPurchaseFlow(Single<List<Purchase>> purchaseFlow, String transactionId) throws Exception {
        return purchaseFlow
                .map(purchase -> new Pair<>(transactionId, purchase));
    }

    /**
     * Reports the transaction with status 0 and the error message as the reason. Both the result
     * and any error are dropped.
     */
    private void nextPurchase(ProductPackage productPackage, Throwable error) throws Exception {
        verifyTransaction(transactionId, null, productPackage, 0, error.getMessage())
                .subscribe(result -> handlePurchaseResult(result), throwable -> onErrorIgnored(throwable));
    }

    /**
     * Only the first purchase is verified. An empty list gives a null purchase, so the request
     * carries no receipt or Payment block. Status 1 marks the transaction approved.
     */
    private SingleSource<PurchaseResult> verifyPurchase(ProductPackage productPackage, Pair<String, List<Purchase>> pair) throws Exception {
        String transactionId = pair.first;
        Purchase purchase = pair.second.isEmpty() ? null : pair.second.get(0);

        String message = "Purchase via Google Play Billing of " + productPackage.getTitle();

        return verifyTransaction(transactionId, purchase, productPackage, 1, message);
    }

    private void finishPurchase() throws Exception {
        setTransactionId((String) null);
    }

    /**
     * A false success flag throws, and so does a missing one because unboxing null fails. Either
     * way the error reaches the doOnError report in purchase.
     */
    private static String extractTransactionId(Map<String, Object> transactionIdResponse) throws Exception {
        Boolean success = (Boolean) transactionIdResponse.get("success");
        if (!success) {
            throw new RuntimeException("Create user transaction failed");
        }

        return (String) transactionIdResponse.get("idTransaction");
    }

    /**
     * Builds a signed request for the verifyAndActivateSubscription function, maps the response to
     * a PurchaseResult, then records it in Firestore. With a null transactionId it returns a
     * Single that never emits or errors, so nothing downstream runs.
     */
    private Single<PurchaseResult> verifyTransaction(String transactionId, Purchase purchase, ProductPackage productPackage, int status, String message) throws NoSuchAlgorithmException, InvalidKeyException {
        if (transactionId != null) {
            SharedPrefManager prefManager = this.prefManager;

            Map<String, Object> params = new HashMap<>();

            params.put("idTransaction", transactionId);
            params.put("status", status);

            String productId = productPackage.skuDetails.getSku();
            params.put("sku", productId);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String userEmail;
            // The signing identity is the Firebase uid when a user is signed in, otherwise the
            // stored social token. The Email field below always uses the social token.
            if (user != null) {
                userEmail = user.getUid();
            } else {
                userEmail = prefManager.getSocialToken();
            }
            String signature = computeSignature(userEmail, transactionId, productId, status);
            params.put("signature", signature);

            Map<String, Object> transactionData = new HashMap<>();

            Map<String, Object> itemDetails = new HashMap<>();
            itemDetails.put("id", productPackage.productPrice.priceId);
            itemDetails.put("name", productPackage.getTitle());
            itemDetails.put("sku", productId);

            transactionData.put("Items", Collections.singletonList(itemDetails));

            Map<String, Object> transaction = new HashMap<>();
            // Falls back to "unknown" when no social token is stored.
            String email = prefManager.getSocialToken() == null ? "unknown" : prefManager.getSocialToken();
            transaction.put("Email", email != null ? email : "unknown");
            transaction.put("UserId", prefManager.getUserId());
            transaction.put("TokenProvider", "Google Play");
            transaction.put("Amount", productPackage.skuDetails.getPrice());
            transaction.put("Price", productPackage.skuDetails.getPrice());
            transaction.put("Currency", productPackage.skuDetails.getPriceCurrencyCode());
            transaction.put("Source", "OVOPLAY Android");
            // One UTC ISO-8601 timestamp with milliseconds serves as both Created and Updated.
            String formattedTime = new DateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTime());
            transaction.put("Created", formattedTime);
            transaction.put("Updated", formattedTime);
            // Status 0 maps to REJECTED and any other value to APPROVED.
            transaction.put("Status", status == 0 ? "REJECTED" : "APPROVED");
            transaction.put("StatusReason", (message==null)?"no message":message);

            // Without a purchase, the transaction map is never attached, so transactionData holds
            // only Items.
            if (purchase != null) {
                params.put("receipt", purchase.getOriginalJson());

                transaction.put("OrderId", purchase.getOrderId());
                transaction.put("sku", purchase.getSku());
                transaction.put("Token", purchase.getPurchaseToken());

                transactionData.put("Payment", transaction);
            }

            params.put("transactionData", transactionData);
            params.put("transactionMessage", (message != null) ? message : "no message");
            params.put("platform", "android");

            // recordPurchase passes the same result on unchanged after starting the Firestore
            // write.
            return ServiceLocator.requireInstance().firebaseWrapper.callFunction("verifyAndActivateSubscription", params)
                    .map(result -> toPurchaseResult(purchase, productPackage, result))
                    .flatMap((Function<PurchaseResult, SingleSource<PurchaseResult>>) purchaseResult -> recordPurchase(transactionId, productPackage, purchase, message, purchaseResult));
        }

        return Single.never();
    }

    /**
     * The order document is written only when a Firebase user id exists. The write is not awaited,
     * so the result is emitted whatever the Firestore outcome. transactionMessage is stored as
     * given and may be null on the rejection path.
     */
    private SingleSource<PurchaseResult> recordPurchase(String transactionId, ProductPackage productPackage, Purchase purchase, String message, PurchaseResult purchaseResult) throws Exception {
        int status = purchaseResult.status;

        Map<String, Object> data = new HashMap<>();
        data.put("createdAt", new Date());
        data.put("platform", "android");
        if(purchase != null) {
            data.put("sku", purchase.getSku());
        }
        data.put("entitlementsStatus", status);

        int userId = prefManager.getUserId();
        data.put("boomUserId", userId);
        data.put("boomPriceId", productPackage.productPrice.priceId);
        data.put("boomTransactionId", transactionId);

        // Stored as "" when applyChannelAccess has not yet fetched a country.
        data.put("countryCode", (countryCode == null) ? "" : countryCode);

        if (purchase != null) {
            Map<String, String> transactionData = new HashMap<>();
            transactionData.put("orderId", purchase.getOrderId());
            transactionData.put("sku", purchase.getSku());
            transactionData.put("purchaseToken", purchase.getPurchaseToken());

            data.put("transactionData", transactionData);
            data.put("originalJson", purchase.getOriginalJson());
            data.put("signature", purchase.getSignature());

            data.put("purchaseTime", purchase.getPurchaseTime());
            data.put("packageName", purchase.getPackageName());
        }

        data.put("transactionMessage", message);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String userId2 = FirebaseAuth.getInstance().getUid();

        if (userId2 != null) {
            FirestoreUtils.getOrderDocument(db, userId2)
                    .set(data)
                    .addOnSuccessListener((OnSuccessListener<Void>) aVoid -> onFirestoreSaved(aVoid))
                    .addOnFailureListener((OnFailureListener) e -> ignoreException(e));
        }

        return Single.just(purchaseResult);
    }

    private static List<String> collectSkus(Map<Integer, List<ProductRule>> rules) {
        List<ProductRule> all = new ArrayList<>();

        for (List<ProductRule> list : rules.values()) {
            all.addAll(list);
        }

        return collectLowercaseSkus(all);
    }

    /**
     * SKUs are lowercased and deduplicated through a HashSet, so output order is not preserved.
     * Empty SKUs are skipped here, while buildPackages rejects them.
     */
    private static List<String> collectLowercaseSkus(Collection<ProductRule> rules) {
        Set<String> skus = new HashSet<>();

        for (ProductRule rule : rules) {
            for (ProductPrice price : rule.getPremiumContentPrices()) {
                String sku = price.sku.toLowerCase();

                if (!TextUtils.isEmpty(sku)) {
                    skus.add(sku);
                }
            }
        }

        return new ArrayList<>(skus);
    }

    /**
     * Fetches rules for the stored country, groups them by content id and caches the map. Each
     * failure clears the saved user id. retry(1) resubscribes the whole chain once. The cached map
     * is captured when this method is called, not on subscription, and is handed to
     * RxUtils.firstAvailable ahead of the network source.
     */
    private Observable<Map<Integer, List<ProductRule>>> loadProductRules() {
        Observable<List<ProductRule>> all = RxUtils.observeStoredCountry(prefManager)
                .flatMap(this::fetchContentRules);

        Observable<Map<Integer, List<ProductRule>>> indexed = all
                .map(ProductUtils::groupByContentId)
                .doOnNext(this::setProductRules)
                .doOnError(this::clearSession)
                .retry(1);

        return RxUtils.firstAvailable(productRules == null ? Maybe.empty() : Maybe.just(productRules), Single.fromObservable(indexed))
                .toObservable();
    }

    private ObservableSource<List<ProductRule>> fetchContentRules(Optional<String> countryCodeOpt) throws Exception {
        return mediaApi.listContentAvailabilityRule(countryCodeOpt.getOrNull(), null);
    }

    private void setProductRules(Map<Integer, List<ProductRule>> rules) throws Exception {
        this.productRules = rules;
    }

    /**
     * Runs once per failed attempt, so it can run twice because of retry(1).
     */
    private void clearSession(Throwable ignored) throws Exception {
        prefManager.saveUserId(null);
    }

    /**
     * The user id and the cached list are both captured at call time. A fetched list is stored
     * through doOnSuccess for later calls.
     */
    private Single<List<Integer>> loadUserAccessIds(Observable<String> countryCode) {
        int userId = prefManager.getUserId();

        Single<List<Integer>> userAccessIdSingle = Single.fromObservable(countryCode
                .flatMap(countryCode1 -> fetchUserAccess(userId, countryCode1)))
                .doOnSuccess((Consumer<List<Integer>>) this::setUserAccessIds);

        return RxUtils.firstAvailable(userAccessIds == null ? Maybe.empty() : Maybe.just(userAccessIds), userAccessIdSingle)
                .singleOrError();
    }

    private ObservableSource<List<Integer>> fetchUserAccess(int userId, String countryCode) throws Exception {
        return mediaApi.listUserAccess(countryCode, userId);
    }

    private void setUserAccessIds(List<Integer> userAccessIds) throws Exception {
        this.userAccessIds = userAccessIds;
    }

    public final void loadPackages(int contentId, int parentContentId) {
        long now = SystemClock.elapsedRealtime();

        // Cached rules and packages are dropped after 30 minutes
        if ((lastRefreshTime <= 0) || (now - lastRefreshTime > 30 * 60 * 1000)) {
            resetCache();
            lastRefreshTime = now;
        }

        Observable<List<ProductPackage>> packageStream;
        // Only parentContentId 3 builds packages. Any other value posts an empty list.
        if (parentContentId == 3) {
            // Collects every SKU across all rules, asks the store for their details and indexes
            // them by SKU.
            Single<Map<String, SkuDetails>> skuDetailsStream = Single.fromObservable(loadProductRules())
                    .map(BillingPresenter::collectSkus)
                    .flatMap((Function<List<String>, SingleSource<List<SkuDetails>>>) billingHelper::querySkuDetails)
                    .map(BillingPresenter::indexSkuDetailsBySku);

            Single<List<ProductRule>> existingRules = Single.fromObservable(loadProductRules())
                    .map(rules -> lookupPackages(contentId, rules));

            // Picks the rule for this content that applies in the current country, by delegating
            // to UserContentAccess.findFirstRule.
            Single<ProductRule> bestRule = Single.zip(existingRules, RxUtils.fetchCountryCode(mediaApi), BillingPresenter::findRule);

            Single<List<ProductPrice>> productPricesStream = bestRule
                    .map(ProductRule::getPremiumContentPrices);

            // Each store-side price becomes one package, paired with its store SKU details when
            // the index has them.
            Single<List<ProductPackage>> boomAndGooglePrices = Single.zip(
                    productPricesStream,
                    skuDetailsStream,
                    (productPrices, skuIndex) -> buildPackages(contentId, productPrices, skuIndex)
            );

            Single<List<ProductPackage>> cachedAndUpdated = boomAndGooglePrices
                    .doOnSuccess((Consumer<List<ProductPackage>>) packages -> cachePackages(contentId, packages));

            // The cache is checked when loadPackages is called. A hit is offered to firstAvailable
            // ahead of the fresh load.
            Maybe<List<ProductPackage>> cacheStream = packagesCache.containsKey(contentId) ?
                    Maybe.just(packagesCache.get(contentId)) :
                    Maybe.empty();

            packageStream = RxUtils.firstAvailable(cacheStream, cachedAndUpdated)
                    .toObservable();
        } else {
            packageStream = Observable.just(Collections.emptyList());
        }

        packageStream
                .compose(RxUtils.observableSchedulers())
                .subscribe(
                        this::onPackagesLoaded,
                        this::onPackagesError
                );
    }

    private void onPackagesLoaded(List<ProductPackage> productPackages) throws Exception {
        new StringBuilder("Products to display").append(productPackages);
        postMessage(new BillingMessage(productPackages));
    }

    /**
     * Posts the error as what=5 and then the default requesting message.
     */
    private void onPackagesError(Throwable error) throws Exception {
        postMessage(new BillingMessage(5, error.getMessage()));
        loading = false;
        postMessage(new BillingMessage());
    }

    private static List<ProductRule> lookupPackages(int contentId, Map<Integer, List<ProductRule>> rules) throws Exception {
        return rules.containsKey(contentId) ? rules.get(contentId) : Collections.emptyList();
    }

    private static ProductRule findRule(List<ProductRule> rules, String currentCountry) throws Exception {
        return UserContentAccess.findFirstRule(currentCountry, rules);
    }

    private void cachePackages(int contentId, List<ProductPackage> packages) throws Exception {
        packagesCache.put(contentId, packages);
    }

    /**
     * Zips one emission from each source by index. The country, access ids and rules emit once
     * each, so the result emits at most one channel list even if channelsStream emits more. The
     * fetched country is also stored for recordPurchase. loggedIn is captured at call time.
     */
    public final Observable<List<Channel>> applyChannelAccess(String loadingCountry, Observable<List<Channel>> channelsStream) {
        Single<List<Integer>> loadUserAccessIds = loadUserAccessIdsFor(loadingCountry);

        final boolean loggedIn = AppUtils.isLoggedIn(prefManager);

        return Observable.zip(
                channelsStream,
                RxUtils.fetchCountryCode(mediaApi)
                        .toObservable()
                        .doOnNext(this::setCountryCode),
                loadUserAccessIds.toObservable(),
                loadProductRules(),
                ChannelAccessInfoContainer::new
        ).map(container -> applyAccessToChannels(loggedIn, container));
    }

    /**
     * An empty country skips the network and yields an empty access list, which loadUserAccessIds
     * would otherwise fetch for that country.
     */
    private Single<List<Integer>> loadUserAccessIdsFor(String loadingCountry) {
        Single<List<Integer>> loadUserAccessIds = Single.just(Collections.emptyList());

        if (!TextUtils.isEmpty(loadingCountry)) {
            loadUserAccessIds = loadUserAccessIds(Observable.just(loadingCountry));
        }

        return loadUserAccessIds;
    }

    /**
     * Carries one zipped emission of channels, country, access ids and rules into
     * applyAccessToChannels.
     */
    public static class ChannelAccessInfoContainer {
        final List<Channel> channels;
        final String countryCode;
        final List<Integer> userAccessIds;
        final Map<Integer, List<ProductRule>> rules;

        public ChannelAccessInfoContainer(List<Channel> channels, String countryCode, List<Integer> userAccessIds, Map<Integer, List<ProductRule>> rules) {
            this.channels = channels;
            this.countryCode = countryCode;
            this.userAccessIds = userAccessIds;
            this.rules = rules;
        }
    }

    /**
     * Same bundle as ChannelAccessInfoContainer, for media items.
     */
    public static class MediaItemAccessInfoContainer {
        final List<MediaItem> items;
        final String countryCode;
        final List<Integer> userAccessIds;
        final Map<Integer, List<ProductRule>> rules;

        public MediaItemAccessInfoContainer(List<MediaItem> items, String countryCode, List<Integer> userAccessIds, Map<Integer, List<ProductRule>> rules) {
            this.items = items;
            this.countryCode = countryCode;
            this.userAccessIds = userAccessIds;
            this.rules = rules;
        }
    }

    /**
     * Works like applyChannelAccess, except that the fetched country is not stored and items with
     * an unrestricted schema are left untouched.
     */
    public final Observable<List<MediaItem>> applyMediaItemAccess(String countryCode, Observable<List<MediaItem>> mediaItemsStream) {
        Single<List<Integer>> loadUserAccessIds = loadUserAccessIdsFor(countryCode);

        final boolean loggedIn = AppUtils.isLoggedIn(prefManager);

        return Observable.zip(
                mediaItemsStream,
                RxUtils.fetchCountryCode(mediaApi)
                        .toObservable(),
                loadUserAccessIds.toObservable(),
                loadProductRules(),
                MediaItemAccessInfoContainer::new
        ).map(mediaItems -> applyAccessToItems(loggedIn, mediaItems));
    }

    private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    private void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * A channel with no rules gets an empty list rather than null.
     */
    private static List<ProductRule> getRulesFor(Map<Integer, List<ProductRule>> productRules, int channelId) {
        List<ProductRule> rules;
        if (productRules.containsKey(channelId)) {
            rules = productRules.get(channelId);
        } else {
            rules = Collections.emptyList();
        }
        return rules;
    }

    /**
     * Mutates the items in place and returns the same list. Items with an unrestricted schema keep
     * whatever accessLevel they already had.
     */
    private static List<MediaItem> applyAccessToItems(boolean loggedIn, MediaItemAccessInfoContainer c) throws Exception {
        for (MediaItem item : c.items) {
            if (!MediaApiHelper.isUnrestrictedSchema(item)) {
                item.accessLevel = UserContentAccess.getAccessLevel(item, getRulesFor(c.rules, item.channelId), c.userAccessIds, c.countryCode, loggedIn);
            }
        }

        return c.items;
    }

    /**
     * Sets each channel's entitlement level in place and returns the same list.
     */
    private static List<Channel> applyAccessToChannels(boolean loggedIn, ChannelAccessInfoContainer c) throws Exception {
        for (Channel channel : c.channels) {
            new StringBuilder("Evaluating access rules for ").append(channel.getChannelName());

            UserContentAccessLevel accessLevel = UserContentAccess.getAccessLevel(channel, getRulesFor(c.rules, channel.getChannelId()), c.userAccessIds, c.countryCode, loggedIn);
            channel.setEntitlementsAccessLevel(accessLevel);
        }

        return c.channels;
    }

    /**
     * An empty SKU throws IllegalArgumentException, which fails the zip and reaches
     * onPackagesError. A SKU missing from the index yields a package with null skuDetails. Lookups
     * use the lowercased SKU to match collectLowercaseSkus.
     */
    private static List<ProductPackage> buildPackages(int contentId, List<ProductPrice> productPrices, Map<String, SkuDetails> skuIndex) throws Exception {
        List<ProductPackage> packages = new ArrayList<>();

        for (ProductPrice productPrice : productPrices) {

            if (TextUtils.isEmpty(productPrice.sku.toLowerCase())) {
                throw new IllegalArgumentException("Missing sku: " + productPrice);
            }

            SkuDetails skuDetails = null;
            if (skuIndex != null && skuIndex.containsKey(productPrice.sku.toLowerCase())) {
                skuDetails = skuIndex.get(productPrice.sku.toLowerCase());
            } else {
                // This might be a subscription.
                new StringBuilder("No details for SKU. Assuming subscription: ").append(productPrice);
            }

            packages.add(new ProductPackage(productPrice, skuDetails, contentId, contentId));
        }

        return packages;
    }

    /**
     * Casts the response fields directly. A missing success or status value unboxes null and
     * throws, failing the purchase chain.
     */
    private static PurchaseResult toPurchaseResult(Purchase purchase, ProductPackage productPackage, Map<String, Object> statusResponse) throws Exception {
        return new PurchaseResult((Boolean) statusResponse.get("success"),
                (Integer) statusResponse.get("status"), purchase, productPackage);
    }

    /**
     * Empty callbacks discard the Firestore write outcome and the rejection report's result.
     * Supplying an error consumer keeps RxJava from sending unhandled errors to its global
     * handler.
     */
    private static void ignoreException(Exception e) {}
    private static void onFirestoreSaved(Void aVoid) {}

    private static void onErrorIgnored(Throwable throwable) throws Exception {}

    private static void handlePurchaseResult(PurchaseResult result) throws Exception {}
}
