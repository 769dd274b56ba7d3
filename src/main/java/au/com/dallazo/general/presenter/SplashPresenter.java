/*
 * Decides where the splash screen leads and posts that as a SplashMessage on the bus after a
 * one-second delay. scheduleNavigation reads the login flag once, at call time, not when the timer
 * ends. It then starts an RxJava timer whose completion posts type 2 when logged in and type 1
 * otherwise.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public final class SplashPresenter extends BasePresenter<SplashPresenter.SplashMessage> {

    public static final class SplashMessage extends BaseMessage {
        SplashMessage(int type){
            super(type);
        }
    }
    /**
     * How long the splash screen shows before the navigation is posted.
     */
    private static final long SPLASH_DELAY_MS = 1000;

    /**
     * Shared by getInstance. onDetach clears it, so the next call builds a new presenter with the
     * current ServiceLocator's preferences.
     */
    private static SplashPresenter instance;
    private final SharedPrefManager prefManager;

    private SplashPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);
        this.prefManager = serviceLocator.prefManager;
    }

    public static SplashPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new SplashPresenter(serviceLocator);
        }
        return instance;
    }

    public final void scheduleNavigation() {
        if (AppUtils.isLoggedIn(prefManager)) {
            // Completable.timer fires on RxJava's computation scheduler, so observeOn moves the
            // post to the Android main thread.
            Completable.timer(SPLASH_DELAY_MS, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::navigateToHome);
        } else {
            Completable.timer(SPLASH_DELAY_MS, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::navigateToLogin);
        }
    }

    private void navigateToHome() throws Exception {
        postMessage(new SplashMessage(2));
    }

    private void navigateToLogin() throws Exception {
        postMessage(new SplashMessage(1));
    }

    @Override
    public final void onDetach() {
        instance = null;
    }
}
