/*
 * Holds a content id and a raw "WebApp" text whose first '|'-separated part getCount reads as an
 * integer count.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

public class WebPaymentRecord {
    @SerializedName("idContent") private int mContentId;
    @SerializedName("WebApp") private String mWebPurchases;

    /**
     * Splits on a literal '|' and parses the trimmed first part, so " 3 | x" gives 3. Null text
     * gives 0; a first part that is not an integer, including empty text, throws
     * NumberFormatException.
     */
    public Integer getCount() {
        if (mWebPurchases != null) {
            return Integer.valueOf(mWebPurchases.split("\\|")[0].trim());
        }
        return 0;
    }

    public int getContentId() {
        return mContentId;
    }

    @Override
    public String toString() {
        return "WebPaymentRecord{" +
                "mContentId=" + mContentId +
                ", mWebPurchases='" + mWebPurchases + '\'' +
                '}';
    }
}
