/*
 * Drives the device manager's Bluetooth LE work: it takes publish events from the notification
 * center, turns them into Android scanning, GATT and advertising calls, and reports outcomes as
 * upload events. onDiscoverPeripheral decodes each advertisement into a device model, registers it
 * under a generated identifier in the peripheral map and persists that map through the cache
 * manager. GATT requests find a device by identifier and often arm a 7000 ms timer for it; the
 * matching callback, mapped back by MAC address on a work thread, cancels that timer before
 * posting. Scanning is reference counted, and publish events are acted on only while Bluetooth is
 * on.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCacheManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICScanRecord;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.err.ICErrorCode;
import cn.galvilio.icdevicemanager.manager.err.ICErrorManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSearchModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Obtained only through shared(). As a notification callback it receives the BLE publish events
 * and global events subscribed in initEvent, and its state fields are read and written from those
 * callbacks, work-thread tasks, timer callbacks and main-thread tasks alike.
 */
public class ICBleHandler implements ICNotificationCenter.ICNotificationCallBack {
    /**
     * The two values _curScanOpr switches between; scanTimeout runs the action named by the
     * current value and then flips it, so successive unthrottled ticks alternate a start and a
     * stop.
     */
    private static final Integer START_SCAN = 0;
    private static final Integer STOP_SCAN = 1;
    private int _curScanOpr = START_SCAN;
    /**
     * Wall-clock milliseconds of the last time startScan or stopScan reached the platform scanner;
     * scanTimeout refuses to toggle when fewer than 3000 ms have passed since then.
     */
    private long _lastScanOprTime = 0;


    /**
     * Created lazily by shared() and reset to null by deInit, so the next shared() after deInit
     * builds and initializes a fresh handler.
     */
    private static ICBleHandler ___gBleHandler = null;
    private final String MOUDLE_NAME = "BleHanlder";

    /**
     * Monitor for shared() only. Autoboxing 1 yields the cached Integer instance, so this is the
     * same object any other code gets when it boxes the value 1.
     */
    private static final Integer ___lock = 1;
    /**
     * Gate for onHandleEvent: publish events are handled only while this is PoweredOn. Set in
     * initHandler and replaced by onUpdateBleState.
     */
    private ICConstant.ICBleState _bleState;
    private BluetoothAdapter _bleAdapter;
    private BluetoothManager _bleManager;
    private BluetoothLeScanner _bleScanner;
    /**
     * True from a startAdvertising call until the matching stopAdvertising in _checkAdvDataFlow;
     * it is set without waiting for the advertise callback.
     */
    boolean _isAdving;

    private BluetoothStateBroadcastReceiver _bleStateReceiver;
    private BluetoothAdapter.LeScanCallback _scanCallback;

    /**
     * Built in refreshBluetooth; the same instance must be handed to stopScan, because the
     * platform scanner identifies a running scan by its callback object.
     */
    private ScanCallback _scanCallback2;
    /**
     * One callback object shared by every connectGatt call; its methods tell devices apart only by
     * the MAC of the BluetoothGatt they receive.
     */
    private BluetoothGattCallback _gattCallback;


    /**
     * _isScanning says a platform scan is running. _scanRefCount counts startScan calls not yet
     * balanced by stopScan, and the scan stops only when it returns to zero. _scanAllRefCount
     * counts the unfiltered requests among them; while it is above zero the scan runs with no
     * filter.
     */
    private boolean _isScanning;
    private Integer _scanRefCount;
    private Integer _scanAllRefCount;
    /**
     * MACs of searchDevice requests still waiting for a scan hit; each entry owns one scan
     * reference taken by searchDevice and released when onDiscoverPeripheral finds the device or
     * stopSerachDevice cancels the search.
     */
    private ArrayList<String> _searchMacList;
    /**
     * One service list per filtered startScan call, duplicates included; stopScan removes the
     * first list holding the same set of UUIDs, and the running filter is the union of all lists.
     */
    private ArrayList<List<String>> _scanServices;
    /**
     * Identifier to ICPeripheral. Several identifiers can share one MAC when addPeripheral sees
     * changed attributes, and the persisted cache is rebuilt from this map.
     */
    private HashMap<String, ICPeripheral> _periperals;
    /**
     * Lifetime of every per-identifier timer armed through addToTimeOutCheckList.
     */
    private static final Integer BLE_DEFAULT_TIMEOUT_TIME = 7000;
    private static final Integer BLE_DEFAULT_SCAN_TIME = 15000;
    /**
     * CACHE_NAME holds the peripheral list and ICBLE_VER_CACHE_NAME its format version.
     * readBLECache loads the list only when the stored version equals BLE_HANDLER_VER, so changing
     * that value makes the next start ignore older caches.
     */
    private  String CACHE_NAME = "ICBLE";
    private  String ICBLE_VER_CACHE_NAME = "ICBLE_VER";
    private Integer BLE_HANDLER_VER = 0x10;
    /**
     * Timer created with 3000 ms that calls scanTimeout; created by startScanInterval and cleared
     * by stopScanInterval.
     */
    private ICTimer _scanTimer;

    /**
     * Number of scan results to ignore per MAC. _otaFilterScan maps a MAC to how many have been
     * ignored so far; clearDeviceCache seeds an entry with 0, and onDiscoverPeripheral removes it
     * once the count reaches this limit.
     */
    private Integer OTA_FILTER_SCAN_COUNT = 3;
    HashMap<String, Integer>  _otaFilterScan;


    /**
     * At most one timer per identifier: arming a new one stops and replaces the previous timer, so
     * only the latest pending request on a device can report a timeout.
     */
    private HashMap<String, ICTimer> _timeOutList;
    /**
     * Identifiers with a connect issued, removed by a successful disconnect callback, a Bluetooth
     * state change or a cache clear; clearDeviceCache(null) keeps the map entries of these
     * identifiers.
     */
    HashMap<String, Integer> _inUseDevices;

    /**
     * Device address to the lock a setNotify waiter blocks on, at most one per address. Removing
     * an entry before notifying its lock tells the waiter to drop its result.
     */
    HashMap<String, ICBleHandlerLock> _indicateMap;

    /**
     * TRUE after a disconnect request, FALSE after a connect request; while TRUE, onHandleEvent
     * refuses service and characteristic discovery, reads, writes, notify changes, RSSI and MTU
     * requests for that identifier with only a log line.
     */
    HashMap<String, Boolean> _disconnectingDevices;

    /**
     * Parser used by onDiscoverPeripheral for manufacturer data that arrives without any
     * advertised service.
     */
    private ICBleProtocol _bm15Protocol;
    Handler workThread;

    /**
     * All reads and writes of the instance happen under ___lock, and initHandler runs before the
     * lock is released, so a concurrent caller waits until setup is complete. initHandler needs
     * the context from ICConfigManager, which has to be set before the first call.
     */
    public static ICBleHandler shared(){
        synchronized (___lock) {
            if (___gBleHandler == null) {
                ___gBleHandler = new ICBleHandler();
                ___gBleHandler.initHandler();
            }
        }
        return ___gBleHandler;
    }

    /**
     * Subscribes to BLE publish and global events and registers a receiver for adapter state
     * changes on the configured context; deInit undoes both.
     */
    private void initEvent(){
        ICNotificationCenter.subscribe(ICBlePublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);
        _bleStateReceiver = new BluetoothStateBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        ICConfigManager.shared().getContext().registerReceiver(_bleStateReceiver, intentFilter);

    }

    /**
     * Every collection is created before the manager check, so the maps exist even when Bluetooth
     * LE is unsupported. In that case the method returns with _bleAdapter still null and the state
     * Unsupported, which makes onHandleEvent ignore all publish events and skips loading the
     * cache.
     */
    private void initHandler(){

        initEvent();
        _otaFilterScan = new HashMap<>();
        _inUseDevices = new HashMap<>();
        _indicateMap = new HashMap<>();

        _disconnectingDevices = new HashMap<>();

        _isScanning = false;
        _scanRefCount = 0;
        _scanAllRefCount = 0;
        _searchMacList = new ArrayList<>();
        _scanServices = new ArrayList<>();
        _periperals = new HashMap<>();
        _timeOutList = new HashMap<>();
        _isAdving = false;
        _broadcastDatas = new ArrayList<>();

        _bm15Protocol = ICBleProtocol.create(4);

        _bleManager = (BluetoothManager) ICConfigManager.shared().getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (_bleManager == null){
            ICLoggerHandler.logWarn(MOUDLE_NAME,"ble not support");
            _bleState = ICConstant.ICBleState.ICBleStateUnsupported;
            postBleState(_bleState);
            return;
        }

        _bleAdapter = _bleManager.getAdapter();

        // Must run before any scan or connect: it fetches the scanner and builds the scan and GATT
        // callbacks that startScan and connectPeripheral pass to the platform.
        refreshBluetooth();

        // Posting the initial state lets subscribers learn whether Bluetooth is on before any
        // change broadcast arrives.
        _bleState = getBleState(_bleAdapter.getState());

        postBleState(_bleState);
        ICLoggerHandler.logInfo(MOUDLE_NAME,"BleHandler Init");
        // readBLECache only adds entries, and addPeripheral later reuses a restored identifier
        // when a scan produces matching attributes for the same MAC.
        readBLECache();
    }

    /**
     * Only STATE_ON maps to PoweredOn; turning on, turning off and off all map to PoweredOff, and
     * this never yields Unsupported.
     */
    private ICConstant.ICBleState getBleState(int state) {
        ICConstant.ICBleState new_state = ICConstant.ICBleState.ICBleStatePoweredOff;
        if (BluetoothAdapter.STATE_ON == state) {
            new_state = ICConstant.ICBleState.ICBleStatePoweredOn;
        }
        return new_state;
    }


    /**
     * Reverse lookup used by the GATT callbacks: finds the entry by MAC and returns its
     * identifier, or null when the device is not in the map, in which case callers drop the event.
     * As a side effect the entry's BluetoothDevice is refreshed.
     */
    private String getPeripheralIdentifier(BluetoothDevice peripheral) {
        ICPeripheral p = getPeripheralCacheByMacAddr(peripheral.getAddress());
        if (p != null){
            return p.identifier;
        }
        return null;
    }

    /**
     * A missing entry counts as not disconnecting, so devices never connected or disconnected
     * through onHandleEvent are not blocked.
     */
    private boolean isDisconnectingDevice(String identifier) {
        Boolean result = _disconnectingDevices.get(identifier);
        if (result != null && result) {
            return true;
        }
        return false;
    }

    private boolean isExistTimeOutCheckList(String identifier) {
        ICTimer timer = _timeOutList.get(identifier);
        if (timer == null){
            return false;
        }
        return true;
    }
    /**
     * Arms the 7000 ms timer for an identifier, first stopping any timer already armed for it.
     * When it fires, the entry is stopped and removed before cb runs, so cb may itself arm a new
     * timer for the same identifier, as the connect retry in connectPeripheral does. Callers
     * cancel it with delTimeOutCheckList when the awaited callback arrives.
     */
    private void addToTimeOutCheckList(String identifier, ICTimer.ICTimerCallBack cb) {

        if (isExistTimeOutCheckList(identifier)){
            delTimeOutCheckList(identifier);
        }

        ICTimer timer = ICTimer.create(BLE_DEFAULT_TIMEOUT_TIME, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                ICTimer timer = _timeOutList.get(identifier);
                timer.stop();
                _timeOutList.remove(identifier);
                if (cb != null){
                    cb.onCallBack();
                }
            }
        });
        _timeOutList.put(identifier, timer);

        timer.start();
    }

    /**
     * Called when the awaited GATT callback arrives, so the timeout event is not posted; does
     * nothing when no timer is armed.
     */
    private void delTimeOutCheckList(String identifier) {
        ICTimer timer = _timeOutList.get(identifier);
        if (timer != null){
            timer.stop();
            _timeOutList.remove(identifier);
        }
    }


    /**
     * Replaces any running interval timer with a new 3000 ms one; scanTimeout calls this again on
     * each tick, which keeps the cycle going.
     */
    private void startScanInterval(){
        if (_scanTimer != null){
            _scanTimer.stop();
            _scanTimer  = null;
        }
        _scanTimer = ICTimer.create(3 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                scanTimeout();
            }
        });
        _scanTimer.start();
        ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan interval timer");
    }

    /**
     * Called when the last scan reference is released, when Bluetooth leaves the on state and from
     * reInit.
     */
    private void stopScanInterval(){
        if (_scanTimer != null) {
            ICLoggerHandler.logInfo(MOUDLE_NAME,"stop scan interval timer");
            _scanTimer.stop();
            _scanTimer = null;
        }
    }

    /**
     * Re-arms the interval first, so the cycle continues even when this tick does nothing. Then,
     * if the scanner was last touched at least 3000 ms ago, it runs the action in _curScanOpr: a
     * start adds an unfiltered reference through startScan(null), a stop releases one through
     * stopScan(null). Example: stopScan ran 1200 ms before the tick, so j is 1200, below 3000, and
     * the tick only re-arms.
     */
    private void scanTimeout(){
      ICLoggerHandler.logInfo(MOUDLE_NAME,"scan interval timeout");
        startScanInterval();
        long i = System.currentTimeMillis();
        long j = i - _lastScanOprTime;
        if (j < 3 * 1000){
          ICLoggerHandler.logInfo(MOUDLE_NAME,"last scan interval is too short");
            return;
        }
        if (_curScanOpr == START_SCAN){
            _curScanOpr = STOP_SCAN;
            startScan(null);
        } else {
            _curScanOpr = START_SCAN;
            stopScan(null);
        }
    }

    /**
     * Linear search for the first entry whose MAC matches according to ICCommon.isEqualMac; the
     * entry's BluetoothDevice is replaced with one fetched from the adapter for the normalized
     * MAC. Returns null when no entry matches or the adapter returns no device.
     */
    private ICPeripheral getPeripheralCacheByMacAddr(String macAddr) {
        if (macAddr == null){
            return null;
        }
        ICPeripheral result = null;
        for (String key: _periperals.keySet()) {
            ICPeripheral p = _periperals.get(key);
            if (ICCommon.isEqualMac(p.macAddr, macAddr)){
                result = p;
                break;
            }
        }
        if (result == null){
            return  null;
        }
        BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(macAddr));
        if (device != null) {
            result.peripheral = device;
        } else {
            return  null;
        }

        return  result;
    }

    /**
     * Returns a fresh BluetoothDevice for the identifier's MAC and stores it in the entry; null
     * for a null identifier or an unknown entry.
     */
    private BluetoothDevice getPeripheral(String identifier) {

        if (identifier == null){
            return null;
        }
        ICPeripheral ip = _periperals.get(identifier);
        BluetoothDevice result = null;
        if (ip != null){

            BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(ip.macAddr));
            if (device != null) {
                ip.peripheral = device;
                result = device;
            }
        }

        return result;
    }
    /**
     * Lookup used by every GATT operation. It returns the map entry itself after refreshing its
     * BluetoothDevice, so callers that set gatt or connectState change the stored entry; null for
     * a null or unknown identifier or when the adapter gives no device.
     */
    private ICPeripheral getICPeripheral(String identifier) {

        if (identifier == null){
            return null;
        }
        ICPeripheral ip = _periperals.get(identifier);

        if (ip != null){
            BluetoothDevice device = _bleAdapter.getRemoteDevice(ICCommon.prettyMacAddr(ip.macAddr));
            if (device != null) {
                ip.peripheral = device;
            } else {
                ip = null;
            }
        }

        return ip;
    }

    /**
     * With an identifier: drops that entry and its in-use mark, seeds the scan filter so the next
     * three scan results for its MAC are ignored, and rewrites the persisted list from what
     * remains. With null: keeps only entries still in _inUseDevices and empties the persisted
     * list, so kept entries live in memory only until the next refreshBLECache writes them back.
     */
    private void clearDeviceCache(String identifier) {
        if (identifier != null){
            // Looked up before removal so its MAC is still available for the scan filter below.
            ICPeripheral p = getICPeripheral(identifier);
            _periperals.remove(identifier);
            _inUseDevices.remove(identifier);

            if (p != null){
                if (p.macAddr != null){

                    _otaFilterScan.put(p.macAddr, 0);
                }
            }

            ICLoggerHandler.logInfo(MOUDLE_NAME,"clear cache, " + identifier);

            refreshBLECache();
            return;
        }

        int count = _periperals.size();
        if (count == 0){
            return;
        }

        // Only identifiers present in both maps survive; in-use identifiers without an entry are
        // not added.
        HashMap<String, ICPeripheral> keepPeripherals = new HashMap<>();

        for (String key: _inUseDevices.keySet()) {
            if (_periperals.containsKey(key)) {
                keepPeripherals.put(key, _periperals.get(key));
            }
        }

        ICLoggerHandler.logInfo(MOUDLE_NAME,"already cache count=" + count);

        _periperals.clear();
        _periperals.putAll(keepPeripherals);

        ICCacheManager.shared().setArrayValue(CACHE_NAME, new ArrayList<Object>());
    }

    /**
     * Restores entries saved by refreshBLECache, but only when the stored version matches. Enum
     * fields are rebuilt from stored ordinals through values()[n], so reordering ICDeviceType or
     * ICDeviceCommunicationType changes the meaning of saved data unless BLE_HANDLER_VER changes
     * too. nodeId, connectState, gatt and the device object are not stored, so restored entries
     * start with ICPeripheral's defaults for them.
     */
    private void readBLECache() {
        Integer i = ICCacheManager.shared().getIntValue(ICBLE_VER_CACHE_NAME);
        if (i.intValue() != BLE_HANDLER_VER.intValue()){
            ICLoggerHandler.logInfo(MOUDLE_NAME,"refresh ble cache");
            return;
        }
        List<Object> dicArr = ICCacheManager.shared().getArrayValue(CACHE_NAME);
        if (dicArr != null) {
            for (Object d : dicArr) {
                Map<String, Object> dic = (Map<String, Object>) d;
                // Numbers are read through toString and parseInt, so both numeric and text values
                // in the stored map are accepted.
                Integer t = Integer.parseInt(dic.get("communicationType").toString());
                ICConstant.ICDeviceCommunicationType c_t = ICConstant.ICDeviceCommunicationType.values()[t];
                Integer f = Integer.parseInt(dic.get("deviceType").toString());
                ICPeripheral p = new ICPeripheral();

                p.broadcastName = dic.get("name").toString();
                p.macAddr = dic.get("macAddr").toString();
                p.identifier = dic.get("identifier").toString();
                p.deviceType = ICConstant.ICDeviceType.values()[f];
                p.communication_type = c_t;
                p.services = (List<String>) dic.get("services");
                p.subType = Integer.parseInt(dic.get("subType").toString());
                p.deviceSubType = Integer.parseInt(dic.get("deviceSubType").toString());
                p.deviceFlag = Integer.parseInt(dic.get("deviceFlag").toString());
                p.protocolVer = Integer.parseInt(dic.get("protocolVer").toString());

                _periperals.put(p.identifier, p);
            }
        }
    }

    /**
     * Rewrites the whole persisted list from the map and stamps the version. Entries lacking an
     * identifier, name, MAC or service list are left out, so devices matched without services stay
     * in memory only.
     */
    private void refreshBLECache() {
        ArrayList<Object> dicArray = new ArrayList<>();
        for (ICPeripheral p : _periperals.values()) {
            if (p.identifier == null || p.broadcastName == null || p.macAddr == null || p.services == null){
                continue;
            }

            // skip devices whose entries are not kept in the cache
            if (p.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip){
                // These deviceSubType and subType values are the same ones for which
                // onConnectionStateChange drops a Skip-type entry from the map on disconnect.
                if (p.deviceSubType == 6){
                    continue;
                }
                if (p.subType == -268435459 || p.subType == -268435457 || p.subType == -1 || p.subType == -2){
                    continue;
                }
            }

            HashMap<String, Object> dic = new HashMap<>();
            dic.put("identifier", p.identifier);
            dic.put("deviceType", p.deviceType.ordinal());
            dic.put("name", p.broadcastName);
            dic.put("macAddr", p.macAddr);
            dic.put("subType", p.subType);
            dic.put("deviceSubType", p.deviceSubType);
            dic.put("deviceFlag", p.deviceFlag);
            // Ordinals are stored, matching the values()[n] lookups in readBLECache.
            dic.put("communicationType", (int) (p.communication_type.ordinal()));
            dic.put("services", p.services);
            dic.put("protocolVer", p.protocolVer);
            dicArray.add(dic);
        }
        ICCacheManager.shared().setArrayValue(CACHE_NAME, dicArray);
        ICCacheManager.shared().setIntValue(ICBLE_VER_CACHE_NAME, BLE_HANDLER_VER);
    }

    /**
     * Reuses an existing identifier only when an entry with the same MAC also has equal
     * protocolVer, deviceFlag, deviceType, nodeId, subType and deviceSubType; name, services and
     * communication type are neither compared nor updated. Otherwise a new identifier is generated
     * and the cache rewritten, while any older entry for the MAC stays in the map. Example: a
     * device rescanned with deviceFlag 4 instead of 0 gets a second identifier.
     */
    private String addPeripheral(BluetoothDevice peripheral, List<String> services, String macAddr, String name,
            ICConstant.ICDeviceType deviceType, ICConstant.ICDeviceCommunicationType communication_type, int subType,
            int deviceSubType, int deviceFlag, int protocolVer, int nodeId) {
        String existIdentifier = null;
        ICPeripheral exist = null;
        for (String key : _periperals.keySet()) {
            ICPeripheral p = _periperals.get(key);
            if (ICCommon.isEqualMac(p.macAddr, macAddr)) {
                existIdentifier = key;
                exist = p;
                break;
            }
        }
        // Only the first entry found for the MAC is compared; with several entries per MAC, which
        // one is found follows HashMap iteration order.
        if (exist != null && exist.protocolVer == protocolVer && exist.deviceFlag == deviceFlag
                && exist.deviceType == deviceType && exist.nodeId == nodeId
                && exist.subType == subType && exist.deviceSubType == deviceSubType) {
            return existIdentifier;
        }
        String identifier = ICCommon.generateUUID();
        // A null name falls back to the name the system holds for the device.
        String broadcastName = name == null ? peripheral.getName() : name;
        ICPeripheral p = new ICPeripheral();
        p.broadcastName = broadcastName;
        p.macAddr = macAddr;
        p.identifier = identifier;
        p.services = services;
        p.deviceType = deviceType;
        p.subType = subType;
        p.communication_type = communication_type;
        p.peripheral = peripheral;
        p.deviceSubType = deviceSubType;
        p.deviceFlag = deviceFlag;
        p.protocolVer = protocolVer;
        p.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
        p.nodeId = nodeId;
        _periperals.put(identifier, p);
        refreshBLECache();
        return identifier;
    }

    /**
     * Null or empty input gives null, not an empty list; each string must be a full UUID, since
     * ParcelUuid.fromString throws IllegalArgumentException otherwise.
     */
    private List<ParcelUuid> convertStringList2UUIDList(List<String> services) {
        if (services == null || services.size() == 0){
            return null;
        }
        ArrayList<ParcelUuid> ps = new ArrayList<>();
        for (String s : services) {
            ParcelUuid u = string2uuid(s);
            ps.add(u);
        }
        return  ps;
    }

    /**
     * Null or empty input gives null, which onDiscoverPeripheral treats as no advertised services.
     * UUID.toString produces lowercase text, which the case-sensitive contains checks in
     * onDiscoverPeripheral depend on.
     */
    private List<String> convertUUIDList2StringList(List<ParcelUuid> uuids) {
        if (uuids == null || uuids.size() == 0){
            return null;
        }
        ArrayList<String> ps = new ArrayList<>();
        for (ParcelUuid i : uuids) {
            String s = uuid2string(i);
            ps.add(s);
        }
        return  ps;
    }

    /**
     * Records the request, then starts one platform scan covering every pending request: a null or
     * empty list adds an unfiltered reference, otherwise the list joins _scanServices. A running
     * scan is stopped and started again because filters are fixed at start. Example:
     * startScan([A]) then startScan([B]) leaves _scanRefCount 2 with filters A and B; a later
     * startScan(null) makes the restart unfiltered. Scanner exceptions are only logged, and the
     * counts stay raised either way.
     */
    private void startScan(List<String> services) {
        if (_scanRefCount < 0){
            _scanRefCount = 0;
        }
        if (_scanAllRefCount < 0){
            _scanAllRefCount = 0;
        }
        if (services == null || services.size() == 0) {
            _scanAllRefCount ++;
        } else {
            _scanServices.add(services);
        }

        // Computed after the request is recorded, so the new services are part of the filter set.
        UUID[] uuid = getScanServiceUUIDs();


        // The 30 ms pauses in this method block whichever thread delivered the request; scanner
        // exceptions, including those from a null scanner while Bluetooth is off, are caught and
        // logged.
        if (_isScanning){
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                _bleScanner.stopScan(_scanCallback2);
            } catch (Exception e){
              ICLoggerHandler.logInfo(MOUDLE_NAME,"stop scan exception: " + e.getLocalizedMessage());
            }

        }

        // Raised before the scanner is called, so a failed start still holds a reference that a
        // matching stopScan must release.
        _scanRefCount ++;
        _isScanning = true;


        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The branch follows whether any scan-all request is active. The filter set comes from
        // all requests recorded so far.
        if (uuid == null){
            // An empty filter list makes the platform report every advertisement.
            ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan1, refCount=%d", _scanRefCount);
            List<ScanFilter> filters = new ArrayList<>();

            ScanSettings set = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan2, refCount=%d", _scanRefCount);
            _lastScanOprTime = System.currentTimeMillis();
            try {
            _bleScanner.startScan(filters, set, _scanCallback2);
            } catch (Exception e){
                ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan exception: " + e.getLocalizedMessage());
            }

        } else {
            List<ScanFilter> filters = new ArrayList<>();


            // One filter per distinct UUID; the platform reports a result matching any one filter,
            // so the scan covers the union of all pending requests.
            for (UUID u : uuid) {
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(u.toString())).build();
                filters.add(scanFilter);
            }

            ScanSettings set = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan2, refCount=%d", _scanRefCount);
            _lastScanOprTime = System.currentTimeMillis();
            try {
                _bleScanner.startScan(filters, set, _scanCallback2);
            } catch (Exception e){
                ICLoggerHandler.logInfo(MOUDLE_NAME,"start scan exception: " + e.getLocalizedMessage());
            }

        }


    }

    /**
     * Returns null while any unfiltered request is pending. Otherwise gathers every pending list
     * into a set, which removes exact duplicates but keeps two spellings that differ only in case,
     * and parses each with UUID.fromString, which throws on text that is not a full UUID.
     */
    private UUID[] getScanServiceUUIDs() {

        if (_scanAllRefCount > 0  ) {
            return null;
        }

        HashSet<String> uuids = new HashSet<>();
        for (List<String> services : _scanServices) {
            uuids.addAll(services);
        }

        UUID[] result = new UUID[uuids.size()];
        int index = 0;
        for (String u : uuids) {
            UUID uu = UUID.fromString(u);
            if (uu != null) {
                result[index] = uu;
                index++;
            }
        }
        return result;
    }


    /**
     * Cancels a pending search: removes the first matching MAC and releases one scan reference
     * through stopScan with the configured service list. That call removes a matching filtered
     * request only if one exists, but lowers _scanRefCount regardless. The break right after
     * remove stops the for-each before it advances over the changed list. An unknown MAC changes
     * nothing.
     */
    private void stopSerachDevice(String macAddr) {
        ICLoggerHandler.logInfo(MOUDLE_NAME,"stop search %s", macAddr);
        for (String mac : _searchMacList) {
            if (ICCommon.isEqualMac(macAddr, mac)){
                _searchMacList.remove(mac);
              ICLoggerHandler.logInfo(MOUDLE_NAME,"remove search %s", macAddr);
                stopScan(ICConfigManager.shared().getServices());
                break;
            }
        }
    }

    /**
     * A MAC already waiting is ignored. A cached device whose subType is not 6157 is answered at
     * once with a Search event built from the cache, with RSSI 0 and no manufacturer data, and no
     * scan. Anything else joins the waiting list and takes an unfiltered scan reference, held
     * until onDiscoverPeripheral reports the device or the search is stopped.
     */
    private void searchDevice(String macAddr) {
        ICLoggerHandler.logInfo(MOUDLE_NAME,"start search %s", macAddr);
        for (String mac : _searchMacList) {
            if (ICCommon.isEqualMac(macAddr, mac)) {
              ICLoggerHandler.logWarn(MOUDLE_NAME,"%s already in cache", macAddr);
                return;
            }
        }

        ICPeripheral ip = getPeripheralCacheByMacAddr(macAddr);
        if (ip != null && ip.subType != 6157) {
          ICLoggerHandler.logInfo(MOUDLE_NAME,"already search device:%s", macAddr);
            ICBleUScanDeviceModel scanDeviceModel = new ICBleUScanDeviceModel();
            scanDeviceModel.identifier = ip.identifier;
            scanDeviceModel.services = ip.services;
            scanDeviceModel.broadcastName = ip.broadcastName;
            scanDeviceModel.macAddr = ip.macAddr;
            scanDeviceModel.type = ip.deviceType;
            scanDeviceModel.communication_type = ip.communication_type;
            scanDeviceModel.rssi = 0;
            scanDeviceModel.subType =  ip.subType;
            scanDeviceModel.deviceSubType = ip.deviceSubType;
            scanDeviceModel.deviceFlag = ip.deviceFlag;
            scanDeviceModel.manfactureData = null;
            scanDeviceModel.protocol_ver = ip.protocolVer;
            scanDeviceModel.nodeId = ip.nodeId;

            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSearch, ip.identifier, scanDeviceModel, null));
        } else {
          ICLoggerHandler.logInfo(MOUDLE_NAME,"cache no device:%s, start scan", macAddr);
            _searchMacList.add(macAddr);

            startScan(new ArrayList<String>());
        }
    }

    /**
     * Releases one reference; with none held it only resets the count and stops the interval
     * timer. A null or empty list lowers the unfiltered count; otherwise the first pending list
     * with the same UUID set is removed, and a list matching none still releases a reference. The
     * scanner stops only at zero; above zero it keeps the filters it was started with, so a
     * removed list stays in effect until the next startScan restarts the scan.
     */
    public void stopScan(List<String> services) {
        if (_scanRefCount <= 0){
            ICLoggerHandler.logInfo(MOUDLE_NAME,"no start scan, so no stop scan");
            _scanRefCount = 0;
            stopScanInterval();
            return;
        }

        if (services == null || services.size() == 0) {
            _scanAllRefCount -= 1;
        } else {
            // Two lists match when they have equal size and every requested UUID appears in the
            // stored list, ignoring case. Example: [A, B] matches a stored [b, a]; [A, A] also
            // matches [A, B], since only the requested side is checked.
            int index = -1;
            boolean found = false;
            for (List<String> s : _scanServices) {
                index++;
                if (services.size() != s.size()) {
                    continue;
                }
                boolean hasFind = true;
                for (String i : services) {
                    boolean f1 = false;
                    for (Object k : s) {
                        if (i.equalsIgnoreCase(k.toString())) {
                            f1 = true;
                            break;
                        }
                    }
                    if (f1 == false) {
                        hasFind = false;
                        break;
                    }
                }
                if (hasFind) {
                    found = true;
                    break;
                }
            }
            if (found) {
                // index counts the lists visited, so it points at the list that ended the loop
                // with a match.
                _scanServices.remove(index);
            }
        }

        _scanRefCount -= 1;
     ICLoggerHandler.logInfo(MOUDLE_NAME,"stop scan, ref count = %d", _scanRefCount);

        if (_scanAllRefCount <= 0) {
            _scanAllRefCount = 0;
        }


        // At zero both counters are reset, the interval timer is stopped, and after a 30 ms pause
        // the platform scan is stopped; the recorded time feeds the 3000 ms throttle in
        // scanTimeout.
        if (_scanRefCount <= 0) {
            stopScanInterval();

            _scanRefCount = 0;
            _scanAllRefCount = 0;

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _lastScanOprTime = System.currentTimeMillis();

            try {
                _bleScanner.stopScan(_scanCallback2);
            } catch (Exception e){
            }
            _isScanning = false;
            ICLoggerHandler.logInfo(MOUDLE_NAME,"no scan ref count , so stop scan");
        }

    }
    /**
     * Marks the identifier in use and connects, throttled per device: when the last attempt was
     * under 5 seconds ago, it arms the 7000 ms timer with a retry of this method instead. Example:
     * lastConnectTime 100 and js 103 give 3, under 5, so the retry runs about 7 s later. Otherwise
     * it arms a connect timeout, closes any previous gatt and calls connectGatt on the main
     * thread; onConnectionStateChange cancels the timer. An unknown identifier posts a
     * ConnectChanged error.
     */
    private void connectPeripheral(String identifier) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null){
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "start connect...");
            _inUseDevices.put(identifier, 1);

            // Seconds since the epoch, truncated to int, so the throttle has one-second
            // resolution.
            int js = (int)(System.currentTimeMillis() / 1000);
            if (js - icPeripheral.lastConnectTime < 5){
                ICLoggerHandler.logInfo(icPeripheral.macAddr, "connect speed too fast, wait connect...");
                addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        connectPeripheral(identifier);
                    }
                });
                return;
            }

            ICPeripheral peripheral = icPeripheral;
            // On timeout the pending attempt is disconnected when a gatt exists and a
            // connect-timeout error is posted; the entry's connection state is not changed here.
            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (peripheral != null && peripheral.gatt != null){
                        try {
                            ICLoggerHandler.logInfo(peripheral.macAddr, "close gatt");
                            peripheral.gatt.disconnect();
                        } catch (Exception e){
                            ICLoggerHandler.logWarn(peripheral.macAddr, "close gatt error, " + e.getMessage());
                        }
                    }

                    ICLoggerHandler.logWarn(peripheral.macAddr, "connect timeout...");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_TIMEOUT);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error));

                }
            });

            BluetoothDevice device = icPeripheral.peripheral;

            // Recorded before connecting, so a second request within 5 seconds takes the delayed
            // path.
            icPeripheral.lastConnectTime = js;
            // Any earlier client is closed so the entry holds only the new one; the field keeps
            // pointing at the closed object until the main-thread task below stores the new gatt.
            if (icPeripheral.gatt != null){
                try{
                    icPeripheral.gatt.close();

                } catch (Exception e){
                  ICLoggerHandler.logInfo(MOUDLE_NAME,"connect peripheral gatt close exception: " + e.getLocalizedMessage());
                }
            }

            //connect
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ICThreadManager.shared().runOnMainThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    try {
                        // autoConnect false asks for a direct connection attempt rather than
                        // waiting in the background for the device to appear.
                        BluetoothGatt gatt = device.connectGatt(ICConfigManager.shared().getContext(), false, _gattCallback);
                        icPeripheral.gatt = gatt;
                    } catch (Exception e){
                        ICLoggerHandler.logInfo(MOUDLE_NAME,"connect peripheral gatt exception: " + e.getLocalizedMessage());
                    }
                }
            });


        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"connect %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error));
        }
    }

    /**
     * Arms a disconnect timeout, wakes any setNotify waiter for the device, then asks the gatt to
     * disconnect after a 30 ms pause. If the entry was not Connected, Disconnected is posted at
     * once without waiting for a state callback, and the armed timer stays until
     * onConnectionStateChange cancels it or it expires. An unknown identifier posts a
     * ConnectChanged error.
     */
    private void disConnectPeripheral(String identifier) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);

        if (icPeripheral != null) {
            ICPeripheral peripheral = icPeripheral;
            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    ICLoggerHandler.logWarn(peripheral.macAddr, "disconnect timeout");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_DISCONNECT_TIMEOUT);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error));
                }
            });

            BluetoothGatt gatt = icPeripheral.gatt;
            if (gatt == null) {
                ICLoggerHandler.logWarn(icPeripheral.macAddr, "gatt is null");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NO_CONNECT);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error));
                return;
            }
             ICLoggerHandler.logInfo(icPeripheral.macAddr, "disconnect...");

            // Read before disconnect is called, so the check below uses the state as it was before
            // this request.
            ICConstant.ICDeviceConnectState curState = icPeripheral.connectState;

            try {
                String address = gatt.getDevice().getAddress();
                // The entry is removed before its lock is notified, so the released waiter finds
                // no entry and posts no notify result.
                if (_indicateMap.containsKey(address)) {
                    ICBleHandlerLock lock = _indicateMap.get(address);
                    _indicateMap.remove(address);
                    lock.notifyLock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // disconnect
            gatt.disconnect();

            // check
            if (curState != ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                ICBleUConnectModel connectModel = new ICBleUConnectModel();
                connectModel.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, connectModel, null));
            }
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME," disconnect %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, error));
        }

    }


    /**
     * Arms the 7000 ms timer and starts discovery after a 50 ms pause; the list arrives in
     * onServicesDiscovered, which cancels the timer. The return value of discoverServices is not
     * checked, so a discovery that never starts surfaces as the timeout event.
     */
    private void discoverServices(String identifier) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            ICPeripheral peripheral = icPeripheral;
            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    ICLoggerHandler.logWarn(peripheral.macAddr, "discover services timeout");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_DISCOVER_SERVICE_TIMEOUT);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error));
                }
            });

            BluetoothGatt gatt = icPeripheral.gatt;
            if (gatt == null) {
                ICLoggerHandler.logWarn(icPeripheral.macAddr, "gatt is null");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NO_CONNECT);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error));
                return;
            }
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "discover services");

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            gatt.discoverServices();
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"discover services, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error));
        }
    }


    /**
     * Works from services the gatt has already discovered: it builds the characteristic list for
     * one service synchronously, cancels the timer it armed and posts the list. The service string
     * must be a full UUID, and a service the gatt does not know posts a not-found error.
     */
    private void discoverCharacteristics(String identifier, String service) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);

        if (icPeripheral != null) {
            ICPeripheral peripheral = icPeripheral;
            ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();
            model.service = service;
            addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    ICLoggerHandler.logWarn(peripheral.macAddr, "discover characteristics timeout");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_DISCOVER_CHARACTERISTIC_TIMEOUT);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, error));
                }
            });

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothGattService ser = icPeripheral.gatt.getService(string2uuid2(service));
            if (ser == null) {
                ICLoggerHandler.logWarn(icPeripheral.macAddr, "gatt is null");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NOT_FOUND_SERVICE);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, error));
                return;
            }
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "discover characteristics");

            List<BluetoothGattCharacteristic> cope = ser.getCharacteristics();

            ArrayList<ICBleCharacteristicModel> ops = new ArrayList<>();
            StringBuffer c = new StringBuffer();
            for (BluetoothGattCharacteristic i : cope) {
                ICBleCharacteristicModel it = new ICBleCharacteristicModel();
                it.characteristic = uuid2string(i.getUuid());
                // Property bits are translated into the SDK's own mask by
                // getCharacteristicProperty.
                it.property = getCharacteristicProperty(i.getProperties());
                ops.add(it);

                c.append(it.characteristic + ",");
            }
            model.characteristics = ops;
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "upload characteristics:%s", c.toString());


            //取消超时检测
            delTimeOutCheckList(identifier);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, model, null));
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"discover characteristics, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null, error));
        }
    }


    /**
     * Requires the characteristic to exist and to have PROPERTY_READ. After a 30 ms pause the read
     * is queued and the value arrives in onCharacteristicRead. A false return from
     * readCharacteristic posts a ReadData error carrying the characteristic and service. No
     * timeout is armed for reads.
     */
    private void readValue(String identifier, String service, String characteristic) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "read value ,service=%s, characteristic=%s", service, characteristic);
            BluetoothGattCharacteristic character = getCharacteristic(identifier, service, characteristic);
            if (character != null) {
                if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    BluetoothGatt gatt = icPeripheral.gatt;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    boolean result = gatt.readCharacteristic(character);
                    if (result == false) {
                        ICLoggerHandler.logWarn(icPeripheral.macAddr, "read value error");

                        String cu = uuid2string(character.getUuid());

                        ICBleUReadDataModel user = new ICBleUReadDataModel();
                        ICBleCharacteristicModel tm1 = new ICBleCharacteristicModel();
                        tm1.characteristic = cu;
                        tm1.property = getCharacteristicProperty(character.getProperties());
                        user.characteristic = tm1;
                        user.service = service;
                        user.data = null;
                        Exception error = ICErrorManager.createCustomError(-15663102, "Read Exception:-15663102");
                        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, user, error));
                    }
                } else {
                    ICLoggerHandler.logWarn(icPeripheral.macAddr, "read value error, not support read");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error));
                }

            } else {
                ICLoggerHandler.logWarn(icPeripheral.macAddr, "read value error, not found");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error));
            }
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"read value, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, null, error));
        }
    }

    /**
     * Asks the platform for the given MTU; no timeout is armed, and the result is posted only from
     * onMtuChanged.
     */
    private void requestMtu(String identifier, int mtu) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            ICLoggerHandler.logInfo( icPeripheral.macAddr,"request mtu");
            BluetoothGatt gatt = icPeripheral.gatt;
            if (gatt != null) {
                gatt.requestMtu(mtu);
            } else {
                ICLoggerHandler.logInfo(icPeripheral.macAddr,"request mtu error");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NO_CONNECT);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeMTUChanged, identifier, null, error));
            }
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"request mtu failed, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeMTUChanged, identifier, null, error));
        }
    }

    /**
     * Same shape as requestMtu: no timeout is armed, and the result is posted only from
     * onReadRemoteRssi.
     */
    private void readRSSI(String identifier) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            ICLoggerHandler.logInfo(icPeripheral.macAddr, "read rssi");
            BluetoothGatt gatt = icPeripheral.gatt;
            if (gatt != null) {
                gatt.readRemoteRssi();
            } else {
                ICLoggerHandler.logInfo(icPeripheral.macAddr, "read rssi error");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_NO_CONNECT);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, error));
            }
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"read rssi failed, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, error));
        }
    }

    /**
     * Starts from the UnSupport value and ORs in one SDK flag per supported Android property;
     * notify and indicate both map to Notify, so listeners cannot tell them apart. Example: READ |
     * NOTIFY yields UnSupport | Read | Notify.
     */
    private int getCharacteristicProperty(int properties) {
        int result = ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyUnSupport.getValue();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            result |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyRead.getValue();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            result |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            result |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            result |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyNotify.getValue();
        }
        return result;
    }

    /**
     * UUID.toString gives the lowercase 36-character form used for every UUID string this handler
     * posts.
     */
    private String uuid2string(UUID uuid) {
        String uuidStr = uuid.toString();
        return uuidStr;
    }

    private String uuid2string(ParcelUuid uuid) {
        return uuid.toString();
    }

    /**
     * Both parsers need the full 36-character form and throw IllegalArgumentException otherwise;
     * string2uuid2 returns a UUID, string2uuid a ParcelUuid.
     */
    private UUID string2uuid2(String str) {
        UUID uuid = UUID.fromString(str);
        return uuid;
    }

    private ParcelUuid string2uuid(String str) {
        ParcelUuid uuid = ParcelUuid.fromString(str);
        return uuid;
    }

    /**
     * Null or empty data is rejected before anything else, and a nonzero delay then sleeps the
     * calling thread that long. The characteristic must allow write with or without response; the
     * value is set on it and writeCharacteristic queues it with the write type the characteristic
     * already carries. The outcome arrives in onCharacteristicWrite; no timeout is armed.
     */
    private void writeValue(byte[] data, String identifier, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type, int delay) {

        if (data == null || data.length == 0) {
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_WRITEDATA_DATA_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error));
            return;
        }

        if (delay != 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ICPeripheral icPeripheral = getICPeripheral(identifier);

        if (icPeripheral != null) {
            BluetoothGattCharacteristic track = getCharacteristic(identifier, service, characteristic);
            if (track != null) {
                if ((track.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                        (track.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    BluetoothGatt gatt = icPeripheral.gatt;
                    // setValue stores the bytes on the shared characteristic object, which the
                    // following writeCharacteristic sends.
                    track.setValue(data);

                    boolean result = gatt.writeCharacteristic(track);

                    if (result == false) {
                        ICLoggerHandler.logWarn(icPeripheral.macAddr, "write value fail");
                        ICBleUWriteDataResultModel er = new ICBleUWriteDataResultModel();
                        ICBleCharacteristicModel tc = new ICBleCharacteristicModel();
                        tc.characteristic = uuid2string(track.getUuid());
                        tc.property = getCharacteristicProperty(track.getProperties());
                        er.characteristic = tc;
                        er.service = service;
                        // The failure is posted from a work-thread task, like the GATT callback
                        // results, so listeners receive it after this method returns; the
                        // identifier is looked up again from the gatt's device.
                        ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                            @Override
                            public void onRun() {
                                Exception error = ICErrorManager.createCustomError(-15663103, "Write Exception: " + " 0xFF110001");
                                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, getPeripheralIdentifier(gatt.getDevice()), er, error));
                            }
                        });
                    }
                } else {

                    ICLoggerHandler.logWarn(icPeripheral.macAddr, "write value error, not support write");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_WRITEDATA_CHARACTERISTIC_NOT_WRITE);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error));

                }


            } else {

                ICLoggerHandler.logWarn(icPeripheral.macAddr, "write value error, not found");
                Exception error = ICErrorManager.createError(
                        ICErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error));

            }

        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"write value, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, identifier, null, error));
        }
    }

    /**
     * Null when the entry, its gatt or the service is missing; the characteristic text must be a
     * full UUID.
     */
    private BluetoothGattCharacteristic getCharacteristic(String identifier, String service, String characteristic) {
        BluetoothGattService ser = getService(identifier, service);
        if (ser == null) {
            return null;
        }
        return ser.getCharacteristic(UUID.fromString(characteristic));
    }

    private List<BluetoothGattCharacteristic> getCharacteristics(String identifier, String service) {
        BluetoothGattService ser = getService(identifier, service);
        if (ser == null) {
            return null;
        }
        return ser.getCharacteristics();
    }

    /**
     * The services the gatt has discovered so far, or null without an entry or gatt.
     */
    private List<BluetoothGattService> geServices(String identifier) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            BluetoothGatt b = icPeripheral.gatt;
            if (b != null) {
                return b.getServices();
            }
        }

        return null;
    }

    private BluetoothGattService getService(String identifier, String service) {
        BluetoothGattService result = null;

        ICPeripheral icPeripheral = getICPeripheral(identifier);

        if (icPeripheral != null) {
            BluetoothGatt g = icPeripheral.gatt;

            if (g != null) {
                result = g.getService(UUID.fromString(service));
            }
        }

        return result;
    }

    /**
     * Advertising state: _broadcastDatas queues payloads and holds at most one, since startAdv
     * clears it before adding; _broadcastDataTimer, created with 50 ms, drives _checkAdvDataFlow;
     * _advCallback belongs to the advertisement currently running.
     */
    List<ICBleAppBroadcastData> _broadcastDatas;
    BluetoothLeAdvertiser _bleAdv;
    ICTimer _broadcastDataTimer;
    AdvertiseCallback _advCallback;

    /**
     * Creates and starts the timer only when none exists; _checkAdvDataFlow clears the field when
     * the queue empties, so the next payload starts a new timer.
     */
    public void checkAdvDataFlow() {
        if (_broadcastDataTimer == null) {
            _broadcastDataTimer = ICTimer.create(50, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    _checkAdvDataFlow();
                }
            });
            _broadcastDataTimer.start();
        }
    }

    /**
     * Moves the head payload through three stages: not yet started, it is advertised and stamped
     * with the current second; started and within its duration, nothing happens; expired, it is
     * removed and advertising stops. An empty queue stops the timer and any advertising. Example:
     * time 2000 and startTime 500: at second 501, 1000 < 2000 keeps it; at 502, 2000 is not below
     * 2000, so it is removed.
     */
    public void _checkAdvDataFlow() {

        if (_broadcastDatas.size() == 0) {
            if (_broadcastDataTimer != null) {
                _broadcastDataTimer.stop();
                _broadcastDataTimer = null;
            }
            if (_bleAdv != null) {
                if (_isAdving) {
                    _bleAdv.stopAdvertising(_advCallback);
                    _isAdving = false;
                }
            }
            return;
        }

        if (_bleAdv == null) {
            // Fetched on first use; deInit sets it back to null.
            _bleAdv = _bleAdapter.getBluetoothLeAdvertiser();
        }

        ICBleAppBroadcastData data = _broadcastDatas.get(0) ;
        // Whole seconds, so a 2000 ms payload ends after one to two real seconds, depending on
        // where in a second it started.
        int curTime = (int)((long)System.currentTimeMillis() / 1000);
        // A startTime of 0 or below marks a payload not yet advertised.
        if (data.startTime > 0) {
            if ((curTime - data.startTime) * 1000 < data.time) {
                return;
            }
            _broadcastDatas.remove(0);
            if (_isAdving) {
                _bleAdv.stopAdvertising(_advCallback);
                _isAdving = false;
            }
        }


        if (_broadcastDatas.size() == 0) {
            if (_broadcastDataTimer != null) {
                _broadcastDataTimer.stop();
                _broadcastDataTimer = null;
            }
            return;
        }

        // Stopping before the field below is replaced matters: stopAdvertising must receive the
        // callback the running advertisement was started with.
        if (_isAdving) {
            _bleAdv.stopAdvertising(_advCallback);
            _isAdving = false;
        }

        // A timeout of 0 sets no platform limit, so only the expiry logic above ends an
        // advertisement.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        //模式
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        //连接
        builder.setConnectable(false);
        //时延
        builder.setTimeout(0);
        //发射功率级别
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        AdvertiseSettings ase = builder.build();//创建一个广播设置文件

        //放置到广播包
        AdvertiseData.Builder da = new AdvertiseData.Builder();
        da.setIncludeDeviceName(false);
        //设置其是否在广播包里包括发射功率
        da.setIncludeTxPowerLevel(true);
        // Only service UUIDs go into the packet; the payload bytes reach the air as the 16-bit
        // UUIDs startAdv derived from them.
        for (ParcelUuid k : data.uuids) {
            da.addServiceUuid(k);
        }
        AdvertiseData ad = da.build();//创建广播包实体

        _advCallback = new AdvertiseCallback(){

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
            }
        };
        // Logs the payload as hex at error level under the tag "Test" through android.util.Log,
        // outside ICLoggerHandler.
        Log.e("Test", "change unit " + ICCommon.byte2hex(data.data));

        // _isAdving is set right after this call, without waiting for onStartSuccess;
        // onStartFailure does nothing.
        _bleAdv.startAdvertising(ase,ad,_advCallback);

        data.startTime = curTime;
        _isAdving = true;

        return;

    }

    /**
     * A payload equal byte for byte to a queued one is ignored. Otherwise each consecutive pair of
     * bytes, as hex from ICCommon.byte2hex, becomes a 16-bit UUID inside the base UUID pattern; an
     * odd trailing byte is dropped, so 5 bytes give 2 UUIDs. The queue is cleared first, so the
     * new payload replaces whatever was advertising, and it runs for 2000 ms.
     */
    private void startAdv(byte[] data) {
        boolean exist  = false;
        for (ICBleAppBroadcastData t : _broadcastDatas) {
            if (t.data.length == data.length) {
                boolean find = true;
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != t.data[i]) {
                        find = false;
                    }
                }
                if (find) {
                    exist = true;
                    break;
                }
            }
        }
        if (exist) {
            return;
        }
        ICBleAppBroadcastData d = new ICBleAppBroadcastData();
        d.data = data;
        d.time = 2000;

        ArrayList<ParcelUuid> uuids = new ArrayList<>();
        for (int i = 0; i != data.length / 2; i++) {
            byte [] t = new byte[] { data[i * 2], data[i * 2 + 1]};
            uuids.add(ParcelUuid.fromString("0000" + ICCommon.byte2hex(t) + "-0000-1000-8000-00805F9B34FB"));
        }

        d.uuids = uuids;
        _broadcastDatas.clear();
        _broadcastDatas.add(d);
        checkAdvDataFlow();
    }

    /**
     * Enables or disables delivery for one characteristic that supports notify or indicate. After
     * a 100 ms pause it switches local routing, then either writes the configuration descriptor
     * and reports from a waiter thread once onDescriptorWrite fires, or reports at once. The 7000
     * ms timer armed first posts a timeout if no report comes in time. Unknown identifiers,
     * missing characteristics and characteristics without either property post errors immediately.
     */
    private void setNotify(boolean enable, String identifier, String service, String characteristic) {
        ICPeripheral icPeripheral = getICPeripheral(identifier);
        if (icPeripheral != null) {
            ICPeripheral peripheral = icPeripheral;
            ICLoggerHandler.logInfo(peripheral.macAddr,"set notify  " + enable + ", characteristic:%s", characteristic);
            BluetoothGattCharacteristic ch = getCharacteristic(identifier, service, characteristic);

            if (ch != null) {
                // d is the model carried by the timeout and not-supported events and by the
                // immediate success report.
                ICBleUSetNotifyModel d  = new ICBleUSetNotifyModel();
                ICBleCharacteristicModel d1 = new ICBleCharacteristicModel();
                d.characteristic = d1;
                d1.characteristic = characteristic;
                d1.property = getCharacteristicProperty(ch.getProperties());
                d.service = service;
                d.enable = enable;


                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {

                    addToTimeOutCheckList(identifier, new ICTimer.ICTimerCallBack() {
                        @Override
                        public void onCallBack() {
                            ICLoggerHandler.logInfo(peripheral.macAddr, "set notify timeout, characteristic:%s", characteristic);
                            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_SETNOTIFY_TIMEOUT);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, d, error));
                        }
                    });


                    BluetoothGatt gatt = peripheral.gatt;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // setCharacteristicNotification only changes which incoming values the local
                    // stack delivers to _gattCallback; the remote device starts or stops sending
                    // only after the descriptor write below.
                    boolean result = gatt.setCharacteristicNotification(ch, enable);
                    ICLoggerHandler.logInfo(peripheral.macAddr,"setCharacteristicNotification, characteristic:%s , enable:%b , result:%b", characteristic, enable, result);


                    // set becomes true once at least one descriptor value was set; the write goes
                    // out below, after the waiter is registered, so that an early reply finds it.
                    // Only then is the result held back until the device confirms through
                    // onDescriptorWrite. Otherwise the outcome is reported at once below.
                    boolean set = false;
                    if (result) {
                        List<BluetoothGattDescriptor> desList = ch.getDescriptors();
                        if (desList != null && desList.size() > 0) {

                            // The same enable or disable value is set on every descriptor of the
                            // characteristic; only the configuration one is written below.
                            for (BluetoothGattDescriptor des : desList) {
                                set = true;
                                byte[] value = null;
                                // A characteristic with both properties gets the indication value,
                                // since it is assigned last.
                                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                }
                                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                    value = enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                }
                                des.setValue(value);
                            }
                        }
                    }

                    if (set) {
                        String address = gatt.getDevice().getAddress();
                        ICBleHandlerLock lock = new ICBleHandlerLock();

                        // A waiter still registered for this address is removed and then released,
                        // so it posts nothing; only the newest request on a device reports.
                        if (_indicateMap.containsKey(address)) {
                            ICLoggerHandler.logWarn(peripheral.macAddr, "already last indicate key");
                            ICBleHandlerLock l1 = _indicateMap.get(address);
                            _indicateMap.remove(address);

                            if (l1 != null) {
                                l1.notifyLock();
                            }
                        }
                        _indicateMap.put(address, lock);
                        // Prefers the descriptor with the standard client characteristic
                        // configuration UUID and falls back to the first descriptor. The return
                        // value of writeDescriptor is not checked, so a write that never starts
                        // ends in the 7000 ms timeout event.
                        BluetoothGattDescriptor cccd = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        gatt.writeDescriptor(cccd != null ? cccd : ch.getDescriptors().get(0));

                        // The blocking wait runs on a thread named after the address, so other
                        // work-thread tasks keep running while it waits.
                        Handler ss = ICThreadManager.shared().addWorkThread("ICIndicateMapHandler-" + address);
                        ICThreadManager.shared().runOnWorkThread(ss, () -> {
                            ICBleUSetNotifyModel dd  = new ICBleUSetNotifyModel();
                            ICBleCharacteristicModel d2 = new ICBleCharacteristicModel();
                            dd.characteristic = d2;
                            d2.characteristic = characteristic;
                            d2.property = getCharacteristicProperty(ch.getProperties());
                            dd.service = service;
                            dd.enable = enable;

                            // wait until the descriptor write is confirmed
                            lock.waitLock();
                            // Back on the general work thread, the entry check decides whether
                            // this result is still wanted: disconnect, connection-state changes
                            // and newer requests remove the entry before releasing the lock, while
                            // onDescriptorWrite releases it and leaves the entry, so only that
                            // path posts. The outcome follows result, which is true whenever this
                            // path runs; the descriptor write status is only logged.
                            ICThreadManager.shared().runOnWorkThread(() -> {

                                if (_indicateMap.containsKey(address)) {

                                    ICThreadManager.shared().removeWorkThread("ICIndicateMapHandler-" + address);

                                    _indicateMap.remove(address);
                                    //取消超时检测
                                    delTimeOutCheckList(identifier);

                                    dd.enable = enable;

                                    if (result) {
                                        ICLoggerHandler.logInfo(peripheral.macAddr, "set notify success, characteristic:%s", dd.characteristic.characteristic);
                                        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, dd, null));
                                    } else {
                                        ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error");
                                        Exception error = ICErrorManager.createSystemError(-15663104, "GATT Exception:-15663104");
                                        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error));
                                    }
                                }

                            });

                        });


                    } else {

                        //取消超时检测
                        delTimeOutCheckList(identifier);
                        // Reached when setCharacteristicNotification returned false or the
                        // characteristic has no descriptors; the timer is cancelled and the
                        // outcome of the local call is posted directly.
                        d.enable = enable;
                        if (result) {
                            ICLoggerHandler.logInfo(peripheral.macAddr, "set notify success, characteristic:%s", d.characteristic.characteristic);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, d, null));
                        } else {
                            ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error");
                            Exception error = ICErrorManager.createSystemError(-15663104, "GATT Exception:-15663104");
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error));
                        }
                    }

                } else {
                    ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error, not support");
                    Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NOT_SUPPORT);
                    ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, d, error));
                }



            } else {
                ICLoggerHandler.logWarn(peripheral.macAddr, "set notify error, not found");
                Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NIL);
                ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error));
            }
        } else {
            ICLoggerHandler.logWarn(MOUDLE_NAME,"set notify failed, %s not found", identifier);
            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, error));
        }
    }

    /**
     * Fetches the scanner and rebuilds both callbacks; runs at init and on every state change.
     * getBluetoothLeScanner returns null while Bluetooth is off, and every scanner call elsewhere
     * is wrapped in a try block. onUpdateBleState stops scanning with the old callback before
     * calling this, because the stop must use the callback the scan started with.
     */
    private void refreshBluetooth() {
        ICLoggerHandler.logInfo(MOUDLE_NAME,"refresh bluetooth");
        _bleScanner = _bleAdapter.getBluetoothLeScanner();

        _scanCallback2 = new ScanCallback() {


            // Batch results are not used: startScan sets no report delay, so results arrive one at
            // a time through onScanResult.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

            }

            @Override
            public void onScanFailed(int errorCode) {
                // Failures are only logged; the reference counts and _isScanning stay as they
                // were.
                ICLoggerHandler.logDebug(MOUDLE_NAME,"scan device failed " + errorCode);
                super.onScanFailed(errorCode);

            }

            // getBytes returns the whole raw advertisement record, not only the manufacturer
            // field, and onDiscoverPeripheral parses it with ICScanRecord. Service UUIDs arrive as
            // lowercase strings, or null when none are advertised; processing moves to a work
            // thread inside onDiscoverPeripheral.
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord().getDeviceName();
                List<ParcelUuid> s = result.getScanRecord().getServiceUuids();
                List<String> uuidList = convertUUIDList2StringList(s);
                byte[] manfactureData = result.getScanRecord().getBytes();
                onDiscoverPeripheral(device, name, uuidList, result.getRssi(),manfactureData);


            }
        };

        // Every callback but onDescriptorWrite follows one pattern: return if deInit has cleared
        // the adapter, move to a work thread, check again, map the gatt's MAC back to an
        // identifier, and drop the event for unknown devices.
        _gattCallback = new BluetoothGattCallback() {
            // Connecting and disconnecting states return before the timer is cancelled. For
            // connected or disconnected the timer is cancelled; on GATT_SUCCESS any setNotify
            // waiter is released without a result, a connect stores the gatt and marks Connected,
            // and a disconnect clears the in-use mark, marks Disconnected and closes the gatt only
            // when the state actually changed. Any other status closes the gatt and marks
            // Disconnected whatever newState says. A ConnectChanged event with the resulting state
            // is then posted.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                if (_bleAdapter == null) {
                    return;
                }
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            ICPeripheral peripheral = getICPeripheral(identifier);
                            ICConstant.ICDeviceConnectState lastState = peripheral.connectState;

                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                               ICLoggerHandler.logInfo(peripheral.macAddr,"connected, gatt=%d, lastState=%s",status, lastState);
                            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                               ICLoggerHandler.logInfo(peripheral.macAddr,"connecting, gatt=%d, lastState=%s",status, lastState);
                                return;
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                              ICLoggerHandler.logInfo(peripheral.macAddr,"disconnected, gatt=%d, lastState=%s",status, lastState);
                                // Skip-type entries with the attribute values refreshBLECache
                                // refuses to persist are also removed from the map on disconnect;
                                // the local reference still gets its state set and the event still
                                // carries the identifier, but later callbacks for this MAC find no
                                // identifier until the device is scanned again.
                                if (peripheral.deviceType == ICConstant.ICDeviceType.ICDeviceTypeSkip) {
                                    if (peripheral.deviceSubType == 6
                                            || peripheral.subType == -268435459
                                            || peripheral.subType == -268435457
                                            || peripheral.subType == -1
                                            || peripheral.subType == -2
                                    ) {
                                        _periperals.remove(identifier);
                                    }
                                }
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                              ICLoggerHandler.logInfo(peripheral.macAddr,"disconnecting, gatt=%d, lastState=%s",status, lastState);
                                return;
                            }

                            //取消超时检测
                            delTimeOutCheckList(identifier);

                            if (status == BluetoothGatt.GATT_SUCCESS) {

                                try {
                                    String address = gatt.getDevice().getAddress();
                                    // The entry is removed before notifying, so the waiter posts
                                    // no notify result for a device whose connection changed.
                                    if (_indicateMap.containsKey(address)) {
                                        ICBleHandlerLock k = _indicateMap.get(address);
                                        _indicateMap.remove(address);
                                        if (k != null) {
                                            k.notifyLock();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (newState == BluetoothGatt.STATE_CONNECTED) {
                                    peripheral.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
                                    peripheral.gatt = gatt;
                                } else {
                                    _inUseDevices.remove(identifier);
                                    peripheral.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;

                                    // A disconnect reported for an entry already marked
                                    // Disconnected leaves the gatt alone, so it is closed once per
                                    // transition.
                                    if (lastState != peripheral.connectState) {
                                        try {
                                            gatt.disconnect();
                                            gatt.close();
                                            ICLoggerHandler.logInfo(peripheral.macAddr,"close gatt");
                                        } catch (Exception e) {
                                            ICLoggerHandler.logWarn(peripheral.macAddr,"close gatt error, " + e.getMessage());
                                        }
                                    }
                                }
                            } else {
                                // The entry's gatt field keeps referring to the closed object
                                // until connectPeripheral stores a new one.
                                try {
                                    gatt.disconnect();
                                    gatt.close();
                                    ICLoggerHandler.logInfo(peripheral.macAddr,"close gatt");
                                } catch (Exception e) {
                                    ICLoggerHandler.logWarn(peripheral.macAddr,"close gatt error, " + e.getMessage());
                                }
                                peripheral.connectState = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                            }

                            ICBleUConnectModel model = new ICBleUConnectModel();
                            model.state = peripheral.connectState;
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, identifier, model, null));

                        }
                    }
                });

            }

            // Posts mtu minus 3, the usable payload per packet once the 3-byte ATT header is taken
            // out. Example: mtu 247 reports 244. A failed status posts the model with its default
            // size plus a system error carrying the status.
            @Override
            public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (_bleAdapter == null) {
                    return;
                }
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();
                            ICPeripheral peripheral = getICPeripheral(identifier);
                            Exception error;
                            int m = mtu - 3;
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                ICLoggerHandler.logInfo(peripheral.macAddr,"upload mtu: %d", m);
                                model.mtuSize = m;
                                error = null;
                            } else {
                                ICLoggerHandler.logWarn(peripheral.macAddr,"upload mtu error: %d", status);
                                error = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                            }
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeMTUChanged, identifier, model, error));
                        }
                    }
                });
            }

            // On success the model carries the RSSI; on failure it is posted with its default
            // value and a system error carrying the status.
            @Override
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                if (_bleAdapter == null) {
                    return;
                }
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            ICBleUReadRSSIModel model = new ICBleUReadRSSIModel();
                            ICPeripheral peripheral = getICPeripheral(identifier);
                            Exception error;
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                model.rssi = rssi;
                                ICLoggerHandler.logInfo(peripheral.macAddr,"upload rssi: %d", rssi);
                                error = null;
                            } else {
                                ICLoggerHandler.logWarn(peripheral.macAddr,"upload rssi error: %d", status);
                                error = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                            }
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, identifier, model, error));
                        }
                    }
                });
            }

            // The timer is cancelled before the status check, so success and failure both end it.
            // Service UUIDs are listed as lowercase strings.
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                if (_bleAdapter == null) {
                    return;
                }
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            //取消超时检测
                            delTimeOutCheckList(identifier);


                            ICPeripheral peripheral = getICPeripheral(identifier);
                            ICBleUploadEvent event;
                            if (status == BluetoothGatt.GATT_SUCCESS) {

                                ArrayList<String> services = new ArrayList<>();

                                for (BluetoothGattService ser : gatt.getServices()) {
                                    services.add(uuid2string(ser.getUuid()));
                                }

                                ICLoggerHandler.logInfo(peripheral.macAddr,"upload discover services, %s", ICCommon.convertArrayToString(services));

                                ICBleUScanServiceModel model = new ICBleUScanServiceModel();
                                model.services = services;

                                event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, model, null);
                            } else {
                                ICLoggerHandler.logWarn(peripheral.macAddr,"upload discover services err=%d",  status);
                                Exception error = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                                event = ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, error);
                            }
                            ICNotificationCenter.post(event);
                        }
                    }
                });
            }

            //读取蓝牙特征结果的回调

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // The value is copied on the callback thread, before the hop: the characteristic
                // object is shared, and a later read or notification can overwrite its value
                // before the work-thread task runs. Status 0 is GATT_SUCCESS; on failure data
                // stays null and a system error is attached.
                if (_bleAdapter == null) {
                    return;
                }
                byte[] data = null;
                byte[] values = characteristic.getValue();
                if (values != null) {
                    data = Arrays.copyOf(values, values.length);
                }

                final byte[] mData = data;
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            ICPeripheral peripheral = getICPeripheral(identifier);
                            String service = uuid2string(characteristic.getService().getUuid());
                            String cu = uuid2string(characteristic.getUuid());
                            ICBleUReadDataModel user = new ICBleUReadDataModel();
                            ICBleCharacteristicModel tm = new ICBleCharacteristicModel();
                            tm.characteristic = cu;
                            tm.property = getCharacteristicProperty(characteristic.getProperties());
                            user.characteristic = tm;
                            user.service = service;
                            Exception error;
                            if (status == 0) {
                                user.data = mData;
                                ICLoggerHandler.logInfo(peripheral.macAddr,"upload data: %s", ICCommon.byte2hex(user.data));
                                error = null;
                            } else {
                                ICLoggerHandler.logWarn(peripheral.macAddr,"upload data error: %d", status);
                                error = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                            }
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, user, error));
                        }
                    }
                });
            }

            //特征发生改变的回调
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                // Notifications and indications are posted as ReadData events with no error, the
                // same event type as read results. The value is copied before the hop for the same
                // reason as in onCharacteristicRead.
                if (_bleAdapter == null) {
                    return;
                }
                byte[] data = null;
                byte[] values = characteristic.getValue();
                if (values != null) {
                    data = Arrays.copyOf(values, values.length);
                }

                final byte[] mData = data;
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {

                            String service = uuid2string(characteristic.getService().getUuid());
                            String cu = uuid2string(characteristic.getUuid());

                            ICBleUReadDataModel model = new ICBleUReadDataModel();

                            ICBleCharacteristicModel tm = new ICBleCharacteristicModel();
                            tm.characteristic = cu;
                            tm.property = getCharacteristicProperty(characteristic.getProperties());

                            model.characteristic = tm;
                            model.service = service;
                            model.data = mData;

                            ICPeripheral peripheral = getICPeripheral(identifier);
                            ICLoggerHandler.logInfo(peripheral.macAddr,"upload data2: %s, uuid:%s", ICCommon.byte2hex(model.data), tm.characteristic);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, identifier, model, null));
                        }
                    }
                });
            }


            //上述 writeValue 的回调
            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // The gatt passed in is stored on the entry before the status is checked. A
                // nonzero status is logged, followed by the reflective cache refresh below and a
                // system error carrying the status; the posted identifier is looked up once more
                // from the device.
                if (_bleAdapter == null) {
                    return;
                }
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (_bleAdapter == null) {
                            return;
                        }
                        String service = uuid2string(characteristic.getService().getUuid());
                        ICBleUWriteDataResultModel er = new ICBleUWriteDataResultModel();
                        ICBleCharacteristicModel tc = new ICBleCharacteristicModel();
                        tc.characteristic = uuid2string(characteristic.getUuid());
                        tc.property = getCharacteristicProperty(characteristic.getProperties());
                        er.characteristic = tc;
                        er.service = service;

                        String identifier = getPeripheralIdentifier(gatt.getDevice());
                        if (identifier != null) {
                            ICPeripheral peripheral = getICPeripheral(identifier);

                            peripheral.gatt = gatt;
                            Exception error = null;
                            if (status != 0) {
                                ICLoggerHandler.logWarn(peripheral.macAddr,"write data error:%d, %d,%s", status, tc.property, characteristic.getUuid().toString());
                                // refresh the gatt cache through the hidden refresh method
                                try {
                                    // Only the three listed reflection exceptions are caught; the
                                    // Boolean the method returns is read and discarded.
                                    Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                                    ((Boolean) localMethod.invoke(gatt, new Object[0])).booleanValue();
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                error = ICErrorManager.createSystemError(status, "GATT Exception:" + status);
                            } else {
                                ICLoggerHandler.logInfo(peripheral.macAddr,"write data success");
                            }
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, getPeripheralIdentifier(gatt.getDevice()), er, error));
                        }
                    }
                });
            }

            // Runs directly on the callback thread, without the adapter check or a work-thread
            // hop. It releases the waiter registered for this device address, whichever descriptor
            // was written, and leaves the map entry so the waiter goes on to post; the status is
            // only logged.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                String address = gatt.getDevice().getAddress();
                ICLoggerHandler.logInfo(address, "onDescriptorWrite " + status);
                ICBleHandlerLock lock = _indicateMap.get(address);
                if (lock != null) {
                    lock.notifyLock();
                }
                ICLoggerHandler.logInfo(address, "onDescriptorWriteEEE " + status);

            }
        };

    }

    /**
     * Runs on a work thread and turns one advertisement into a device model in stages: the OTA
     * filter, a name check, parsing of the raw record, name- and data-specific rules that rewrite
     * the service list, manufacturer data and specialType, a match against configured services or
     * manufacturer data, and type decoding keyed by specialType. A matched, known type is
     * registered through addPeripheral, answers any pending search for the MAC, and is posted as a
     * ScanDevice event; everything else is dropped.
     */
    final void onDiscoverPeripheral(BluetoothDevice peripheral, String localName, List<String> services, Integer rssi,
            byte[] manfactureData) {
        ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                if (_bleAdapter == null) {
                    return;
                }
                String name = localName;
                List<String> uuids = services;
                // devices that just finished an OTA are ignored for a few scan results
                if (_otaFilterScan.containsKey(peripheral.getAddress())) {
                    // Example: an entry seeded with 0 drops three results, storing 1, 2 and 3; the
                    // fourth sees 3, removes the entry and is processed.
                    int count = _otaFilterScan.get(peripheral.getAddress());
                    if (count < OTA_FILTER_SCAN_COUNT) {
                        ICLoggerHandler.logInfo(MOUDLE_NAME, "filter ota device ,count=" + count);
                        _otaFilterScan.put(peripheral.getAddress(), count + 1);
                        return;
                    }
                    _otaFilterScan.remove(peripheral.getAddress());
                }
                if (name == null) {
                    try {
                        name = peripheral.getName();
                    } catch (Exception e) {
                        ICLoggerHandler.logError(MOUDLE_NAME, "get name error, " + e.getMessage());
                    }
                }
                // Advertisements with no name from either source are dropped, so unnamed devices
                // never reach the map.
                if (name == null || name.length() == 0) {
                    ICLoggerHandler.logWarn(MOUDLE_NAME, "no local name ,filter, ", peripheral.getAddress());
                    return;
                }
                String address = peripheral.getAddress();
                // The uppercase form is used for search matching and the model; addPeripheral
                // receives the address as the platform gave it.
                String macAddr = address.toUpperCase();
                ICScanRecord record = ICScanRecord.parse(manfactureData);
                // With two manufacturer blocks, the second becomes the primary data and the
                // service list is replaced by the single FFB0 UUID; the first block is still used
                // by the header check and the node fields further down.
                if (record.manfactureDatas.size() == 2) {
                    record.manfactureData = record.manfactureDatas.get(1);
                    uuids = new ArrayList<>();
                    uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }
                byte[] otaData;
                int otaType;
                // For the fixed OTA name with 10 bytes of data starting with the two listed bytes,
                // those bytes are overwritten in place, so later checks see the new values, and
                // otaType becomes 2.
                if (name.equalsIgnoreCase("PPlusOTA") && (otaData = record.manfactureData) != null
                        && otaData.length == 10 && otaData[0] == 4 && otaData[1] == 5) {
                    otaData[0] = -84;
                    otaData[1] = 96;
                    uuids = new ArrayList<>();
                    uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    otaType = 2;
                } else {
                    otaType = 0;
                }
                int specialType;
                // For the listed prefix with service data, only records carrying an entry under
                // the FE95 key continue; they are typed later from the product id in that entry.
                if (name.startsWith("wliot.") && record.serviceDatas != null && record.serviceDatas.size() > 0) {
                    if (!record.serviceDatas.containsKey("FE95")) {
                        return;
                    }
                    uuids = new ArrayList<>();
                    uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    specialType = 243;
                } else {
                    // The first six data bytes are taken as a MAC and reversed, then a new
                    // manufacturer payload is built: the header byte, a type byte chosen by which
                    // model table contains the name, the reversed MAC and, for the first table, an
                    // int of 0. A name in neither table writes only the header byte.
                    if (name.startsWith("CMB")) {
                        byte[] cmbData = record.manfactureData;
                        if (cmbData == null || cmbData.length <= 6) {
                            return;
                        }
                        ICStreamBuffer buffer = ICStreamBuffer.createWithData(cmbData);
                        byte[] macBytes = new byte[6];
                        buffer.Read(macBytes, 6);
                        byte[] reversedMac = new byte[6];
                        for (int i = 0; i < 6; i++) {
                            reversedMac[i] = macBytes[5 - i];
                        }
                        ArrayList<String> cmbServices = new ArrayList<>();
                        cmbServices.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        record.services = cmbServices;
                        HashMap<String, String> scaleModels = new HashMap<>();
                        HashMap<String, String> skipModels = new HashMap<>();
                        scaleModels.put("CMB589657", "ICWeightScaleV3Worker");
                        scaleModels.put("CMB589655", "ICWeightScaleV3Worker");
                        scaleModels.put("CMB590627", "ICWeightScaleV3Worker");
                        scaleModels.put("CMB590807", "ICWeightScaleV3Worker");
                        skipModels.put("CMB589658", "ICSkipWorker");
                        skipModels.put("CMB589659", "ICSkipWorker");
                        skipModels.put("CMB589855", "ICSkipWorker");
                        skipModels.put("CMB589926", "ICSkipWorker");
                        // rebuild the manufacturer data in the standard layout
                        ICStreamBuffer out = ICStreamBuffer.createWithSize(40);
                        out.WriteByte((byte) -84);
                        for (String model : scaleModels.keySet()) {
                            if (name.contains(model)) {
                                out.WriteByte((byte) 40);
                                out.WriteData(reversedMac);
                                out.WriteInt(0);
                                break;
                            }
                        }
                        for (String model : skipModels.keySet()) {
                            if (name.contains(model)) {
                                out.WriteByte((byte) 96);
                                out.WriteData(reversedMac);
                                break;
                            }
                        }
                        if (out.GetSize() < 8) {
                            return;
                        }
                        record.manfactureData = out.GetBuffer();
                        uuids = cmbServices;
                    }
                    specialType = 0;
                }
                // Two exact names with 20 bytes of data starting with the two listed bytes are
                // forced to the FFB0 service and specialType 6.
                if (name.equalsIgnoreCase("Shouba") || name.equalsIgnoreCase("CLORIS-C23D")) {
                    byte[] data = record.manfactureData;
                    if (data.length == 20 && data[0] == -3 && data[1] == -3) {
                        uuids = new ArrayList<>();
                        uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        specialType = 6;
                    }
                }
                // For this prefix the service list is replaced by FFB0; the match step later
                // forces a match with specialType 100 for names containing it.
                if (name.startsWith("InBody")) {
                    uuids = new ArrayList<>();
                    uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }
                // Services from the platform scan record take precedence; the list parsed by
                // ICScanRecord fills in only when nothing else set one.
                if (uuids == null) {
                    uuids = record.services;
                }
                // Once matched, the appended UUID sets specialType 6157, which is decoded as
                // ICDeviceTypeHR.
                if (name.startsWith("Mi Smart Band") || name.startsWith("Amazfit")) {
                    if (uuids == null) {
                        uuids = new ArrayList<>();
                    }
                    uuids.add("0000180D-0000-1000-8000-00805F9B34FB");
                }
                // contains here is case-sensitive and relies on the lowercase strings from the
                // platform scan. The list is copied before FFB0 is added so the original stays
                // untouched, and specialType 7 selects the decoding below.
                if (uuids != null && uuids.contains("0000fd7b-0000-1000-8000-00805f9b34fb")) {
                    byte[] data = record.manfactureData;
                    if (data != null && data.length >= 2 && data[0] == 76 && data[1] == 87) {
                        ArrayList<String> copy = new ArrayList<>(uuids);
                        copy.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        uuids = copy;
                        specialType = 7;
                    }
                }
                // The first 7 bytes of the primary data, or of the first block when there are two,
                // are compared as hex with spaces removed against two fixed headers, which add
                // FFB0 and set specialType 241 or 242. A header starting with AC on a record
                // listing the fd59 service only gains FFB0. A first block shorter than 7 bytes
                // drops the advertisement.
                byte[] headerData = record.manfactureData;
                if (headerData != null && headerData.length >= 7) {
                    if (record.manfactureDatas.size() == 2) {
                        headerData = record.manfactureDatas.get(0);
                    }
                    if (headerData.length < 7) {
                        return;
                    }
                    byte[] header = new byte[7];
                    System.arraycopy(headerData, 0, header, 0, 7);
                    String headerHex = ICCommon.byte2hex(header).replace(" ", "");
                    if (headerHex.equalsIgnoreCase("7D02010500FFFF")) {
                        if (uuids == null) {
                            uuids = new ArrayList<>();
                        }
                        uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        specialType = 241;
                    } else if (headerHex.equalsIgnoreCase("7D0201040500FF")) {
                        if (uuids == null) {
                            uuids = new ArrayList<>();
                        }
                        uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                        specialType = 242;
                    } else if (headerHex.startsWith("AC") && uuids != null
                            && uuids.contains("0000fd59-0000-1000-8000-00805f9b34fb")) {
                        uuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    }
                }
                // With a service list, a record matches when any configured service equals any
                // listed UUID, ignoring case. Without one, matching falls to the manufacturer
                // data: the two-name rule, the packet parser, or the generic header-and-bit test.
                // hasTemperature, isMgvScale and isBm15 are set on every path for the decoding
                // below.
                boolean matched;
                boolean hasTemperature;
                boolean isMgvScale;
                boolean isBm15;
                if (uuids != null && uuids.size() > 0) {
                    matched = false;
                    for (String service : ICConfigManager.shared().getServices()) {
                        for (String uuid : uuids) {
                            if (!service.equalsIgnoreCase(uuid)) {
                                continue;
                            }
                            // Runs only when a configured entry is exactly "FFB0" and equals a
                            // listed UUID. A 16-byte payload ending with the two listed bytes is
                            // rearranged: bytes 14-15 first, then 8-13, then 0-7.
                            if (service.equalsIgnoreCase("FFB0")) {
                                byte[] data = record.manfactureData;
                                if (data != null && data.length == 16) {
                                    byte[] reordered = new byte[16];
                                    if (data[14] == -84 && data[15] == 38) {
                                        System.arraycopy(data, 14, reordered, 0, 2);
                                        System.arraycopy(record.manfactureData, 8, reordered, 2, 6);
                                        System.arraycopy(record.manfactureData, 0, reordered, 8, 8);
                                        record.manfactureData = reordered;
                                    }
                                }
                            }
                            matched = true;
                            break;
                        }
                        if (matched) {
                            break;
                        }
                    }
                    // Forces a match and specialType 100 for names containing the prefix, even
                    // when no configured service matched.
                    if (name.contains("InBody")) {
                        matched = true;
                        specialType = 100;
                    }
                    hasTemperature = true;
                    isMgvScale = false;
                    isBm15 = false;
                } else {
                    // Requires more than 5 bytes of data. The first test needs the two listed
                    // leading bytes and one of two exact names; the second takes records starting
                    // with the same first byte and matches them when the parser returns a perfect
                    // packet decoding to at least one entry, with hasTemperature from that entry's
                    // temp value. Otherwise the first byte must be one of two values and GetBit
                    // index 6 of the second byte must be 1.
                    byte[] data = record.manfactureData;
                    if (data != null && data.length > 5) {
                        if (data[0] == -68 && data[1] == 1
                                && (name.equalsIgnoreCase("MGV2060") || name.equalsIgnoreCase("MGV2070"))) {
                            matched = true;
                            hasTemperature = true;
                            isMgvScale = true;
                            isBm15 = false;
                        } else if (record.manfactureData[0] == -68 && (uuids == null || uuids.size() == 0)) {
                            PacketResult packet = _bm15Protocol.parsePacket(record.manfactureData);
                            List decoded;
                            if (packet.status == PacketStatus.ICBlePacketStatusPerfect
                                    && (decoded = _bm15Protocol.decodeData(packet.data, 0)) != null
                                    && decoded.size() > 0) {
                                hasTemperature = ((Integer) ((Map) decoded.get(0)).get("temp")).intValue() != 0;
                                matched = true;
                                isBm15 = true;
                            } else {
                                matched = false;
                                isBm15 = false;
                                hasTemperature = true;
                            }
                            isMgvScale = false;
                        } else {
                            byte[] flagData = record.manfactureData;
                            byte first = flagData[0];
                            if ((first == -84 || first == -54)
                                    && ICCommon.GetBit(Integer.valueOf(flagData[1]), 6).intValue() == 1) {
                                matched = true;
                            } else {
                                matched = false;
                            }
                            hasTemperature = true;
                            isMgvScale = false;
                            isBm15 = false;
                        }
                    } else {
                        matched = false;
                        hasTemperature = true;
                        isMgvScale = false;
                        isBm15 = false;
                    }
                }
                // bindStatus defaults to 2 and is recomputed only for specialType 7. Scanning the
                // service list can raise otaType to 1 and override specialType with 6157, so that
                // UUID wins over every earlier rule.
                if (matched) {
                    ICBleUScanDeviceModel model = new ICBleUScanDeviceModel();
                    model.broadcastName = name;
                    model.rssi = rssi;
                    model.services = uuids;
                    model.manfactureData = record.manfactureData;
                    for (String uuid : uuids) {
                        if (uuid.equalsIgnoreCase("00001530-0000-1000-8000-00805f9b34fb")) {
                            otaType = 1;
                        } else if (uuid.equalsIgnoreCase("0000180D-0000-1000-8000-00805F9B34FB")) {
                            specialType = 6157;
                        }
                    }
                    model.bindStatus = 2;
                    // Reads the primary data little-endian: skips a short and a byte, reads a kind
                    // byte, skips 6, and takes bit 0 of the next byte as bindStatus. The model
                    // then carries the whole raw record rather than the parsed block. Kind 5
                    // selects 8 poles and one deviceSubType, anything else 4 poles and the other.
                    if (specialType == 7) {
                        ICStreamBuffer buffer = ICStreamBuffer.createWithData(record.manfactureData);
                        buffer.SetLittleEndian(true);
                        buffer.ReadShort();
                        buffer.ReadByte();
                        int scaleKind = buffer.ReadByte();
                        buffer.Skip(6);
                        int bindStatus = buffer.ReadByte() & 1;
                        model.manfactureData = manfactureData;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.subType = ICConstant.ICDeviceSubType.ICDeviceSubTypeNewScale.ordinal();
                        model.bindStatus = bindStatus;
                        model.pole = 4;
                        if (scaleKind == 5) {
                            model.deviceSubType = 1038257;
                            model.pole = 8;
                        } else {
                            model.deviceSubType = 64891;
                        }
                    } else if (specialType == 243) {
                        byte[] miData = record.serviceDatas.get("FE95");
                        ICStreamBuffer buffer = ICStreamBuffer.createWithData(miData);
                        buffer.SetLittleEndian(false);
                        buffer.ReadShort();
                        int productId = buffer.ReadShort();
                        buffer.ReadByte();
                        model.manfactureData = miData;
                        ICDeviceMangerMIDeviceMap miDevice = ICConfigManager.shared().getMIDeviceByProductId(productId);
                        if (miDevice == null) {
                            return;
                        }
                        model.type = miDevice.type;
                        model.communication_type = miDevice.communicationType;
                        model.deviceSubType = miDevice.subType;
                        model.subType = miDevice.otherFlag;
                    } else if (specialType == 242) {
                        if (name.split("-").length != 3) {
                            return;
                        }
                        model.subType = -268435457;
                        if (!name.startsWith("galviLio-S2P-")) {
                            return;
                        }
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                    } else if (specialType == 241) {
                        if (name.split("-").length != 3) {
                            return;
                        }
                        model.subType = -268435457;
                        if (name.startsWith("galviLio-S2S-")) {
                            ICConstant.ICSDKMode competitive = ICConstant.ICSDKMode.ICSDKModeCompetitive;
                            if (ICConfigManager.shared().sdkMode == competitive) {
                                model.subType = -268435459;
                            }
                            byte[] firstData = record.manfactureDatas.get(0);
                            if (record.manfactureDatas.size() >= 2) {
                                byte[] secondData = record.manfactureDatas.get(1);
                                if (secondData[0] == -84 && secondData[1] == 102) {
                                    if (firstData.length <= 10) {
                                        return;
                                    }
                                    model.st_no = (firstData[7] & 0xff) << 16 | (firstData[8] & 0xff) << 8 | firstData[9] & 0xff;
                                    int nodeId = firstData[10] & 0xff;
                                    model.nodeId = nodeId == 0xff ? 65535 : nodeId;
                                    if (ICConfigManager.shared().sdkMode == competitive) {
                                        model.deviceSubType = 6;
                                    }
                                } else {
                                    model.nodeId = 65535;
                                }
                            } else {
                                model.nodeId = 65535;
                            }
                        }
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                    } else if (specialType == 6) {
                        model.subType = 6;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                    } else if (specialType == 6157) {
                        model.subType = 6157;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeHR;
                        model.deviceSubType = 6157;
                        model.macAddr = macAddr;
                    } else if (specialType == 100) {
                        model.subType = 100;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                        model.deviceSubType = 4;
                    } else if (isMgvScale) {
                        model.subType = 3;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                        model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                    } else if (!isBm15) {
                        byte[] data = record.manfactureData;
                        if (data == null || data.length == 0) {
                            return;
                        }
                        ICStreamBuffer buffer = ICStreamBuffer.createWithData(data);
                        int head = buffer.ReadByte();
                        if (head != 172 && head != 202) {
                            return;
                        }
                        int flags = buffer.ReadByte();
                        int flagValue = flags & 0xff;
                        int broadcastBit = ICCommon.GetBit(flagValue, 7);
                        int category = (flags & 0x70) >> 4;
                        int subCategory = flags & 0xf;
                        // Category 0 uses the whole byte as a code: 0 and 1 are broadcast with
                        // subType 2, everything else connectable; 0 and 2 are fat scales, 1 and 3
                        // fat scales with temperature, 4 a kitchen scale, 10 a ruler after three
                        // bytes are skipped, and any other value Unknown, which is dropped at the
                        // end.
                        if (category == 0) {
                            model.subType = 0;
                            if (flagValue == 10) {
                                buffer.Skip(3);
                            }
                            if (flagValue != 0 && flagValue != 1) {
                                if (flagValue != 2 && flagValue != 3) {
                                    model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                                } else {
                                    model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                                }
                            } else {
                                model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                                model.subType = 2;
                            }
                            if (flagValue != 0 && flagValue != 2) {
                                if (flagValue != 1 && flagValue != 3) {
                                    if (flagValue == 10) {
                                        model.type = ICConstant.ICDeviceType.ICDeviceTypeRuler;
                                    } else if (flagValue == 4) {
                                        model.type = ICConstant.ICDeviceType.ICDeviceTypeKitchenScale;
                                    } else {
                                        model.type = ICConstant.ICDeviceType.ICDeviceTypeUnKnown;
                                    }
                                } else {
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                                }
                            } else {
                                model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                            }
                        } else {
                            ICStreamBuffer.ICStreamBufferSeek seekBegin = ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN;
                            // Offset 8 is where the category-6 rope layout reads its three st_no
                            // bytes.
                            buffer.Seek(seekBegin, 8);
                            if (broadcastBit == 0) {
                                model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
                            } else {
                                model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                            }
                            model.deviceSubType = subCategory;
                            // Category 2 with subCategory 0 gets subType 4; other categories leave
                            // subType at its default unless their case sets it.
                            if (subCategory == 0 && category == 2) {
                                model.subType = 4;
                            }
                            switch (category) {
                                case 1:
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeWeightScale;
                                    break;
                                case 2:
                                    {
                                        model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                                        if (subCategory == 1) {
                                            model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                                            break;
                                        }
                                        // Subcategories 7 and 9 read protocol_ver from byte 8 and,
                                        // when byte 9 equals 1, a little-endian int from byte 10
                                        // whose set bits each map to a device function through
                                        // ICDeviceFunction.valueOf(bit). Data shorter than 9 bytes
                                        // leaves protocol_ver 0.
                                        if (subCategory != 8 && subCategory != 11 && subCategory != 12) {
                                            if (subCategory != 7 && subCategory != 9) {
                                                break;
                                            }
                                            model.protocol_ver = 0;
                                            byte[] verData = record.manfactureData;
                                            if (verData != null && verData.length >= 9) {
                                                ICStreamBuffer verBuffer = ICStreamBuffer.createWithData(verData);
                                                verBuffer.SetLittleEndian(true);
                                                verBuffer.Seek(seekBegin, 8);
                                                model.protocol_ver = verBuffer.ReadByte();
                                                if (verBuffer.ReadByte() == 1) {
                                                    ArrayList<ICConstant.ICDeviceFunction> functions = new ArrayList<>();
                                                    int funcFlags = verBuffer.ReadInt();
                                                    for (int bit = 0; bit < 32; bit++) {
                                                        if (ICCommon.GetBit(funcFlags, bit) == 1) {
                                                            functions.add(ICConstant.ICDeviceFunction.valueOf(bit));
                                                        }
                                                    }
                                                    model.deviceFuns = functions;
                                                }
                                            }
                                            break;
                                        }
                                        // Subcategories 8, 11 and 12 read a little-endian int at
                                        // byte 8: bit 24 selects 8 poles and adds the
                                        // eight-electrode function, bits 25-27 hold freqCount
                                        // minus one, and bit 31 is protocol_ver. Example:
                                        // 0x03000000 has bit 24 set and bits 25-27 equal to 1, so
                                        // 8 poles and freqCount 2.
                                        ICStreamBuffer funcBuffer = ICStreamBuffer.createWithData(record.manfactureData);
                                        funcBuffer.SetLittleEndian(true);
                                        funcBuffer.Seek(seekBegin, 8);
                                        int funcFlags = funcBuffer.ReadInt();
                                        ArrayList<ICConstant.ICDeviceFunction> functions = new ArrayList<>();
                                        // For 11 and 12 with exactly 19 bytes, the last four bytes
                                        // are an extra function mask read the same way.
                                        if ((subCategory == 11 || subCategory == 12) && record.manfactureData.length == 19) {
                                            funcBuffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_END, -4);
                                            int extFlags = funcBuffer.ReadInt();
                                            for (int bit = 0; bit < 32; bit++) {
                                                if (ICCommon.GetBit(extFlags, bit) == 1) {
                                                    functions.add(ICConstant.ICDeviceFunction.valueOf(bit));
                                                }
                                            }
                                        }
                                        ICCommon.GetBit(funcFlags, 6);
                                        ICCommon.GetBit(funcFlags, 7);
                                        ICCommon.GetBit(funcFlags, 8);
                                        ICCommon.GetBit(funcFlags, 9);
                                        ICCommon.GetBit(funcFlags, 10);
                                        ICCommon.GetBit(funcFlags, 11);
                                        ICCommon.GetBit(funcFlags, 12);
                                        ICCommon.GetBit(funcFlags, 20);
                                        ICCommon.GetBit(funcFlags, 21);
                                        ICCommon.GetBit(funcFlags, 22);
                                        ICCommon.GetBit(funcFlags, 23);
                                        int poleBit = ICCommon.GetBit(funcFlags, 24);
                                        int freqCount = (0xe000000 & funcFlags) >> 25;
                                        ICCommon.GetBit(funcFlags, 28);
                                        ICCommon.GetBit(funcFlags, 29);
                                        ICCommon.GetBit(funcFlags, 30);
                                        int protocolVer = ICCommon.GetBit(funcFlags, 31);
                                        int pole;
                                        if (poleBit == 0) {
                                            pole = 4;
                                        } else {
                                            pole = 8;
                                        }
                                        model.pole = pole;
                                        if (pole == 8) {
                                            functions.add(ICConstant.ICDeviceFunction.ICDeviceFunctionEightElectrode);
                                        }
                                        freqCount++;
                                        model.freqCount = freqCount;
                                        model.protocol_ver = protocolVer;
                                        model.deviceFuns = functions;
                                        break;
                                    }
                                case 3:
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeBalance;
                                    break;
                                case 4:
                                    model.subType = 2;
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeKitchenScale;
                                    break;
                                case 5:
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeRuler;
                                    break;
                                // Subcategories 5 and 6 read st_no from bytes 8-10 and need a name
                                // of the form prefix_XXXX whose four hex digits are the nodeId;
                                // 0xFFFF gives subType -1, anything else -2. Example: suffix 00A3
                                // gives nodeId 163 and subType -2. Subcategory 6 then depends on
                                // SDK mode, otaType defaults to 2, and 12-byte data yields
                                // deviceFlag from a little-endian int at byte 8.
                                case 6:
                                    {
                                        model.type = ICConstant.ICDeviceType.ICDeviceTypeSkip;
                                        if (subCategory == 5 || subCategory == 6) {
                                            // Java evaluates the three reads left to right, so the
                                            // first byte read lands in the top position.
                                            model.st_no = buffer.ReadByte() << 16 | buffer.ReadByte() << 8
                                                    | buffer.ReadByte();
                                            String[] nameParts = name.split("_");
                                            if (nameParts.length != 2) {
                                                ICLoggerHandler.logWarn(MOUDLE_NAME,
                                                        "base station rope broadcast name error, %s", name);
                                                return;
                                            }
                                            String nodeHex = nameParts[1];
                                            if (nodeHex.length() != 4) {
                                                return;
                                            }
                                            model.nodeId = Integer.parseInt(nodeHex, 16);
                                            if (model.nodeId == 65535) {
                                                model.subType = -1;
                                            } else {
                                                model.subType = -2;
                                            }
                                        }
                                        if (subCategory == 6) {
                                            if (ICConfigManager.shared().sdkMode
                                                    == ICConstant.ICSDKMode.ICSDKModeCompetitive) {
                                                model.deviceSubType = 6;
                                            } else {
                                                model.subType = -268435457;
                                            }
                                        }
                                        otaType = otaType == 0 ? 2 : otaType;
                                        byte[] flagData = record.manfactureData;
                                        if (flagData.length == 12) {
                                            ICStreamBuffer flagBuffer = ICStreamBuffer.createWithData(flagData);
                                            flagBuffer.SetLittleEndian(true);
                                            flagBuffer.Seek(seekBegin, 8);
                                            model.deviceFlag = flagBuffer.ReadInt();
                                        }
                                        break;
                                    }
                                default:
                                    model.type = ICConstant.ICDeviceType.ICDeviceTypeUnKnown;
                                    break;
                            }
                        }
                    } else {
                        // Parser-matched records are broadcast scales, with temperature unless the
                        // decoded temp was 0.
                        model.subType = 1;
                        model.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
                        if (hasTemperature) {
                            model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScaleWithTemperature;
                        } else {
                            model.type = ICConstant.ICDeviceType.ICDeviceTypeFatScale;
                        }
                    }
                    // Unknown or missing types are logged and dropped. Known ones are registered,
                    // reusing an identifier when addPeripheral finds identical attributes; a
                    // pending search for this MAC is answered with a Search event and releases its
                    // scan reference, and a ScanDevice event follows in every case.
                    ICConstant.ICDeviceType type = model.type;
                    if (type != null && type != ICConstant.ICDeviceType.ICDeviceTypeUnKnown) {
                        model.macAddr = macAddr;
                        model.otaType = otaType;
                        ICLoggerHandler.logInfo(MOUDLE_NAME,
                                "scan result, name=%s,mac=%s,type=%s,com_type=%s,rssi=%d, manfacture=%s, services=%s, bm15=%d",
                                name, address, type, model.communication_type, model.rssi,
                                ICCommon.byte2hex(manfactureData), ICCommon.convertArrayToString(uuids), model.subType);
                        String identifier = addPeripheral(peripheral, uuids, address, name, model.type,
                                model.communication_type, model.subType, model.deviceSubType, model.deviceFlag,
                                model.protocol_ver, model.nodeId);
                        model.identifier = identifier;
                        // The break right after remove keeps the for-each from advancing over the
                        // changed list.
                        for (String searchMac : _searchMacList) {
                            if (!ICCommon.isEqualMac(macAddr, searchMac)) {
                                continue;
                            }
                            _searchMacList.remove(searchMac);
                            ICLoggerHandler.logInfo(MOUDLE_NAME, "already search device:%s", address);
                            stopScan(ICConfigManager.shared().getServices());
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSearch,
                                    model.identifier, model, null));
                            break;
                        }
                        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice,
                                identifier, model, null));
                        return;
                    }
                    ICLoggerHandler.logWarn(MOUDLE_NAME,
                            "scan result[unknown], name=%s, manfacture=%s, services=%s", name,
                            ICCommon.byte2hex(manfactureData), ICCommon.convertArrayToString(uuids));
                }
            }
        });
    }

    /**
     * Publish events are dropped without any reply unless Bluetooth is powered on. Connect and
     * disconnect set the disconnecting flag before acting, and the later GATT requests for an
     * identifier flagged as disconnecting are refused with only a warning.
     */
    private void onHandleEvent(ICBlePublishEvent event) {
        if (_bleState == ICConstant.ICBleState.ICBleStatePoweredOn) {
            ICBlePBaseModel model = event.model;
            String identifier = event.identifier;
            switch (event.type) {
                case ICBlePublishEventTypePostAdv:
                    startAdv((byte[]) event.obj);
                    return;
                case ICBlePublishEventTypeStartScan:
                    {
                        // A null scan model counts as an unfiltered request, matching the
                        // unfiltered release in the stop case.
                        ICBlePScanModel scanModel = (ICBlePScanModel) model;
                        if (scanModel == null) {
                            startScan(new ArrayList<String>());
                            return;
                        }
                        startScan(scanModel.services());
                        return;
                    }
                case ICBlePublishEventTypeStopScan:
                    {
                        ICBlePScanModel scanModel = (ICBlePScanModel) model;
                        if (scanModel == null) {
                            stopScan(new ArrayList<String>());
                            return;
                        }
                        stopScan(scanModel.services());
                        return;
                    }
                case ICBlePublishEventTypeSearch:
                    // MACs are normalized with prettyMacAddr so they compare in the same form the
                    // cache lookups use.
                    searchDevice(ICCommon.prettyMacAddr(((ICBlePSearchModel) model).macAddr));
                    return;
                case ICBlePublishEventTypeStopSearch:
                    stopSerachDevice(ICCommon.prettyMacAddr(((ICBlePSearchModel) model).macAddr));
                    return;
                case ICBlePublishEventTypeConnect:
                    _disconnectingDevices.put(identifier, Boolean.FALSE);
                    connectPeripheral(identifier);
                    return;
                case ICBlePublishEventTypeDisconnect:
                    _disconnectingDevices.put(identifier, Boolean.TRUE);
                    disConnectPeripheral(identifier);
                    return;
                case ICBlePublishEventTypeDiscoverService:
                    {
                        if (isDisconnectingDevice(identifier)) {
                            ICLoggerHandler.logWarn(MOUDLE_NAME,
                                    "device in disconnecting can no handle ble. identifier :" + identifier);
                            return;
                        }
                        ICBlePScanModel scanModel = (ICBlePScanModel) model;
                        if (scanModel == null) {
                            discoverServices(identifier);
                            return;
                        }
                        discoverServices(identifier);
                        return;
                    }
                case ICBlePublishEventTypeDiscoverCharacteristic:
                    {
                        if (isDisconnectingDevice(identifier)) {
                            ICLoggerHandler.logWarn(MOUDLE_NAME,
                                    "device in disconnecting can no handle ble. identifier :" + identifier);
                            return;
                        }
                        // Only one service is discovered per event: the first key whose list is
                        // non-null, or the last key iterated when every list is null; with several
                        // keys the choice follows the map's iteration order.
                        Map<String, List<String>> characteristics = ((ICBlePScanModel) model).characteristics();
                        String service = null;
                        for (String key : characteristics.keySet()) {
                            service = key;
                            if (characteristics.get(key) != null) {
                                break;
                            }
                        }
                        discoverCharacteristics(identifier, service);
                        return;
                    }
                case ICBlePublishEventTypeReadValue:
                    {
                        if (isDisconnectingDevice(identifier)) {
                            ICLoggerHandler.logWarn(MOUDLE_NAME,
                                    "device in disconnecting can no handle ble. identifier :" + identifier);
                            return;
                        }
                        ICBlePReadDataModel readModel = (ICBlePReadDataModel) model;
                        if (readModel == null) {
                            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData,
                                    identifier, null, error));
                            return;
                        }
                        readValue(identifier, readModel.service, readModel.characteristic);
                        return;
                    }
                case ICBlePublishEventTypeWriteValue:
                    {
                        if (isDisconnectingDevice(identifier)) {
                            ICLoggerHandler.logWarn(MOUDLE_NAME,
                                    "device in disconnecting can no handle ble. identifier :" + identifier);
                            return;
                        }
                        ICBlePWriteDataModel writeModel = (ICBlePWriteDataModel) model;
                        if (writeModel == null) {
                            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData,
                                    identifier, null, error));
                            return;
                        }
                        writeValue(writeModel.data, identifier, writeModel.service, writeModel.characteristic, writeModel.type,
                                writeModel.time);
                        return;
                    }
                case ICBlePublishEventTypeSetNotify:
                    {
                        if (isDisconnectingDevice(identifier)) {
                            ICLoggerHandler.logWarn(MOUDLE_NAME,
                                    "device in disconnecting can no handle ble. identifier :" + identifier);
                            return;
                        }
                        ICBlePSetNotifyModel notifyModel = (ICBlePSetNotifyModel) model;
                        if (notifyModel == null) {
                            Exception error = ICErrorManager.createError(ICErrorCode.BLE_ERROR_WRITEDATA_MODEL_NIL);
                            ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData,
                                    identifier, null, error));
                            return;
                        }
                        setNotify(notifyModel.enable, identifier, notifyModel.service, notifyModel.characteristic);
                        return;
                    }
                case ICBlePublishEventTypeReadRSSI:
                    if (isDisconnectingDevice(identifier)) {
                        ICLoggerHandler.logWarn(MOUDLE_NAME,
                                "device in disconnecting can no handle ble. identifier :" + identifier);
                        return;
                    }
                    readRSSI(identifier);
                    return;
                case ICBlePublishEventTypeRequestMTU:
                    if (isDisconnectingDevice(identifier)) {
                        ICLoggerHandler.logWarn(MOUDLE_NAME,
                                "device in disconnecting can no handle ble. identifier :" + identifier);
                        return;
                    }
                    // event.obj carries the requested MTU as an Integer.
                    requestMtu(identifier, (Integer) event.obj);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Global events are handled whatever the Bluetooth state. An SDK mode change clears every
     * entry not in use; a clear-cache event clears the identifier taken from the model map, or all
     * entries when there is no model; a scan result delivered from elsewhere goes through the same
     * path as results from this handler's own scan.
     */
    private void onHandleGlobalEvent(ICGPublishEvent event) {
        ICGPublishEvent.ICGPublishEventType type = event.type;
        if (type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeMemoryWaring) {
            onReceiveMemoryWarning();
            return;
        }
        if (type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeSDKModeChanged) {
            clearDeviceCache(null);
            return;
        }
        if (type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache) {
            Object model = event.model;
            clearDeviceCache(model != null ? (String) ((HashMap) model).get("identifier") : null);
            return;
        }
        if (type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeScanResult) {
            ScanResult result = (ScanResult) event.model;
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord().getDeviceName();
                List<String> uuidList = convertUUIDList2StringList(result.getScanRecord().getServiceUuids());
                byte[] manfactureData = result.getScanRecord().getBytes();
                onDiscoverPeripheral(device, name, uuidList, result.getRssi(), manfactureData);
            }
        }
    }

    /**
     * Tears down subscriptions, the state receiver, the scan, both timers, advertising and all
     * timeout timers, then nulls the adapter so callbacks and queued tasks return early, and
     * clears the singleton. The peripheral map and any open GATT connections are left as they are.
     */
    public void deInit() {
        ICNotificationCenter.unsubscribe(this);
        if (_bleStateReceiver != null) {
            if (ICConfigManager.shared().getContext() != null) {
                ICConfigManager.shared().getContext().unregisterReceiver(_bleStateReceiver);
            } else {
                ICLoggerHandler.logError(MOUDLE_NAME, "context is null, receiver can not unregister!!!!");
                Log.e("ICDeviceManagerSDK", "context is null, receiver can not unregister!!!!");
            }
            _bleStateReceiver = null;
        }
        try {
            _bleScanner.stopScan(_scanCallback2);
        } catch (Exception e) {
        }
        if (_broadcastDataTimer != null) {
            _broadcastDataTimer.stop();
            _broadcastDataTimer = null;
        }
        if (_scanTimer != null) {
            _scanTimer.stop();
            _scanTimer = null;
        }
        if (_bleAdv != null) {
            _bleAdv.stopAdvertising(_advCallback);
            _bleAdv = null;
        }
        for (ICTimer timer : _timeOutList.values()) {
            if (timer != null) {
                timer.stop();
            }
        }
        _inUseDevices.clear();
        _timeOutList.clear();
        _bleManager = null;
        _bleAdapter = null;
        ___gBleHandler = null;
    }

    /**
     * Routes BLE publish events and global events to their handlers; other event types are
     * ignored.
     */
    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        if (event instanceof ICBlePublishEvent) {
            onHandleEvent((ICBlePublishEvent) event);
            return;
        }
        if (event instanceof ICGPublishEvent) {
            onHandleGlobalEvent((ICGPublishEvent) event);
        }
    }

    /**
     * Any state other than on stops the interval timer and the scanner at once, even when the
     * mapped state has not changed. A real change clears in-use marks, resets scan bookkeeping
     * through reInit, rebuilds the scanner and callbacks and posts the new state. Example: ON then
     * TURNING_OFF maps to PoweredOff and resets everything; the following OFF maps to PoweredOff
     * again and only repeats the stop calls.
     */
    public void onUpdateBleState(int state) {
        ICConstant.ICBleState bleState = getBleState(state);
        ICLoggerHandler.logInfo(MOUDLE_NAME, "ble state changed: old %s, new %d %s", _bleState, state, bleState);
        if (bleState != ICConstant.ICBleState.ICBleStatePoweredOn) {
            stopScanInterval();
            try {
                _bleScanner.stopScan(_scanCallback2);
            } catch (Exception e) {
            }
        }
        if (bleState == _bleState) {
            return;
        }
        _bleState = bleState;
        _inUseDevices.clear();
        reInit();
        refreshBluetooth();
        postBleState(bleState);
    }

    /**
     * Posts a separate turning-off event carrying PoweredOff without changing _bleState, so
     * publish events are still handled until onUpdateBleState reports the change.
     */
    public void onUpdateBleStateTurningOff() {
        ICBleUStateModel model = new ICBleUStateModel();
        model.state = ICConstant.ICBleState.ICBleStatePoweredOff;
        ICBleUploadEvent event = new ICBleUploadEvent();
        event.type = ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateTurningOff;
        event.model = model;
        ICNotificationCenter.post(event);
    }

    /**
     * Posts the state as a StateChanged event with no identifier.
     */
    public void postBleState(ICConstant.ICBleState state) {
        ICBleUStateModel model = new ICBleUStateModel();
        model.state = state;
        ICBleUploadEvent event = new ICBleUploadEvent();
        event.type = ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged;
        event.model = model;
        ICNotificationCenter.post(event);
    }

    /**
     * Resets scan reference counts, pending searches and filter lists, and stops every timeout
     * timer without posting its event, so requests in flight get no timeout error. It does not
     * stop the platform scanner itself; onUpdateBleState does that when Bluetooth is not on.
     */
    public void reInit() {
        ICLoggerHandler.logInfo(MOUDLE_NAME, "re-init");
        _scanRefCount = 0;
        _scanAllRefCount = 0;
        _isScanning = false;
        stopScanInterval();
        _searchMacList = new ArrayList<>();
        _scanServices = new ArrayList<>();
        for (ICTimer timer : _timeOutList.values()) {
            timer.stop();
        }
        _timeOutList.clear();
    }

    public void onReceiveMemoryWarning() {
    }

}
