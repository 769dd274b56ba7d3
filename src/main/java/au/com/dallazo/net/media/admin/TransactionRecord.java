/*
 * Holds one purchase transaction: Gson fills the annotated fields from their JSON keys, and
 * decodeData then fills the flat payment fields (status, amount, email, reason, currency, token,
 * order id, token provider) from the nested map stored under DATA_KEY_PAYMENT in the data field.
 * Which decoder runs depends on the site value: Android and iOS entries differ in how status and
 * amount are read, and web reuses the iOS decoder. decodeData also takes a second map, from which
 * the SKU of the first listed item is taken. The payment getters return what decodeData or setSku
 * last stored.
 */
package au.com.dallazo.net.media.admin;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Transaction record
 */
public class TransactionRecord {

    /**
     * Key in the data map whose value decodeData casts to the nested payment map.
     */
    public static final String DATA_KEY_PAYMENT = "Payment";

    /**
     * Key names inside the payment map. The iOS and web decoders read Success first and fall back
     * to Status, while the Android decoder reads only Status.
     */
    interface PAYMENT_KEYS {
        String SUCCESS = "Success";
        String STATUS = "Status";
        String STATUS_REASON = "StatusReason";
        String AMOUNT = "Amount";
        String EMAIL = "Email";
        String SOURCE = "Source";
        String UPDATED = "Updated";
        String CURRENCY = "Currency";
        String TOKEN = "Token";
        String ORDER_ID = "OrderId";
        String TOKEN_PROVIDER = "TokenProvider";
        String USER_ID = "UserId";
    }

    /**
     * Accepted site values. decodeData needs an exact, case-sensitive match with one of these
     * three, and any other value raises IllegalArgumentException.
     */
    public static final String SITE_ANDROID = "OVOPLAY Android";
    public static final String SITE_IOS = "OVOPLAY iOS";
    public static final String SITE_WEB = "OVOPLAY";

    @SerializedName(value = "idTransaction")
    private String mTransactionId;
    /**
     * Media user id
     */
    @SerializedName(value = "idUser")
    private int mMediaUserId;
    /**
     * Media user name (login)
     */
    @SerializedName(value = "user_name")
    private String mUserName;
    /**
     * OVO ID
     */
    @SerializedName(value = "username")
    private String mOvoUserId;
    @SerializedName(value = "idContent")
    private int mContentId;
    @SerializedName(value = "title")
    private String mTitle;
    /**
     * Dates stay as the raw JSON strings and are not parsed here.
     */
    @SerializedName(value = "datePurchased")
    private String mPurchaseDate;
    @SerializedName(value = "idPremiumContentPrice")
    private int mProductId;
    @SerializedName(value = "dateExpire")
    private String mExpiryDate;
    /**
     * OVOPLAY for web
     * OVOPLAY iOS
     * OVOPLAY Android
     */
    @SerializedName(value = "site")
    private String mSite;
    /**
     * Number of periods (by {@link #mPeriodType})
     */
    @SerializedName(value = "period")
    private int mPeriod;
    @SerializedName(value = "periodType")
    private String mPeriodType;
    /**
     * Payment data, stored under {@link #DATA_KEY_PAYMENT}
     */
    @SerializedName(value = "data")
    private Map<String, Object> mData;

    /**
     * Filled by decodeData from the payment map; mSku comes from decodeSku or setSku instead.
     */
    private int mStatus;
    private String mAmount;
    private String mEmail;
    private String mStatusReason;
    private String mCurrency;
    private String mToken;
    private String mOrderId;
    private String mTokenProvider;
    private String mSku;

    public String getTransactionId() {
        return mTransactionId;
    }

    public int getMediaUserId() {
        return mMediaUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getOvoUserId() {
        return mOvoUserId;
    }

    public int getContentId() {
        return mContentId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public String getSite() {
        return mSite;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public String getPeriodType() {
        return mPeriodType;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getStatusReason() {
        return mStatusReason;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getToken() {
        return mToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getTokenProvider() {
        return mTokenProvider;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }



    /**
     * Derived only from mStatus. The decoders store 1 for a true Success flag or an APPROVED
     * status, and 0 for anything else, including a missing status.
     */
    public boolean isSuccess() {
        // 1 - success, 0 - not successful
        return mStatus == 1;
    }

    public int getProductId() {
        return mProductId;
    }


    /**
     * The decoded payment fields and the SKU are left out, so the output shows only the
     * deserialized values.
     */
    @Override
    public String toString() {
        return "TransactionRecord{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mMediaUserId=" + mMediaUserId +
                ", mUserName='" + mUserName + '\'' +
                ", mOvoUserId='" + mOvoUserId + '\'' +
                ", mContentId=" + mContentId +
                ", mTitle='" + mTitle + '\'' +
                ", mPurchaseDate='" + mPurchaseDate + '\'' +
                ", mProductId=" + mProductId +
                ", mExpiryDate='" + mExpiryDate + '\'' +
                ", mSite='" + mSite + '\'' +
                ", mPeriod=" + mPeriod +
                ", mPeriodType='" + mPeriodType + '\'' +
                ", mData=" + mData +
                '}';
    }

    /**
     * Returns this so calls can be chained. A null userData skips all decoding, even of the
     * payment map, and a null site throws before any map is read. The payment map is fetched once
     * before the switch, so each branch decodes the same map, while decodeSku receives userData
     * rather than the payment map.
     */
    public TransactionRecord decodeData(Map<String, Object> userData) {
        if (userData == null) {
            return this;
        }
        if (mSite == null) {
            throw new IllegalArgumentException("Site is missing");
        }
        //noinspection unchecked
        Map<String, Object> paymentInfo = (Map<String, Object>) mData.get(DATA_KEY_PAYMENT);
        // String switch compares with equals, so a site value that differs from a constant only in
        // letter case falls to default and throws.
        switch (mSite) {
            case SITE_ANDROID:
                decodeAndroidPaymentInfo(paymentInfo);
                decodeSku(userData);
                break;

            case SITE_IOS:
                decodeIOSPaymentInfo(paymentInfo);
                decodeSku(userData);
                break;

            case SITE_WEB:
                decodeWebPaymentInfo(paymentInfo);
                decodeSku(userData);
                break;

            default:
                throw new IllegalArgumentException("Unknown site: " + mSite);

        }
        return this;
    }

    private void decodeWebPaymentInfo(Map<String, Object> paymentInfo) {
        // Web payment info has the same format as iOS
        decodeIOSPaymentInfo(paymentInfo);
    }

    @SuppressWarnings("unchecked")
    private void decodeSku(Map<String, Object> paymentInfo) {

        // Only the first element of Items supplies the SKU. A missing key or an empty list leaves
        // mSku unchanged, so a value stored earlier by setSku is kept.
        if (paymentInfo.containsKey("Items")) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) paymentInfo.get("Items");
            if (!items.isEmpty()) {
                Map<String, Object> item = items.get(0);
                // A missing SKU key sets mSku to null, and a non-string value makes the cast throw
                // ClassCastException.
                mSku = (String) item.get("SKU");
            }
        }

    }

    private void decodeIOSPaymentInfo(Map<String, Object> paymentInfo) {
        // A present Success flag takes precedence, and the Status string decides only when the
        // flag is absent. Example: Success=false with Status=APPROVED gives status 0.
        Boolean success = (Boolean) paymentInfo.get(PAYMENT_KEYS.SUCCESS);
        if (success == null) {
            mStatus = "APPROVED".equals(getString(paymentInfo, PAYMENT_KEYS.STATUS)) ? 1 : 0;

        } else {
            mStatus = success ? 1 : 0;
        }
        // Converted with toString, so any value type is accepted: a Double 9.99 becomes "9.99". A
        // missing Amount throws NullPointerException.
        mAmount = paymentInfo.get(PAYMENT_KEYS.AMOUNT).toString();
        mEmail = getString(paymentInfo, PAYMENT_KEYS.EMAIL);
        String source = getString(paymentInfo, PAYMENT_KEYS.SOURCE);
        mStatusReason = getString(paymentInfo, PAYMENT_KEYS.STATUS_REASON);
        mCurrency = getString(paymentInfo, PAYMENT_KEYS.CURRENCY);
        mToken = getString(paymentInfo, PAYMENT_KEYS.TOKEN);
        mOrderId = getString(paymentInfo, PAYMENT_KEYS.ORDER_ID);
        mTokenProvider = getString(paymentInfo, PAYMENT_KEYS.TOKEN_PROVIDER);
    }

    private void decodeAndroidPaymentInfo(Map<String, Object> paymentInfo) {
        // Unlike the iOS path, Amount must be a String or a Double. A Double 4.5 becomes "4.5",
        // while an Integer or a missing value throws IllegalArgumentException whose message
        // includes the whole payment map.
        mAmount = getStringOrDouble(paymentInfo, PAYMENT_KEYS.AMOUNT);
        mEmail = getString(paymentInfo, PAYMENT_KEYS.EMAIL);
        mStatusReason = getString(paymentInfo, PAYMENT_KEYS.STATUS_REASON);
        mCurrency = getString(paymentInfo, PAYMENT_KEYS.CURRENCY);
        mToken = getString(paymentInfo, PAYMENT_KEYS.TOKEN);
        mOrderId = getString(paymentInfo, PAYMENT_KEYS.ORDER_ID);
        mTokenProvider = getString(paymentInfo, PAYMENT_KEYS.TOKEN_PROVIDER);
        // Only the exact string APPROVED gives 1; any other value, including null or a different
        // letter case, gives 0.
        mStatus = "APPROVED".equals(getString(paymentInfo, PAYMENT_KEYS.STATUS)) ? 1 : 0;
    }

    /**
     * Plain cast: a missing key yields null, and a non-string value throws ClassCastException.
     */
    private static String getString(Map<String, Object> paymentInfo, String key) {
        return ((String) paymentInfo.get(key));
    }


    private static String getStringOrDouble(Map<String, Object> paymentInfo, String key) {
        Object value = paymentInfo.get(key);
        if (value instanceof String) {
            return ((String) value);
        }
        if (value instanceof Double) {
            return String.valueOf(value);
        }
        throw new IllegalArgumentException(key + ": bad value type " + paymentInfo);
    }


    /**
     * A missing key returns null, because casting null succeeds. A value that is not a Double
     * makes the cast throw; the exception is caught, its stack trace is printed and 0.0 is
     * returned.
     */
    private static Double getDouble(Map<String, Object> paymentInfo, String key) {
        try {
            return ((Double)paymentInfo.get(key));
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return 0.0D;
        }
    }

}
