/*
 * Calls a callback again and again on the shared ICThreadManager work thread. start schedules a
 * java.util.Timer that fires after delayTime and then every delayTime milliseconds. Each tick
 * hands the callback to the work thread rather than running it on the timer thread. stop cancels
 * the timer and drops the callback.
 */
package cn.galvilio.icdevicemanager.common;

import java.util.Timer;
import java.util.TimerTask;

public class ICTimer {
    public interface ICTimerCallBack {
        void onCallBack();
    }
    private Integer delayTime;
    private ICTimerCallBack  callBack = null;
    private Timer timer = null;
    private ICTimer(Integer delay, ICTimerCallBack callBack1) {
        this.delayTime = delay;
        callBack = callBack1;
    }

    public static ICTimer create(Integer delay, ICTimerCallBack callBack1) {
        ICTimer timer = new ICTimer(delay, callBack1);
        return timer;
    }

    public void start() {
        // Cancels any earlier schedule so a second start restarts the period instead of stacking
        // timers.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        // Read at run time, so ticks already queued when stop runs see null and do
                        // nothing.
                        if (callBack != null) {
                            callBack.onCallBack();
                        }
                    }
                });
            }
        };
        // Timer.schedule rejects a period of zero or less with IllegalArgumentException.
        timer.schedule(timerTask, delayTime, delayTime);


    }

    public void stop() {
        // The callback is not restored by start, so starting after stop schedules ticks that do
        // nothing.
        callBack = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
