package au.com.dallazo.base;

import au.com.dallazo.config.ServiceLocator;

import com.squareup.otto.Bus;

/**
 * The presenter of a screen that posts nothing of its own.
 */
public final class DummyPresenter extends BasePresenter<BaseMessage> {

    private static DummyPresenter instance;

    private DummyPresenter(Bus bus) {
        super(bus);
    }

    public static DummyPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new DummyPresenter(serviceLocator.bus);
        }
        return instance;
    }

    @Override
    public void onDetach() {
        instance = null;
    }
}
