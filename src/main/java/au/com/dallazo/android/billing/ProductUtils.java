package au.com.dallazo.android.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProductUtils {

    private ProductUtils() {
    }

    /** Groups the rules by the content id they apply to, keeping their order. */
    public static Map<Integer, List<ProductRule>> groupByContentId(List<ProductRule> rules) {
        Map<Integer, List<ProductRule>> grouped = new LinkedHashMap<>();
        for (ProductRule rule : rules) {
            List<ProductRule> list = grouped.get(rule.contentId);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(rule.contentId, list);
            }
            list.add(rule);
        }
        return grouped;
    }
}
