/*
 * Mutable record of one Bluetooth peripheral with only public fields and no logic: its Android
 * device, advertised identity, type codes, connection state and GATT objects.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.HashMap;
import java.util.List;

public class ICPeripheral {    // 外设对象
    public ICConstant.ICDeviceConnectState connectState;
    public ICConstant.ICDeviceCommunicationType communication_type;
    public BluetoothDevice peripheral;
    public String macAddr;
    public String broadcastName;
    public List<String> services;
    public ICConstant.ICDeviceType deviceType;
    public String identifier;
    public int deviceSubType;   //细分类型
    public int deviceFlag;
    public int nodeId;
    public int subType;
    public int protocolVer;
    /**
     * gatt is this device's BluetoothGatt client, and gattServices maps string keys to its
     * services.
     */
    public BluetoothGatt gatt;
    public int lastConnectTime;
    public HashMap<String, BluetoothGattService> gattServices;
}
