/*
 * Checks the notification center's delivery rules. Events go to subscribers of their exact class,
 * in post order and then subscription order, and a callback subscribed twice gets each event once.
 * Unsubscribing removes a callback from every class, including for events already queued. Delivery
 * runs on a work thread, so each test waits with flush() before reading what was seen.
 */
package cn.galvilio.icdevicemanager.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ICNotificationCenterTest {
    static class Ping extends ICBaseEvent {
        final int n;
        Ping(int n) { this.n = n; }
    }

    static class SubPing extends Ping {
        SubPing(int n) { super(n); }
    }

    static class Gate extends ICBaseEvent {
        final CountDownLatch latch = new CountDownLatch(1);
    }

    /**
     * Callbacks append from the work thread while the test thread reads the list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<ICNotificationCenter.ICNotificationCallBack> subscribed = new ArrayList<>();
    private final ICNotificationCenter.ICNotificationCallBack a = named("a");
    private final ICNotificationCenter.ICNotificationCallBack b = named("b");

    private ICNotificationCenter.ICNotificationCallBack named(String name) {
        // The cast means these callbacks may only be subscribed to Ping or its subclasses.
        return e -> seen.add(name + ((Ping) e).n);
    }

    private void subscribe(Class<? extends ICBaseEvent> type, ICNotificationCenter.ICNotificationCallBack cb) {
        ICNotificationCenter.subscribe(type, cb);
        subscribed.add(cb);
    }

    /** Posts a gate event and waits until the work thread delivers it, so everything posted before is delivered. */
    private void flush() throws InterruptedException {
        Gate gate = new Gate();
        // Each flush adds another Gate subscriber. Older ones also count down the new gate's
        // latch, which does no harm.
        subscribe(Gate.class, e -> ((Gate) e).latch.countDown());
        ICNotificationCenter.post(gate);
        assertTrue(gate.latch.await(2, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // The center is reached through static methods, so without this the subscriptions would
        // carry into the next test.
        for (ICNotificationCenter.ICNotificationCallBack cb : subscribed) ICNotificationCenter.unsubscribe(cb);
    }

    @Test
    public void deliversByExactClassInPostAndSubscriptionOrder() throws Exception {
        subscribe(Ping.class, a);
        subscribe(Ping.class, a);
        subscribe(Ping.class, b);
        subscribe(SubPing.class, b);

        ICNotificationCenter.post(new Ping(1));
        ICNotificationCenter.post(new SubPing(2));
        ICNotificationCenter.post(new Ping(3));
        flush();

        // a twice subscribed gets each event once; a subclass event does not reach Ping's subscribers
        assertEquals(Arrays.asList("a1", "b1", "b2", "a3", "b3"), seen);
    }

    @Test
    public void unsubscribeStopsDeliveryOfEveryClassAndOfQueuedEvents() throws Exception {
        subscribe(Ping.class, a);
        subscribe(SubPing.class, a);
        subscribe(Ping.class, b);
        ICNotificationCenter.post(new Ping(1));
        flush();

        // hold the work thread so that Ping(2) is still queued when a unsubscribes
        CountDownLatch release = new CountDownLatch(1);
        subscribe(Gate.class, e -> {
            try {
                release.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        ICNotificationCenter.post(new Gate());
        ICNotificationCenter.post(new Ping(2));
        // a is removed while Ping(2) is still queued, so Ping(2) reaches only b. SubPing(3), whose
        // only subscriber was a, reaches nobody.
        ICNotificationCenter.unsubscribe(a);
        release.countDown();
        ICNotificationCenter.post(new SubPing(3));
        // The blocking Gate callback also runs for this flush's gate but returns at once, because
        // release is already counted down.
        flush();

        assertEquals(Arrays.asList("a1", "b1", "b2"), seen);
    }
}
