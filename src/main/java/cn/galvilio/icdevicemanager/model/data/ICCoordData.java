/*
 * Holds one balance-scale coordinate sample and its timestamp. The fields are public, and the
 * setters only assign, with no range checks.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * A centre-of-gravity point reported by a balance scale.
 */
public class ICCoordData {
    /** Seconds since the epoch. */
    public long time;
    public int x;
    public int y;

    public void setTime(long time) {
        this.time = time;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
