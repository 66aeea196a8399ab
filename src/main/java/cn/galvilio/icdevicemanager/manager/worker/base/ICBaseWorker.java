/*
 * Base class for one device's Bluetooth worker, which reaches the radio only by posting and
 * receiving ICNotificationCenter events. Outgoing requests such as scan, connect, MTU, discovery,
 * notify, read, write, RSSI and disconnect are wrapped in ICBlePublishEvent objects tagged with
 * the worker's identifier. Incoming upload, setting and global events enter through
 * onNotificationCallBack. Private handlers then update shared state (connection state, bleState,
 * mtu, userInfo, userInfoList) and call overridable hooks, most of which are empty here. An
 * initWithIdentifier overload must run first, because it sets self, device, identifier and
 * scanInfo, subscribes, may start the RSSI timer and finally calls initWorker. dealloc stops the
 * subscriptions and the timer, and postWorkerOver and postReConnect report the worker's end
 * through ICWUploadEvent.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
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
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The request methods only post events and return at once, so each result arrives later as an
 * upload event and reaches a subclass through the matching on* hook.
 */
public class ICBaseWorker
        implements ICNotificationCenter.ICNotificationCallBack {

    /**
     * 构造函数
     */
    public ICBaseWorker() {

    }

    /**
     * Assigned this in every initWithIdentifier overload; the setting paths send feedback through
     * it, so they depend on init having run.
     */
    public ICBaseWorker self;

    /**
     * 设备标识
     */
    public String identifier;

    /**
     * 设备
     */
    public ICDevice device;

    /**
     * 扫描信息
     */
    public ICBleUScanDeviceModel scanInfo;

    /**
     * 当前用户
     */
    public ICUserInfo userInfo;

    /**
     * 用户列表
     */
    public List<ICUserInfo> userInfoList;

    /**
     * Set to 20 by each init overload and replaced by the size carried in an MTU-changed upload
     * event that has no error.
     */
    public int mtu;

    /**
     * Stored only by the overload that takes push_type; the other overloads leave it at whatever
     * it already holds, 0 on a fresh instance.
     */
    public int push_type;

    /**
     * ota 地址
     */
    public String otaFilePath;

    /**
     * 服务状态
     */
    public ICConstant.ICDeviceConnectState state;

    /**
     * Starts as powered-on at init and is overwritten by any state-changed upload event, whatever
     * identifier that event carries.
     */
    public ICConstant.ICBleState bleState;

    /**
     * When true, a scan result reaches onScanDevice only if its MAC matches this device; when
     * false, every result does. Init sets it true and startScan sets it to its argument.
     */
    private boolean _bScanSelf;

    /**
     * Reflects whether the last connection event for this identifier reported connected. The RSSI
     * timer reads it, and an adapter state change resets it to false.
     */
    private boolean _isBLEConnected = false;
    private ICTimer _readRssiTimer;
    /**
     * Overwritten at init by ICConfigManager's rssiRefreshSpeed; a value below 1000 means no RSSI
     * timer is created.
     */
    private int _readRSSITime = 5000;

    /**
     * 是否不在通知中更新用户信息
     */
    protected boolean isNotUpdateUserByGlobal = false;
    /**
     * 是否能设置用户
     */
    protected boolean isEnableSettingUser = true;

    /**
     * 停止
     */
    public boolean bStop;

    // public methods
    public void startScan() {
        // Defaults to filtering scan results down to this device's MAC.
        this.startScan(true);
    }

    /**
     * Passing false lets onScanDevice see every device reported by the scan, not just this one.
     */
    public void startScan(boolean scanOnly) {
        this._bScanSelf = scanOnly;
        ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        // Start sends an empty service list, while stopScan sends the configured services from
        // ICConfigManager.
        model.addServices(new ArrayList<String>());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan, model);
    }

    public void stopScan() {
        ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        model.addServices(ICConfigManager.shared().getServices());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan, model);
    }

    public void connect() {
        // A null argument matches both postBleEvent overloads, and Java picks the more specific
        // one, so this call and the other null calls go through the public ICBlePBaseModel
        // overload.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeConnect, null);
    }

    public void requestMtu(int mtuSize) {
        // An Integer cannot be an ICBlePBaseModel, so this call resolves to the private Object
        // overload and the size travels as raw event data.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeRequestMTU, Integer.valueOf(mtuSize));
    }

    public void discoverServices() {
        ICBlePScanModel model = new ICBlePScanModel();
        // Sends a scan model with no service set; the reply arrives as a DiscoverService upload
        // event and then reaches onDiscoverServices.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, model);
    }

    public void discoverCharacteristics(String service) {
        ICBlePScanModel model = new ICBlePScanModel();
        // Names the service whose characteristics are wanted and gives an empty characteristic
        // list; replies come through onDiscoverCharacteristics.
        model.setService(service, new ArrayList<String>());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic, model);
    }

    public void setNotify(boolean enable, String service, String characteristic) {
        ICBlePSetNotifyModel model = new ICBlePSetNotifyModel();
        model.service = service;
        model.characteristic = characteristic;
        model.enable = enable;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeSetNotify, model);
    }

    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        // Logs the payload as hex under the device MAC, so device must already be set by init.
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "write data:%s,characteristic=%s,type=%s", ICCommon.byte2hex(data), characteristic, type);
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
    }

    /**
     * Posts the same write request as writeData but without the hex log line.
     */
    public void writeDataNoLog(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
    }

    public void readData(String service, String characteristic) {
        ICBlePReadDataModel model = new ICBlePReadDataModel();
        model.service = service;
        model.characteristic = characteristic;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadValue, model);
    }

    /**
     * The value comes back as a ReadRSSI upload event, which is forwarded to worker listeners
     * through postRSSI and then to onUploadRSSI.
     */
    public void readRSSI() {
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadRSSI, null);
    }

    /**
     * The timer is stopped and cleared before the disconnect is posted, so no further RSSI reads
     * are queued; only an init overload creates a new timer.
     */
    public void cancelConnect() {
        if (null != this._readRssiTimer) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * 停止工作
     */
    public void stop() {
        // Unlike cancelConnect, this also marks bStop. The subscriptions remain, so upload events
        // keep reaching the hooks until dealloc.
        this.bStop = true;
        if (null != this._readRssiTimer) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * 释放
     */
    public void dealloc() {
        // Unsubscribing first means no further events reach this worker; no disconnect request is
        // posted here.
        ICNotificationCenter.unsubscribe(this);
        if (null != this._readRssiTimer) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
    }

    // callback
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {

    }

    /**
     * 扫描到设备
     *
     * @param info 扫描信息
     */
    public void onScanDevice(ICBleUScanDeviceModel info) {

    }

    /**
     * Assigns only when e is not set and a size is given. The upload handler has already stored
     * the size only on success.
     */
    public void onMtuChanged(Integer mtuSize, Exception e) {
        if (e == null && mtuSize != null) {
            this.mtu = mtuSize;
        }
    }

    public void onBleStateChange(ICConstant.ICBleState state) {

    }

    public void onBleStateTurningOff(ICConstant.ICBleState state) {

    }

    public void onReceiveMemoryWarning() {

    }

    /**
     * 发现服务回调
     *
     * @param services 服务列表
     * @param e        错误
     */
    public void onDiscoverServices(List<String> services, Exception e) {

    }

    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> listCharacteristic, Exception e) {

    }

    public void onUpdateNotificationState(String service, ICBleCharacteristicModel character, Exception e) {

    }

    public void onWriteResult(String service, ICBleCharacteristicModel character, Exception e) {

    }

    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception e) {

    }

    public void onUploadRSSI(Integer rssi, Exception e) {

    }


    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        // Default answer for every setting command other than set-user and set-user-list: function
        // not supported. A subclass that overrides this replaces that reply.
        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * 更新用户信息
     */
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {

    }

    /**
     * 更新用户
     */
    public void onUpdateUserInfoList(List<ICUserInfo> list) {

    }


    /**
     * 子类初始化信息
     */
    public void initWorker() {

    }

    /**
     * Requires non-null device, userInfo and scanInfo: device is used for logging, userInfo for
     * clone(), and scanInfo for the timer check. The worker keeps what clone() returns for
     * userInfo and for each list entry, not the caller's objects.
     */
    public void initWithIdentifier(String identifier, ICDevice device, ICBleUScanDeviceModel scanInfo, ICUserInfo userInfo, List<ICUserInfo> userList) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.scanInfo = scanInfo;
        this.userInfoList = new ArrayList<>();
        // A null userList leaves an empty list, so later list comparisons treat the worker as
        // having no users.
        if (userList != null) {
            for (ICUserInfo info : userList) {
                this.userInfoList.add(info.clone());
            }
        }

        this.mtu = 20;
        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        this.isNotUpdateUserByGlobal = false;
        this.isEnableSettingUser = true;

        // sub
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        // For example, a setting of 3000 on a connect-type device passes the 1000 check and
        // creates a timer with that interval, while 500 creates none; non-connect devices never
        // get a timer.
        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        // 读取rssi
        if (this._readRSSITime >= 1_000
                && self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            // Each tick posts a read only while _isBLEConnected, so ticks before connection or
            // after a drop do nothing.
            this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (_isBLEConnected) {
                        readRSSI();
                    }
                }
            });
            this._readRssiTimer.start();
        }

        // Called last, so a subclass's initWorker sees every field set and the subscriptions
        // active.
        this.initWorker();
    }

    /**
     * Identical to the first overload, plus otaFilePath read from otherInfo under "ota_file_path".
     * otherInfo must be non-null; a missing key gives null, and a non-String value fails the cast
     * with ClassCastException.
     */
    public void initWithIdentifier(String identifier, ICDevice device, ICBleUScanDeviceModel scanInfo, ICUserInfo userInfo, List<ICUserInfo> userList, Map<String, Object> otherInfo) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.scanInfo = scanInfo;
        this.userInfo = userInfo.clone();
        this.userInfoList = new ArrayList<>();
        if (userList != null) {
            for (ICUserInfo info : userList) {
                this.userInfoList.add(info.clone());
            }
        }

        //ota
        this.otaFilePath = (String) otherInfo.get("ota_file_path");

        this.mtu = 20;
        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        this.isNotUpdateUserByGlobal = false;
        this.isEnableSettingUser = true;

        // sub
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        // 读取rssi
        if (this._readRSSITime >= 1_000
                && self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (_isBLEConnected) {
                        readRSSI();
                    }
                }
            });
            this._readRssiTimer.start();
        }

        this.initWorker();
    }

    /**
     * Identical to the first overload except that it also stores push_type.
     */
    public void initWithIdentifier(String identifier,
                                   ICDevice device,
                                   ICBleUScanDeviceModel scanInfo,
                                   ICUserInfo userInfo,
                                   List<ICUserInfo> userList, int push_type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.scanInfo = scanInfo;
        this.push_type = push_type;
        this.mtu = 20;
        this.userInfoList = new ArrayList<>();
        if (userList != null) {
            for (ICUserInfo info : userList) {
                this.userInfoList.add(info.clone());
            }
        }

        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        this.isNotUpdateUserByGlobal = false;
        this.isEnableSettingUser = true;

        // sub
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        // 读取rssi
        if (this._readRSSITime >= 1_000
                && self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (_isBLEConnected) {
                        readRSSI();
                    }
                }
            });
            this._readRssiTimer.start();
        }

        this.initWorker();
    }

    // post notify
    public void postGlobalEvent(ICGPublishEvent.ICGPublishEventType type, Object model) {
        // The model is assigned to the event again after create, so the posted event carries it
        // whatever create does with it.
        ICGPublishEvent event = ICGPublishEvent.create(type, model);
        event.model = model;
        ICNotificationCenter.post(event);
    }

    /**
     * The typed entry point for request models, and also for null.
     */
    public void postBleEvent(ICBlePublishEvent.ICBlePublishEventType type, ICBlePBaseModel model) {
        ICNotificationCenter.post(ICBlePublishEvent.create(type, this.identifier, model));
    }

    /**
     * Carries payloads that are not request models, such as the Integer MTU and the advertising
     * bytes.
     */
    private void postBleEvent(ICBlePublishEvent.ICBlePublishEventType type, Object data) {
        ICNotificationCenter.post(ICBlePublishEvent.create(type, this.identifier, data));
    }

    public void postAdv(byte[] data) {
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypePostAdv, data);
    }

    /**
     * The feedback carries this worker's device together with the requester's eventId, so
     * listeners can match the reply to both the device and the request.
     */
    public void postFeedBackSettingEvent(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        ICSettingFeedbackEvent event = new ICSettingFeedbackEvent();
        event.feedbackEventId = eventId;
        event.code = code;
        event.device = this.device;
        ICNotificationCenter.post(event);
    }

    public void postWorkerOver() {
        // dealloc runs before the announcement, so no more events reach the worker once listeners
        // learn it is over; the worker itself is sent as the data.
        this.dealloc();
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "worker over");
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeWorkerOver, this);
    }

    public void postReConnect() {
        // Removes the subscriptions, then hands the worker itself to listeners with a reconnect
        // event.
        ICNotificationCenter.unsubscribe(this);
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeReConnect, this);
    }

    public void postRSSI(int rssi) {
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadRSSI, rssi);
    }

    public void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
        // The worker's device and identifier are attached to every worker event; the last argument
        // is always null here.
        ICWUploadEvent event = ICWUploadEvent.create(type, this.device, this.identifier, data, null);
        ICNotificationCenter.post(event);
    }

    // notify

    /**
     * 通知
     *
     * @param notification 通知
     */
    @Override
    public void onNotificationCallBack(ICBaseEvent notification) {
        // 通知
        if (notification instanceof ICBleUploadEvent) {
            ICBleUploadEvent event = (ICBleUploadEvent) notification;
            this.onHandleBleUploadEvent(event);
        } else if (notification instanceof ICSettingPublishEvent) {
            this.onHandleSettingEvent((ICSettingPublishEvent) notification);
        } else if (notification instanceof ICGPublishEvent) {
            this.onHandleGlobalEvent((ICGPublishEvent) notification);
        }
    }

    private void onHandleBleUploadEvent(ICBleUploadEvent event) {
        // Events whose identifier matches this one, ignoring case, go to the per-device cases.
        // Events with a null or different identifier go to the adapter-wide cases below, so
        // adapter state reaches every worker.
        if (event.identifier != null && event.identifier.equalsIgnoreCase(this.identifier)) {
            ICBleUScanDeviceModel scanModel;
            ICBleUScanServiceModel scanServiceModel;
            ICBleUScanCharacteristicModel scanCharacteristicModel;
            ICBleUSetNotifyModel setNotifyModel;
            ICBleUWriteDataResultModel writeResultModel;
            ICBleUReadDataModel readDataModel;
            ICBleUReadRSSIModel readRSSIModel;
            switch (event.type) {

                case ICBleUploadEventTypeScanDevice:
                    scanModel = (ICBleUScanDeviceModel) event.model;
                    // With _bScanSelf true, only a result whose MAC isEqualMac to the device's MAC
                    // calls the hook, and every other result is dropped.
                    if (this._bScanSelf) {
                        if (ICCommon.isEqualMac(this.device.getMacAddr(), scanModel.macAddr)) {
                            this.onScanDevice(scanModel);
                        }
                    } else {
                        this.onScanDevice(scanModel);
                    }
                    break;
                case ICBleUploadEventTypeConnectChanged:
                    ICBleUConnectModel connectModel = (ICBleUConnectModel) event.model;
                    Exception e = event.error;
                    // An error forces the disconnected state, whatever the model says.
                    if (e != null) {
                        this.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                    } else {
                        this.state = connectModel.state;
                    }
                    // Only the connected state enables RSSI reads; every other state, including
                    // one reached by an error, disables them.
                    if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                        this._isBLEConnected = true;
                    } else {
                        this._isBLEConnected = false;
                    }
                    this.onConnectState(this.state, e);
                    break;
                case ICBleUploadEventTypeDiscoverService:
                    scanServiceModel = (ICBleUScanServiceModel) event.model;
                    // With no model, the hook gets a null list together with the event's error.
                    this.onDiscoverServices(scanServiceModel != null ? scanServiceModel.services : null, event.error);
                    break;
                case ICBleUploadEventTypeDiscoverCharacteristic:
                    scanCharacteristicModel = (ICBleUScanCharacteristicModel) event.model;
                    // With no model, the service becomes "" and the characteristic list null.
                    this.onDiscoverCharacteristics(scanCharacteristicModel != null ? scanCharacteristicModel.service : "", scanCharacteristicModel != null ? scanCharacteristicModel.characteristics : null, event.error);
                    break;
                case ICBleUploadEventTypeSetNotify:
                    setNotifyModel = (ICBleUSetNotifyModel) event.model;
                    this.onUpdateNotificationState(setNotifyModel != null ? setNotifyModel.service : "", setNotifyModel != null ? setNotifyModel.characteristic : null, event.error);
                    break;
                case ICBleUploadEventTypeWriteData:
                    writeResultModel = (ICBleUWriteDataResultModel) event.model;
                    this.onWriteResult(writeResultModel != null ? writeResultModel.service : null, writeResultModel != null ? writeResultModel.characteristic : null, event.error);
                    break;
                case ICBleUploadEventTypeReadData:
                    readDataModel = (ICBleUReadDataModel) event.model;
                    this.onUploadData(readDataModel != null ? readDataModel.data : null, readDataModel != null ? readDataModel.service : null, readDataModel != null ? readDataModel.characteristic : null, event.error);
                    break;
                case ICBleUploadEventTypeReadRSSI:
                    readRSSIModel = (ICBleUReadRSSIModel) event.model;
                    // An RSSI event without a model is dropped, error included. Otherwise the
                    // value goes to worker listeners first and then to the hook.
                    if (readRSSIModel != null) {
                        this.postRSSI(readRSSIModel.rssi);
                        this.onUploadRSSI(readRSSIModel.rssi, event.error);
                    }
                    break;
                case ICBleUploadEventTypeMTUChanged:
                    ICBleUScanCharacteristicModel mtuModel = (ICBleUScanCharacteristicModel) event.model;
                    if (event.error == null) {
                        // The field is set before the hook runs, so onMtuChanged already sees the
                        // new mtu.
                        mtu = mtuModel.mtuSize;
                    }
                    this.onMtuChanged(mtuModel.mtuSize, event.error);
                    break;
                default:
                    break;
            }
        } else {
            switch (event.type) {
                case ICBleUploadEventTypeStateChanged:
                    ICBleUStateModel bleUStateModel = (ICBleUStateModel) event.model;
                    this.bleState = bleUStateModel.state;
                    // An adapter change always clears the connected flag, which pauses RSSI reads
                    // until the next connected event.
                    this._isBLEConnected = false;
                    this.onBleStateChange(this.bleState);
                    break;
                case ICBleUploadEventTypeStateTurningOff:
                    ICBleUStateModel bleStateTurningOff = (ICBleUStateModel) event.model;
                    // Only the hook is called here; no field changes when the adapter is turning
                    // off.
                    this.onBleStateTurningOff(bleStateTurningOff.state);
                default:
                    break;
            }
        }
    }

    /**
     * 处理全局消息
     *
     * @param event 事件
     */
    private void onHandleGlobalEvent(ICGPublishEvent event) {
        // Used only by the user-list branch, to record that the incoming list differs.
        boolean ret = false;
        if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeMemoryWaring) {
            this.onReceiveMemoryWarning();
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeUpdateUserInfo) {
            if (!this.isNotUpdateUserByGlobal) {
                ICUserInfo tmpUserInfo = (ICUserInfo) event.model;
                // An equal user causes no log, no hook call and no field change.
                if (!tmpUserInfo.equals(this.userInfo)) {
                    ICUserInfo oldUserInfo = this.userInfo.clone();
                    this.userInfo = tmpUserInfo.clone();
                    ICLoggerHandler.logInfo(this.device.getMacAddr(), "update user info:%s", tmpUserInfo);
                    this.onUpdateUserInfo(this.userInfo, oldUserInfo);
                }
            }
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeUpdateUserInfoList) {
            if (!this.isNotUpdateUserByGlobal) {
                List<ICUserInfo> tmpUserList = (List<ICUserInfo>) event.model;
                // The list is treated as changed if the sizes differ, or if any incoming entry
                // equals none of the stored ones. For example, stored [A,B] and incoming [B,A]
                // count as unchanged.
                if (tmpUserList.size() != this.userInfoList.size()) {
                    ret = true;
                } else {
                    for (ICUserInfo info : tmpUserList) {
                        boolean contain = false;
                        for (ICUserInfo tmpInfo: this.userInfoList) {
                            if (info.equals(tmpInfo)) {
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            ret = true;
                            break;
                        }
                    }
                }

                if (ret) {
                    // The stored list is refilled in place, and that same List object is passed to
                    // the hook.
                    this.userInfoList.clear();
                    for (ICUserInfo info : tmpUserList) {
                        this.userInfoList.add(info.clone());
                    }
                    this.onUpdateUserInfoList( this.userInfoList);
                }
            }
        }
    }

    /**
     * 处理设置消息
     *
     * @param event 消息
     */
    private void onHandleSettingEvent(ICSettingPublishEvent event) {
        boolean ret = false;
        // Setting events for other MACs are ignored without feedback; event.device must be
        // non-null.
        if (ICCommon.isEqualMac(this.device.getMacAddr(), event.device.getMacAddr())) {
            if (event.type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
                // Returns right after the device-not-found feedback, so the stored user stays
                // untouched.
                if (!this.isEnableSettingUser) {
                    ICLoggerHandler.logInfo(this.device.getMacAddr(), "update user info disconnect");
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound);
                    return;
                }
                ICUserInfo tmpUserInfo = (ICUserInfo) event.model;
                // Success is reported either way; only a differing user is stored, logged and
                // passed to onUpdateUserInfo.
                if (tmpUserInfo.equals(this.userInfo)) {
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                } else {
                    ICUserInfo oldUserInfo = this.userInfo.clone();
                    this.userInfo = tmpUserInfo.clone();
                    ICLoggerHandler.logInfo(this.device.getMacAddr(), "update user info:%s", tmpUserInfo);
                    this.onUpdateUserInfo(this.userInfo, oldUserInfo);
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
            } else if (event.type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserList) {
                if (!this.isEnableSettingUser) {
                    ICLoggerHandler.logInfo(this.device.getMacAddr(), "update user list disconnect");
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound);
                    return;
                }
                List<ICUserInfo> tmpUserList = (List<ICUserInfo>) event.model;
                // Uses the same change test as the global list handler: a size difference, or an
                // incoming entry with no equal stored entry.
                if (tmpUserList.size() != this.userInfoList.size()) {
                    ret = true;
                } else {
                    for (ICUserInfo info : tmpUserList) {
                        boolean contain = false;
                        for (ICUserInfo tmpInfo: this.userInfoList) {
                            if (info.equals(tmpInfo)) {
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            ret = true;
                            break;
                        }
                    }
                }

                if (ret) {
                    this.userInfoList.clear();
                    for (ICUserInfo info : tmpUserList) {
                        this.userInfoList.add(info.clone());
                    }
                    ICLoggerHandler.logInfo(this.device.getMacAddr(), "update user list");
                    this.onUpdateUserInfoList( this.userInfoList);
                    // Both branches answer success; only a changed list is stored, logged and
                    // passed to the hook.
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                } else {
                    self.postFeedBackSettingEvent(event.eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
            } else {
                // All other setting codes are delegated, and the base version answers
                // not-supported.
                this.onSettingCmdEvent(event.eventId, event.type, event.model);
            }
        }
    }

    /**
     * Groups the pieces of a write: target service and characteristic, a list of byte arrays, a
     * setting event id and tag. As a non-static inner class, each instance needs an enclosing
     * worker to be created.
     */
    public class ICBleWriteDataObject {
        /**
         * 服务
         */
        public String service;
        /**
         * 特征
         */
        public String character;

        /**
         * 数据s
         */
        public List<byte[]> datas;

        /**
         * 事件id
         */
        public Integer eventId;

        public Integer tag;
    }
}
