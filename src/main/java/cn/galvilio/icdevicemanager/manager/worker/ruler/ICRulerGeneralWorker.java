/*
 * Drives a Bluetooth measuring ruler and turns its protocol packets into ruler data events, either
 * by listening to advertisements or over a connection. When connected, it goes connect, then
 * service discovery, then one read of each Device Information characteristic in turn. It then
 * discovers the ruler service, enables notifications and writes the unit, mode and clock settings.
 * Advertisement data and notifications both go through the same parser into handlePacketData. That
 * method syncs the device's unit and mode into userInfo and posts live, stable and history
 * readings. Between packets, _rulerData holds the live reading that is still in progress.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketResult;
import packet.PacketStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICRulerGeneralWorker extends ICBaseWorker {

    /**
     * Ruler service: FEB2 is subscribed to for measurement notifications, and FEB1 receives the
     * settings command written by updateSetting.
     */
    private static final String SERVICE_UUID = "0000FEB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FEB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FEB2-0000-1000-8000-00805F9B34FB";

    /**
     * Standard Device Information service and its characteristics. Each one listed under the
     * service is read, but only these seven are matched in onUploadData to fill _deviceInfo.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";

    /**
     * Created in initWorker before any scan or connection starts. It parses incoming packets and
     * encodes the settings command.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Live reading in progress. It is created on the first 0xA0 packet and compared against later
     * ones to detect a distance change. It is cleared after a stable 0xA1 packet is posted.
     */
    private ICRulerData _rulerData;
    private boolean _bStabilized;

    /**
     * UUIDs found under the info service, read one at a time in list order. The index points at
     * the next entry to read, so it equals the list size once every read has been issued.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    /**
     * Filled by the info reads and posted once the ruler service is ready. It is set to null when
     * the info service is missing, so no device-info event is sent.
     */
    private ICDeviceInfo _deviceInfo;

    /**
     * Stopped and cleared both in dealloc and on any non-connected state.
     */
    private ICTimer _delayTimer;
    private boolean _bFirstUpload;

    @Override
    public void initWorker() {

        _bFirstUpload = true;
        _bStabilized = false; // reset

        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();
        // Seeded from the device address, because the MAC characteristic branch also copies this
        // address instead of the read bytes.
        _deviceInfo.mac = device.macAddr;
        _protocolHandler = ICBleProtocol.create(18);
        // A broadcast device has no link to open, so it is reported as connected at once and
        // readings come from scan results. Every other device connects and continues in
        // onConnectState.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void dealloc() {
        // Stops the timer before base cleanup so it cannot fire on a released worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void onDiscoverServices(List<String> uuids, Exception error) {
        // Both letter cases are checked because the reported UUID strings may be in either case.
        // Without the info service, the info step is skipped and discovery goes straight to the
        // ruler service.
        if (uuids.contains(DEVINFO_SERVICE_UUID) || uuids.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
        } else {
            _deviceInfo = null;
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error) {
        // Records every characteristic of the info service and starts the read chain with the
        // first one. Each onUploadData reply then reads the next one.
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                _deviceInfoUUIDs.add(model.characteristic);
            }
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // Notifications are enabled before settings are written, and then the calling thread
            // pauses 300 ms. An interruption during the pause is only printed, and the steps
            // continue.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateSetting();
            // Connected is posted only after the settings write has been issued. Device info goes
            // out as a clone, so the worker's copy stays separate from what receivers hold.
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            if (_deviceInfo != null) {
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
            }
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any change in the Bluetooth adapter state ends this worker.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        // Only the connected state continues to discovery. Any other state stops the timer, ends
        // the worker and then reports the disconnect.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }

    }

    @Override
    public void onSettingCmdEvent(Integer seq, ICSettingPublishEvent.ICSettingPublishCode cmd, Object data) {

        // The new unit is stored, the whole settings packet is resent, and success is reported
        // right after the write is issued, without waiting for a device reply.
        if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit) {
            ICConstant.ICRulerUnit rulerUnit = (ICConstant.ICRulerUnit) data;
            this.userInfo.rulerUnit = rulerUnit;
            updateSetting();
            self.postFeedBackSettingEvent(seq, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerMode) {
            ICConstant.ICRulerMeasureMode rulerMeasureMode = (ICConstant.ICRulerMeasureMode) data;
            this.self.userInfo.rulerMode = rulerMeasureMode;
            updateSetting();
            self.postFeedBackSettingEvent(seq, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            // Every other setting command is answered as not supported.
            self.postFeedBackSettingEvent(seq, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
        // Settings are resent only when the unit or the mode changed. A single write covers both
        // because updateSetting always sends unit and mode together.
        if (oldUserInfo.rulerUnit != newUserInfo.rulerUnit) {
            updateSetting();
        } else if (oldUserInfo.rulerMode != newUserInfo.rulerMode) {
            updateSetting();
        }
    }

    /**
     * Builds one settings command from the current unit, mode, epoch seconds and the zone's raw
     * UTC offset in seconds. It encodes the command with type 1 and writes the first encoded
     * packet with response. Callers rely on it reading userInfo at call time, so they update
     * userInfo first.
     */
    public void updateSetting() {
        int unit = userInfo.rulerUnit.getValue();
        int mode = userInfo.rulerMode.getValue();
        long ts = System.currentTimeMillis() / 1000;
        // The raw offset ignores daylight saving. For example, a zone at UTC+8 gives 28800000 ms,
        // which becomes 28800 seconds.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        Map<String, Object> datas = new HashMap<>();
        datas.put("unit", unit);
        datas.put("type", mode);
        datas.put("time", (int) ts);
        datas.put("utc_offset", offset);
        ICLoggerHandler.logInfo(device.getMacAddr(), "update setting :%s", ICCommon.convertDictToString(datas));
        List<byte[]> results = _protocolHandler.encodeData(datas, 1);
        writeData(results.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel device) {
        // In broadcast mode each advertisement's manufacturer data is parsed as one packet. The
        // characteristic argument passed on is not read by handlePacketData.
        byte[] data = device.manfactureData;
        if (data != null) {
            PacketResult result = _protocolHandler.parsePacket(data);
            handlePacketData(result, "A");
        }

    }


    /**
     * Error and verify-error results are logged and dropped, imperfect ones are ignored, and only
     * perfect packets are decoded. Only the first decoded map is used.
     */
    private void handlePacketData(PacketResult packetResult, String characteristic) {
        if (packetResult.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusImperfect) {
            // incomplete packet, wait for the rest
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusPerfect) {

            List<Map<String, Object>> lists = _protocolHandler.decodeData(packetResult.data, 0);
            if (lists.size() > 0) {
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(lists));
            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
                return;
            }

            Map<String, Object> data = lists.get(0);
            Integer package_type = (Integer) data.get("package_type");
            // The unit code maps 1 to centimetres and 3 to inches. Any other code, such as 2,
            // falls back to centimetres.
            Integer index = (Integer) data.get("unit");
            ICConstant.ICRulerUnit unit;
            if (index == 1) {
                unit = ICConstant.ICRulerUnit.ICRulerUnitCM;
            } else if (index == 3) {
                unit = ICConstant.ICRulerUnit.ICRulerUnitInch;
            } else {
                unit = ICConstant.ICRulerUnit.ICRulerUnitCM;
            }

            // Marks whether this packet changed the unit, the mode or the distance. A live reading
            // is posted only when it is set.
            boolean bHasSetting = false;

            // When the unit was changed on the device, userInfo is updated and a message of type 2
            // carrying the unit is posted.
            if (unit != self.userInfo.rulerUnit) {
                bHasSetting = true;
                self.userInfo.rulerUnit = unit;
                Map<String, Object> msg = new HashMap<>();
                msg.put("type", 2);
                msg.put("unit", unit);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, msg);
            }

            // 0xA0 is a live reading and 0xA1 a stable one, and both carry the same fields. The
            // type field chooses the mode, where 1 means girth and anything else means length.
            if (package_type == 0xA0 || package_type == 0xA1) {
                Integer length = (Integer) data.get("length_src");
                double length_cm = (double) data.get("length_cm");
                double length_in = (double) data.get("length_in");
                Integer precision_in = (Integer) data.get("point_in");
                Integer precision_cm = (Integer) data.get("point_cm");
                Integer measure_type = (Integer) data.get("type");
                Integer length_ft = (Integer) data.get("length_ft");
                double length_ft_in = (double) data.get("length_ft_in");
                ICConstant.ICRulerMeasureMode mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                if (measure_type == 1) {
                    mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;
                }

                // When the mode was changed on the device, userInfo is updated and a message of
                // type 3 carrying the mode is posted.
                if (mode != self.userInfo.rulerMode) {
                    bHasSetting = true;
                    self.userInfo.rulerMode = mode;

                    Map<String, Object> msg = new HashMap<>();
                    msg.put("type", 3);
                    msg.put("mode", mode);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, msg);
                }

                if (package_type == 0xA0) { // real data
                    if (_rulerData == null) {
                        _rulerData = new ICRulerData();
                    }
                    // Repeated live packets with the same raw length are posted once. For example,
                    // three 0xA0 packets with length 1234 and no unit or mode change give only one
                    // upload.
                    if (_rulerData.distance != length || bHasSetting) {
                        bHasSetting = true;
                    }
                    _rulerData.unit = unit;
                    _rulerData.isStabilized = false;
                    // Body part is always set to shoulder, for live, stable and history readings
                    // alike.
                    _rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                    _rulerData.precision_cm = precision_cm;
                    _rulerData.precision_in = precision_in;
                    _rulerData.distance_cm = length_cm;
                    _rulerData.distance_in = length_in;
                    _rulerData.distance_ft = length_ft;
                    _rulerData.distance_ft_in = length_ft_in;
                    _rulerData.distance = length;
                    _rulerData.mode = mode;
                    _rulerData.time = System.currentTimeMillis() / 1000;

                    if (bHasSetting) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _rulerData.clone());
                    }
                } else {

                    // Subtype 3 creates fresh data, so its stable packet is posted even with no
                    // live reading before it. Other subtypes post a stable reading only if a live
                    // one came first.
                    if (scanInfo.deviceSubType == 3) {
                        _rulerData = new ICRulerData();
                    }


                    if (_rulerData != null) {
                        _rulerData.unit = unit;
                        _rulerData.isStabilized = true;
                        _rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                        _rulerData.precision_cm = precision_cm;
                        _rulerData.precision_in = precision_in;
                        _rulerData.distance_cm = length_cm;
                        _rulerData.distance_in = length_in;
                        _rulerData.distance_ft = length_ft;
                        _rulerData.distance_ft_in = length_ft_in;
                        _rulerData.distance = length;
                        _rulerData.mode = mode;
                        _rulerData.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _rulerData.clone());
                        // Cleared so the next 0xA0 packet starts a new reading. A repeated 0xA1
                        // without live data in between posts nothing, except for subtype 3.
                        _rulerData = null;
                    }

                }
            } else if (package_type == 0xA2) { // history data
                Integer length, precision_in, precision_cm, measure_type;
                double length_in, length_cm, length_ft_in;
                long time;
                Integer length_ft;
                // Each record in the history list becomes its own history event. It keeps its own
                // time and mode, is marked stabilized, and takes its unit from the packet header.
                List<Map<String, Object>> his = (List<Map<String, Object>>) data.get("datas");
                ICConstant.ICRulerMeasureMode mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;

                for (Map<String, Object> map : his) {
                    length = (Integer) map.get("length_src");
                    length_cm = (double) map.get("length_cm");
                    length_in = (double) map.get("length_in");
                    precision_in = (Integer) map.get("point_in");
                    precision_cm = (Integer) map.get("point_cm");


                    measure_type = (Integer) map.get("type");
                    mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    if (measure_type == 1) {
                        mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;
                    }

                    // The stored time is an int in the map and is widened to long here.
                    time = (int) map.get("time");
                    length_ft = (Integer) map.get("length_ft");
                    length_ft_in = (double) map.get("length_ft_in");

                    ICRulerData rulerData = new ICRulerData();
                    rulerData.unit = unit;
                    rulerData.isStabilized = true;
                    rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                    rulerData.precision_cm = precision_cm;
                    rulerData.precision_in = precision_in;
                    rulerData.distance_cm = length_cm;
                    rulerData.distance_in = length_in;
                    rulerData.distance_ft = length_ft;
                    rulerData.distance_ft_in = length_ft_in;
                    rulerData.distance = length;
                    rulerData.mode = mode;
                    rulerData.time = time;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, rulerData.clone());
                }
            }
        }
    }

    @Override
    public void onUploadData(byte[] data, String service_uuid, ICBleCharacteristicModel characteristic, Exception error) {
        // Each info reply fills one field and then issues the next read. Once the index reaches
        // the list size, the chain moves on to the ruler service. Skipping either step would stall
        // the connection before notifications are enabled.
        if (service_uuid.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                _deviceInfo.mac = device.macAddr;
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                // The bytes are turned into text with the platform default charset.
                _deviceInfo.model = new String(data);
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                // A null or empty serial is stored as an empty string instead of being decoded.
                if (data != null && (data.length != 0)) {
                    _deviceInfo.sn = new String(data);
                } else {
                    _deviceInfo.sn = "";
                }
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                _deviceInfo.firmwareVer = new String(data);
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                _deviceInfo.hardwareVer = new String(data);
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                _deviceInfo.softwareVer = new String(data);
            } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                _deviceInfo.manufactureName = new String(data);
            }
            // all device info characteristics read: continue with the ruler service
            if (_deviceInfoUUIDsReadIndex >= _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            } else {
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }
        } else if (service_uuid.equalsIgnoreCase(SERVICE_UUID)) {
            // Notifications from the ruler service go to the same packet handling as
            // advertisements.
            PacketResult result = _protocolHandler.parsePacket(data);
            handlePacketData(result, characteristic.characteristic);
        }
    }

    @Override
    public void stop() {
        // A broadcast device has no connection to close, so the worker sets bStop, stops scanning
        // and ends itself. A connected device uses the base stop.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            super.stop();
        }
    }
}
