/*
 * Copies the activity's mCurrentView string into a Bundle under the key "mCurrentView" when
 * saving, and reads it back when restoring. The superclass injector runs after the restore and
 * before the save.
 */
package au.com.dallazo.media.activity;

public class MediaSummaryActivity$$Icepick<T extends au.com.dallazo.media.activity.MediaSummaryActivity> extends icepick.Injector.Object<T> {
  private static final java.util.Map<String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<String, icepick.Bundler<?>>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("au.com.dallazo.media.activity.MediaSummaryActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    // With a null Bundle nothing is restored, and that includes the superclass fields.
    if (state == null) return;
    target.mCurrentView = H.getString(state, "mCurrentView");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putString(state, "mCurrentView", target.mCurrentView);
  }
}
