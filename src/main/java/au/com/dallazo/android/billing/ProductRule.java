package au.com.dallazo.android.billing;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A content availability rule from {@code v2/ContentAvailabilityrule}: who may watch a content id,
 * where, and the premium prices that unlock it.
 */
public class ProductRule {

    @SerializedName("idContent")
    public int contentId;

    public String accessibility;

    @SerializedName("idSchemas")
    public List<Integer> schemaIds;

    public List<String> locationCodes;

    public boolean allowLocations;

    private List<ProductPrice> premiumContentPrices;

    public List<ProductPrice> getPremiumContentPrices() {
        return premiumContentPrices == null ? Collections.emptyList() : premiumContentPrices;
    }
}
