/*
 * Android receiver for Bluetooth adapter changes. It ignores every other action and reads the new
 * state on the thread that delivers the broadcast. It then forwards that state to ICBleHandler in
 * one task on the SDK work thread.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

/**
 * Hands adapter state changes to the BLE handler on the work thread, where the handler keeps its
 * state. Turning off is announced before the state itself.
 */
class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing state extra yields BluetoothAdapter.ERROR, which is still forwarded to the
        // handler.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        ICThreadManager.shared().runOnWorkThread(() -> {
            ICBleHandler handler = ICBleHandler.shared();
            // Turning off gets an extra call first; both calls run in the same task in this order,
            // so the handler reacts before it sees the state value itself.
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                handler.onUpdateBleStateTurningOff();
            }
            handler.onUpdateBleState(state);
        });
    }
}
