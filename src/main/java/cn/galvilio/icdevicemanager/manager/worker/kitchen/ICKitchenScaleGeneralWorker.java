/*
 * Runs one Bluetooth LE kitchen scale session. It connects, reads the standard Device Information
 * service one characteristic at a time, and negotiates a larger MTU for newer sub-types. It then
 * enables notifications, pushes user info, and turns notification packets into weight, history,
 * Wi-Fi, upgrade and food-list events for the worker layer. Outgoing commands are encoded by the
 * ICBleProtocol handler into packet lists and go through one queue, which in write-with-response
 * mode sends one packet per write acknowledgement. Image and text payloads take a separate path: a
 * file header is queued, the scale answers with frame limits, and frames go out in acknowledged
 * batches on their own characteristic. App requests enter through onSettingCmdEvent, and replies
 * that come later are matched to them through string keys held in _settings.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICCrc;
import cn.galvilio.icdevicemanager.common.ICImageTool;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTextTool;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICFoodInfo;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICWifiInfoData;
import cn.galvilio.icdevicemanager.model.device.ICKitchenDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.device.ICRNIData;
import cn.galvilio.icdevicemanager.model.device.ICRNIHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketResult;
import packet.PacketStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every step is driven by ICBaseWorker callbacks: connect, service and characteristic discovery,
 * reads, notifications, write results and MTU changes. Session state lives in instance fields, and
 * initWorker resets them before it calls connect().
 */
public class ICKitchenScaleGeneralWorker extends ICBaseWorker {
    public ICKitchenScaleGeneralWorker() {
    }

    /**
     * Holds the one file transfer in flight. It keeps the raw bytes and their checksum, the frame
     * list cut once the scale reports its maximum frame length, and a cursor with the size of the
     * last batch so that a rejected batch can be sent again.
     */
    public class ICKitchenScaleGeneralWorkerFileInfo {
        public boolean isReady;
        public boolean isStart;
        public byte[] fileData;
        /**
         * Index of the first frame not yet handed out. handleSendFile moves it forward before the
         * batch is acknowledged, and a failed batch reply moves it back by curSendFrameCount.
         */
        public int curSendIndex;
        public int curSendFrameCount;
        public List<byte[]> frameDatas;
        /**
         * Both values come from the scale's status-0 file reply. Each frame carries at most
         * maxFrameLength - 1 file bytes, and packageFrameCount frames go out before the worker
         * waits for the next acknowledgement.
         */
        public int maxFrameLength;
        public int packageFrameCount;
        /**
         * Setting id of the request that started the transfer. It is turned back into the
         * "EVE_ID:" key to find the waiting callback in _settings when the transfer ends or fails.
         */
        public int eventId;
        public int type;
        /**
         * 16-bit additive checksum of fileData from calcCheckSum, sent to the scale in the file
         * header.
         */
        public int cs;
        public int foodId;
        public int foodIndex;
    }

    /**
     * Primary scale service. Commands go to the write characteristic, replies arrive on the notify
     * characteristic, and file frames use the separate file characteristic.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_FILE_UUID = "0000FFB4-0000-1000-8000-00805F9B34FB";

    /**
     * Set in onDiscoverCharacteristics. True keeps the one-packet-per-acknowledgement queue; false
     * makes addWriteDatas write every packet at once without waiting.
     */
    boolean _isWriteWithResp;
    /**
     * True while a with-response command write is outstanding. addWriteDatas and addFile check it
     * so that nothing new starts until onWriteResult arrives.
     */
    private boolean _isWriting;
    /**
     * FIFO of pending command packet lists. The head entry is the one being written, and
     * _writeIndex is the packet within it that was written last.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _bWriteUser;
    /**
     * Maps reply keys to the setting id whose callback waits for a device reply. A key is either
     * an EVENT_ constant or "EVE_ID:" plus a setting id. Entries are read, not removed, when the
     * reply arrives, so a later reply with the same key reuses the last stored id.
     */
    HashMap<String, Integer> _settings;
    private boolean _bStabilized;
    /**
     * Only one file transfer runs at a time. While this is non-null, new send requests are
     * answered with WaitLastTaskOver and cancel requests are accepted.
     */
    ICKitchenScaleGeneralWorkerFileInfo _sendingFile;
    /**
     * Setting id of a pending cancel. Its "EVE_ID:" key is looked up when the scale confirms the
     * cancel with file type 0xff, and the field returns to 0 whenever a transfer ends.
     */
    int _cancelSendingEventId;
    /**
     * Control when user info is pushed. _isAlreadySendUser is set by the 0x40 start timer,
     * _is41AlreadySendUserAgain allows one extra push for 0x41 after device info arrives, and
     * _sendUserCount caps early-packet retries at three per session.
     */
    private boolean _isAlreadySendUser;
    private boolean _is41AlreadySendUserAgain;
    private int _sendUserCount;

    private ICKitchenDeviceInfo _deviceInfo;
    private ICKitchenScaleData _weightData;


    /**
     * Keys into _settings for requests whose result comes later in a 0xab packet: server URL (data
     * type 2), Wi-Fi start (3) and Wi-Fi stop (4).
     */
    private static final String EVENT_CFGSERVERURL = "EVENT_ID:CFGSERVERURL";
    private static final String EVENT_START_WIFI = "EVENT_ID:START_WIFI";
    private static final String EVENT_STOP_WIFI = "EVENT_ID:STOP_WIFI";
    /**
     * Standard Bluetooth Device Information service and its characteristics. onUploadData strips
     * the label text from each string value and stores it on _deviceInfo; the MAC characteristic
     * is read, but its value is not stored.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SN_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";


    /**
     * Encodes maps into packet lists by command id and parses or decodes incoming packets. Its
     * protocol version is chosen by scan sub-type, and its mtu is raised after a successful MTU
     * request.
     */
    private ICBleProtocol _protocolHandler;

    /**
     * Last upgrade progress reported by the scale in a 0xab data type 7 packet. postUpgradePercent
     * sends it and forces it to 100 on success.
     */
    int _percent;
    /**
     * Starts as 0x40 OR'd with the scan sub-type and is replaced by device_type from the scale's
     * 0xa0 info packet. The thresholds 0x41 and 0x42 choose the user-info format, the retry path
     * and whether a start timer is used. For example, sub-type 1 gives 0x41 and sub-type 2 gives
     * 0x42.
     */
    private Integer _deviceType;
    private Map<String, Object> deviceInfoDict; // 是否接收过disInfo字典
    /**
     * Characteristic UUIDs of the Device Information service, read in order. The read index always
     * points at the next UUID to request, so reaching the list size means every read has been
     * issued.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;

    /**
     * Set only when this worker asks for 512 bytes, so onMtuChanged ignores MTU changes it did not
     * request.
     */
    private boolean _isRequestMtu;
    /**
     * Makes sure the device-info event is posted only once per session, even though the scale may
     * send several 0xa0 packets.
     */
    private boolean isPostDeviceInfo = false;
    /**
     * Image and sound settings reported in the 0xa0 packet; -1 means the scale has not reported
     * them yet. The food name height falls back to 54 and the food image size to the first
     * bitmap's size when data is sent.
     */
    int _imageDepth;
    int _imageEndian;
    int _imageDirection;
    int _soundSwitch;
    int _foodImageWidth;
    int _foodImageHeight;
    int _foodNameHeight;
    /**
     * Frames of the current batch not yet written, consumed from the front by writeNextFrameData.
     * _curSendingFrameIndex is the frame number stamped on the next frame and starts again at 0
     * for each batch.
     */
    List<byte[]> _curSendingFrameDatas;
    int _curSendingFrameIndex;

    /**
     * One-shot timer used only for 0x40-type scales to push user info a second after notifications
     * are enabled. dealloc stops it.
     */
    ICTimer _timer;

    /**
     * Resets all session flags and queues, derives the provisional device type from the scan
     * sub-type, creates the protocol handler, and then starts the connection. The remaining setup
     * continues in onConnectState.
     */
    @Override
    public void initWorker() {
        _isAlreadySendUser = false;
        _is41AlreadySendUserAgain = false;
        _sendUserCount = 0;
        _bWriteUser = false;
        _bStabilized = false;
        _isRequestMtu = false;

        _imageDepth = -1;
        _imageEndian = -1;
        _imageDirection = -1;
        _soundSwitch = -1;
        _foodImageWidth = -1;
        _foodImageHeight = -1;
        _foodNameHeight = -1;
        _curSendingFrameDatas = new ArrayList<>();
        // For example, sub-type 0 leaves 0x40, and sub-type 3 gives 0x43, which makes setUserInfo
        // use the multi-RNI format.
        this._deviceType = 0x40;
        if (self.scanInfo.deviceSubType > 0) {
            this._deviceType |= self.scanInfo.deviceSubType;
        }
        _deviceInfoUUIDsReadIndex = 0;
        _settings = new HashMap<>();
        _deviceInfo = new ICKitchenDeviceInfo();
        _deviceInfo.mac = device.macAddr;
        this._deviceInfoUUIDs = new ArrayList();
        this._deviceInfoUUIDsReadIndex = 0;
        _isWriteWithResp = true;
        _isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        // Sub-type 2 and above use protocol 0x0f and later negotiate a 512-byte MTU. Lower
        // sub-types use 0x0d and keep the default 20-byte packet size set just below.
        if (self.scanInfo.deviceSubType >= 2) {
            _protocolHandler = ICBleProtocol.create(0x0f);
        } else {
            _protocolHandler = ICBleProtocol.create(0x0d);
        }
        _protocolHandler.mtu = 20;
        connect();

    }

    /**
     * Turns one app setting request into queued protocol writes and answers through
     * postFeedBackSettingEvent. The callback code starts as not-supported, and each handled branch
     * sets success before the shared post at the end. Branches whose result arrives later from the
     * scale store the setting id under a key in _settings and return without posting. setSetting
     * type numbers used here include unit 2, tare 0, power-off 1, weight 3 and factory 255.
     */
    @Override
    public void onSettingCmdEvent(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode code, Object param) {
        ICConstant.ICSettingCallBackCode callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            int unitValue = ((ICConstant.ICKitchenScaleUnit) param).getValue();
            setSetting(2, unitValue);
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            setSetting(0, 0);
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            setSetting(1, 0);
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            Integer weight = (Integer) param;
            setSetting(3, weight);
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory) {
            setSetting(255, 0);
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadHistoryData) {

            readHistory();
            callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Capability 0 in supportFuns, taken from the 0xa0 packet, is required. Without it,
            // the request is answered at once with the not-supported code.
            if (!_deviceInfo.supportFuns.contains(0)) {
                postFeedBackSettingEvent(settingId, callBackCode);
                return;
            }
            HashMap map = (HashMap) param;
            String ssid = map.get("ssid").toString();
            String pwd = map.get("password").toString();
            int method = (Integer) map.get("method");
            ICConstant.ICConfigWifiMode mode = (ICConstant.ICConfigWifiMode) map.get("mode");
            this.configWifi(ssid, pwd, method, mode);
            // The results of starting and stopping a scan come later as 0xab data types 3 and 4,
            // so the setting id is stored and no feedback is posted here. Any other mode is
            // treated as successful as soon as it is queued.
            if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStartScan) {
                _settings.put(EVENT_START_WIFI, settingId);
                return;
            } else if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStopScan) {
                _settings.put(EVENT_STOP_WIFI, settingId);
                return;
            } else {
                callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            Map<String, Object> map = (Map) param;
            Integer type = (Integer) map.get("type");
            if (type == 0) {

                if (_deviceInfo.supportFuns.contains(1)) {
                    Integer foodId = (Integer) map.get("foodId");
                    List<ICNutritionFact> facts = (List) map.get("facts");
                    setNutritionFacts(foodId, facts);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 1) {
                if (_deviceInfo.supportFuns.contains(7)) {
                    Integer foodId = (Integer) map.get("foodId");
                    Integer weight = (Integer) map.get("weight");
                    String name = (String) map.get("name");
                    String icon = (String) map.get("icon");
                    List<ICNutritionFact> facts = (List) map.get("facts");
                    setNutritionFactsInUnit(foodId, name, icon, weight, facts);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 2) {
                if (_deviceInfo.supportFuns.contains(14)) {
                    Long userId = (Long) map.get("userId");
                    List<ICRNIHistoryData> days = (List) map.get("rnis");
                    setRNIHistory(userId, days);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 3) {
                // Types 3 and 6 send setting codes 0x0a and 0x0b with no capability check.
                setSetting(0x0a, 0);
                callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
            } else if (type == 4) {
                if (_deviceInfo.supportFuns.contains(2)) {
                    Integer foodIndex = (Integer) map.get("foodIndex");
                    Integer foodId = (Integer) map.get("foodId");
                    Integer weight = (Integer) map.get("weight");
                    String name = (String) map.get("name");
                    String icon = (String) map.get("icon");
                    List<ICNutritionFact> facts = (List) map.get("facts");
                    setCommonNutritionFact(foodIndex, foodId, name, icon, weight, facts);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }

            } else if (type == 5) {
                if (_deviceInfo.supportFuns.contains(2)) {
                    List<ICFoodInfo> foods = (List) map.get("foods");
                    deleteCommonNutritionFacts(foods);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 6) {
                setSetting(0x0b, 0);
                callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

            } else if (type == 7) {
                if (_deviceInfo.supportFuns.contains(2)) {
                    List<ICFoodInfo> foods = (List) map.get("foods");
                    setCommonNutritionFactsOrder(foods);
                    callBackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSendData) {
            Map<String, Object> map = (Map<String, Object>) param;
            ICConstant.ICSendDataType type = (ICConstant.ICSendDataType) map.get("type");
            int userId = (Integer) map.get("userId");
            int foodId = (int) map.get("foodId");
            int foodIndex = (int) map.get("foodIndex");
            // A transfer already in flight blocks new ones. The caller must wait for the current
            // file to finish or be cancelled.
            if (getCurrentFileInfo() != null) {
                this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeWaitLastTaskOver);
                return;
            }
            // This key is built from the same setting id that addFile stores as fileInfo.eventId,
            // so the completion handler can rebuild it and find the callback.
            String key = "EVE_ID:" + settingId;
            ICLoggerHandler.logInfo(this.self.device.macAddr, "Send Key=" + key);
            if (type == ICConstant.ICSendDataType.ICSendDataTypeNickName) {

                Object obj = map.get("obj");
                if (obj instanceof String) {
                    String text = (String) obj;
                    // If the scale has not reported a name height, 54 pixels is used. Once set,
                    // the value is kept for later sends in this session.
                    if (this._foodNameHeight == -1) {
                        this._foodNameHeight = 54;
                    }

                    byte[] data = null;
                    // Capability 8 renders the text as an 8-bit image through convertToOMBin.
                    // Otherwise the rendered bitmap is packed as a bitmap font.
                    if (_deviceInfo.supportFuns.contains(8)) {

                        Bitmap bitmap = ICTextTool.text2Image(text, 32, this._foodNameHeight, 400);
                        if (bitmap == null) {
                            ICLoggerHandler.logError(this.device.macAddr, "convert text to bmp null");
                            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        data = ICImageTool.convertToOMBin(bitmap, bitmap.getWidth(), bitmap.getHeight(), 8, false);
                    } else {
                        Bitmap bitmap = ICTextTool.text2Image(text, 32, this._foodNameHeight, 400);
                        data = ICTextTool.image2BitmapFont(bitmap);
                    }
                    if (data == null) {
                        ICLoggerHandler.logError(this.device.macAddr, "convert bmp to data null ");
                        this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        return;
                    }
                    // The key is stored before addFile because addFile may queue the file header
                    // at once, and the scale's replies are matched by this key.
                    this._settings.put(key, settingId);
                    addFile(data, 1, settingId, foodId, foodIndex);
                } else if (obj instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) obj;
                        byte[] data = ICImageTool.convertToOMBin(bitmap, bitmap.getWidth(), bitmap.getHeight(), 8, false);
                        if (data == null) {
                            ICLoggerHandler.logError(this.device.macAddr, "convert bmp to data null ");
                            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        this._settings.put(key, settingId);
                        addFile(data, 1, settingId, foodId, foodIndex);
                    } catch (Exception e) {
                        ICLoggerHandler.logError(this.device.macAddr, "convert bmp error " + e.getMessage());
                        this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }
                } else if (obj instanceof byte[]) {
                    byte[] data = (byte[]) obj;
                    this._settings.put(key, settingId);
                    addFile(data, 1, settingId, foodId, foodIndex);
                } else {
                    this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
                return;
            } else if (type == ICConstant.ICSendDataType.ICSendDataTypeFoodIcon) {
                Object obj = map.get("obj");
                if (obj instanceof String) {
                    String path = (String) obj;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // The scale's reported icon size is used when known. Otherwise the first
                        // bitmap's own size becomes the target for this and later icons in the
                        // session.
                        if (this._foodImageWidth == -1) {
                            this._foodImageWidth = bitmap.getWidth();
                        }
                        if (this._foodImageHeight == -1) {
                            this._foodImageHeight = bitmap.getHeight();
                        }
                        // Food icons are converted at depth 16, while name images use 8. File type
                        // 4 marks an icon and type 1 marks a name.
                        byte[] data = ICImageTool.convertToOMBin(bitmap, this._foodImageWidth, this._foodImageHeight, 16, false);
                        if (data == null) {
                            ICLoggerHandler.logError(this.device.macAddr, "convert bmp to data null ");
                            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        this._settings.put(key, settingId);
                        addFile(data, 4, settingId, foodId, foodIndex);

                    } catch (Exception e) {
                        ICLoggerHandler.logError(this.device.macAddr, "convert bmp error " + e.getMessage());
                        this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }
                } else if (obj instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) obj;
                        if (this._foodImageWidth == -1) {
                            this._foodImageWidth = bitmap.getWidth();
                        }
                        if (this._foodImageHeight == -1) {
                            this._foodImageHeight = bitmap.getHeight();
                        }
                        byte[] data = ICImageTool.convertToOMBin(bitmap, this._foodImageWidth, this._foodImageHeight, 16, false);
                        if (data == null) {
                            ICLoggerHandler.logError(this.device.macAddr, "convert bmp to data null ");
                            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        this._settings.put(key, settingId);
                        addFile(data, 4, settingId, foodId, foodIndex);
                    } catch (Exception e) {
                        ICLoggerHandler.logError(this.device.macAddr, "convert bmp error " + e.getMessage());
                        this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }

                } else if (obj instanceof byte[]) {
                    byte[] data = (byte[]) obj;
                    this._settings.put(key, settingId);
                    addFile(data, 4, settingId, foodId, foodIndex);
                } else {
                    this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
                return;
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCancelSendData) {
            // Cancelling with no transfer in flight fails at once. Otherwise a file header with
            // type 0xff and zero fields is queued, and the 0xae reply with file type 0xff clears
            // the transfer and answers this setting id.
            if (getCurrentFileInfo() == null) {
                this.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                return;
            }
            this._cancelSendingEventId = settingId;
            sendFileInfo(0xff, 0, 0, 0, 0);
            String key = "EVE_ID:" +_cancelSendingEventId;
            this._settings.put(key, settingId);
            return;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand) {
            // Passes a raw command number and parameter straight to setSetting.
            Map<String, Object> map = (Map) param;
            Integer cmd = (Integer) map.get("cmd");
            Object commandParam = map.get("param");
            setSetting(cmd, commandParam);
            // Command 7 is answered when the scale sends 0xab data type 2, so its setting id is
            // kept under EVENT_CFGSERVERURL.
            if (cmd == 7) {
                this._settings.put(EVENT_CFGSERVERURL, settingId);
                return;
            } else {
                this.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeUpgradeWiFi) {
            // Wi-Fi upgrade and its cancel need capability 15. Without it, the failure is reported
            // through the upgrade-progress event instead of the setting callback.
            if (!_deviceInfo.supportFuns.contains(15)) {
                this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                return;
            }
            setSetting(9, param);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCancelUpgradeWiFi) {
            if (!_deviceInfo.supportFuns.contains(15)) {
                this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                return;
            }
            setSetting(12, param);
        }
        this.postFeedBackSettingEvent(settingId, callBackCode);
    }

    /**
     * Sends the current user, clock and RNI progress to the scale. Types below 0x42 get one RNI
     * summary under command 0xd0; 0x42 and above get every RNI entry under command 0xdb.
     */
    private void setUserInfo() {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "set user info");

        // Time is in Unix seconds, and the offset is the zone's raw offset in seconds without
        // daylight saving. For example, a UTC+8 zone gives 28800.
        int time = (int) (System.currentTimeMillis() / 1000);
        int timeZone = (int) (TimeZone.getDefault().getRawOffset() / 1000);
        List<byte[]> datas = null;
        if (_deviceType < 0x42) {
            List<ICRNIData> rnis = userInfo.rniList;
            float cur_rni = 0;
            float max_rni = 0;
            float progress = 0;
            // Only the first RNI entry is sent in this format. An empty or null list sends zeros
            // for current, max and progress.
            if (rnis != null && rnis.size() > 0) {
                ICRNIData data = userInfo.rniList.get(0);
                cur_rni = data.getCurrent();
                max_rni = data.getMax();
                progress = data.getProgress();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("device_type", this._deviceType);
            map.put("time", time);
            map.put("utc_offset", timeZone);
            map.put("userId", userInfo.userId);
            map.put("cur_rni", cur_rni);
            map.put("max_rni", max_rni);
            map.put("progress", progress);
            datas = this._protocolHandler.encodeData(map, 0xd0);
        } else {
            // Every RNI entry becomes one map with its type, so the scale receives the full list.
            List<Map<String, Object>> rnis = new ArrayList<>();
            for (ICRNIData item : userInfo.rniList) {
                Map<String, Object> map = new HashMap<>();
                map.put("type", item.getType());
                map.put("cur_rni", item.getCurrent());
                map.put("max_rni", item.getMax());
                map.put("progress", item.getProgress());
                rnis.add(map);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("device_type", this._deviceType);
            map.put("time", time);
            map.put("utc_offset", timeZone);
            map.put("userId", userInfo.userId);
            map.put("rnis", rnis);
            datas = this._protocolHandler.encodeData(map, 0xdb);
        }
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }


    /**
     * Any Bluetooth adapter state change ends this worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * On connect, service discovery starts the setup chain. Any other state clears the stability
     * flag, ends the worker and reports a disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            this._bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }

    }

    /**
     * Chooses the next setup step: read Device Information if present, otherwise negotiate MTU for
     * sub-type 2 and above, otherwise discover the scale service directly. An error or a null list
     * drops the connection.
     */
    @Override
    public void onDiscoverServices(List<String> uuids, Exception error) {
        if (error != null || uuids == null) {
            this.cancelConnect();
        } else {
            if (uuids.contains(DEVINFO_SERVICE_UUID) || uuids.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
                this.discoverCharacteristics(DEVINFO_SERVICE_UUID);
            } else if (this.scanInfo.deviceSubType >= 2) {
                _isRequestMtu = true;
                requestMtu(512);
            } else {
                this.discoverCharacteristics(SERVICE_UUID);
            }
        }

    }

    /**
     * Handles two services. For Device Information, it collects the characteristic UUIDs and
     * starts the chained reads that onUploadData continues. For the scale service, it picks the
     * write mode, enables notifications and reports the connection.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (error != null) {
            cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            this._deviceInfoUUIDsReadIndex = 0;
            this._deviceInfoUUIDs.clear();
            for (ICBleCharacteristicModel item : characteristics) {
                this._deviceInfoUUIDs.add(item.characteristic);
            }
            // Only the first read is issued here. Each read result in onUploadData issues the next
            // one, so reads never overlap.
            this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            this._deviceInfoUUIDsReadIndex++;
        } else {
            if (service.equalsIgnoreCase(SERVICE_UUID)) {
                for (ICBleCharacteristicModel item : characteristics) {
                    if (item.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                        // When the write characteristic's masked write-without-response property
                        // is greater than 1, the whole command queue switches to unacknowledged
                        // writes.
                        if ((item.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) > 1) {
                            this._isWriteWithResp = false;
                            break;
                        }
                    }
                }
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

                // Types 0x41 and above push user info from onUpdateNotificationState instead. 0x40
                // waits one second and marks the first push done, which also enables the
                // early-packet retries in handlePacketData.
                if (_deviceType < 0x41) {
                    _timer = ICTimer.create(1000, (ICTimer.ICTimerCallBack) () -> {
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }
                        _isAlreadySendUser = true;
                        this.setUserInfo();
                    });
                    _timer.start();
                }
                // Connected is reported once the scale service is set up, before notifications are
                // confirmed and before device info arrives.
                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            }
        }

    }

    /**
     * Confirms the notify subscription. A failure drops the connection, and success pushes user
     * info for types 0x41 and above.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                if (error != null) {
                    this.cancelConnect();
                } else {
                    if (this._deviceType >= 0x41) {
                        this.setUserInfo();
                    }
                }
            }
        }

    }


    /**
     * Decodes one complete notification packet and acts on its package type. 0xa0 updates device
     * info, 0xa6 updates live weight, 0xa9 and 0xac carry history, 0xab carries Wi-Fi and upgrade
     * replies, 0xaf carries the food list, and 0xae drives file transfer. Error, incomplete and
     * checksum-failed packets are logged or ignored.
     */
    private void handlePacketData(PacketResult result, String uuid) {
        if (result.status ==PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        } else if (result.status ==PacketStatus.ICBlePacketStatusPerfect) {
            // deviceInfoDict is passed to the decoder and is null until the first 0xa0 packet is
            // stored.
            List<Map<String, Object>> datas = this._protocolHandler.decodeData(result.data, 0, deviceInfoDict);
            if (datas.size() <= 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
                return;
            }
            Map<String, Object> data = datas.get(0);
            int packageType = (int) data.get("package_type");
            ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
            // The device info packet replaces the provisional device type, stores capability lists
            // and display parameters on _deviceInfo, posts device info once, reports the battery
            // if the battery type calls for it, and is then acknowledged.
            if (packageType == 0xa0) {
                
                this.deviceInfoDict = data;
                int battery = 0;
                this._deviceType = (int) data.get("device_type");
                HashMap<String, Integer> funInfo = (HashMap) data.get("funInfo");
                if (funInfo != null) {
                    battery = (int) funInfo.get("batteryType");
                }
                // Only types 0x41 and above report history count, supported data types and the
                // capability list funInfo2, which onSettingCmdEvent checks through supportFuns.
                if (_deviceType >= 0x41) {

                    int historyCount = (int) data.get("historyCount");
                    List supportDataTypes = (List) data.get("supportDataTypes");
                    List supportFuns = (List) data.get("funInfo2");
                    _deviceInfo.historyCount = historyCount;
                    _deviceInfo.supportFuns = supportFuns;
                    _deviceInfo.supportDataTypes = supportDataTypes;
                    // A 0x41 scale gets user info pushed once more after its info arrives. The
                    // flag stops later 0xa0 packets from repeating it.
                    if (_deviceType == 0x41 && !_is41AlreadySendUserAgain) {
                        _is41AlreadySendUserAgain = true;
                        setUserInfo();
                    }
                }
                // Each display field is copied only when present, so fields the scale does not
                // send keep their -1 default or a value set earlier.
                if (data.containsKey("imageEndian")) {
                    this._imageEndian = (int) data.get("imageEndian");
                    _deviceInfo.imageEndian = _imageEndian;
                }
                if (data.containsKey("imageDirection")) {
                    this._imageDirection = (int) data.get("imageDirection");
                    _deviceInfo.imageDirection = _imageDirection;
                }
                if (data.containsKey("imageDepth")) {
                    this._imageDepth = (int) data.get("imageDepth");
                    _deviceInfo.imageColorDepth = _imageDepth;
                }
                if (data.containsKey("soundSwitch")) {
                    int switchState = (int) data.get("soundSwitch");
                    this._deviceInfo.isSoundSwitch = (switchState == 1);
                }
                if (data.containsKey("foodImageWidth")) {
                    this._foodImageWidth = (int) data.get("foodImageWidth");
                    _deviceInfo.foodImageWidth = _foodImageWidth;
                }
                if (data.containsKey("foodImageHeight")) {
                    this._foodImageHeight = (int) data.get("foodImageHeight");
                    _deviceInfo.foodImageHeight = _foodImageHeight;
                }
                if (data.containsKey("foodNameHeight")) {
                    this._foodNameHeight = (int) data.get("foodNameHeight");
                    _deviceInfo.foodNameHeight = _foodNameHeight;
                }
                if (!isPostDeviceInfo) {
                    isPostDeviceInfo = true;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
                }

                // A battery level is posted, as data type 11, only when funInfo's batteryType is 1
                // or 2.
                if (battery == 1 || battery == 2) {
                    int v = (Integer) data.get("battery");

                    Map<String, Object> postData = new HashMap<>();
                    postData.put("battery", v);
                    postData.put("type", 11);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                }
                // Acknowledges the info packet with an app reply carrying its package type and
                // status 0.
                this.setAppReply(0xa0, 0);
            }
            // until device info has arrived, resend the user info (at most 3 times)
            boolean needUploadState = deviceInfoDict != null || packageType == 0xa1;
            if (needUploadState) {
                if (packageType == 0xa1) {
                    Integer state = (Integer) data.get("state");
                    Integer commond = (Integer) data.get("cmd");
                    if (commond == 0xd0) {
                        if (state == 0) {
                        } else {

                        }
                    } else if (commond == 0xd2) {
                        if (state == 1) {

                        } else {

                        }
                    }

                } else if (packageType == 0xa6) {
                    // Live weight readings. One packet carries the same weight in every unit, with
                    // a precision for each, plus unit, stability, sign, tare and an optional
                    // confirm flag.
                    int weight_mg = (int) data.get("weight_mg");
                    double weight_g = (double) data.get("weight_g");
                    double weight_ml = (double) data.get("weight_ml");
                    double weight_oz = (double) data.get("weight_oz");
                    int weight_lb = (int) data.get("weight_lboz_lb");
                    double weight_lbOz = (double) data.get("weight_lboz_oz");
                    double weight_ml_milk = (double) data.get("weight_ml_milk");
                    double weight_floz = (double) data.get("weight_floz_us");
                    double weight_floz_uk = (double) data.get("weight_floz_uk");
                    double weight_milk_floz = (double) data.get("weight_floz_milk_us");
                    double weight_milk_floz_uk = (double) data.get("weight_floz_milk_uk");

                    int precision_g = (int) data.get("precision_g");
                    int precision_ml = (int) data.get("precision_ml");
                    int precision_lboz = (int) data.get("precision_lboz");
                    int precision_oz = (int) data.get("precision_oz");
                    int precision_ml_milk = (int) data.get("precision_ml_milk");
                    int precision_floz = (int) data.get("precision_floz_us");
                    int precision_floz_uk = (int) data.get("precision_floz_uk");
                    int precision_milk_floz = (int) data.get("precision_floz_milk_us");
                    int precision_milk_floz_uk = (int) data.get("precision_floz_milk_uk");
                    int unit = (int) data.get("unit");
                    int state = (int) data.get("state");
                    int sign = (int) data.get("flag");
                    int tare = (int) data.get("isTare");
                    boolean confirm = false;
                    if (data.containsKey("isOk")) {
                        confirm = ((int) data.get("isOk")) == 1;
                    }

                    // A unit changed on the scale is copied into userInfo and posted as the bare
                    // unit number before the weight object is updated.
                    if (unit != userInfo.kitchenUnit.getValue()) {
                        userInfo.kitchenUnit = ICConstant.ICKitchenScaleUnit.value(unit);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, (int) data.get("unit"));
                    }
                    // A stable zero reading is treated as unstable, so it never posts as a stable
                    // measurement and reaches the early return below.
                    if (weight_mg == 0 && state == 1) {
                        state = 0;
                    }

                    if (this._weightData == null) {
                        this._weightData = new ICKitchenScaleData();
                    }
                    // An event is posted only when something visible changes: stability, confirm,
                    // milligram value, unit or food id. For example, two stable 1500 mg readings
                    // in grams post once; a change to 1501 mg posts again.
                    boolean isStable = state == 1;
                    boolean bNeedPostData = false;
                    if (_weightData.isStabilized() != isStable) {
                        bNeedPostData = true;
                    }
                    if (_weightData.getConfirm() != confirm) {
                        bNeedPostData = true;
                    }


                    if (Math.abs(weight_mg - this._weightData.value_mg) >= 1) {
                        bNeedPostData = true;
                    }
                    if (_weightData.getUnit() != userInfo.kitchenUnit) {
                        bNeedPostData = true;
                    }

                    // This branch runs only after deviceInfoDict is set, so funInfo is read from
                    // the stored info packet rather than this one.
                    HashMap<String, Integer> funInfo = (HashMap) deviceInfoDict.get("funInfo");
                    int unitType = funInfo.get("unitType");


                    // Types 0x41 and above also carry food and user ids, and a food change alone
                    // is enough to post.
                    if (_deviceType >= 0x41) {
                        int foodId = (int) data.get("foodId");
                        int userId = (int) data.get("userId");
                        if (_weightData.getFoodId() != foodId) {
                            bNeedPostData = true;
                        }
                        this._weightData.userId = userId;
                        this._weightData.foodId = foodId;
                    }

                    this._weightData.isStabilized = isStable;
                    this._weightData.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                    this._weightData.unitType = unitType;
                    this._weightData.isConfirm = confirm;
                    this._weightData.isTare = (tare == 1);
                    this._weightData.isNegative = (sign == 1);
                    this._weightData.precision = precision_lboz;
                    this._weightData.precision_g = precision_g;
                    this._weightData.precision_ml = precision_ml;
                    this._weightData.precision_lboz = precision_lboz;
                    this._weightData.precision_oz = precision_oz;
                    this._weightData.precision_ml_milk = precision_ml_milk;
                    this._weightData.precision_floz_us = precision_floz;
                    this._weightData.precision_floz_uk = precision_floz_uk;
                    this._weightData.precision_floz_milk_us = precision_milk_floz;
                    this._weightData.precision_floz_milk_uk = precision_milk_floz_uk;
                    // The general precision starts as the lb:oz value and is replaced by the
                    // precision of the active unit. Unit 4 uses 0, unit 7 takes the UK milk
                    // fluid-ounce precision, and units outside 0–7 keep the lb:oz value.
                    switch (unit) {
                        case 0:
                            this._weightData.precision = precision_g;
                            break;
                        case 1:
                            this._weightData.precision = precision_ml;
                            break;
                        case 2:
                            this._weightData.precision = precision_lboz;
                            break;
                        case 3:
                            this._weightData.precision = precision_oz;
                            break;
                        case 4:
                            this._weightData.precision = 0;
                            break;
                        case 5:
                            this._weightData.precision = precision_ml_milk;
                            break;
                        case 6:
                            this._weightData.precision = precision_floz;
                            break;
                        case 7:
                            this._weightData.precision = precision_milk_floz_uk;
                            break;
                    }
                    this._weightData.value_mg = weight_mg;
                    this._weightData.value_g = weight_g;
                    this._weightData.value_oz = weight_oz;
                    this._weightData.value_lb = weight_lb;
                    this._weightData.value_lb_oz = weight_lbOz;
                    this._weightData.value_ml = weight_ml;
                    this._weightData.value_ml_milk = weight_ml_milk;
                    this._weightData.value_fl_oz = weight_floz;
                    this._weightData.value_fl_oz_uk = weight_floz_uk;
                    this._weightData.value_fl_oz_milk = weight_milk_floz;
                    this._weightData.value_fl_oz_milk_uk = weight_milk_floz_uk;
                    this._weightData.time = System.currentTimeMillis() / 1000;
                    // A clone is posted so that receivers do not see later in-place updates to
                    // _weightData.
                    if (bNeedPostData) {
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._weightData.clone());
                    }
                    // Unstable readings stop here after resetting lastWeightValue.
                    if (state != 1) {
                        lastWeightValue = 0;
                        return;
                    }
                } else if (packageType == 0xa9 || packageType == 0xac) {
                    int count = (Integer) data.get("count");
                    List histroys = (List) data.get("weights");
                    List<ICKitchenScaleData> datas2 = new ArrayList<>();
                    for (Object item : histroys) {

                        Map<String, Object> map = (Map<String, Object>) item;

                        int weight_mg = (int) map.get("weight_mg");
                        double weight_g = (double) map.get("weight_g");
                        double weight_ml = (double) map.get("weight_ml");
                        double weight_oz = (double) map.get("weight_oz");
                        int weight_lb = (int) map.get("weight_lboz_lb");
                        double weight_lbOz = (double) map.get("weight_lboz_oz");
                        double weight_ml_milk = (double) map.get("weight_ml_milk");
                        double weight_floz = (double) map.get("weight_floz_us");
                        double weight_floz_uk = (double) map.get("weight_floz_uk");
                        double weight_milk_floz = (double) map.get("weight_floz_milk_us");
                        double weight_milk_floz_uk = (double) map.get("weight_floz_milk_uk");

                        int precision_g = (int) map.get("precision_g");
                        int precision_ml = (int) map.get("precision_ml");
                        int precision_lboz = (int) map.get("precision_lboz");
                        int precision_oz = (int) map.get("precision_oz");
                        int precision_ml_milk = (int) map.get("precision_ml_milk");
                        int precision_floz = (int) map.get("precision_floz_us");
                        int precision_floz_uk = (int) map.get("precision_floz_uk");
                        int precision_milk_floz = (int) map.get("precision_floz_milk_us");
                        int precision_milk_floz_uk = (int) map.get("precision_floz_milk_uk");

                        int unit = (int) map.get("unit");
                        int time = (int) map.get("time");

                        ICKitchenScaleData weightData = new ICKitchenScaleData();

                        HashMap<String, Integer> funInfo = (HashMap) deviceInfoDict.get("funInfo");
                        int unitType = funInfo.get("unitType");

                        if (_deviceType >= 0x41) {
                            int foodId = (int) map.get("foodId");
                            int userId = (int) map.get("userId");
                            weightData.userId = userId;
                            weightData.foodId = foodId;
                        }

                        weightData.isStabilized = true;
                        weightData.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                        weightData.unitType = unitType;
                        weightData.isTare = true;
                        weightData.isNegative = false;
                        weightData.precision = precision_lboz;
                        weightData.precision_g = precision_g;
                        weightData.precision_ml = precision_ml;
                        weightData.precision_lboz = precision_lboz;
                        weightData.precision_oz = precision_oz;
                        weightData.precision_ml_milk = precision_ml_milk;
                        weightData.precision_floz_us = precision_floz;
                        weightData.precision_floz_uk = precision_floz_uk;
                        weightData.precision_floz_milk_us = precision_milk_floz;
                        weightData.precision_floz_milk_uk = precision_milk_floz_uk;
                        switch (unit) {
                            case 0:
                                weightData.precision = precision_g;
                                break;
                            case 1:
                                weightData.precision = precision_ml;
                                break;
                            case 2:
                                weightData.precision = precision_lboz;
                                break;
                            case 3:
                                weightData.precision = precision_oz;
                                break;
                            case 4:
                                weightData.precision = 0;
                                break;
                            case 5:
                                weightData.precision = precision_ml_milk;
                                break;
                            case 6:
                                weightData.precision = precision_floz;
                                break;
                            case 7:
                                weightData.precision = precision_milk_floz_uk;
                                break;
                        }
                        weightData.value_mg = weight_mg;
                        weightData.value_g = weight_g;
                        weightData.value_oz = weight_oz;
                        weightData.value_lb = weight_lb;
                        weightData.value_lb_oz = weight_lbOz;
                        weightData.value_ml = weight_ml;
                        weightData.value_ml_milk = weight_ml_milk;
                        weightData.value_fl_oz = weight_floz;
                        weightData.value_fl_oz_uk = weight_floz_uk;
                        weightData.value_fl_oz_milk = weight_milk_floz;
                        weightData.value_fl_oz_milk_uk = weight_milk_floz_uk;
                        weightData.time = time;
                        datas2.add(weightData);
                    }
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, datas2);
                    setAppReply(packageType, 0);
                    return;
                } else if (packageType == 0xa8) {
                    this.setAppReply(0xa8, 0);
                    return;
                } else if (packageType == 0xab) {
                    // Wi-Fi and upgrade replies, keyed by data_type. Types 1, 5 and 6 are posted
                    // as data type 10. Types 2–4 answer the setting stored under the matching
                    // EVENT_ key, with state 0 meaning success and anything else failure. Type 7
                    // drives upgrade progress.
                    Integer dataType = (Integer) data.get("data_type");
                    if (dataType == 1) {
                        int state = (Integer) data.get("state");
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("data_type", dataType);
                        postData.put("state", state);
                        postData.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                    } else if (dataType == 2) {

                        int state = (int) data.get("state");
                        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (state != 0) {
                            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        // Feedback is posted only if a server URL command stored its id. Otherwise
                        // the reply is dropped.
                        if (_settings.containsKey(EVENT_CFGSERVERURL)) {
                            Integer eventId = _settings.get(EVENT_CFGSERVERURL);
                            this.postFeedBackSettingEvent(eventId, code);
                        }

                    } else if (dataType == 3) {

                        int state = (int) data.get("state");
                        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (state != 0) {
                            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (_settings.containsKey(EVENT_START_WIFI)) {
                            Integer eventId = _settings.get(EVENT_START_WIFI);
                            this.postFeedBackSettingEvent(eventId, code);
                        }
                    } else if (dataType == 4) {

                        int state = (int) data.get("state");
                        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (state != 0) {
                            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (_settings.containsKey(EVENT_STOP_WIFI)) {
                            Integer eventId = _settings.get(EVENT_STOP_WIFI);
                            this.postFeedBackSettingEvent(eventId, code);
                        }
                    } else if (dataType == 5) {
                        String ssid = (String) data.get("ssid");
                        int rssi = (int) data.get("rssi");
                        int method = (int) data.get("method");
                        ICWifiInfoData weifiInfo = new ICWifiInfoData();
                        weifiInfo.setSsid(ssid);
                        weifiInfo.setRssi(rssi);
                        weifiInfo.setMethod(method);
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("data_type", dataType);

                        postData.put("wifi_info", weifiInfo);
                        postData.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                    } else if (dataType == 6) {
                        int status = (int) data.get("state");
                        String ssid = (String) data.get("ssid");
                        int rssi = (int) data.get("rssi");
                        String ip = (String) data.get("ip");

                        ICWifiInfoData weifiInfo = new ICWifiInfoData();
                        weifiInfo.setStatus(status);
                        weifiInfo.setSsid(ssid);
                        weifiInfo.setRssi(rssi);
                        weifiInfo.setIp(ip);
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("data_type", dataType);

                        postData.put("wifi_info", weifiInfo);
                        postData.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                    } else if (dataType == 7) {
                        int state = (int) data.get("state");
                        if (state == 0) {
                            this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                        } else if (state == 1) {
                            this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                        } else if (state == 2) {
                            this._percent = (int) data.get("percent");
                            this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFileDownloading);
                        } else if (state == 3) {
                            this._percent = (int) data.get("percent");
                            this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                        }

                    }
                } else if (packageType == 0xaf) {
                    int count = (Integer) data.get("count");
                    List foods = (List) data.get("foods");
                    if (count == 0) {
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("type", packageType);
                        postData.put("foods", new ArrayList<>());

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                    } else {
                        List<ICFoodInfo> http_foods = new ArrayList<>();
                        for (Object item : foods) {
                            Map<String, Object> body = (Map<String, Object>) item;
                            ICFoodInfo info = new ICFoodInfo();
                            info.foodId = (int) body.get("foodId");
                            info.foodIndex = (int) body.get("foodIndex");
                            http_foods.add(info);
                        }
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("type", packageType);
                        postData.put("foods", http_foods);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, postData);
                    }
                } else if (packageType == 0xae) {
                    Integer status = (int) data.get("status");
                    Integer fileType = (int) data.get("fileType");
                    Map<String, Object> receiveData = (Map<String, Object>) data.get("data");
                    ICKitchenScaleGeneralWorkerFileInfo fileInfo = this.getCurrentFileInfo();
                    // A reply with no transfer in flight is only logged. This happens when the
                    // transfer has already been ended or cancelled.
                    if (fileInfo == null) {
                        ICLoggerHandler.logWarn(this.self.device.macAddr, "Repeat upload");
                        return;
                    }
                    // A confirmed cancel clears the transfer and answers the cancel request's
                    // setting id. The original send request's callback is not posted here.
                    if (fileType == 0xff) {
                        String key = "EVE_ID:" + _cancelSendingEventId;
                        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        ICLoggerHandler.logError(this.self.device.macAddr, "cancel file send success");
                        this._sendingFile = null;
                        this._cancelSendingEventId = 0;
                        if (_settings.containsKey(key)) {
                            Integer eventId = _settings.get(key);
                            this.postFeedBackSettingEvent(eventId, code);
                        }
                        return;
                    }
                    if (status == 0) {
                        int totalFrame = (int) receiveData.get("totalFrame");
                        int maxFrameLength = (int) receiveData.get("maxFrameLength");
                        // A maximum frame length of 1 or less leaves no room for file bytes, so
                        // the transfer is abandoned and its send request fails.
                        if (maxFrameLength <= 1) {
                            ICLoggerHandler.logWarn(this.self.device.macAddr, "invalid max frame length:" + maxFrameLength);
                            String key = String.format("EVE_ID:%d", fileInfo.eventId);
                            this._sendingFile = null;
                            this._cancelSendingEventId = 0;
                            if (_settings.containsKey(key)) {
                                Integer eventId = _settings.get(key);
                                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            }
                            return;
                        }
                        fileInfo.maxFrameLength = maxFrameLength;
                        fileInfo.packageFrameCount = totalFrame;
                        byte[] rawData = fileInfo.fileData;
                        int rawDataCount = rawData.length;
                        List<byte[]> fileDatas = new ArrayList<>();
                        int index = 0;
                        // Cuts the file into frames of maxFrameLength - 1 bytes, with a shorter
                        // last frame. For example, 10 bytes with a maximum length of 5 give frames
                        // of 4, 4 and 2 bytes.
                        while (index < rawDataCount) {
                            int frameDataLength = fileInfo.maxFrameLength - 1;
                            if ((index + maxFrameLength) > rawDataCount) {
                                frameDataLength = rawDataCount - index;
                            }
                            byte[] fileDataItem = new byte[frameDataLength];
                            System.arraycopy(rawData, index, fileDataItem, 0, frameDataLength);
                            index += frameDataLength;
                            fileDatas.add(fileDataItem);
                        }
                        fileInfo.frameDatas = fileDatas;
                        this.handleSendFile();
                    } else if (status == 1) {
                        int sendStatus = (int) receiveData.get("sendStatus");
                        int percent = (int) receiveData.get("percent");
                        // A non-zero sendStatus rewinds the cursor by the batch just sent, so the
                        // next batch resends it. For example, after frames 4–7 the cursor moves
                        // from 8 back to 4.
                        if (sendStatus != 0) {
                            fileInfo.curSendIndex -= fileInfo.curSendFrameCount;
                        }
                        this.handleSendFile();
                    } else if (status == 2) {


                    } else if (status == 4) {
                        int sendStatus = (int) receiveData.get("sendStatus");
                        String key = String.format("EVE_ID:%d", fileInfo.eventId);
                        ICLoggerHandler.logInfo(this.self.device.macAddr, "Send Result " + key + "    " + sendStatus);
                        ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        this._sendingFile = null;
                        this._cancelSendingEventId = 0;
                        if (sendStatus != 0) {
                            code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (_settings.containsKey(key)) {
                            Integer eventId = _settings.get(key);
                            this.postFeedBackSettingEvent(eventId, code);
                        }
                        this.writeNext();
                    }
                }
            } else if (_deviceType >= 0x41) {
                int num = _sendUserCount;
                if (num < 3) {
                    _sendUserCount += 1;
                    this.setUserInfo();
                }
            } else if (_isAlreadySendUser) {
                int num = _sendUserCount;
                if (num < 3) {
                    _sendUserCount += 1;
                    this.setUserInfo();
                }
            }


        } else if (result.status ==PacketStatus.ICBlePacketStatusImperfect) {
        } else if (result.status ==PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Receives read results and notifications. Device Information reads are stored and chained to
     * the next read until all are done; scale-service data is parsed into packets and handed to
     * handlePacketData. Any error drops the connection.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (error != null) {

            ICLoggerHandler.logInfo(this.device.macAddr, "upload data error," + error.getMessage());
            this.cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // Empty data or data starting with a zero byte is stored as an empty string. Otherwise
            // the text is converted and the label prefix the scale includes is removed.
            if (!characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.model = "";
                    } else {
                        this._deviceInfo.model = ICCommon.byteToString(data);
                        if (this._deviceInfo.model != null) {
                            this._deviceInfo.model = this._deviceInfo.model.replace("Model Number", "");
                        }
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.sn = "";
                    } else {
                        this._deviceInfo.sn = ICCommon.byteToString(data);
                    }

                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.firmwareVer = "";
                    } else {
                        this._deviceInfo.firmwareVer = ICCommon.byteToString(data);
                        if (this._deviceInfo.firmwareVer != null) {
                            this._deviceInfo.firmwareVer = this._deviceInfo.firmwareVer.replace("Serial Number", "");
                        }
                    }

                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.softwareVer = "";
                    } else {
                        this._deviceInfo.softwareVer = ICCommon.byteToString(data);
                        if (this._deviceInfo.softwareVer != null) {
                            this._deviceInfo.softwareVer = this._deviceInfo.softwareVer.replace("Software Revision", "");
                        }
                    }

                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.hardwareVer = "";
                    } else {
                        this._deviceInfo.hardwareVer = ICCommon.byteToString(data);
                        if (this._deviceInfo.hardwareVer != null) {
                            this._deviceInfo.hardwareVer = this._deviceInfo.hardwareVer.replace("Hardware Revision", "");
                        }
                    }


                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        this._deviceInfo.manufactureName = "";
                    } else {
                        this._deviceInfo.manufactureName = ICCommon.byteToString(data);
                        if (this._deviceInfo.manufactureName != null) {
                            this._deviceInfo.manufactureName = this._deviceInfo.manufactureName.replace("Manufacturer Name", "");
                        }
                    }

                }
            }

            // After the last read, setup continues as in onDiscoverServices: an MTU request for
            // sub-type 2 and above, otherwise discovery of the scale service.
            if (this._deviceInfoUUIDsReadIndex == this._deviceInfoUUIDs.size()) {
                if (this.scanInfo.deviceSubType >= 2) {
                    _isRequestMtu = true;
                    requestMtu(512);
                } else {
                    this.discoverCharacteristics(SERVICE_UUID);
                }
            } else {
                this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(this._deviceInfoUUIDsReadIndex));
                this._deviceInfoUUIDsReadIndex++;
            }
        } else {
            if (service.equalsIgnoreCase(SERVICE_UUID)) {

                PacketResult packetResult = this._protocolHandler.parsePacket(data);
                this.handlePacketData(packetResult, characteristic.characteristic);
            }
        }

    }

    /**
     * Posts an upgrade event as data type 5 with the status and the last known percent. A success
     * status first sets the percent to 100.
     */
    public void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            _percent = 100;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("type", 5);
        map.put("status", status);
        map.put("percent", _percent);
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
    }

    private ICKitchenScaleGeneralWorkerFileInfo getCurrentFileInfo() {
        return this._sendingFile;
    }


    /**
     * Queues a 0xd2 setting command with the current device type, a setting code and a parameter.
     * The parameter may be an integer, null-like zero or an opaque object passed on from the
     * caller.
     */
    private void setSetting(Integer type, Object param) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("type", type);
        map.put("param", param);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd2);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd1 acknowledgement naming the package type being answered and a status, where 0
     * is used for success throughout.
     */
    private void setAppReply(Integer pk, int state) {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "set app reply=%d, status=%d", pk, state);
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("type", pk);
        map.put("status", state);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd1);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd4 history request. The records come back as 0xa9 or 0xac packets.
     */
    public void readHistory() {
        ICLoggerHandler.logInfo(device.macAddr, "read history");
        HashMap map = new HashMap<>();
        map.put("device_type", this._deviceType);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd4);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd8 delete of stored foods, each identified by its id and index.
     */
    public void deleteCommonNutritionFacts(List<ICFoodInfo> food) {
        List<Map<String, Object>> foodDics = new ArrayList<>();
        for (ICFoodInfo info : food) {
            HashMap<String, Object> dic = new HashMap<>();
            dic.put("foodId", info.foodId);
            dic.put("foodIndex", info.foodIndex);
            foodDics.add(dic);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("foods", foodDics);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd8);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd5 packet of nutrition values for one food id, one map of type and value per
     * fact.
     */
    public void setNutritionFacts(int foodId, List<ICNutritionFact> facts) {
        List<Map<String, Object>> factDics = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            HashMap<String, Object> dic = new HashMap<>();
            dic.put("type", fact.type);
            dic.put("foodValue", fact.value);
            factDics.add(dic);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("foodId", foodId);
        map.put("foods", factDics);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd5);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd6 food definition with weight and facts. The name and icon are blanked unless
     * capabilities 9 and 0xd are present, and magnification becomes 1 only with capability 8.
     */
    public void setNutritionFactsInUnit(int foodId, String foodName, String foodIcon, int weight, List<ICNutritionFact> facts) {
        List<Map<String, Object>> factDics = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            HashMap<String, Object> dic = new HashMap<>();
            dic.put("type", fact.type);
            dic.put("foodValue", fact.value);
            factDics.add(dic);
        }
        int magnification = 0;
        if (_deviceInfo.supportFuns.contains(8)) {
            magnification = 1;
        }
        if (!_deviceInfo.supportFuns.contains(9)) {
            foodName = "";
        }
        if (!_deviceInfo.supportFuns.contains(0xd)) {
            foodIcon = "";
        }

        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("foodId", foodId);
        map.put("name", foodName);
        map.put("icon", foodIcon);
        map.put("magnification", magnification);
        map.put("weight", weight);
        map.put("foods", factDics);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd6);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd7 common-food entry at a given index. It uses the same name and icon blanking as
     * setNutritionFactsInUnit, but magnification is always 0.
     */
    public void setCommonNutritionFact(int foodIndex, int foodId, String foodName, String foodIcon, int weight, List<ICNutritionFact> facts) {
        List<Map<String, Object>> factDics = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            HashMap<String, Object> dic = new HashMap<>();
            dic.put("type", fact.type);
            dic.put("foodValue", fact.value);
            factDics.add(dic);
        }
        if (!this._deviceInfo.supportFuns.contains(9)) {
            foodName = "";
        }
        if (!this._deviceInfo.supportFuns.contains(0xd)) {
            foodIcon = "";
        }
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("foodIndex", foodIndex);
        map.put("foodId", foodId);
        map.put("name", foodName);
        map.put("icon", foodIcon);
        map.put("magnification", 0);
        map.put("weight", weight);
        map.put("foods", factDics);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd7);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xdc reorder of common foods, listed as id/index pairs in the desired order.
     */
    public void setCommonNutritionFactsOrder(List<ICFoodInfo> food) {
        List<Map<String, Object>> factDics = new ArrayList<>();
        for (ICFoodInfo info : food) {
            Map<String, Object> dic = new HashMap<>();
            dic.put("foodId", info.foodId);
            dic.put("foodIndex", info.foodIndex);
            factDics.add(dic);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("foods", factDics);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xdc);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }


    /**
     * Queues 0xda RNI history for one user: one map per day with month, day and that day's RNI
     * facts.
     */
    public void setRNIHistory(long userId, List<ICRNIHistoryData> days) {
        List<Map<String, Object>> dayDicts = new ArrayList<>();
        for (ICRNIHistoryData history : days) {
            List<Map<String, Object>> rniDicts = new ArrayList<>();
            for (ICRNIData rni : history.getRnis()) {
                Map<String, Object> dic2 = new HashMap<>();
                dic2.put("type", rni.getType());
                dic2.put("cur_rni", rni.getCurrent());
                dic2.put("max_rni", rni.getMax());
                dic2.put("progress", rni.getProgress());
                rniDicts.add(dic2);
            }
            Map<String, Object> dayDict = new HashMap<>();
            dayDict.put("month", history.getMonth());
            dayDict.put("day", history.getDay());
            dayDict.put("facts", rniDicts);
            dayDicts.add(dayDict);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("userId", userId);
        map.put("days", dayDicts);
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xda);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }


    /**
     * Queues a 0xb9 Wi-Fi command. The mode is sent as its enum ordinal, so reordering
     * ICConfigWifiMode would change what the scale receives.
     */
    private void configWifi(String ssid, String pwd, int method, ICConstant.ICConfigWifiMode mode) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("ssid", ssid);
        map.put("password", pwd);
        map.put("method", method);
        map.put("mode", mode.ordinal());
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xb9);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }

    }

    /**
     * Wraps packets with event id 0, so completion is not tied to any setting callback.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject dataObject = new ICBleWriteDataObject();
        dataObject.eventId = 0;
        dataObject.datas = datas;
        this.addWriteDatas(dataObject);
    }

    /**
     * With-response mode starts writing only when the queue was empty and idle; otherwise the
     * entry waits for writeNext. Without-response mode writes every packet at once and never keeps
     * the entry. Empty or null input is logged and ignored.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject writeObj) {
        if (writeObj == null || writeObj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int count = this._writeDatas.size();
        this._writeDatas.add(writeObj);
        if (_isWriteWithResp && !this._isWriting && count == 0) {
            this._writeIndex = 0;
            List<byte[]> datas = this._writeDatas.get(0).datas;
            this._isWriting = true;
            this.writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!_isWriteWithResp) {
            this._writeDatas.remove(writeObj);
            for (byte[] item : writeObj.datas) {
                this.writeData(item,
                        SERVICE_UUID,
                        CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }

        }

    }

    /**
     * Write results from the file characteristic release the next frame of the current batch. All
     * other write results advance the command queue.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (characteristic != null && CHARACTERISTICS_WRITE_FILE_UUID.equalsIgnoreCase(characteristic.characteristic)) {
            this.writeNextFrameData();
        } else {
            writeNext();
        }
    }

    /**
     * Advances the command queue by one packet, dropping the head entry once all its packets are
     * written. When the queue runs empty, any pending file header is queued through checkFile, so
     * file transfers start only after queued commands.
     */
    private void writeNext() {
        if (this._writeDatas.isEmpty()) {
            this._writeIndex = 0;
            this._isWriting = false;
            checkFile();
            return;
        }
        this._writeIndex = _writeIndex + 1;
        this._isWriting = false;

        List<byte[]> datas = this._writeDatas.get(0).datas;
        // For example, with a 3-packet head entry, index 3 means it is done. The head is removed
        // and the next entry starts at index 0.
        if (this._writeIndex >= (datas.size())) {
            this._writeIndex = 0;
            this._writeDatas.remove(0);
            if (this._writeDatas.size() != 0) {
                datas = this._writeDatas.get(0).datas;
            } else {
                datas = null;
                checkFile();
            }

        }
        if (datas != null) {
            this._isWriting = true;
            this.writeData(datas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Registers a new transfer, replacing any held reference, and computes its checksum. The
     * header is queued now if no command write is outstanding; otherwise writeNext queues it once
     * the queue drains.
     */
    public void addFile(byte[] fileData, int fileType, int eventId, int foodId, int foodIndex) {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = new ICKitchenScaleGeneralWorkerFileInfo();
        fileInfo.fileData = fileData;
        fileInfo.curSendIndex = 0;
        fileInfo.eventId = eventId;
        fileInfo.type = fileType;
        fileInfo.foodId = foodId;
        fileInfo.foodIndex = foodIndex;
        fileInfo.cs = calcCheckSum(fileData);
        this._sendingFile = fileInfo;
        if (this._isWriting) {
            return;
        }
        checkFile();
    }


    private void checkFile() {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = this.getCurrentFileInfo();
        if (fileInfo == null) {
            return;
        }
        // isStart makes sure the header is queued once per transfer, although checkFile runs every
        // time the queue drains.
        if (!fileInfo.isStart) {
            this.sendFileInfo(fileInfo.type, fileInfo.foodIndex, fileInfo.foodId, fileInfo.fileData.length, fileInfo.cs);
            fileInfo.isStart = true;
        }
    }

    /**
     * Queues a 0xd9 file header with type, food index and id, size and checksum. Type 0xff with
     * zero fields is the cancel request.
     */
    private void sendFileInfo(int fileType, int index, int foodId, int length, int cs) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", this._deviceType);
        map.put("fileType", fileType);
        map.put("foodIndex", index);
        map.put("fileSize", length);
        map.put("foodId", foodId);
        map.put("cs", cs);

        ICLoggerHandler.logError(this.self.device.macAddr, "file info:" + ICCommon.convertDictToString(map));
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xd9);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }

    }

    /**
     * Takes the next batch of up to packageFrameCount frames and moves the cursor past it before
     * sending. For example, with 10 frames, a batch size of 4 and the cursor at 8, only frames 8
     * and 9 are sent and the cursor becomes 10.
     */
    private void handleSendFile() {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = getCurrentFileInfo();
        int curIndex = fileInfo.curSendIndex;
        int endIndex = curIndex + fileInfo.packageFrameCount;
        if (endIndex > fileInfo.frameDatas.size()) {
            endIndex = fileInfo.frameDatas.size();
        }
        this._curSendingFrameDatas.clear();
        for (int i = curIndex; i < endIndex; i++) {
            byte[] value = fileInfo.frameDatas.get(i);
            this._curSendingFrameDatas.add(value);
        }
        fileInfo.curSendFrameCount = endIndex - curIndex;
        fileInfo.curSendIndex += fileInfo.curSendFrameCount;
        _curSendingFrameIndex = 0;
        writeNextFrameData();
    }

    /**
     * Sends the front frame of the batch and removes it, so each file write result sends the next
     * frame. An empty batch does nothing and waits for the scale's next 0xae reply.
     */
    private void writeNextFrameData() {
        if (_curSendingFrameDatas == null || _curSendingFrameDatas.size() == 0) {
            return;
        }
        byte[] data = _curSendingFrameDatas.get(0);
        _curSendingFrameDatas.remove(0);
        HashMap<String, Object> map = new HashMap<>();
        // The frame bytes go to the encoder as a hex string without spaces under command 0xffa0.
        // Only the first encoded packet is written.
        map.put("data", ICCommon.byte2hex(data).replace(" ", ""));
        map.put("frame_index", _curSendingFrameIndex);
        _curSendingFrameIndex++;
        List<byte[]> datas = this._protocolHandler.encodeData(map, 0xffa0);
        byte[] sendData = datas.get(0);
        this.writeFrameData(sendData);
    }

    /**
     * Frames are written without response on the file characteristic and without per-packet
     * logging.
     */
    public void writeFrameData(byte[] data) {
        this.writeDataNoLog(data, SERVICE_UUID, CHARACTERISTICS_WRITE_FILE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    public void writeFrameDatas(List<byte[]> data) {
        for (byte[] item : data) {
            this.writeDataNoLog(item, SERVICE_UUID, CHARACTERISTICS_WRITE_FILE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Adds the bytes as unsigned values and keeps the low 16 bits. For example, 0xFF and 0x02 give
     * 257, and 300 bytes of 0xFF give 76500, which masks to 10964.
     */
    private int calcCheckSum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += (data[i] & 0xFF);
        }
        sum = 0xFFFF & sum;
        return sum;


    }


    /**
     * Returns 0 for null or empty names. Otherwise it returns the Modbus CRC of the name's bytes
     * in the platform default charset.
     */
    private int calcNickNameCheckSum(String nickName) {
        if (nickName == null || nickName.length() == 0) return 0;
        byte[] nikeBytes = nickName.getBytes();
        return ICCrc.crc_modbus(nikeBytes);

    }

    /**
     * Stops the start timer so its callback cannot push user info after teardown.
     */
    @Override
    public void dealloc() {
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();
    }

    /**
     * Pushes the updated user to the scale right after the base class records it.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo old, ICUserInfo newInfo) {
        super.onUpdateUserInfo(old, newInfo);
        this.setUserInfo();
    }

    /**
     * Applies the negotiated MTU to the encoder and then discovers the scale service. An MTU
     * failure drops the connection.
     */
    @Override
    public void onMtuChanged(Integer mtu, Exception error) {
        if (error != null) {
            this.cancelConnect();
        } else {
            if (_isRequestMtu) {
                _protocolHandler.mtu = mtu;
                this.discoverCharacteristics(SERVICE_UUID);
            }

        }
    }

    /**
     * Reset to 0 on each unstable live reading.
     */
    int lastWeightValue = 0;
}
