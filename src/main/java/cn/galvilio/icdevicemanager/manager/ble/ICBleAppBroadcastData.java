/*
 * Plain holder whose fields are visible only within the package; the BLE code fills and reads it
 * when it queues and starts the app's own advertisements.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.os.ParcelUuid;

import java.util.List;

/**
 * One queued advertisement of the app: its payload, the service UUIDs built from it, how long it
 * stays on air (ms) and when it started (epoch seconds, 0 until started).
 */
class ICBleAppBroadcastData {
    byte[] data;
    List<ParcelUuid> uuids;
    int time;
    int startTime;
}
