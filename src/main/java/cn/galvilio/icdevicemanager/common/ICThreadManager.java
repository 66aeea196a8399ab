/*
 * Runs small tasks on the Android main thread, on one shared worker thread or on named worker
 * threads, all through Handlers. shared() lazily builds a single instance and starts its default
 * worker. deInit stops that worker and clears the instance, so the next shared() call builds a
 * fresh manager. Named threads are kept in two maps keyed by name, and only addWorkThread and
 * removeWorkThread change them.
 */
package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

public class ICThreadManager {

    public interface ICThreadTask  {
         void onRun();
    }

    private static final Integer ___lock = 1;
    /**
     * The same object as ___lock, so shared(), addWorkThread and removeWorkThread all lock one
     * monitor.
     */
    private final static Integer ___lock2 = ___lock;
    private Handler mainHandler;
    private Handler workHandler;
    public HandlerThread workHandlerThread;
    private HashMap<String, Handler> workHandlers;
    private HashMap<String, HandlerThread> workHandlerThreads;

    private void init() {
        workHandlers = new HashMap<>();
        workHandlerThreads = new HashMap<>();
        workHandlerThread = new HandlerThread("workThread");
        workHandlerThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        workHandler = new Handler(workHandlerThread.getLooper());
    }

    private static ICThreadManager ____gsMgr;
    public static ICThreadManager shared() {
        synchronized (___lock) {
            if (____gsMgr == null) {
                ____gsMgr = new ICThreadManager();
                ____gsMgr.init();
            }

        }
        return ____gsMgr;
    }




    /**
     * Reusing a name overwrites both map entries, so removeWorkThread will then quit only the
     * newest thread with that name.
     */
    public Handler addWorkThread(String threadName) {
        synchronized (___lock2) {
            HandlerThread ht = new HandlerThread(threadName);
            ht.start();
            Handler handler = new Handler(ht.getLooper());
            workHandlerThreads.put(threadName, ht);
            workHandlers.put(threadName, handler);
            return handler;
        }
    }

    /**
     * Named threads are not stopped here, and this instance's handlers are nulled, so tasks must
     * not be posted through it afterwards.
     */
    public void deInit() {
        workHandler =  null;
        mainHandler = null;
        workHandlerThread.quitSafely();
        ____gsMgr = null;
    }

    public void removeWorkThread(String threadName) {
        synchronized (___lock2) {
            HandlerThread ht = workHandlerThreads.get(threadName);
            if (ht != null) {
                // quitSafely lets messages already due run before the looper stops.
                ht.quitSafely();
            }
            workHandlerThreads.remove(threadName);
            workHandlers.remove(threadName);
        }
    }

    public void runOnMainThread(ICThreadTask runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runnable.onRun();
            }
        });
    }

    /**
     * Posts straight to the given handler without checking that it is still registered.
     */
    public void runOnWorkThread(Handler handler, ICThreadTask runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runnable.onRun();
            }
        });
    }

    public void runOnWorkThread(ICThreadTask runnable) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                runnable.onRun();
            }
        });
    }
}
