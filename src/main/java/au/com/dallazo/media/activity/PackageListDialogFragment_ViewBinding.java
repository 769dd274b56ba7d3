package au.com.dallazo.media.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PackageListDialogFragment_ViewBinding implements Unbinder {
  private PackageListDialogFragment target;

  private View view_close_button;

  public PackageListDialogFragment_ViewBinding(final PackageListDialogFragment target, View source) {
    this.target = target;

    target.mPackageList = Utils.findRequiredViewAsType(source, R.id.packages_list, "field 'mPackageList'", RecyclerView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.media_title, "field 'mTitle'", TextView.class);
    target.mPackageLoadProgress = Utils.findRequiredViewAsType(source, R.id.package_load_progress, "field 'mPackageLoadProgress'", ProgressBar.class);
    view_close_button = Utils.findRequiredView(source, R.id.close_button, "method 'onCloseClicked'");
    view_close_button.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PackageListDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPackageList = null;
    target.mTitle = null;
    target.mPackageLoadProgress = null;

    view_close_button.setOnClickListener(null);
    view_close_button = null;
  }
}
