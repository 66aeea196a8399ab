package cn.galvilio.icdevicemanager.manager.ble;

class ICBleHandlerLock {
    public final Integer flag = 1;

    public ICBleHandlerLock() {
    }

    /**
     * Wakes at most one thread blocked in waitLock(); a notify sent while nothing is waiting is
     * not remembered.
     */
    public void notifyLock() {
        synchronized (flag) {
            flag.notify();
        }
    }
    public void waitLock() {
        synchronized (flag) {
            try {
                // An interrupt ends the wait the same way a notify does.
                flag.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
