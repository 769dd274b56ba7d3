/*
 * Shows purchasable product packages as a list, with one row per package in the given list. Every
 * row is inflated from a single layout and filled from its package's sku details and price. A tap
 * on the buy button restarts login for a signed-out user, and otherwise hands the package to the
 * product provider.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.general.activity.AuthenticationActivity;
import au.com.dallazo.media.activity.PackageListDialogFragment;
import au.com.dallazo.media.billing.ProductPackage;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference, so the row count and each bound row follow the list as it
     * stands at bind time.
     */
    private final List<ProductPackage> packages;
    /**
     * Receives the chosen package only when the user is logged in and taps buy.
     */
    private final PackageListDialogFragment.ProductProvider productProvider;

    class PackageListItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.product_package_title)
        TextView mTitle;

        @BindView(R.id.product_package_subtitle)
        TextView mSubTitle;

        @BindView(R.id.product_package_buy)
        TextView mBuyButton;

        public PackageListItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public PackageListAdapter(List<ProductPackage> packages, PackageListDialogFragment.ProductProvider productProvider) {
        this.packages = packages;
        this.productProvider = productProvider;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every row inflates the same layout whatever the viewType. Passing false leaves attaching
        // the view to the RecyclerView.
        View view = inflater.inflate(R.layout.package_list_item, parent, false);

        return new PackageListItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PackageListItemViewHolder holder1 = (PackageListItemViewHolder) holder;

        ProductPackage aPackage = this.packages.get(position);

        // Packages without skuDetails return before any view is set, so their title, price and
        // click listener are not touched.
        if (aPackage.skuDetails == null) return;

        holder1.mTitle.setText(aPackage.getTitle() == null ? "" : aPackage.getTitle());
        holder1.mSubTitle.setText(aPackage.skuDetails.getDescription() == null ? "" : aPackage.skuDetails.getDescription());
        String formattedPrice = aPackage.skuDetails.getPrice() == null ? "" : aPackage.skuDetails.getPrice();
        // Periodicity joins the period and the trimmed period type, so period 1 and type " month "
        // give "1 month". A missing productPrice or periodType leaves it empty.
        String peridicity = aPackage.productPrice == null || aPackage.productPrice.periodType == null ? ""
                : aPackage.productPrice.period + " " + aPackage.productPrice.periodType.trim();
        // The buy text is the string resource formatted with the periodicity as its first argument
        // and the price as its second.
        String priceTextFormat = holder1.mBuyButton.getResources().getString(R.string.product_package_buy_text, peridicity, formattedPrice);

        holder1.mBuyButton.setText(priceTextFormat);

        // The listener captures this row's package, so a recycled holder that reaches this line
        // gets a fresh listener for its new package.
        holder1.mBuyButton.setOnClickListener(view -> {
            startPurchase(aPackage, view);
        });
    }

    private void startPurchase(ProductPackage aPackage, View anchorView) {
        Context context = anchorView.getContext();
        SharedPrefManager instance = SharedPrefManager.getInstance(context);

        // A signed-out user never reaches the provider: the stored user preferences are cleared
        // and the login screen is started instead.
        if (!AppUtils.isLoggedIn(instance)) {
            // restart login flow
            AppUtils.clearUserPreferences(context);
            Intent intent = new Intent(context, AuthenticationActivity.class);
            // NEW_TASK lets startActivity run from a non-activity context. CLEAR_TASK removes the
            // activities already in that task, so login starts with a fresh back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }

        this.productProvider.onPackageSelected(aPackage);
    }

    @Override
    public final int getItemCount() {
        return this.packages.size();
    }
}
