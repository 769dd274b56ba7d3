package au.com.dallazo.android.billing;

import com.google.gson.annotations.SerializedName;

/**
 * One premium price of a {@link ProductRule}: the store sku and the subscription period it buys.
 */
public class ProductPrice {

    @SerializedName("id")
    public int priceId;

    public String sku;

    public String periodType;

    public int period;

    @Override
    public String toString() {
        return "ProductPrice{priceId=" + priceId + ", sku=" + sku + ", period=" + period + " " + periodType + '}';
    }
}
