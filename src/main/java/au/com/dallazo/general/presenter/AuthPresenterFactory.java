/*
 * Returns the Glue sign-up and sign-in presenters through their getInstance methods, so callers
 * receive the same singleton each time.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.config.ServiceLocator;

public class AuthPresenterFactory {

    public static AbstractSignUpPresenter getSignUpPresenter(ServiceLocator serviceLocator) {
        return GlueSignupPresenter.getInstance(serviceLocator);
    }
    
    public static AbstractSignInPresenter getSignInPresenter(ServiceLocator serviceLocator) {
        return GlueSignInPresenter.getInstance(serviceLocator);
    }

}
