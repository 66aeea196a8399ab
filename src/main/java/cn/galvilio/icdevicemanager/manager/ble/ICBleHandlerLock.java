package cn.galvilio.icdevicemanager.manager.ble;

class ICBleHandlerLock {
    public final Integer flag = 1;
    private boolean notified;

    public ICBleHandlerLock() {
    }

    /**
     * Ends this lock's waitLock(); a notify sent before the wait ends that wait at once. flag is
     * the one cached Integer 1 that every lock shares, so all its waiters are woken to recheck.
     */
    public void notifyLock() {
        synchronized (flag) {
            notified = true;
            flag.notifyAll();
        }
    }
    public void waitLock() {
        synchronized (flag) {
            try {
                // An interrupt ends the wait the same way a notify does.
                while (!notified) {
                    flag.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
