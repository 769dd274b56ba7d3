/*
 * Shows a dialog listing the packages that can be bought for a channel. onCreateView reads the
 * channel arguments, registers on the bus and asks the billing presenter for packages.
 * onBillingMessage fills the list when a type 3 message arrives. The chosen package reaches the
 * host activity through ProductProvider, and onDestroyView undoes the bus registration.
 */
package au.com.dallazo.media.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.adapter.PackageListAdapter;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.billing.ProductPackage;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

/**
 * Lists purchasable packages for one channel. It expects CHANNEL_NAME and CHANNEL_ID arguments,
 * and the host activity must implement ProductProvider.
 */
public class PackageListDialogFragment extends DialogFragment {

    @BindView(R.id.packages_list)
    RecyclerView mPackageList;
    @BindView(R.id.media_title)
    TextView mTitle;
    @BindView(R.id.package_load_progress)
    ProgressBar mPackageLoadProgress;

    /**
     * Set to the host activity in onCreateView; it stays null when the arguments are missing.
     */
    private ProductProvider productProvider;
    private String channelName;
    private int channelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.package_selection_dialogfragment, container);
        ButterKnife.bind(this, view);

        ServiceLocator serviceLocator = ServiceLocator.requireInstance();
        serviceLocator.bus.register(this);

        Bundle args = getArguments();
        if (args != null) {
            channelName = args.getString("CHANNEL_NAME");
            // A missing CHANNEL_ID reads as 0.
            channelId = args.getInt("CHANNEL_ID");

            BillingPresenter presenter = BillingPresenter.getInstance(ServiceLocator.requireInstance());
            presenter.setActive(true);
            // Asks for this channel's packages with the fixed argument 3; the answer comes back as
            // a type 3 message.
            presenter.loadPackages(channelId, 3);
            mTitle.setText(requireContext().getResources().getString(R.string.package_list_title, channelName));
            // If the host activity does not implement ProductProvider, this cast throws
            // ClassCastException.
            this.productProvider = (ProductProvider) getActivity();
        } else {
            // Without arguments, an error event is logged and the dialog is dismissed, but the
            // inflated view is still returned.
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("internal", "Payment dialog launched without arguments", null)
                    .log();
            dismiss();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to the full screen width and lets its height wrap the
        // content. This is done in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(requireContext().getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        final ServiceLocator serviceLocator = ServiceLocator.requireInstance();
        serviceLocator.bus.unregister(this);
        super.onDestroyView();
    }

    /**
     * Ignores every billing type except 3. A null package list makes unmodifiableList throw, and
     * the adapter receives productProvider so that selections can reach the host.
     */
    @Subscribe
    public void onBillingMessage(BillingPresenter.BillingMessage message) {
        switch(message.type) {
            case 3: {
                mPackageLoadProgress.setVisibility(View.GONE);
                List<ProductPackage> packages = message.packages;
                PackageListAdapter adapter = new PackageListAdapter(Collections.unmodifiableList(packages), productProvider);
                mPackageList.setAdapter(adapter);

                break;
            }
        }
    }

    @OnClick(R.id.close_button)
    public void onCloseClicked() {
        dismiss();
    }

    public interface ProductProvider {
        void onPackageSelected(ProductPackage packageDetails);
    }

}
