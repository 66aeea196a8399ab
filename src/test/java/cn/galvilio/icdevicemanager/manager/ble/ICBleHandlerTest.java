/*
 * Tests ICBleHandler under Robolectric through the SDK's notification center. A recorder
 * subscribed to ICBleUploadEvent collects every event the handler publishes. Each test then drives
 * the handler with adapter broadcasts, hand-made scan results or a scripted GATT peripheral, and
 * waits for the matching event. setUp resets the handler by reflection and inits the SDK, so every
 * test starts from a fresh handler; tearDown deinitialises on the work thread. await and pumpUntil
 * poll the recorded events while advancing the main looper, the peripheral script and the clock.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent.ICBleUploadEventType;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import standin.Page;
import standin.Scale;

@RunWith(RobolectricTestRunner.class)
public class ICBleHandlerTest {
    /**
     * The 16-bit UUIDs FFB0, FFB1 and FFB2 written in the Bluetooth base UUID form. The handler
     * reports services and characteristics in this form, so the assertions compare against it.
     */
    private static final String FFB0 = "0000ffb0-0000-1000-8000-00805f9b34fb";
    private static final String FFB1 = "0000ffb1-0000-1000-8000-00805f9b34fb";
    private static final String FFB2 = "0000ffb2-0000-1000-8000-00805f9b34fb";

    /**
     * SDK threads append to this list while the test thread iterates it. Copy-on-write iteration
     * reads a snapshot and cannot throw ConcurrentModificationException.
     */
    private final List<ICBleUploadEvent> events = new CopyOnWriteArrayList<>();
    /**
     * The cast holds because the recorder is subscribed only to ICBleUploadEvent.
     */
    private final ICNotificationCenter.ICNotificationCallBack recorder = e -> events.add((ICBleUploadEvent) e);
    private BluetoothAdapter adapter;
    /**
     * Stays null except in the GATT test; pumpUntil ticks it only when it is set.
     */
    private Scale scale;

    @Before
    public void setUp() throws Exception {
        // A handler left by an earlier test in this JVM is bound to that test's adapter and context.
        Field last = ICBleHandler.class.getDeclaredField("___gBleHandler");
        last.setAccessible(true);
        // Unsubscribes the old handler so that it does not also react to this test's events.
        if (last.get(null) != null) ICNotificationCenter.unsubscribe((ICBleHandler) last.get(null));
        last.set(null, null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before init, so the first state event the handler publishes is powered on.
        shadowOf(adapter).setEnabled(true);
        // Subscribed before init so that the events published during init are recorded too.
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, recorder);
        // As the app starts the SDK: the manager configures its services (FFB0), the logger and the handler.
        ICDeviceManagerConfig config = new ICDeviceManagerConfig();
        config.context = RuntimeEnvironment.getApplication();
        ICDeviceManager.shared().initMgrWithConfig(config);
    }

    @After
    public void tearDown() throws Exception {
        // Unsubscribed first, so events published during deinit no longer land in the list.
        ICNotificationCenter.unsubscribe(recorder);
        // On the work thread, where the handler keeps its state, so that no event is half handled.
        CountDownLatch done = new CountDownLatch(1);
        ICThreadManager.shared().runOnWorkThread(() -> {
            if (ICConfigManager.shared().getContext() != null) ICBleHandler.shared().deInit();
            ICConfigManager.deInit();
            done.countDown();
        });
        // Fails the test if the work thread has not run the deinit within two seconds.
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void reportsTheAdapterState() throws Exception {
        // This first state event comes from init.
        assertEquals(ICBleState.ICBleStatePoweredOn, state(await(e -> e.type == ICBleUploadEventType.ICBleUploadEventTypeStateChanged)));
        // Cleared so that the next await cannot match the powered-on event from init.
        events.clear();
        // The shadow adapter is switched off as well, so its own state agrees with the broadcasts.
        shadowOf(adapter).setEnabled(false);
        // Both broadcasts are sent in the platform's order. A turning-off event and then a state
        // change to powered off are expected.
        for (int s : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, s));
        }
        await(e -> e.type == ICBleUploadEventType.ICBleUploadEventTypeStateTurningOff);
        assertEquals(ICBleState.ICBleStatePoweredOff, state(await(e -> e.type == ICBleUploadEventType.ICBleUploadEventTypeStateChanged)));
    }

    @Test
    public void logsThroughICLoggerIntoItsFile() throws Exception {
        // Waiting for the init event makes sure the handler has already written its init log line.
        await(e -> e.type == ICBleUploadEventType.ICBleUploadEventTypeStateChanged);
        File[] logs = new File(ICLoggerHandler.getLogPath(), "cache").listFiles();
        // Exactly one cache log file is expected, so the init line cannot have gone into a second
        // file.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The text must match the log format exactly, including the tag spelled BleHanlder and the
        // thread name.
        assertTrue(text, text.contains("INFO [ICDeviceManager][BleHanlder][workThread][ICBleHandler:initHandler:"));
        assertTrue(text, text.contains("] BleHandler Init\n"));
    }

    @Test
    public void classifiesAdvertisements() throws Exception {
        // A plain base worker is enough to start a scan. The wait that follows is needed because
        // advertise delivers only to callbacks the handler has already registered with the shadow
        // scanner.
        new ICBaseWorker().startScan();
        pumpUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Dropped: unknown category-0 flag; scale without service; unconfigured service; BM15 checksum; no name.
        advertise("00:00:00:00:00:01", ad("IC Scale", "FFB0", "AC05000000000001"));
        advertise("00:00:00:00:00:02", ad("IC Scale", null, "AC02000000000002"));
        advertise("00:00:00:00:00:03", ad("IC Scale", "1812", "AC02000000000003"));
        advertise("00:00:00:00:00:04", ad("BM15", null, "BC0101010102BC01F4198D"));
        advertise("00:00:00:00:00:05", ad(null, "FFB0", "AC02000000000005"));
        // Kept, unlike the earlier IC Scale records: it has a name and the configured FFB0
        // service.
        advertise("C0:00:00:00:00:01", ad("IC Scale", "FFB0", "AC02C00000000001"));
        advertise("C0:00:00:00:00:02", ad("BM15", null, "BC0101010102BC01F4198C"));
        advertise("C0:00:00:00:00:03", ad("IC Kitchen", "FFB0", "AC04C00000000003"));
        advertise("C0:00:00:00:00:04", ad("IC Kitchen", null, "AC41C00000000004"));
        advertise("C0:00:00:00:00:05", ad("IC Ruler", null, "AC51C00000000005"));
        advertise("C0:00:00:00:00:06", ad("IC Scale", "FFB0", "AC28C0000000000680000000"));

        ICBleUScanDeviceModel fat = scanned("C0:00:00:00:00:01");
        // The last two numbers are the expected subType and deviceSubType.
        check(fat, ICDeviceType.ICDeviceTypeFatScale, ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 0, 0);
        assertEquals("IC Scale", fat.broadcastName);
        assertTrue(fat.services.contains(FFB0));
        check(scanned("C0:00:00:00:00:02"), ICDeviceType.ICDeviceTypeFatScaleWithTemperature,
                ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, 1, 0);
        check(scanned("C0:00:00:00:00:03"), ICDeviceType.ICDeviceTypeKitchenScale, ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 0, 0);
        check(scanned("C0:00:00:00:00:04"), ICDeviceType.ICDeviceTypeKitchenScale, ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, 1);
        check(scanned("C0:00:00:00:00:05"), ICDeviceType.ICDeviceTypeRuler, ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 0, 1);
        ICBleUScanDeviceModel v3 = scanned("C0:00:00:00:00:06");
        check(v3, ICDeviceType.ICDeviceTypeFatScale, ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 0, 8);
        assertEquals(1, v3.protocol_ver);
        assertEquals(4, v3.pole);
        // Each result is handled in turn on the work thread, so the dropped ones came and went before these.
        for (ICBleUploadEvent e : events) {
            if (e.type == ICBleUploadEventType.ICBleUploadEventTypeScanDevice) {
                assertTrue(((ICBleUScanDeviceModel) e.model).macAddr.startsWith("C0:"));
            }
        }
    }

    @Test
    public void drivesTheGattConnectionAWorkerAsksFor() throws Exception {
        // The peripheral plays the given script file. Once scale is set, pumpUntil ticks it each
        // round.
        scale = new Scale(adapter, getClass().getResource("/ble/ffb0-scale.txt").getPath(), new Page());
        ICBaseWorker worker = new ICBaseWorker();
        worker.startScan();
        // The peripheral must first be found by a scan. Its identifier then ties the worker's
        // requests, and the events awaited below, to this device.
        String id = scanned("11:22:33:44:55:66").identifier;
        worker.identifier = id;

        worker.connect();
        ICBleUConnectModel link = (ICBleUConnectModel) await(of(ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, id)).model;
        assertEquals(ICDeviceConnectState.ICDeviceConnectStateConnected, link.state);
        // Each step waits for the event of the step before it, so connect, discover, notify and
        // write run strictly in this order.
        worker.discoverServices();
        ICBleUScanServiceModel services = (ICBleUScanServiceModel) await(of(ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, id)).model;
        assertTrue(services.services.contains(FFB0));
        worker.setNotify(true, FFB0, FFB2);
        assertNull(await(of(ICBleUploadEventType.ICBleUploadEventTypeSetNotify, id)).error);
        worker.writeDataNoLog(bytes("A10203"), FFB0, FFB1, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        assertNull(await(of(ICBleUploadEventType.ICBleUploadEventTypeWriteData, id)).error);
        // The peripheral records each write as the characteristic UUID, a space and the data in
        // upper-case hex.
        assertEquals(FFB1 + " A10203", scale.writes.get(0));

        // Incoming data is reported on FFB2, the characteristic whose notifications were enabled
        // above.
        ICBleUReadDataModel data = (ICBleUReadDataModel) await(of(ICBleUploadEventType.ICBleUploadEventTypeReadData, id)).model;
        assertEquals(FFB0, data.service);
        assertEquals(FFB2, data.characteristic.characteristic);
        assertArrayEquals(bytes("A50102030405"), data.data);
    }

    /**
     * The device's MAC is passed as the assertion message, so a failure names the advertisement
     * that was misclassified.
     */
    private static void check(ICBleUScanDeviceModel m, ICDeviceType type, ICDeviceCommunicationType com, int subType, int deviceSubType) {
        assertEquals(m.macAddr, type, m.type);
        assertEquals(m.macAddr, com, m.communication_type);
        assertEquals(m.macAddr, subType, m.subType);
        assertEquals(m.macAddr, deviceSubType, m.deviceSubType);
    }

    private static ICBleState state(ICBleUploadEvent e) {
        return ((ICBleUStateModel) e.model).state;
    }

    private static Predicate<ICBleUploadEvent> of(ICBleUploadEventType type, String id) {
        // Calling equals on id, not on the event's identifier, means an event with a null
        // identifier simply does not match.
        return e -> e.type == type && id.equals(e.identifier);
    }

    private ICBleUScanDeviceModel scanned(String mac) throws Exception {
        // The && stops before the cast for events of other types, whose model is not a scan-device
        // model.
        return (ICBleUScanDeviceModel) await(e -> e.type == ICBleUploadEventType.ICBleUploadEventTypeScanDevice
                && mac.equals(((ICBleUScanDeviceModel) e.model).macAddr)).model;
    }

    /**
     * Returns the first matching event in arrival order. An older match therefore wins over a
     * newer one, which is why tests clear the list before waiting for a repeat of an event type.
     */
    private ICBleUploadEvent await(Predicate<ICBleUploadEvent> wanted) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        ICBleUploadEvent[] found = new ICBleUploadEvent[1];
        pumpUntil(() -> {
            for (ICBleUploadEvent e : events) {
                if (wanted.test(e)) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets the SDK's threads run and the main looper and the scale stand-in play, 10 ms of app time per round. */
    private void pumpUntil(BooleanSupplier done) throws Exception {
        // At most 1000 rounds: about five seconds of real sleep and ten seconds of app time before
        // the timeout assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Real time for the SDK's background threads, which the looper idling below does not
            // run.
            Thread.sleep(5);
            // Runs work posted to the main thread, such as the broadcast receivers.
            shadowOf(Looper.getMainLooper()).idle();
            if (scale != null) scale.tick();
            // Moves the app clock on so that delays and timeouts scheduled in app time come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Hands one advertisement to the handler's scan callback, as the radio does. */
    private void advertise(String mac, String record) throws Exception {
        // parseFromBytes is not public, so reflection builds a ScanRecord from raw advertising
        // bytes.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        // A fixed RSSI of -60 and a timestamp of 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), (ScanRecord) parse.invoke(null, (Object) bytes(record)), -60, 0);
        // Delivered to every registered callback, in the same way the scanner fans results out.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** An advertisement: flags, a 16-bit service (hex, as written), the complete name, manufacturer data. */
    private static String ad(String name, String service, String manufacturerData) {
        // Each AD structure is a length byte that counts the type byte, then the type. This one is
        // length 02, type 01 (flags).
        StringBuilder s = new StringBuilder("020106");
        // Length 03, type 03 (complete list of 16-bit UUIDs). The two bytes are swapped into
        // little-endian order, so "FFB0" is written as B0FF.
        if (service != null) s.append("0303").append(service, 2, 4).append(service, 0, 2);
        if (name != null) {
            // Type 09 is the complete local name, and the length adds one for the type byte. For
            // "IC Scale" (8 characters) this writes 0909.
            s.append(String.format("%02X09", name.length() + 1));
            // One byte per char, which holds only for ASCII names.
            for (char c : name.toCharArray()) s.append(String.format("%02X", (int) c));
        }
        // Type FF is manufacturer-specific data. For 16 hex digits (8 bytes) the header is 09FF.
        return s.append(String.format("%02XFF", manufacturerData.length() / 2 + 1)).append(manufacturerData).toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        // The cast wraps values above 127, so "FF" becomes -1. An odd trailing hex digit is
        // ignored.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
