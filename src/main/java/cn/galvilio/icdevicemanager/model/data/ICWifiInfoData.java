/*
 * Holds the ssid, rssi, method, status and ip of one wifi reading in private fields. They are
 * reached only through plain getters and setters, which do no checks.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * wifi info
 */
public class ICWifiInfoData implements Cloneable {
  private String ssid;
  private int rssi;
  private int method;
  private int status;
  private String ip;
  
  public String getIp() {
    return ip;
  }

  public int getMethod() {
    return method;
  }

  public int getRssi() {
    return rssi;
  }

  public String getSsid() {
    return ssid;
  }

  public int getStatus() {
    return status;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }


  public void setMethod(int method) {
    this.method = method;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setSsid(String ssid) {
    this.ssid = ssid;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // ssid and ip are wrapped in single quotes, so leading or trailing spaces stay visible and a
    // null prints as 'null'.
    return "ICWifiInfoData{" +
        "ssid='" + ssid + '\'' +
        ", rssi=" + rssi +
        ", method=" + method +
        ", status=" + status +
        ", ip='" + ip + '\'' +
        '}';
  }

  /**
   * The copy is shallow, but both String fields are immutable and the rest are ints, so the clone
   * is independent of the source.
   */
  @Override
  public ICWifiInfoData clone() {
    try {
      return (ICWifiInfoData) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }
}
