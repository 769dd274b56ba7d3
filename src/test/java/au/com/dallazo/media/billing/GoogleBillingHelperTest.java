package au.com.dallazo.media.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Play Billing path as BillingPresenter drives it: with no store here, products are listed but
 * a purchase ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingHelperTest {

    @Test
    public void knownProductIsListedAndItsPurchaseEndsCancelled() {
        GoogleBillingHelper helper = new GoogleBillingHelper(RuntimeEnvironment.getApplication());

        List<SkuDetails> details = helper.querySkuDetails(Arrays.asList("grid_tv_week", "unknown_pass")).blockingGet();
        assertEquals(1, details.size());
        assertEquals("grid_tv_week", details.get(0).getSku());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestObserver<List<Purchase>> purchase = helper.startPurchase(activity, details.get(0), "sam@example.com").test();
        purchase.assertNoValues();
        purchase.assertError(e -> e instanceof BillingException && ((BillingException) e).mCode == 1);
    }
}
