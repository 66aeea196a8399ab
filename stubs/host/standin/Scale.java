/*
 * Stand-in for a Bluetooth LE scale (a device). It plays the peripheral that a text file describes
 * through Robolectric's Bluetooth shadows: it advertises while the app scans, takes the GATT
 * connection, exposes its services and characteristics, notifies frames, and records (and prints)
 * what the app writes to it. Its file holds one line each, bytes in hex:
 *   name NAME                       advertised name
 *   mac AA:BB:CC:DD:EE:FF           address
 *   rssi -60                        signal strength of each advertisement
 *   adv HEX                         advertisement record, repeated every 200 ms while the app scans
 *   adv +MS HEX                     advertisement sent once, MS after scanning first started
 *   service UUID                    a GATT service
 *   char UUID PROPS...              a characteristic of the last service; PROPS among read, write,
 *                                   write-no-response, notify, indicate
 *   value UUID HEX                  the value a read of characteristic UUID (declared above) gives
 *   notify +MS UUID HEX             frame notified on characteristic UUID, MS after the app first
 *                                   enabled notifications on it
 * UUIDs may be given as 4 hex digits (the Bluetooth base UUID is added).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Scale {
    /** Client characteristic configuration descriptor. */
    private static final UUID CCC = uuid("2902");

    public String name = "";
    public String mac = "";
    public int rssi = -60;
    /** Every write the app made, as "CHARACTERISTIC-UUID HEX". */
    public final List<String> writes = new ArrayList<>();

    private final List<byte[]> repeated = new ArrayList<>();
    private final List<Timed> once = new ArrayList<>();
    private final List<Timed> frames = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, Long> notifyingSince = new HashMap<>();
    private final Set<BluetoothGatt> gatts = new HashSet<>();
    private final BluetoothAdapter adapter;
    private final Page page;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private final java.util.Queue<Runnable> answers = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private long scanSince = -1;
    private long lastAdv = -1;

    private static final class Timed {
        final long at;
        final UUID ch;
        final byte[] data;
        boolean done;

        Timed(long at, UUID ch, byte[] data) {
            this.at = at;
            this.ch = ch;
            this.data = data;
        }
    }

    public Scale(BluetoothAdapter adapter, String file, Page page) throws Exception {
        this.adapter = adapter;
        this.page = page;
        BluetoothGattService service = null;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            switch (f[0]) {
                case "name": name = line.trim().substring(5).trim(); break;
                case "mac": mac = f[1].toUpperCase(Locale.ROOT); break;
                case "rssi": rssi = Integer.parseInt(f[1]); break;
                case "adv":
                    if (f[1].startsWith("+")) once.add(new Timed(Long.parseLong(f[1].substring(1)), null, hex(f[2])));
                    else repeated.add(hex(f[1]));
                    break;
                case "service":
                    service = new BluetoothGattService(uuid(f[1]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    services.add(service);
                    break;
                case "char":
                    int props = 0;
                    for (int i = 2; i < f.length; i++) props |= property(f[i]);
                    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(f[1]), props,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        ch.addDescriptor(new BluetoothGattDescriptor(CCC,
                                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    }
                    service.addCharacteristic(ch);
                    break;
                case "value": characteristic(uuid(f[1])).setValue(hex(f[2])); break;
                case "notify":
                    frames.add(new Timed(Long.parseLong(f[1].substring(1)), uuid(f[2]), hex(f[3])));
                    break;
                default: throw new IllegalArgumentException("unknown line in " + file + ": " + line);
            }
        }
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** Plays what is due at the app's current time. Page.pump calls it on the main thread. */
    public void tick() throws Exception {
        long now = SystemClock.uptimeMillis();
        advertise(now);
        List<BluetoothGatt> list = shadowOf(device).getBluetoothGatts();
        for (BluetoothGatt g : list) {
            if (gatts.add(g)) connect(g);
        }
        for (Runnable r = answers.poll(); r != null; r = answers.poll()) r.run();
        if (gatt == null || !shadowOf(gatt).isConnected()) return;
        for (Timed frame : frames) {
            Long since = notifyingSince.get(frame.ch);
            if (frame.done || since == null || now < since + frame.at) continue;
            frame.done = true;
            BluetoothGattCharacteristic ch = characteristic(frame.ch);
            ch.setValue(frame.data);
            page.print("scale -> notify " + frame.ch + " " + hex(frame.data));
            appCallback.onCharacteristicChanged(gatt, ch, frame.data);
        }
    }

    private void advertise(long now) throws Exception {
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        if (callbacks.isEmpty()) return;
        if (scanSince < 0) scanSince = now;
        List<byte[]> due = new ArrayList<>();
        // A real scale advertises on its own schedule. Here each repeated record is delivered
        // every 200 ms of app time, and only while some scan callback is registered.
        if (lastAdv < 0 || now - lastAdv >= 200) {
            due.addAll(repeated);
            lastAdv = now;
        }
        for (Timed adv : once) {
            if (!adv.done && now >= scanSince + adv.at) {
                adv.done = true;
                due.add(adv.data);
            }
        }
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        for (byte[] bytes : due) {
            ScanResult result = new ScanResult(device, (ScanRecord) parse.invoke(null, (Object) bytes), rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback cb : new ArrayList<>(callbacks)) {
                // Every registered callback gets every record without any check of its scan
                // filters, whereas Android reports only the results that match them.
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Takes a new connection: exposes the services, records writes, reports the link up. */
    private void connect(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        appCallback = shadow.getGattCallback();
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic ch : s.getCharacteristics()) shadow.allowCharacteristicNotification(ch);
        }
        shadow.setGattCallback(new Recorder(shadow));
        // The connection always succeeds and the app hears of it in the same tick, whereas a real
        // connection can take time or fail.
        shadow.notifyConnection(mac);
        page.print("scale: connected " + mac);
    }

    /**
     * Passes every callback on to the app's, noting writes and enabled notifications first. Like a
     * radio, it answers later (on the next tick), not from within the app's own call.
     */
    private final class Recorder extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;

        Recorder(ShadowBluetoothGatt shadow) {
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            String line = ch.getUuid() + " " + hex(shadow.getLatestWrittenBytes());
            writes.add(line);
            page.print("scale <- write " + line);
            later(() -> appCallback.onCharacteristicWrite(g, ch, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            if (CCC.equals(d.getUuid()) && v != null && v.length > 0 && v[0] != 0) {
                // Writing zero to the descriptor leaves the entry in place, so frames keep
                // arriving after the app turns notifications off. A GATT server, by contrast,
                // notifies only while the descriptor enables it.
                notifyingSince.putIfAbsent(d.getCharacteristic().getUuid(), SystemClock.uptimeMillis());
            }
            later(() -> appCallback.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            later(() -> appCallback.onCharacteristicRead(g, ch, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            later(() -> appCallback.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> appCallback.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            // Reports the fixed rssi from the file instead of the value read, so unlike a real
            // link the strength the app sees never changes.
            later(() -> appCallback.onReadRemoteRssi(g, rssi, status));
        }
    }

    private void later(Runnable answer) {
        answers.add(answer);
    }

    private BluetoothGattCharacteristic characteristic(UUID id) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(id) != null) return s.getCharacteristic(id);
        }
        throw new IllegalArgumentException("no characteristic " + id);
    }

    private static int property(String name) {
        switch (name) {
            case "read": return BluetoothGattCharacteristic.PROPERTY_READ;
            case "write": return BluetoothGattCharacteristic.PROPERTY_WRITE;
            case "write-no-response": return BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            case "notify": return BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            case "indicate": return BluetoothGattCharacteristic.PROPERTY_INDICATE;
            default: throw new IllegalArgumentException("unknown property " + name);
        }
    }

    static UUID uuid(String s) {
        return s.length() == 4 ? UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb") : UUID.fromString(s);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null) for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
