/*
 * Runs a firmware upgrade over BLE: it loads a .bin file into memory, connects, finds the service,
 * asks for a 512-byte MTU, finds the characteristics and turns on notifications. It then drives a
 * command exchange framed by ICBleProtocol: key exchange (0xF0), OTA start with the file size
 * (0xA0), data chunks (0xAF) and finish (0xA5). Device replies arrive through onUploadData and are
 * dispatched by cmd in handlePacketData, where each reply triggers the next send. Outgoing frames
 * wait in the FIFO _writeDatas, which writeNext advances on each write result. A timer checks for
 * silence since the last notification and drops the link, and a disconnect without success or stop
 * asks for a reconnect.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICWyzeOTAWorker extends ICBaseOTAWorker {
    /**
     * The service UUID is used for discovery and also as the uuidString filter in every callback;
     * both characteristic constants hold the same UUID, so notifications and writes go through one
     * characteristic.
     */
    private static final String SERVICE_UUID = "0000FD7B-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_INDICATE_UUID = "00000001-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "00000001-0000-1000-8000-00805F9B34FB";
    /**
     * Silence watchdog created once notifications are on; dealloc, state changes, disconnects,
     * reUpgrade and stop each stop it and null it.
     */
    ICTimer _checkUploadTimer;
    boolean _is_re_upgrade = false;
    /**
     * Queue of frame lists; the head entry is the list being written and _writeIndex is the
     * position inside that list's datas.
     */
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private ICBleProtocol _protocolHandler;
    /**
     * Taken from the 0xA1 reply, which must be non-zero, and printed in the chunk send log.
     */
    int _prn;
    /**
     * Frame counter shared by all send methods: each frame uses the current value, then it
     * increments and wraps from 15 back to 1, so 0 is only used by the first frame.
     */
    private int _package_index;

    /**
     * _isWriting marks a frame in flight; _writeOver becomes true once the queue drains and gates
     * sending the next chunk on an 0xA4 reply.
     */
    private boolean _isWriting;
    private boolean _writeOver;
    /**
     * Left false by initWorker, so addWriteDatas takes the write-without-response branch.
     */
    boolean _isWriteWithResp;
    String _encrypt_key;

    int _file_size;
    ICStreamBuffer _otaBuffer;
    /**
     * Byte offset the device reports in 0xA4; chunks are read from here and the percentage is
     * computed from it.
     */
    int _already_sent_size;
    int _already_sent_size_app;
    /**
     * Highest percentage posted so far, used to suppress non-increasing progress events.
     */
    int _percent;
    boolean _is_ota_success;

    @Override
    public void dealloc() {

        // The timer is stopped before the base teardown so its callback cannot fire into a
        // released worker.
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        super.dealloc();
    }
	String _bin_path;

	@Override
    public void initWorker() {
        // Resets queue and progress state; _package_index, _writeOver, _is_ota_success and
        // _encrypt_key are not reset here.
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;

        _isWriteWithResp = false;

        _is_re_upgrade = false;
        _percent = 0;
        _file_size = 0;
        _already_sent_size = 0;
        _prn = 1;
        // Protocol variant 14 starts with mtu 160; onMtuChanged replaces it with the negotiated
        // value.
        _protocolHandler = ICBleProtocol.create(14);
        _protocolHandler.mtu = 160;

        // Checks run in order (extension, existence, non-zero size, read), and each failure posts
        // FailFileInvalid and worker-over on the work thread and returns before connect is called.
        if (!otaFilePath.endsWith(".bin")) {
            ICLoggerHandler.logWarn(device.macAddr, "upgrade device failed, not support ext " + otaFilePath);

            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }

        File f = new File(otaFilePath);
        if (!f.exists()) {
            ICLoggerHandler.logWarn(device.macAddr, "upgrade device failed, file fail");
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }
        // The file length is cast to int, and the whole file is held in memory.
        _file_size = (int) f.length();

        if (_file_size == 0) {
            ICLoggerHandler.logInfo(device.macAddr, "load file fail, size = 0,  " + otaFilePath);
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }

        // A buffer sized to the whole file is wrapped into _otaBuffer, which sendOTAData seeks
        // into for every chunk.
        byte[] data = new byte[_file_size];
        try {
            FileInputStream inputStream = new FileInputStream(f);
            inputStream.read(data);
            inputStream.close();

            _otaBuffer = ICStreamBuffer.createWithData(data);

        } catch (Exception e) {
            ICLoggerHandler.logInfo(device.macAddr, "load file fail, " + otaFilePath);

            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }
        // Reached only with a loaded buffer; the connected state then continues the chain in
        // onConnectState.
        connect();
    }

    /**
     * Holds a frame list with a delay and write type; create stores the list as given and starts
     * writeIndex at 0.
     */
    public static class ICWriteDataObject {
        List<byte[]> datas;
        ICBlePWriteDataModel.ICBlePWriteDataType type;
        int delay;
        int writeIndex;

        public static ICWriteDataObject create(List<byte[]> datas, int delay, ICBlePWriteDataModel.ICBlePWriteDataType type) {
            ICWriteDataObject obj = new ICWriteDataObject();
            obj.writeIndex = 0;
            obj.datas = datas;
            obj.delay = delay;
            obj.type = type;

            return obj;
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // On connect the calling thread blocks 600 ms before service discovery starts.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            discoverServices();
        } else {
            if (_checkUploadTimer != null) {
                _checkUploadTimer.stop();
                _checkUploadTimer = null;
            }

            // When the worker was stopped it ends and reports disconnection; if the upgrade had
            // succeeded it also posts a cache clear keyed by identifier.
            if (bStop) {
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
                if (_is_ota_success) {
					HashMap info = new HashMap();
					info.put("identifier", identifier);
					postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache, info);
				}
                return;
            }

            // After an 0xA5 success a disconnect finishes the worker with the same events instead
            // of reconnecting.
            if (_is_ota_success) {
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);

                HashMap info = new HashMap();
                info.put("identifier", identifier);
                postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache, info);
                return;
            }
            // Any other disconnect, such as one caused by reUpgrade, asks for a reconnection
            // rather than ending the worker.
            postReConnect();
        }
    }

    @Override
    public void onDiscoverCharacteristics(String uuidString, List<ICBleCharacteristicModel> characteristics, Exception e) {
        // A characteristic discovery error fails the upgrade and cancels the connection.
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }
        // Enabling notifications on the indicate characteristic; the result comes back in
        // onUpdateNotificationState.
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception e) {
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }
        boolean find = false;
        // Matching is case-insensitive and the loop does not stop early; any one matching entry is
        // enough.
        for (String obj : services) {
            if (obj.equalsIgnoreCase(SERVICE_UUID)) {
                find = true;
            }
        }
        // A device without the service gets FailNotSupport and the worker stops instead of
        // cancelling the connection.
        if (!find) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
            stop();
            return;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Waits 1 s, then requests a 512-byte MTU; characteristic discovery waits for the answer
        // in onMtuChanged.
        requestMtu(512);
    }

    @Override
    public void onMtuChanged(Integer mtu, Exception e) {
        super.onMtuChanged(mtu, e);
        if (e != null) {
            ICLoggerHandler.logWarn(device.macAddr, "request mtu error: %s", e);
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
            return;
        }
        // Only the protocol handler's mtu is set here; sendOTAData sizes chunks from the inherited
        // mtu field.
        _protocolHandler.mtu = mtu;
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onSettingCmdEvent(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        // Every setting command is answered as not supported.
        postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUpdateNotificationState(String uuidString, ICBleCharacteristicModel characteristic, Exception exception) {
        // Blocks 1 s before checking the notify result; on error the connection is cancelled
        // without a status post.
        if (uuidString.equalsIgnoreCase(SERVICE_UUID)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (exception != null) {
                ICLoggerHandler.logInfo(device.macAddr, "set notify error: %s", exception);
                cancelConnect();
                return;
            }

            // Watchdog: drop the connection when no upload progress is seen in time
            _checkUploadTimer = ICTimer.create(10000, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    // _lastUploadTime is refreshed on every notification and starts at 0, so if no
                    // notification came before the check, the difference exceeds 6000 and
                    // reUpgrade runs; likewise 7000 ms of silence triggers it.
                    long time = System.currentTimeMillis();
                    if (time - _lastUploadTime > 6000) {
                        ICLoggerHandler.logWarn(device.macAddr, "upload timeout, re-upgrade");
                        if (_checkUploadTimer != null) {
                            _checkUploadTimer.stop();
                            _checkUploadTimer = null;
                        }
                        reUpgrade();
                    }
                }
            });
            // The key exchange is the first frame sent; its 0xF0 reply leads to sendOTA.
            sendExKey();
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
    }

    @Override
    public void onUploadData(byte[] data, String uuidString, ICBleCharacteristicModel characteristic, Exception e) {
        if (uuidString.equalsIgnoreCase(SERVICE_UUID)) {
            // Every notification on the service refreshes the watchdog, even one that later fails
            // to parse.
            _lastUploadTime = System.currentTimeMillis();
            Map options = new HashMap();
            // Before the key exchange reply the key is sent as an empty string.
            options.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
            PacketResult packetResult = _protocolHandler.parsePacket(data, options);
            handlePacketData(packetResult, characteristic.characteristic);
        }
    }

    @Override
    public void onWriteResult(String uuidString, ICBleCharacteristicModel characteristic, Exception exception) {
        if (uuidString.equalsIgnoreCase(SERVICE_UUID)) {
            // Every write result advances the queue; a failed write makes writeNext resend the
            // same frame.
            writeNext(exception == null);
        }
    }

    long _lastUploadTime = 0;

    private void handlePacketData(PacketResult packetResult, final String characteristic) {
        // Only Perfect packets are decoded; other statuses are logged and nothing is sent, so
        // progress waits for another notification or the watchdog.
        if (packetResult.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusPerfect) {
            Map options = new HashMap();
            options.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
            ICLoggerHandler.logInfo(device.macAddr, "decrypt data:%s", ICCommon.byte2hex(packetResult.data));
            // One packet can decode to several maps, each handled in order by its cmd value.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetResult.data, 0, options);
            for (Map d : datas) {
                Integer package_index = (Integer) d.get("package_index");
                int cmd = (int) d.get("cmd");
                ICLoggerHandler.logInfo(device.macAddr, "decode data:%s", ICCommon.convertArrayToString(datas));
                if (cmd == 0xF0) {
                    // key exchange reply
                    _encrypt_key = (String) d.get("encrypt_key");
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    sendOTA();
                } else if (cmd == 0xA1) {
                    int allowSend = (int) d.get("allowSend");
                    int prn = (int) d.get("prn");
                    // Either field at zero refuses the upgrade, e.g. allowSend 1 with prn 0 still
                    // fails and ends the worker.
                    if (allowSend == 0 || prn == 0) {
                        ICLoggerHandler.logError(self.device.macAddr, "device don't allow ota");
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                        postWorkerOver();
                        return;
                    }
                    _prn = prn;
                    sendOTAData();
                } else if (cmd == 0xA4) {
                    // device reports how many bytes it has received
                    int alreadySent = (int) d.get("alreadySent");
                    // Both counters are overwritten with the device count, so the next chunk
                    // starts where the device says, not where the app thinks.
                    _already_sent_size = alreadySent;
                    _already_sent_size_app = alreadySent;

                    // With a 1000-byte file a report of 1000 sends the finish; a report of 494
                    // posts 49% and sends the chunk starting at 494.
                    if (_already_sent_size >= _file_size) {
                        sendOTAOver();
                        return;
                    } else {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                        // While frames are still queued no chunk is sent for this report, leaving
                        // the next step to a later 0xA4 reply.
                        if (!_writeOver) {
                            return;
                        }
                        sendOTAData();
                    }
                } else if (cmd == 0xA5) {
                    // Success is recorded so the following disconnect takes the success branch in
                    // onConnectState.
                    _is_ota_success = true;
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                    postWorkerOver();
                }
            }
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
            }
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusImperfect) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "data imperfect");
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    public void sendExKey() {
        Map input = new HashMap();
        input.put("package_index", _package_index);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        // encodeData returns the frames for the command; a null or empty result queues nothing.
        List<byte[]> datas = _protocolHandler.encodeData(input, 0xF0);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * The OTA start carries the key and file size; the device answers with 0xA1 giving allowSend
     * and prn.
     */
    public void sendOTA() {
        Map input = new HashMap();
        input.put("package_index", _package_index);
        input.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
        input.put("file_size", _file_size);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(input, 0xA0);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    public void sendOTAData() {
        // Seeking to the device-reported offset lets a chunk be resent after a restart or a gap.
        _otaBuffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN, _already_sent_size);
        // Chunk size is mtu minus 6; with mtu 512 that is 506 bytes, and with a 1000-byte file at
        // offset 506 it is clipped to the remaining 494.
        int packetSize = mtu - 6;

        if (_already_sent_size + packetSize > _file_size) {
            packetSize = _file_size - _already_sent_size;
        }
        byte[] data = new byte[packetSize];
        _otaBuffer.Read(data, packetSize);
        String strHex = ICCommon.byte2hex(data);
        // Spaces from byte2hex are stripped so the chunk travels as one continuous hex string.
        strHex = strHex.replaceAll(" ", "");

        Map input = new HashMap();
        input.put("package_index", _package_index);
        input.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
        input.put("hex", strHex);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(input, 0xAF);
        if (datas != null && datas.size() > 0) {
            ICLoggerHandler.logInfo(device.macAddr, "send ota data " + packetSize + ", prn=" + _prn);
            // Counts bytes sent by the app; the next 0xA4 reply overwrites it with the device
            // count.
            _already_sent_size_app += packetSize;
            addWriteDatasNoEventId(datas);
        }
    }

    public void sendOTAOver() {
        Map input = new HashMap();
        input.put("package_index", _package_index);
        input.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(input, 0xA5);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Stops the watchdog and cancels the connection; when neither bStop nor success is set, a
     * disconnect reported to onConnectState leads to postReConnect.
     */
    private void reUpgrade() {
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        cancelConnect();
    }

    /**
     * On failure the frame at the head list and current _writeIndex is written again; on success
     * the index advances, an exhausted head list is removed and the next list starts at index 0.
     * When the queue drains, _writeOver is set. Example: a head list with 3 frames at index 2 goes
     * to 3, so it is removed.
     */
    private void writeNext(boolean success) {
        if (!success) {
            _isWriting = false;
            byte[] data = _writeDatas.get(0).datas.get(_writeIndex);

            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
            _isWriting = true;
            return;
        }

        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            _writeOver = true;
            return;
        }

        _writeIndex++;
        _isWriting = false;
        List<byte[]> dataArray = _writeDatas.get(0).datas;
        if (_writeIndex >= dataArray.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                dataArray = _writeDatas.get(0).datas;
            } else {
                _writeOver = true;
                dataArray = null;
            }
        }
        if (dataArray != null) {
            _isWriting = true;
            _writeOver = false;
            byte[] data = dataArray.get(_writeIndex);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
        }
    }

    /**
     * Does the same index bookkeeping as writeNext but issues no next write on success and never
     * sets _writeOver.
     */
    private void writeSuccess(boolean success) {
        if (!success) {
            _isWriting = false;
            byte[] data = _writeDatas.get(0).datas.get(_writeIndex);

            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
            _isWriting = true;
            return;
        }

        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex++;
        _isWriting = false;
        List<byte[]> dataArray = _writeDatas.get(0).datas;
        if (_writeIndex >= dataArray.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                dataArray = _writeDatas.get(0).datas;
            }
        }
    }

    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject d) {
        // A null object or an empty frame list is logged and dropped.
        if (d == null || d.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        if (_writeDatas.size() > 0) {

        }
        _writeDatas.add(d);

        // In write-with-response mode a write starts only when none is in flight.
        if (_isWriteWithResp) {
            if (!_isWriting) {
                _writeIndex = 0;

                List<byte[]> dataArray = _writeDatas.get(0).datas;
                _isWriting = true;
                _writeOver = false;
                byte[] data = dataArray.get(_writeIndex);
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse, 5);
            }
        } else {
            // In write-without-response mode the first frame of the head list is written at once,
            // and later frames follow through writeNext as write results arrive.
            List<byte[]> dataArray = _writeDatas.get(0).datas;
            _writeOver = false;
            byte[] data = dataArray.get(0);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
        }
    }

    private void addWriteDatasNoEventId(List<byte[]> data) {
        ICBaseWorker.ICBleWriteDataObject d = new ICBaseWorker.ICBleWriteDataObject();
        // Frames queued by the send methods carry event id 0.
        d.eventId = 0;
        d.datas = data;
        addWriteDatas(d);
    }

    public void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        int uploadPercent;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            // Progress is bytes reported by the device over file size, e.g. 494 of 1000 gives 49,
            // posted only if above _percent.
            uploadPercent = (int) (100 * (_already_sent_size / ((_file_size * 1.0))));
            if (_percent >= uploadPercent) {
                return;
            }
            _percent = uploadPercent;
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            // Success always reports 100 and every other status reports 0.
            uploadPercent = 100;
        } else{
            uploadPercent = 0;
        }

        HashMap data = new HashMap();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", uploadPercent);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
    }

    @Override
    public void stop() {
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        // For broadcast devices there is no connection, so stop sets bStop, stops scanning and
        // ends the worker without the base stop.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }

        // Notifications are turned off and the thread waits 100 ms before the base stop runs.
        setNotify(false, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.stop();
    }
}
