package au.com.dallazo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.com.dallazo.config.MainThreadBus;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {

    public static class Screen {
        final List<BaseMessage> received = new ArrayList<>();
        Thread thread;

        @Subscribe
        public void onMessage(BaseMessage message) {
            received.add(message);
            thread = Thread.currentThread();
        }
    }

    static class Presenter extends BasePresenter<BaseMessage> {
        Presenter(MainThreadBus bus) {
            super(bus);
        }

        @Override
        public void onDetach() {
        }
    }

    @Test
    public void messagesPostedWhileInactiveArriveInOrderOnActivation() {
        MainThreadBus bus = new MainThreadBus();
        Screen screen = new Screen();
        bus.register(screen);
        bus.register(screen);
        Presenter presenter = new Presenter(bus);

        presenter.setActive(false);
        presenter.postMessage(new BaseMessage(-1, 5));
        presenter.postMessage(new BaseMessage(1));
        assertTrue(screen.received.isEmpty());

        presenter.setActive(true);
        assertEquals(2, screen.received.size());
        assertEquals(-1, screen.received.get(0).type);
        assertEquals(1, screen.received.get(1).type);

        // registered once, so unregistered by one call
        bus.unregister(screen);
        presenter.postMessage(new BaseMessage(2));
        assertEquals(2, screen.received.size());
    }

    @Test
    public void postsFromOtherThreadsReachTheMainThread() throws Exception {
        MainThreadBus bus = new MainThreadBus();
        Screen screen = new Screen();
        bus.register(screen);

        Thread worker = new Thread(() -> bus.post(new BaseMessage("failed")));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen.received.size());
        assertEquals(-3, screen.received.get(0).type);
        assertEquals(Looper.getMainLooper().getThread(), screen.thread);
    }
}
