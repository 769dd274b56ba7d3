/*
 * Immutable value pairing an access state code with whether the user has a subscription. equals
 * and hashCode use both fields, so two instances with the same state and flag are interchangeable
 * as map keys. The constructor stores any int without checking it against the four constants.
 */
package au.com.dallazo.net.media;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class UserContentAccessLevel {
    /**
     * Codes returned by getAccessState; the values 0 to 3 are only meaningful to code comparing
     * against these constants.
     */
    public static final int ACCESS_GRANTED = 0;
    public static final int FORBIDDEN = 1;
    public static final int REGISTRATION_REQUIRED = 2;
    public static final int PAYMENT_REQUIRED = 3;

    private final int mAccessState;
    private final boolean mHasSubscription;

    public UserContentAccessLevel(int accessState, boolean hasSubscription) {
        mAccessState = accessState;
        mHasSubscription = hasSubscription;
    }

    /**
     * @return whether the user has a subscription
     */
    public boolean hasSubscription() {
        return mHasSubscription;
    }

    /**
     * @return one of the constants {@link #ACCESS_GRANTED}, {@link #FORBIDDEN},
     *         {@link #REGISTRATION_REQUIRED} and {@link #PAYMENT_REQUIRED}
     */
    public @UserContentAccessLevel.USER_ACCESS_STATE
    int getAccessState() {
        return mAccessState;
    }

    @Override
    public String toString() {
        return "UserContentAccessLevel{" +
                "mAccessState=" + mAccessState +
                ", mHasSubscription=" + mHasSubscription +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserContentAccessLevel that = (UserContentAccessLevel) o;
        return mAccessState == that.mAccessState &&
                mHasSubscription == that.mHasSubscription;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAccessState, mHasSubscription);
    }

    /**
     * Source-retention marker with no members, so it is dropped after compilation and enforces no
     * range on its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface USER_ACCESS_STATE {}
}
