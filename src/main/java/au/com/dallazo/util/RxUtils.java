package au.com.dallazo.util;

import au.com.dallazo.net.media.MediaApi;

import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Scheduling and sourcing helpers: the work runs on the io scheduler and its results reach the
 * main thread.
 */
public final class RxUtils {

    private RxUtils() {
    }

    private static volatile String cachedCountry;

    public static <T> ObservableTransformer<T, T> observableSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> singleSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static CompletableTransformer applyCompletableSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The stored auth token, read when subscribed, empty when signed out.
     */
    public static Observable<Optional<String>> observeStoredCountry(SharedPrefManager prefManager) {
        return Observable.fromCallable(() -> Optional.of(prefManager.getAuthToken()));
    }

    /**
     * The device's country code, from the geolocation function (a run may name another address
     * with geo.url); kept for getCachedCountry.
     */
    public static Single<String> fetchCountryCode(MediaApi mediaApi) {
        return mediaApi.getGeo(System.getProperty("geo.url", MediaApi.GEO_CLOUD_FUCTION_URL))
                .map(response -> (String) response.get("country"))
                .singleOrError()
                .doOnSuccess(country -> cachedCountry = country);
    }

    /**
     * The country code of the last successful fetch, null before one.
     */
    public static String getCachedCountry() {
        return cachedCountry;
    }

    /**
     * The cached value when there is one, otherwise the fetched one.
     */
    public static <T> Flowable<T> firstAvailable(Maybe<T> cached, Single<T> fetch) {
        return Maybe.concat(cached, fetch.toMaybe()).take(1);
    }
}
