/*
 * Forwards each legacy LE scan result to its ICBleHandler.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ICBleHandlerScanCallback implements BluetoothAdapter.LeScanCallback {
    final ICBleHandler handler;

    public ICBleHandlerScanCallback(ICBleHandler h) {
        handler = h;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        // i is the RSSI and bytes the raw scan record; the two middle arguments go as null.
        handler.onDiscoverPeripheral(bluetoothDevice, null, null, i, bytes);
    }
}
