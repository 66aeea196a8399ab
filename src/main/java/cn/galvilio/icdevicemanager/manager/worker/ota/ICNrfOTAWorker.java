/*
 * Runs a firmware upgrade over BLE against a device's DFU service. initWorker unpacks a zip
 * package, reads manifest.json for the image and init files, has ICBleProtocol load them, then
 * connects. The connection callbacks chain service discovery, an optional MTU request, a two-byte
 * DFU version read and enabling notifications; after that, handleFlow drives a state machine held
 * in _cur_op and _cur_sub_op. Outgoing packets pass one at a time through the _writedatas queue,
 * and onWriteResult and device notifications (decoded in handlePacketData) advance the steps. A
 * watchdog timer drops the link when notifications stop, and onConnectState then chooses between
 * reconnecting and finishing.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent.ICGPublishEventType;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the whole upgrade state in instance fields that the BLE callbacks read and change.
 * initWorker resets most of them and must run before connecting, because it sets _cur_op to
 * startDfu and loads _file_size.
 */
public class ICNrfOTAWorker  extends ICBaseOTAWorker
{

    /**
     * Op codes, response statuses and notification codes. _cur_op takes the op code values, and
     * handlePacketData compares the decoded opCode, requestOpCode and status against them.
     */
    private static final int initDfuParameters = 2;
    private static final int startDfu = 1;
    private static final int validateFirmware = 4;
    private static final int activateAndReset = 5;
    private static final int reset = 6;
    private static final int receiveFirmwareImage = 3;
    private static final int responseCode = 0x10;
    private static final int operationFailed = 6;
    private static final int invalidState = 2;
    private static final int dataSizeExceedsLimit = 4;
    private static final int crcError = 5;
    private static final int notSupported = 3;
    private static final int success = 1;
    private static final int packetReceiptNotificationRequest = 8;
    private static final int packetReceiptNotification = 0x11;
    private static final int reportReceivedImageSize = 7;

    /**
     * The write and notify characteristics share one UUID, so responses come back on the
     * characteristic that requests go to. Write-without-response packets go to 1532, and 1534 is
     * read once for the version.
     */
    private static final String SERVICE_UUID = "00001530-1212-EFDE-1523-785FEABCD123";
    private static final String CHARACTERISTICS_WRITE_UUID = "00001531-1212-EFDE-1523-785FEABCD123";
    private static final String CHARACTERISTICS_WRITE_NORESP_UUID = "00001532-1212-EFDE-1523-785FEABCD123";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "00001531-1212-EFDE-1523-785FEABCD123";
    private static final String CHARACTERISTICS_READ_UUID = "00001534-1212-EFDE-1523-785FEABCD123";


    /**
     * Set from when checkNext sends a packet until onWriteResult arrives; checkNext sends nothing
     * while it is true.
     */
    boolean _writing = false;
    /**
     * Holds either the periodic upload watchdog or, after activation, the 2 s timer that ends the
     * link; every cleanup path stops it and nulls it.
     */
    ICTimer _checkUploadTimer;
    /**
     * Set once the activate request is sent; onConnectState uses it to finish instead of
     * reconnecting.
     */
    boolean _is_ota_success;
    boolean _is_re_upgrade;
    /**
     * Chooses the image-transfer sub steps, how onWriteResult re-enters the flow, and the watchdog
     * limit.
     */
    boolean _isOldNrfType;
    /**
     * Set only by a success response to the image request; sendValidFirmware needs it together
     * with _isSentOver.
     */
    boolean _isReceiveUploadingSuccess;
    boolean _isSentOver;
    /**
     * 0 until a zip package loads, then 1; every encode and decode call receives it as "type".
     */
    int _otaType;
    private ICBleProtocol _protocolHandler;
    /**
     * FIFO of pending write batches; only the head batch is sent from, one packet per checkNext
     * call.
     */
    ArrayList<ICWriteDataObject> _writedatas;
    int _cur_op;
    int _file_size;
    String _bin_path;
    String _dat_path;
    String _zip_exact_path;
    int _cur_sub_op;
    /**
     * Bytes of image sent so far. The older flow adds packet lengths itself, while the newer flow
     * takes the device's receivedSize from each receipt notification.
     */
    int _already_sent_size;

    /**
     * Highest progress percent posted so far, so that progress events only rise.
     */
    int _percent;
    /**
     * Passed to the encoder as "prn" for the image steps; initWorker sets 10, or 12 when the MTU
     * service is advertised.
     */
    int _prn;

    Map<String, Object> _ota_file_info;
    boolean _isSupportMTU;
    /**
     * Reset in initWorker and only logged when validation starts.
     */
    int _readSize = 0;
    /**
     * Time of the last control notification, compared by the watchdog. initWorker does not reset
     * it, so if no notification has updated it by the time a check runs, the gap exceeds either
     * limit.
     */
    long _lastUploadTime = 0;

    /**
     * Only drops the link. When the disconnect arrives with bStop unset and _is_ota_success false,
     * onConnectState requests a reconnect.
     */
    private void reUpgrade() {
        cancelConnect();
    }

    @Override
    public void onDiscoverServices(List<String> characteristics, Exception error)
    {
        if (error != null) {
            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }

        // A device without the DFU service is reported as not supporting the upgrade, and the
        // worker is stopped instead of disconnected.
        boolean isfind = false;
        for (String s:characteristics) {
            if (s.equalsIgnoreCase(SERVICE_UUID)) {
                isfind = true;
            }
        }

        if (!isfind) {
            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
            stop();
            return;
        }
        // 延迟
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        discoverCharacteristics(SERVICE_UUID);
    }
    @Override
    public void onMtuChanged(Integer mtu, Exception error) {
        // Without MTU support this callback only handles errors, because onDiscoverCharacteristics
        // then starts the version read itself.
        super.onMtuChanged(mtu, error);
        if (error != null) {
            ICLoggerHandler.logWarn(device.macAddr, "request mtu error: %s", error);
            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }
        if (_isSupportMTU) {
            // mtu 交换
            _protocolHandler.mtu = mtu;
            ICLoggerHandler.logInfo(device.macAddr, "Reading DFU Version number...");

            // 读取dfu版本
            readData(SERVICE_UUID, CHARACTERISTICS_READ_UUID);
            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error)
    {
        if (error != null) {
            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }

        // With MTU support, a 512-byte request is sent and onMtuChanged continues. Otherwise the
        // version is read at once. Both paths post Connected.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            if (_isSupportMTU) {
                requestMtu(512);
            } else {

                ICLoggerHandler.logInfo(device.macAddr, "Reading DFU Version number...");

                // 读取dfu版本
                readData(SERVICE_UUID, CHARACTERISTICS_READ_UUID);
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeConnected, null);
            }
        }
    }


    @Override
    public void onUploadData(byte[] datas, String serviceUUID, ICBleCharacteristicModel characteristic, Exception error)
    {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // The version reply must be exactly two bytes with a first byte of 0. Only then is the
            // notify characteristic enabled, and that in turn starts the flow.
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_READ_UUID)) {
                if (error != null) {
                    ICLoggerHandler.logInfo(device.macAddr, "Reading DFU Version number Error: %s", error);
                    cancelConnect();
                } else {
                    // parse
                    if (datas.length != 2) {
                        ICLoggerHandler.logWarn(device.macAddr, "Reading DFU Version number Exceprtion Data: %s", ICCommon.byte2hex(datas));
                        cancelConnect();
                        return;
                    }
                    byte b = datas[0];
                    if (b == 0) {
                        byte value = datas[1];
                        ICLoggerHandler.logInfo(device.macAddr, "DFU Version number=%d", value);
                        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                    } else {
                        ICLoggerHandler.logWarn(device.macAddr, "Reading DFU Version number First Byte=%d", b);
                        cancelConnect();
                    }
                }
            } else {
                // Any other characteristic of the service carries control notifications, and each
                // one resets the watchdog's clock.
                _lastUploadTime = System.currentTimeMillis();
                handlePacketData(datas, characteristic.characteristic);
            }
        }
    }

    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        // Clears the in-flight flag, then re-enters handleFlow only while the current step still
        // has writes to chain: startDfu until sub step 2, initDfuParameters until 3, and the image
        // step until 4 on the newer type or on every result on the older type. Example: startDfu
        // sub step 0 sends its request and sets sub step 1; that write's result sends the second
        // packet and sets sub step 2, so the next result does nothing and progress waits for
        // handlePacketData. Validation and activation never re-enter from here.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            _writing = false;
            if (_cur_op == 1 && _cur_sub_op != 2) {
                handleFlow();
            }
            if (_cur_op == 2 && _cur_sub_op != 3) {
                handleFlow();
            }
            if (!_isOldNrfType) {
                if (_cur_op == 3 && _cur_sub_op != 4) {
                    handleFlow();
                    return;
                }
            } else {
                if (_cur_op == 3) {
                    handleFlow();
                    return;
                }
            }
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception error)
    {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The one-second pause happens before the error check, so a failed notify setup also
            // waits before disconnecting.
            if (error != null) {
                ICLoggerHandler.logInfo(device.macAddr, "set notify error: %s", error);
                cancelConnect();
                return;
            }
            //start handle flow
            _checkUploadTimer = ICTimer.create(10000, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    long cur = System.currentTimeMillis();
                    int revalue = 1000 * 60;
                    if (!_isOldNrfType) {
                        revalue = 1000 * 6;
                    }
                    if (cur - _lastUploadTime > revalue) {
                        ICLoggerHandler.logWarn(device.macAddr, "upload timeout, re-upgrade");
                        if (_checkUploadTimer != null) {
                            _checkUploadTimer.stop();
                            _checkUploadTimer = null;
                        }
                        reUpgrade();
                    }
                }
            });
            _checkUploadTimer.start();
            // Starts or resumes the state machine from the current _cur_op and _cur_sub_op.
            handleFlow();
        }
    }

    @Override
    public void onConnectState(ICDeviceConnectState state, Exception error)
    {
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoverServices();
        } else {
            // 停止检测
            if (_checkUploadTimer != null) {
                _checkUploadTimer.stop();
                _checkUploadTimer = null;
            }
            if (_zip_exact_path != null) {
                ICCommon.delete(_zip_exact_path);
                _zip_exact_path = null;
            }
            // A stopped worker finishes; a completed upgrade finishes and asks for cached data of
            // this identifier to be cleared; any other drop requests a reconnect.
            if (bStop) {
                postWorkerOver();
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeDisConnected, null);

                if (_is_ota_success) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("identifier", identifier);
                    postGlobalEvent(ICGPublishEventType.ICGPublishEventTypeClearCache, data);
                }
            } else {
                if (_is_ota_success) {
                    postWorkerOver();
                    postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeDisConnected, null);

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("identifier", identifier);
                    postGlobalEvent(ICGPublishEventType.ICGPublishEventTypeClearCache, data);
                } else {
                    postReConnect();
                }
            }
        }
    }

    @Override
    public void onSettingCmdEvent(Integer sn, ICSettingPublishCode code, Object data)
    {
        // Setting commands are never handled by this worker; each one is answered as not supported
        // under its sequence number.
        self.postFeedBackSettingEvent(sn, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }
    @Override
    public void onUpdateUserInfo(ICUserInfo lastUser, ICUserInfo selectedUser)
    {
        super.onUpdateUserInfo(lastUser, selectedUser);
    }
    @Override
    public void stop()
    {
        if (_zip_exact_path != null) {
            ICCommon.delete(_zip_exact_path);
            _zip_exact_path = null;
        }
        // 停止检测
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        // With broadcast communication, the worker marks bStop, stops scanning and finishes
        // without touching notifications. Otherwise notifications are turned off, with a 100 ms
        // pause before the base stop.
        if (self.scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }
        setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.stop();
    }
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // A Bluetooth state change ends the worker after the same cleanup as a disconnect, without
        // posting an upgrade status.
        if (_zip_exact_path != null) {
            ICCommon.delete(_zip_exact_path);
            _zip_exact_path = null;
        }
        // 停止检测
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        postWorkerOver();
    }
    @Override
    public void initWorker()
    {
        _isReceiveUploadingSuccess = false;
        _isSentOver = false;
        // Scan type Skip selects the older flow, which counts sent bytes locally and allows a 60 s
        // gap between notifications instead of 6 s.
        if (self.scanInfo.type == ICDeviceType.ICDeviceTypeSkip) {
            _isOldNrfType = true;
        } else {
            _isOldNrfType = false;
        }
        _readSize = 0;
        _is_re_upgrade = false;
        _percent = 0;
        _file_size = 0;
        _cur_sub_op = 0;
        _already_sent_size = 0;
        _cur_op = startDfu;
        _prn = 10;

        _isSupportMTU = false;
        // The short-form 1531 UUID, checked in both letter cases, enables the MTU request and
        // raises prn from 10 to 12.
        if (scanInfo.services.contains("00001531-0000-1000-8000-00805f9b34fb") || scanInfo.services.contains("00001531-0000-1000-8000-00805F9B34FB")) {
            _isSupportMTU = true;
            _prn = 12;
        }
        _writedatas = new ArrayList<>();
        _protocolHandler = ICBleProtocol.create(24);
        _dat_path = "";
        _otaType = 0;

        //is zip file
        if (this.otaFilePath.endsWith(".zip")) {
            String[] arr = this.self.otaFilePath.split("/");
            String fileNamefull = arr[arr.length-1];
            arr = fileNamefull.split("\\.");
            String fileName = arr[0];
            // Each run extracts into a new timestamped folder under the app cache; stop,
            // disconnect and BLE state changes delete it.
            _zip_exact_path = ICConfigManager.shared().getContext().getCacheDir() + "/galvilio_otafiles/" + ICCommon.getTimestamp();
            ICCommon.mkdirs(_zip_exact_path);
            if (!ICCommon.unzip(this.otaFilePath, _zip_exact_path)) {
                ICLoggerHandler.logWarn(this.device.macAddr, "upgrade device failed, unzip file fail");
                // Failures are posted from a work-thread task rather than from inside initWorker,
                // and each one also ends the worker.
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
                return;
            }
            try {
                // Reads manifest.json in one call into a buffer sized from the file length, then
                // resolves manifest.application.bin_file and dat_file inside the extraction
                // folder. Any I/O or JSON error fails as an invalid file.
                File file = new File(_zip_exact_path + "/" + "manifest.json");
                byte[] data = new byte[(int)file.length()];
                FileInputStream inputStream = new FileInputStream(_zip_exact_path + "/" + "manifest.json");
                inputStream.read(data);
                String manifest = new String(data);

                JSONObject o = new JSONObject(manifest);
                JSONObject manifestObj = o.getJSONObject("manifest");
                JSONObject appObj = manifestObj.getJSONObject("application");
                _bin_path = _zip_exact_path + "/" + appObj.getString("bin_file");
                _dat_path = _zip_exact_path + "/" + appObj.getString("dat_file");
            } catch (Exception e) {
                e.printStackTrace();
                ICLoggerHandler.logWarn(this.device.macAddr, "read manifest file failed");
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
                return;
            }

            _otaType = 1;
            HashMap<String, Object> param = new HashMap<>();
            param.put("filepath", this._bin_path);
            param.put("datpath", this._dat_path);
            param.put("type", this._otaType);
            // Decode mode 1 with the file paths in param loads the package. The first result map
            // must carry code 0 and supplies file_size, the total that the progress and image
            // loops compare against.
            List<Map<String, Object>> codes = _protocolHandler.decodeData(new byte[1], 1, param);
            if (codes != null && codes.size() > 0) {
                _ota_file_info = codes.get(0);
                int code = (int)_ota_file_info.get("code");
                ICLoggerHandler.logInfo(this.device.macAddr, "load file: " + code);
                if (code != 0) {
                    ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                        @Override
                        public void onRun() {
                            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                            postWorkerOver();
                        }
                    });
                    return;
                }
                _file_size = (int)_ota_file_info.get("file_size");
                // Connecting happens only after the package loads with code 0 and _file_size is
                // known.
                connect();
            } else {
                ICLoggerHandler.logInfo(this.device.macAddr, "load file fail, " + this.otaFilePath);
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
            }
        } else {
            ICLoggerHandler.logWarn(this.device.macAddr, "upgrade device failed, file invalid");
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
        }
    }

    /**
     * Upgrading progress is the truncated percentage of _already_sent_size over _file_size, posted
     * only when it rises. Example: 2040 of 8160 bytes gives 25; a later 2100 also gives 25 and is
     * dropped. Success always posts 100, and any other status posts 0. Each post is an UploadData
     * event with type 5.
     */
    public void postUpgradePercent(ICUpgradeStatus status)
    {
        int progress = 0;
        if (status == ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            int p = (int)(_already_sent_size / (_file_size * 1.0) * 100);
            if (_percent >= p) {
                return;
            }
            _percent = p;
            progress = p;
        } else {
            if (status == ICUpgradeStatus.ICUpgradeStatusSuccess) {
                progress = 100;
            }
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", progress);

        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
    }

    @Override
    public void dealloc() {
        // Stops the watchdog or the final disconnect timer before base teardown, so neither fires
        // on a released worker.
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        super.dealloc();
    }

    /**
     * Decodes notifications in mode 2 into maps. An opCode of 0x10 is a response to one of the
     * four requests: success moves _cur_op to the next request at sub step 0, and any other status
     * drops the link through reUpgrade. Example: a response to startDfu with status 1 moves to
     * initDfuParameters. A success response to the image request sets both completion flags, so
     * validation starts even if the local send loop has not marked itself done.
     */
    private void handlePacketData(byte[] data, String characteristic)
    {
        List<Map<String, Object>> codes = _protocolHandler.decodeData(data, 2);
        ICLoggerHandler.logInfo(self.device.macAddr, "decode data: " + ICCommon.convertArrayToString(codes));
        for (Map<String, Object> m:codes) {
            int opCode = (int)m.get("opCode");
            if (opCode == 0x10) {
                int requestOpCode = (int)m.get("requestOpCode");
                int status = (int)m.get("status");
                if (requestOpCode == startDfu) {
                    if (status == success) {
                        _cur_op = initDfuParameters;
                        _cur_sub_op = 0;
                        handleFlow();
                    } else {
                        reUpgrade();
                    }
                } else if(requestOpCode == initDfuParameters) {
                    if (status == success) {
                        _cur_op = receiveFirmwareImage;
                        _cur_sub_op = 0;
                        handleFlow();
                    } else {
                        reUpgrade();
                    }
                } else if(requestOpCode == receiveFirmwareImage) {
                    if (status == success) {
                        _isReceiveUploadingSuccess = true;
                        _isSentOver = true;
                        sendValidFirmware();
                    } else {
                       reUpgrade();
                    }
                } else if(requestOpCode == validateFirmware) {
                    if (status == success) {
                        _cur_op = activateAndReset;
                        _cur_sub_op = 0;
                        // Clearing the flag keeps checkNext from holding back the activate request
                        // behind an outstanding write.
                        _writing = false;
                        handleFlow();
                    } else {
                        reUpgrade();
                    }
                }
            } else if(opCode == packetReceiptNotification) {
                // On the newer type, the device's own received count replaces the local one, and
                // sub step 2 then sends the next batch. The older type keeps its own count and
                // flow, which write results drive, so this only reports progress.
                if (_isOldNrfType) {
                    postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusUpgrading);
                    continue;
                }
                _already_sent_size = (int)m.get("receivedSize");
                _cur_sub_op = 2;
                _cur_op = receiveFirmwareImage;
                postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusUpgrading);
                handleFlow();
            }
        }
    }


    /**
     * Each call performs one sub step of the current _cur_op and sets _cur_sub_op to the next
     * value before writing, so a write result that re-enters sees the advanced step. Every request
     * is built by encodeData from the same paths and _otaType, plus a numeric mode.
     */
    private void handleFlow()
    {
        ICLoggerHandler.logInfo(device.macAddr, "cur_op=%d, sub_op=%d", _cur_op, _cur_sub_op);
        switch (_cur_op) {
            case startDfu:
                // startDfu sends mode 1 with response, then mode 2 without response on a 1 ms
                // delay. Sub step 2 then waits for the device's response.
                if (_cur_sub_op == 0) {
                    _cur_sub_op = 1;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list = _protocolHandler.encodeData(param, 1);
                    if (list != null && list.size() > 0) {
                        writeResp(list);
                    }
                } else if (_cur_sub_op == 1) {
                    _cur_sub_op = 2;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list= _protocolHandler.encodeData(param, 2);
                    if (list != null && list.size() > 0) {
                        writeNoResp(list, 1);
                    }
                }
                break;
            case initDfuParameters:
                // initDfuParameters sends mode 3 with response, then mode 4 without response, then
                // a combined packet.
                if (_cur_sub_op == 0) {
                    _cur_sub_op = 1;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list= _protocolHandler.encodeData(param, 3);
                    if (list != null && list.size() > 0) {
                        writeResp(list, 50);
                    }
                } else if (_cur_sub_op == 1) {
                    _cur_sub_op = 2;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list= _protocolHandler.encodeData(param, 4);
                    if (list != null && list.size() > 0) {
                        writeNoResp(list, 10);
                    }
                } else if (_cur_sub_op == 2) {
                    // The last write reuses the first mode-4 packet, overwriting its first two
                    // bytes with those of the first mode-5 packet, and sends it with response. Sub
                    // step 3 then waits for the device's response.
                    _cur_sub_op = 3;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list= _protocolHandler.encodeData(param, 4);
                    byte[] data = list.get(0);
                    list= _protocolHandler.encodeData(param, 5);
                    if (list != null && list.size() > 0) {
                        byte[] data1 = list.get(0);
                        data[0] = data1[0];
                        data[1] = data1[1];
                        List<byte[]> wd = new ArrayList<>();
                        wd.add(data);
                        writeResp(wd, 50);
                    }
                }
                break;
            case receiveFirmwareImage:
                // Older flow: sub step 0 sends the mode-7 request. Sub step 1 runs on each write
                // result, first draining queued packets, then encoding the next batch from
                // sent_size with delay 0 and adding each packet's length to _already_sent_size.
                // Example: a batch of 12 packets of 20 bytes each moves the count by 240.
                if (_isOldNrfType) {
                    if (_cur_sub_op == 0) {
                        _cur_sub_op = 1;
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("filepath", this._bin_path);
                        param.put("datpath", this._dat_path);
                        param.put("type", this._otaType);
                        List<byte[]> list= _protocolHandler.encodeData(param, 7);
                        if (list != null && list.size() > 0) {
                            writeResp(list);
                        }
                    } else if(_cur_sub_op == 1) {
                        if (_writedatas.size() != 0) {
                            checkNext();
                            break;
                        }
                        if (_already_sent_size < _file_size) {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("filepath", this._bin_path);
                            param.put("datpath", this._dat_path);
                            param.put("type", this._otaType);
                            param.put("sent_size", _already_sent_size);
                            param.put("prn", _prn);
                            if (_writedatas.size() == 0) {
                                List<byte[]> list = _protocolHandler.encodeData(param, packetReceiptNotificationRequest);
                                writeNoResp(list, 0);
                                for (byte[] data:list) {
                                    _already_sent_size += data.length;
                                }
                            }

                            _cur_sub_op = 1;
                            postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusUpgrading);
                        } else {
                            // Counting every byte only marks sending as over; validation still
                            // waits for the device's success response.
                            _isSentOver = true;
                            sendValidFirmware();
                        }
                    }
                } else {
                    // Newer flow: mode 6 with prn, then mode 7, both with response. Sub step 2
                    // queues a batch from the device-confirmed sent_size and moves to 3, where
                    // each write result sends the next queued packet until a receipt notification
                    // sets sub step 2 again.
                    if (_cur_sub_op == 0) {
                        _cur_sub_op = 1;
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("filepath", this._bin_path);
                        param.put("datpath", this._dat_path);
                        param.put("type", this._otaType);
                        param.put("prn", _prn);
                        List<byte[]> list= _protocolHandler.encodeData(param, 6);
                        if (list != null && list.size() > 0) {
                            writeResp(list);
                        }
                    } else if(_cur_sub_op == 1) {
                        _cur_sub_op = 2;
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("filepath", this._bin_path);
                        param.put("datpath", this._dat_path);
                        param.put("type", this._otaType);
                        List<byte[]> list= _protocolHandler.encodeData(param, 7);
                        if (list != null && list.size() > 0) {
                            writeResp(list);
                        }
                    }else if(_cur_sub_op == 2) {
                        if (_writedatas.size() != 0) {
                            checkNext();
                            break;
                        }
                        if (_already_sent_size < _file_size) {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("filepath", this._bin_path);
                            param.put("datpath", this._dat_path);
                            param.put("type", this._otaType);
                            param.put("sent_size", _already_sent_size);
                            param.put("prn", _prn);
                            if (_writedatas.size() == 0) {
                                List<byte[]> list= _protocolHandler.encodeData(param, packetReceiptNotificationRequest);
                                writeNoResp(list, 0);
                            }
                            _cur_sub_op = 3;
                        } else {
                            // Sub step 4 ends write-driven progress; the response to the image
                            // request starts validation.
                            _cur_sub_op = 4;
                        }
                    } else if(_cur_sub_op == 3) {
                        checkNext();
                    }
                }
                break;
                // Sends mode 9 with response; its success response leads to activateAndReset.
                case validateFirmware: {
                    ICLoggerHandler.logInfo(device.macAddr, "sent size=" + _readSize + "\uff0cremain=" + _writedatas.size());
                    _cur_sub_op = 0;
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("filepath", this._bin_path);
                    param.put("datpath", this._dat_path);
                    param.put("type", this._otaType);
                    List<byte[]> list= _protocolHandler.encodeData(param, 9);
                    if (list != null && list.size() > 0) {
                        writeResp(list, 100);
                    }
                    break;
                }
                case activateAndReset:
                    // Sends mode 10, waits 500 ms, then marks success, posts 100 and replaces the
                    // watchdog with a 2 s timer that stops itself and drops the link.
                    // onConnectState then finishes the worker and asks for the cache to be
                    // cleared.
                    if (_cur_sub_op == 0) {
                        _cur_sub_op = 1;
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("filepath", this._bin_path);
                        param.put("datpath", this._dat_path);
                        param.put("type", this._otaType);
                        List<byte[]> list= _protocolHandler.encodeData(param, 10);
                        if (list != null && list.size() > 0) {
                            writeResp(list, 100);
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (_checkUploadTimer != null) {
                            _checkUploadTimer.stop();
                            _checkUploadTimer = null;
                        }
                        _is_ota_success = true;
                        postUpgradePercent(ICUpgradeStatus.ICUpgradeStatusSuccess);
                        _checkUploadTimer = ICTimer.create(2000, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {
                                if (_checkUploadTimer != null) {
                                    _checkUploadTimer.stop();
                                    _checkUploadTimer = null;
                                }
                                cancelConnect();
                            }
                        });
                        _checkUploadTimer.start();
                    } else if (_cur_sub_op == 1) {
                        _cur_sub_op = 2;
                    }
                    break;

        }

    }

    /**
     * Moves to validation only when the send-complete flag and the device's success flag are both
     * set. It clears _writing so the request is not held back.
     */
    private void sendValidFirmware()
    {
        if (_isSentOver && _isReceiveUploadingSuccess) {
            _cur_op = validateFirmware;
            _cur_sub_op = 0;
            _writing = false;
            handleFlow();
        }
    }

    /**
     * One queued batch: its packets share a write type and delay, and writeIndex is the next
     * packet to send.
     */
    public static class ICWriteDataObject
    {
        List<byte[]> datas;
        ICBlePWriteDataModel.ICBlePWriteDataType type;
        int delay;
        int writeIndex;
        public static ICWriteDataObject create(List<byte[]> datas, int delay,  ICBlePWriteDataModel.ICBlePWriteDataType type)
        {
            ICWriteDataObject data = new ICWriteDataObject();
            data.writeIndex = 0;
            data.datas = datas;
            data.delay = delay;
            data.type = type;
            return data;
        }
    }

    /**
     * Default delays are 50 ms for writes without response and 100 ms for writes with response.
     */
    private void writeNoResp(List<byte[]> datas)
    {
        writeNoResp(datas, 50);
    }
    /**
     * Appends a batch and tries to send at once. If a write is in flight, checkNext returns and
     * the packet waits for a later checkNext call from handleFlow or a new write.
     */
    private void writeNoResp(List<byte[]> datas, int delay)
    {
        _writedatas.add(ICWriteDataObject.create(datas, delay, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse));
        checkNext();
    }
    private void writeResp(List<byte[]> datas)
    {
        writeResp(datas, 100);
    }
    private void writeResp(List<byte[]> datas, int delay)
    {
        _writedatas.add(ICWriteDataObject.create(datas, delay, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse));
        checkNext();
    }
    /**
     * Sends at most one packet per call and leaves _writing set until onWriteResult clears it. A
     * batch is removed as soon as its last packet goes out, so the exhausted-head check only drops
     * a batch that is already at its end. Example: a three-packet batch sends indexes 0, 1 and 2
     * over three calls and is removed on the third. Without-response packets go to 1532 and the
     * rest to 1531, with the batch delay passed to writeData.
     */
    private void checkNext()
    {
        if(_writing) {
            ICLoggerHandler.logInfo(device.macAddr, "writing");
            return;
        }
        if (_writedatas.size() == 0) {
            ICLoggerHandler.logInfo(device.macAddr, "write size = 0");
            return;
        }
        byte[] sendData = null;
        ICWriteDataObject data = _writedatas.get(0);
        if (data.datas.size() == data.writeIndex) {
            _writedatas.remove(0);
            if (_writedatas.size() == 0) {
                return;
            }
            data = _writedatas.get(0);
        }
        sendData = data.datas.get(data.writeIndex);
        data.writeIndex ++;
        _writing = true;
        if (data.datas.size() == data.writeIndex) {
            //last
            _writedatas.remove(0);
        }
        ICBlePWriteDataModel.ICBlePWriteDataType writeType = data.type;
        if (writeType == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse) {
            writeData(sendData, SERVICE_UUID, CHARACTERISTICS_WRITE_NORESP_UUID, writeType, data.delay);
        } else {
            writeData(sendData, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, writeType, data.delay);
        }
    }

}
