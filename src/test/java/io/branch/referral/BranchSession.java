package io.branch.referral;

import android.app.Application;

/**
 * Test helper: each Robolectric test makes a new Application, while Branch keeps the instance of
 * the first one. This gives the current Application a new auto instance, as a new process would.
 */
public final class BranchSession {

    private BranchSession() {
    }

    public static void renew(Application application) {
        Branch.shutDown();
        Branch.getAutoInstance(application);
    }
}
