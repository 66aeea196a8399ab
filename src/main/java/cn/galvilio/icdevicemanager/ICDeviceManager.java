/*
 * Connects the app-facing API to the SDK's event bus. Calls from the app become events posted on
 * ICNotificationCenter, and events that the BLE handler, the workers and the setting path post
 * back are routed to the delegate, the scan delegate or a setting callback on the main thread.
 * Adding a device stores it by upper-cased MAC and posts a search; when the search is answered,
 * startWorker picks a worker from the device's classification and starts it with the current user.
 * When a worker ends or asks to reconnect, it is dropped and the device is searched for again
 * while it is still added. All shared maps, flags, the user and the event id counter are guarded
 * by the one static lock, and outward calls are made after it is released.
 */
package cn.galvilio.icdevicemanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.algorithms.ICBodyFatAlgorithmsImpl;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.hr.ICHRWorker;
import cn.galvilio.icdevicemanager.manager.worker.kitchen.ICKitchenScaleGeneralWorker;
import cn.galvilio.icdevicemanager.manager.worker.kitchen.ICKitchenScaleWorker;
import cn.galvilio.icdevicemanager.manager.worker.ruler.ICRulerGemWorker;
import cn.galvilio.icdevicemanager.manager.worker.ruler.ICRulerGeneralWorker;
import cn.galvilio.icdevicemanager.manager.worker.ruler.ICRulerWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICBalanceBroadcastScaleWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICBalanceScaleWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastBM02Woker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastBM15Woker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICInbodyH20Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScale27Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleA4Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleMiguWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleNewWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleShoubaWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleV3Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWyzeWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWoker;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICFoodInfo;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSearchModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

/**
 * The SDK's entry. initMgrWithConfig sets the SDK up on its work thread (CallbackDispatcher mode 0)
 * and starts the BLE handler; scanDevice reports what the handler classifies; each added device is
 * searched for by its MAC, and when found the worker for its kind is started. Worker events become
 * calls on the delegate, on the main thread.
 */
public class ICDeviceManager implements ICNotificationCenter.ICNotificationCallBack {
    /**
     * Tag passed to every ICLoggerHandler call from this class.
     */
    private static final String TAG = "ICDeviceManager";
    /**
     * Guards both singleton creation and all mutable instance state; being static, it is the one
     * monitor for the single instance.
     */
    private static final Object lock = new Object();
    /**
     * Created lazily by shared and never replaced.
     */
    private static ICDeviceManager instance;
    /** The Gem ruler's own service, the one thing that marks a Gem ruler. */
    private static final String RULER_GEM_SERVICE = "0783B03E-8535-B5A0-7140-A304D2495CB7";
    /** The services the workers connect to; the BLE handler keeps only advertisements among them. */
    private static final List<String> SERVICES = Arrays.asList(
            "0000FFB0-0000-1000-8000-00805F9B34FB",
            "0000FEB0-0000-1000-8000-00805F9B34FB", "0000180D-0000-1000-8000-00805F9B34FB", RULER_GEM_SERVICE);

    /**
     * Read without the lock in toDelegate, so a new delegate applies to events dispatched after
     * the assignment.
     */
    private ICDeviceManagerDelegate delegate;
    /**
     * Non-null exactly while a scan is running; scanDevice and stopScan use its null state to
     * decide whether a start or stop event must be posted.
     */
    private ICScanDeviceDelegate scanDelegate;
    /**
     * Becomes true only in applyConfig, after the event subscriptions, and is never reset; until
     * then add, remove and setting calls fail with the not-init code.
     */
    private boolean initialized;
    /**
     * Replaced whole by applyUserInfo; startWorker passes whichever object is current at that
     * moment to each new worker.
     */
    private ICUserInfo userInfo = new ICUserInfo();
    /** Added devices by upper-cased MAC. */
    private final Map<String, ICDevice> devices = new HashMap<>();
    /** Running workers by upper-cased MAC. */
    private final Map<String, ICBaseWorker> workers = new HashMap<>();
    /**
     * Setting callbacks waiting for feedback, keyed by the event id given to their command;
     * feedback removes the entry, so a callback runs at most once from feedback.
     */
    private final Map<Integer, ICSettingManager.ICSettingCallBack> settingCallBacks = new HashMap<>();
    /**
     * Advanced only under the lock in postSetting, so concurrent commands get distinct ids.
     */
    private int nextEventId = 1;
    /**
     * Built with this manager so its commands can reach postSetting; as a field initialiser it
     * already exists when shared returns the instance.
     */
    private final ICSettingManager settingManager = new ICSettingManager(this);

    /**
     * Every call takes the lock, so two threads making the first call still get the same object.
     */
    public static ICDeviceManager shared() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ICDeviceManager();
            }
            return instance;
        }
    }

    /**
     * Events already queued on the main thread keep the delegate that toDelegate captured when
     * they were queued.
     */
    public void setDelegate(ICDeviceManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public ICSettingManager getSettingManager() {
        return settingManager;
    }

    /**
     * Hands out ICBodyFatAlgorithmsImpl's shared instance; nothing of this manager's state is
     * involved.
     */
    public ICBodyFatAlgorithmsManager getBodyFatAlgorithmsManager() {
        return ICBodyFatAlgorithmsImpl.shared();
    }

    /**
     * Applies the config on the SDK's work thread; the delegate then gets onInitFinish and the
     * Bluetooth state.
     */
    public void initMgrWithConfig(ICDeviceManagerConfig config) {
        // Returns before the config is applied, so an addDevice made straight after may still see
        // initialized false and fail with the not-init code.
        ICThreadManager.shared().runOnWorkThread(new CallbackDispatcher(0, this, config));
    }

    /**
     * The user whose profile the workers use. Applied on the SDK's work thread.
     */
    public void updateUserInfo(ICUserInfo userInfo) {
        // Mode 1 routes to applyUserInfo; a null userInfo throws NullPointerException here, on the
        // caller's thread, before anything is queued.
        ICThreadManager.shared().runOnWorkThread(new CallbackDispatcher(1, this, userInfo.clone()));
    }

    /** CallbackDispatcher mode 1: the user update. */
    public static void applyUserInfo(ICDeviceManager manager, ICUserInfo userInfo) {
        // Swapped under the lock so startWorker, which reads the user inside its own locked block,
        // sees either the old or the new object.
        synchronized (lock) {
            manager.userInfo = userInfo;
        }
        // Posted after the swap and outside the lock, so subscribers of the update event run
        // without holding it.
        ICNotificationCenter.post(ICGPublishEvent.create(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeUpdateUserInfo, userInfo));
    }

    /** CallbackDispatcher mode 0: the config, then the logger and the BLE handler. */
    public static void applyConfig(ICDeviceManager manager, ICDeviceManagerConfig config) {
        // Copies the config into ICConfigManager before anything that reads it is started.
        ICConfigManager configManager = ICConfigManager.shared();
        configManager.setContext(config.context);
        configManager.sdkMode = config.sdkMode;
        configManager.rssiRefreshSpeed = config.rssiRefreshSpeed;
        configManager.is_fill_adc = config.is_fill_adc;
        configManager.setServices(SERVICES);
        for (ICDeviceMangerMIDeviceMap map : config.getMIDevices()) {
            configManager.addMIDevice(map);
        }
        // The logger is set up here so the logInfo at the end of this method already has it.
        ICLoggerHandler.Init(config.context);
        // The subscriptions come before initialized turns true, so the search answers that
        // addDevice will trigger always find this manager listening.
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, manager);
        ICNotificationCenter.subscribe(ICWUploadEvent.class, manager);
        ICNotificationCenter.subscribe(ICSettingFeedbackEvent.class, manager);
        synchronized (lock) {
            manager.initialized = true;
        }
        // The first call to shared creates the BLE handler; placing it here means the context,
        // services and MI devices are already stored when it is created.
        ICBleHandler.shared();
        ICLoggerHandler.logInfo(TAG, "init finish");
        // This path only ever reports true; there is no failure report from applyConfig.
        manager.toDelegate(d -> d.onInitFinish(true));
    }

    /**
     * Reports every classified device to the delegate until stopScan.
     */
    public void scanDevice(ICScanDeviceDelegate delegate) {
        // The check and the swap happen under one lock, so of two racing first calls only one
        // posts a start; a later call just replaces the delegate, so results go to the newest one
        // and the scan is not restarted.
        synchronized (lock) {
            boolean scanning = scanDelegate != null;
            scanDelegate = delegate;
            if (scanning) return;
        }
        postScan(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan);
    }

    public void stopScan() {
        synchronized (lock) {
            // Stopping when no scan is running does nothing and posts nothing.
            if (scanDelegate == null) return;
            scanDelegate = null;
        }
        postScan(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan);
    }

    private void postScan(ICBlePublishEvent.ICBlePublishEventType type) {
        // Start and stop both send the same model with an empty service list; only the event type
        // differs.
        ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        model.addServices(new ArrayList<String>());
        ICNotificationCenter.post(ICBlePublishEvent.create(type, null, model));
    }

    /**
     * Adds the device and searches for it; once found, its worker connects (or listens to its
     * advertisements).
     */
    public void addDevice(ICDevice device, ICConstant.ICAddDeviceCallBack callBack) {
        // Checked in order: not initialised, then a null or empty MAC, then a duplicate; since the
        // key is upper-cased, adding "aa:bb" after "AA:BB" reports the device as already existing.
        ICConstant.ICAddDeviceCallBackCode code;
        synchronized (lock) {
            if (!initialized) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit;
            } else if (device == null || device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError;
            } else if (devices.containsKey(key(device))) {
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist;
            } else {
                // Stored before the search is posted, so an answer arriving right away finds the
                // device in startWorker.
                devices.put(key(device), device);
                code = ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess;
            }
        }
        if (code == ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess) {
            // Posted outside the lock, so subscribers never run while it is held.
            search(device, ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeSearch);
        }
        ICConstant.ICAddDeviceCallBackCode result = code;
        // The result is copied into an effectively final local for the lambda; the callback runs
        // on the main thread after the search has been posted.
        if (callBack != null) ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(device, result));
    }

    /**
     * Removes the device: its search ends, or its worker stops and disconnects.
     */
    public void removeDevice(ICDevice device, ICConstant.ICRemoveDeviceCallBack callBack) {
        ICConstant.ICRemoveDeviceCallBackCode code;
        // Stays null when the device is added but its search has not been answered yet.
        ICBaseWorker worker = null;
        synchronized (lock) {
            if (!initialized) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit;
            } else if (device == null || device.getMacAddr() == null || device.getMacAddr().isEmpty()) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError;
            } else if (devices.remove(key(device)) == null) {
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist;
            } else {
                // The device and its worker are removed under the same lock, so a later WorkerOver
                // event from this worker finds no device and posts no new search.
                worker = workers.remove(key(device));
                code = ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess;
            }
        }
        if (code == ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess) {
            // No worker means the device is still being searched for, so that search is cancelled;
            // otherwise the search was answered and the running worker is stopped instead.
            if (worker == null) {
                search(device, ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopSearch);
            } else {
                worker.stop();
            }
        }
        ICConstant.ICRemoveDeviceCallBackCode result = code;
        if (callBack != null) ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(device, result));
    }

    private void search(ICDevice device, ICBlePublishEvent.ICBlePublishEventType type) {
        ICBlePSearchModel model = new ICBlePSearchModel();
        // The MAC goes out as the caller wrote it; startWorker upper-cases the MAC in the answer
        // before looking the device up.
        model.macAddr = device.getMacAddr();
        ICNotificationCenter.post(ICBlePublishEvent.create(type, null, model));
    }

    /** Sends a setting command to the worker of the device; ICSettingManager's commands end here. */
    void postSetting(ICDevice device, ICSettingPublishEvent.ICSettingPublishCode type, Object model,
                     ICSettingManager.ICSettingCallBack callBack) {
        // Stays null on success; a non-null code means the command is rejected and only the
        // callback hears about it.
        ICConstant.ICSettingCallBackCode code = null;
        ICSettingPublishEvent event = new ICSettingPublishEvent();
        synchronized (lock) {
            if (!initialized) {
                code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSDKNotInit;
            } else if (device == null || !workers.containsKey(key(device))) {
                code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound;
            } else {
                // The id is assigned and the callback registered under the same lock and before
                // the post, so feedback that arrives at once on another thread still finds its
                // callback.
                event.eventId = nextEventId++;
                // A null callback registers nothing, so feedback for that id is ignored.
                if (callBack != null) settingCallBacks.put(event.eventId, callBack);
            }
        }
        // A rejected command is reported on the main thread and never posted.
        if (code != null) {
            ICConstant.ICSettingCallBackCode result = code;
            if (callBack != null) ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(result));
            return;
        }
        // Filled outside the lock because no other thread can see the event until it is posted.
        event.type = type;
        event.device = device;
        event.model = model;
        ICNotificationCenter.post(event);
    }

    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        // Only the three event classes subscribed in applyConfig are handled; any other event is
        // ignored.
        if (event instanceof ICBleUploadEvent) {
            onBleEvent((ICBleUploadEvent) event);
        } else if (event instanceof ICWUploadEvent) {
            onWorkerEvent((ICWUploadEvent) event);
        } else if (event instanceof ICSettingFeedbackEvent) {
            ICSettingFeedbackEvent feedback = (ICSettingFeedbackEvent) event;
            ICSettingManager.ICSettingCallBack callBack;
            synchronized (lock) {
                // Removed rather than read, so a second feedback with the same id finds nothing
                // and calls nothing.
                callBack = settingCallBacks.remove(feedback.feedbackEventId);
            }
            if (callBack != null) ICThreadManager.shared().runOnMainThread(() -> callBack.onCallBack(feedback.code));
        }
    }

    private void onBleEvent(ICBleUploadEvent event) {
        switch (event.type) {
            case ICBleUploadEventTypeStateChanged:
                ICConstant.ICBleState state = ((ICBleUStateModel) event.model).state;
                toDelegate(d -> d.onBleState(state));
                break;
            case ICBleUploadEventTypeScanDevice:
                ICScanDeviceDelegate scan;
                // Read under the lock; results handled after stopScan see null and are dropped,
                // though a result already queued on the main thread still arrives.
                synchronized (lock) {
                    scan = scanDelegate;
                }
                if (scan != null) {
                    // Built on the notifying thread, so the main thread only runs the callback.
                    ICScanDeviceInfo info = scanInfo((ICBleUScanDeviceModel) event.model);
                    ICThreadManager.shared().runOnMainThread(() -> scan.onScanResult(info));
                }
                break;
            case ICBleUploadEventTypeSearch:
                // The identifier from the BLE event is passed through to the worker's
                // initWithIdentifier.
                startWorker(event.identifier, (ICBleUScanDeviceModel) event.model);
                break;
            default:
                break;
        }
    }

    /**
     * Copies field by field into the public scan type; list and array fields such as services are
     * shared by reference, not copied.
     */
    private static ICScanDeviceInfo scanInfo(ICBleUScanDeviceModel model) {
        ICScanDeviceInfo info = new ICScanDeviceInfo();
        info.name = model.broadcastName;
        info.macAddr = model.macAddr;
        info.rssi = model.rssi;
        info.type = model.type;
        info.communicationType = model.communication_type;
        info.services = model.services;
        info.manfactureData = model.manfactureData;
        info.st_no = model.st_no;
        info.nodeId = model.nodeId;
        info.deviceFlag = model.deviceFlag;
        info.deviceFunctions = model.deviceFuns;
        return info;
    }

    /** Starts the worker that the found device's classification selects. */
    private void startWorker(String identifier, ICBleUScanDeviceModel model) {
        ICDevice device;
        ICUserInfo user;
        ICBaseWorker worker;
        synchronized (lock) {
            // Upper-cased to match key(); a null MAC becomes "", which never matches because
            // addDevice rejects empty MACs.
            String mac = model.macAddr == null ? "" : model.macAddr.toUpperCase(Locale.ROOT);
            device = devices.get(mac);
            // A device removed while its search was pending, or one whose worker already runs, is
            // ignored, so repeated answers start at most one worker.
            if (device == null || workers.containsKey(mac)) return;
            worker = workerFor(model);
            // With no worker the device stays added but idle and no new search is posted;
            // removeDevice then posts a StopSearch for it.
            if (worker == null) {
                ICLoggerHandler.logWarn(TAG, "no worker for %s, type=%s", model.macAddr, model.type);
                return;
            }
            // Registered under the lock before initWithIdentifier runs outside it, so a second
            // answer arriving meanwhile is ignored and postSetting can already find the device.
            workers.put(mac, worker);
            user = userInfo;
        }
        // Starts with an empty user list; this is the only place a worker is initialised.
        worker.initWithIdentifier(identifier, device, model, user, new ArrayList<ICUserInfo>());
    }

    /**
     * The worker for the device's family, from the BLE handler's classification; only fields that a
     * cached search answer also carries are read.
     */
    private static ICBaseWorker workerFor(ICBleUScanDeviceModel model) {
        // An unclassified device gets no worker.
        if (model.type == null) return null;
        boolean broadcast = model.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
        switch (model.type) {
            case ICDeviceTypeHR:
                return new ICHRWorker();
            case ICDeviceTypeKitchenScale:
                // Only subType 2 selects the general kitchen worker; every other subType gets
                // ICKitchenScaleWorker.
                return model.subType == 2 ? new ICKitchenScaleGeneralWorker() : new ICKitchenScaleWorker();
            case ICDeviceTypeRuler:
                // Checked before the broadcast flag and matched case-insensitively, so a ruler
                // advertising RULER_GEM_SERVICE in lower case still gets the Gem worker.
                if (model.services != null && model.services.stream().anyMatch(RULER_GEM_SERVICE::equalsIgnoreCase)) {
                    return new ICRulerGemWorker();
                }
                // For example a connected ruler with deviceSubType 0 gets ICRulerWorker, while a
                // broadcast one or any non-zero deviceSubType gets ICRulerGeneralWorker.
                return broadcast || model.deviceSubType != 0 ? new ICRulerGeneralWorker() : new ICRulerWorker();
            case ICDeviceTypeBalance:
                return broadcast ? new ICBalanceBroadcastScaleWoker() : new ICBalanceScaleWoker();
            case ICDeviceTypeWeightScale:
            case ICDeviceTypeFatScale:
            case ICDeviceTypeFatScaleWithTemperature:
                // The special families first: InBody also carries deviceSubType 4.
                switch (model.subType) {
                    case 100: return new ICInbodyH20Worker();
                    case 6: return new ICWeightScaleShoubaWorker();
                    case 3: return new ICWeightScaleMiguWorker();
                    case 11: return new ICWeightScaleWyzeWorker();
                    case 1: return new ICWeightScaleBroadcastBM15Woker();
                    case 2: return new ICWeightScaleBroadcastBM02Woker();
                    case 4: return new ICWeightScaleNewWorker();
                    default: break;
                }
                // Consulted only when subType matched none of the cases above: subType 0 with
                // deviceSubType 9 selects ICWeightScale27Worker, while subType 4 with
                // deviceSubType 8 already returned ICWeightScaleNewWorker.
                switch (model.deviceSubType) {
                    case 8: case 11: case 12: return new ICWeightScaleV3Worker();
                    case 7: case 9: case 10: return new ICWeightScale27Worker();
                    case 4: case 6: return new ICWeightScaleA4Worker();
                    default: break;
                }
                // Scales matching neither switch fall back on the communication type alone.
                return broadcast ? new ICWeightScaleBroadcastWoker() : new ICWeightScaleWoker();
            default:
                // Skip ropes have no worker.
                return null;
        }
    }

    private void onWorkerEvent(ICWUploadEvent event) {
        ICDevice device = event.device;
        switch (event.type) {
            // Connection changes are forwarded with the event's device as is; the worker maps are
            // not touched.
            case ICWUploadEventTypeConnected:
                toDelegate(d -> d.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected));
                break;
            case ICWUploadEventTypeDisConnected:
                toDelegate(d -> d.onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected));
                break;
            case ICWUploadEventTypeWorkerOver:
            case ICWUploadEventTypeReConnect:
                // The worker is done with this link; a device still added is searched for again,
                // so it reconnects when it next advertises.
                boolean again;
                synchronized (lock) {
                    String mac = key(device);
                    // event.model is compared by identity with the stored worker, so a late event
                    // from an older worker cannot remove a newer worker for the same MAC.
                    if (workers.get(mac) == event.model) workers.remove(mac);
                    // A search is posted only when the device is still added and no worker took
                    // its place; after removeDevice the device is gone and nothing happens.
                    again = devices.containsKey(mac) && !workers.containsKey(mac);
                }
                if (again) search(device, ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeSearch);
                break;
            case ICWUploadEventTypeUploadRSSI:
                // For RSSI events the model is the reading itself as an Integer.
                toDelegate(d -> d.onReceiveRSSI(device, (Integer) event.model));
                break;
            case ICWUploadEventTypeUploadDeviceInfo:
                toDelegate(d -> d.onReceiveDeviceInfo(device, (ICDeviceInfo) event.model));
                break;
            case ICWUploadEventTypeUploadDataEx:
                // The delegate takes a weight from the step itself; centre data also goes out as such.
                ICWUUploadDataExModel ex = (ICWUUploadDataExModel) event.model;
                toDelegate(d -> d.onReceiveMeasureStepData(device, ex.step, ex.model));
                if (ex.model instanceof ICWeightCenterData) {
                    toDelegate(d -> d.onReceiveWeightCenterData(device, (ICWeightCenterData) ex.model));
                }
                break;
            case ICWUploadEventTypeUploadData:
            case ICWUploadEventTypeUploadHistoryData:
                // The history flag matters only for ruler data; every other model ends in the same
                // callback either way.
                onWorkerData(device, event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, event.model);
                break;
            default:
                break;
        }
    }

    /** A worker's reading, by the class of what it sent; maps carry their kind in "type". */
    @SuppressWarnings("unchecked")
    private void onWorkerData(ICDevice device, boolean history, Object model) {
        // A plain weight or centre reading is also a step of the measurement.
        if (model instanceof ICWeightData) {
            // The step callback is queued before the weight callback, so the main thread always
            // runs them in that order.
            toDelegate(d -> d.onReceiveMeasureStepData(device, ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, model));
            toDelegate(d -> d.onReceiveWeightData(device, (ICWeightData) model));
        } else if (model instanceof ICWeightCenterData) {
            toDelegate(d -> d.onReceiveMeasureStepData(device, ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, model));
            toDelegate(d -> d.onReceiveWeightCenterData(device, (ICWeightCenterData) model));
        } else if (model instanceof ICWeightHistoryData) {
            toDelegate(d -> d.onReceiveWeightHistoryData(device, (ICWeightHistoryData) model));
        } else if (model instanceof ICCoordData) {
            toDelegate(d -> d.onReceiveCoordData(device, (ICCoordData) model));
        } else if (model instanceof ICKitchenScaleData) {
            toDelegate(d -> d.onReceiveKitchenScaleData(device, (ICKitchenScaleData) model));
        } else if (model instanceof Integer) {
            // A bare Integer model is taken as a kitchen scale unit code.
            toDelegate(d -> d.onReceiveKitchenScaleUnitChanged(device, ICConstant.ICKitchenScaleUnit.value((Integer) model)));
        } else if (model instanceof ICRulerData) {
            if (history) {
                toDelegate(d -> d.onReceiveRulerHistoryData(device, (ICRulerData) model));
            } else {
                toDelegate(d -> d.onReceiveRulerData(device, (ICRulerData) model));
            }
        } else if (model instanceof List) {
            // Any List model is treated as kitchen scale history, since it is checked only after
            // all the single-reading classes.
            toDelegate(d -> d.onReceiveKitchenScaleHistoryData(device, (List<ICKitchenScaleData>) model));
        } else if (model instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) model;
            Object data = map.get("data");
            Map<String, Object> inner = data instanceof Map ? (Map<String, Object>) data : null;
            // Map models name their kind with an Integer under "type"; each case reads its own
            // keys from the same map.
            switch ((Integer) map.get("type")) {
                case 1:
                    // A unit-change map without "unit" produces no callback.
                    if (map.get("unit") != null) {
                        toDelegate(d -> d.onReceiveWeightUnitChanged(device, ICConstant.ICWeightUnit.valueOf((int) (Integer) map.get("unit"))));
                    }
                    break;
                case 2:
                    toDelegate(d -> d.onReceiveRulerUnitChanged(device, (ICConstant.ICRulerUnit) map.get("unit")));
                    break;
                case 3:
                    toDelegate(d -> d.onReceiveRulerMeasureModeChanged(device, (ICConstant.ICRulerMeasureMode) map.get("mode")));
                    break;
                case 5:
                    toDelegate(d -> d.onReceiveUpgradePercent(device, (ICConstant.ICUpgradeStatus) map.get("status"), (Integer) map.get("percent")));
                    break;
                case 7:
                case 11:
                    // The second argument of the battery callback is always null here.
                    toDelegate(d -> d.onReceiveBattery(device, (Integer) map.get("battery"), null));
                    break;
                case 10:
                    Object dataType = map.get("data_type");
                    // A missing data_type or 1 reports the state; 5 reports scanned Wi-Fi info;
                    // any other value reports the current Wi-Fi info.
                    if (dataType == null || (Integer) dataType == 1) {
                        toDelegate(d -> d.onReceiveConfigWifiResult(device, ICConstant.ICConfigWifiResultType.ICConfigWifiResultTypeState, map.get("state")));
                    } else {
                        ICConstant.ICConfigWifiResultType type = (Integer) dataType == 5
                                ? ICConstant.ICConfigWifiResultType.ICConfigWifiResultTypeScanWifiInfo
                                : ICConstant.ICConfigWifiResultType.ICConfigWifiResultTypeCurrentWifiInfo;
                        toDelegate(d -> d.onReceiveConfigWifiResult(device, type, map.get("wifi_info")));
                    }
                    break;
                case 0xaf:
                    toDelegate(d -> d.onReceiveKitchenScaleCommonFoods(device, (List<ICFoodInfo>) map.get("foods")));
                    break;
                case 0xdf:
                    toDelegate(d -> d.onReceiveDeviceLightSetting(device, map.get("lightSettingData")));
                    break;
                case 250:
                    toDelegate(d -> d.onReceiveUserInfoList(device, (List<ICUserInfo>) map.get("users")));
                    break;
                case 6157:
                    toDelegate(d -> d.onReceiveHR(device, (Integer) map.get("hr")));
                    break;
                case 43020:
                    toDelegate(d -> d.onReceiveBindState_W(device, (Integer) map.get("state")));
                    break;
                case 43028:
                    // Reads from the nested map under "data", not from the outer map.
                    toDelegate(d -> d.onReceiveScanWifiInfo_W(device, (String) inner.get("ssid"), (Integer) inner.get("method"), (Integer) inner.get("rssi")));
                    break;
                case 43030:
                    toDelegate(d -> d.onReceiveCurrentWifiInfo_W(device, (Integer) inner.get("state"), (String) inner.get("ssid"), (String) inner.get("ip"), (Integer) inner.get("rssi")));
                    break;
                case 64169:
                    toDelegate(d -> d.onReceiveCurrentPage(device, (Integer) map.get("pageId")));
                    break;
                case 1048576:
                    // The "data" value is passed as is, without any conversion.
                    toDelegate(d -> d.onReceiveDebugData(device, 1048576, data));
                    break;
                default:
                    break;
            }
        }
    }

    /** Runs the call on the main thread when a delegate is set. */
    void toDelegate(DelegateCall call) {
        // Read once into a local, so the queued call uses the delegate current now even if
        // setDelegate changes it before the main thread runs; with no delegate the call is
        // dropped.
        ICDeviceManagerDelegate d = delegate;
        if (d != null) ICThreadManager.shared().runOnMainThread(() -> call.run(d));
    }

    /**
     * Lets each event site pass a lambda naming only the delegate method it needs.
     */
    interface DelegateCall {
        void run(ICDeviceManagerDelegate delegate);
    }

    private static String key(ICDevice device) {
        // Locale.ROOT keeps upper-casing independent of the device locale; callers check for a
        // null MAC before calling, since this would throw on one.
        return device.getMacAddr().toUpperCase(Locale.ROOT);
    }
}
