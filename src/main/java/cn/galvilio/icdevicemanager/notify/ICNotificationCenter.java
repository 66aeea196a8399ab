/*
 * Static publish/subscribe hub shared by the whole SDK. subscribe and unsubscribe change a map
 * from event class to callbacks while locking that map. post queues a work-thread task that looks
 * up the event's class when it runs, copies its callback list and calls each callback outside the
 * lock. A post returns at once, and delivery happens later on the one work thread.
 */
package cn.galvilio.icdevicemanager.notify;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide event bus. Subscribers register per event class; a posted event is delivered on
 * the SDK work thread (ICThreadManager), in post order, to every subscriber of its exact class.
 */
public class ICNotificationCenter {

    /**
     * Receives the events of the classes it subscribed to.
     */
    public interface ICNotificationCallBack {
        void onNotificationCallBack(ICBaseEvent event);
    }

    /**
     * Keyed by exact event class; an entry, once created, is never removed, only emptied by
     * unsubscribe. Every access synchronizes on the map itself.
     */
    private static final Map<Class<? extends ICBaseEvent>, List<ICNotificationCallBack>> subscribers = new HashMap<>();

    /**
     * Adds the callback for events of this class; subscribing twice to one class has no further
     * effect.
     */
    public static void subscribe(Class<? extends ICBaseEvent> eventClass, ICNotificationCallBack callBack) {
        synchronized (subscribers) {
            List<ICNotificationCallBack> list = subscribers.get(eventClass);
            if (list == null) {
                list = new ArrayList<>();
                subscribers.put(eventClass, list);
            }
            // contains uses equals, which for ordinary callback objects means identity; the same
            // callback may still sit in the lists of several classes.
            if (!list.contains(callBack)) {
                list.add(callBack);
            }
        }
    }

    /**
     * Removes the callback from every event class. Events already queued no longer reach it.
     */
    public static void unsubscribe(ICNotificationCallBack callBack) {
        synchronized (subscribers) {
            // Scans every class, because the map has no reverse index from callback to classes;
            // the cost grows with the number of event classes.
            for (List<ICNotificationCallBack> list : subscribers.values()) {
                list.remove(callBack);
            }
        }
    }

    /**
     * Queues the event on the work thread. Subscribers are looked up when it is delivered.
     */
    public static void post(ICBaseEvent event) {
        ICThreadManager.shared().runOnWorkThread(() -> {
            List<ICNotificationCallBack> targets;
            synchronized (subscribers) {
                // The lookup by getClass() is exact: an event of a subclass does not reach the
                // subscribers of its parent class.
                List<ICNotificationCallBack> list = subscribers.get(event.getClass());
                if (list == null) {
                    // An event with no subscribers is dropped, not held for later subscribers.
                    return;
                }
                // The copy lets callbacks subscribe or unsubscribe during the loop without a
                // ConcurrentModificationException, and lets other threads change the map during
                // delivery.
                targets = new ArrayList<>(list);
            }
            for (ICNotificationCallBack callBack : targets) {
                synchronized (subscribers) {
                    // Membership is rechecked before each call, so a callback removed by an
                    // earlier callback in this loop is skipped. get cannot return null here,
                    // because the key existed above and entries are never removed.
                    if (!subscribers.get(event.getClass()).contains(callBack)) {
                        continue;
                    }
                }
                // Called without the lock, so a slow callback does not block subscribe or
                // unsubscribe on other threads.
                callBack.onNotificationCallBack(event);
            }
        });
    }
}
