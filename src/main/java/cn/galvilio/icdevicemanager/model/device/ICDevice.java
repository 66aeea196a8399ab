/*
 * Identifies a managed device by its MAC string. equals is not overridden, so two instances with
 * the same address count as different keys in maps and sets.
 */
package cn.galvilio.icdevicemanager.model.device;

/**
 * A device the app manages, known by its MAC address.
 */
public class ICDevice {
    public String macAddr;

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
