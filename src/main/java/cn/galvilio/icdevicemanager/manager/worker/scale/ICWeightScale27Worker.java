/*
 * Drives one Bluetooth weighing scale that reports weight, left/right balance, impedance and heart
 * rate, either by parsing broadcast advertisements or over a connection. In connected mode the
 * device information service is read first, then the main service's notify characteristic is
 * enabled and a handshake sends the user list and user info. Every scan payload or notification
 * goes through ICBleProtocol.parsePacket into handlePacketData. That method dispatches each
 * decoded map on its package_type and moves one measurement through weight, balance, impedance,
 * heart-rate and finished steps, posting each step as an upload event. Progress lives in shared
 * fields (_weightData, _weightDataCopy, _weightCenterData, _bStabilized, _isCall, _isMeasureHr)
 * plus a 7-second fallback timer. Outgoing commands are encoded into packet lists and either
 * written at once or queued and released one packet per write acknowledgement through writeNext.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICScaleLightSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceFunction;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType.ICDeviceTypeWeightScale;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepAdcResult;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepAdcStart;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepHrResult;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepHrStart;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepMeasureOver;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
import static cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo;

public class ICWeightScale27Worker extends ICBaseWorker {

    /**
     * Main service for connected mode: commands go to the FFB1 write characteristic and
     * measurement packets arrive on the FFB2 notify characteristic; onUploadData only parses
     * packets whose service matches this UUID.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Device information service; when discovery lists it, its characteristics are read one at a
     * time before the main service is discovered, and the results fill _deviceInfo.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SN_UUID = "00002a25-0000-1000-8000-00805f9b34fb";

    /**
     * Packet encoder/decoder created in initWorker; parsePacket handles every incoming payload and
     * encodeData builds every outgoing command, so it must exist before any scan or connect
     * callback arrives.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Set true only at the end of onUpdateNotificationState, after the handshake writes; until
     * then onSettingCmdEvent answers every request with the failed code.
     */
    private boolean _isConnected;
    /**
     * Counts characteristic discovery errors across both services together; the second error
     * cancels the connection instead of retrying.
     */
    private int _reDiscoverCharacteristicsCount;

    /**
     * Collects model, serial, version and manufacturer strings from the info service and the
     * function list from 0xd5 mode 2 maps; a clone is posted once, on the first 0xd5 map handled.
     */
    private ICScaleDeviceInfo _deviceInfo;
    /**
     * UUIDs of the info service's characteristics in discovery order; _deviceInfoUUIDsReadIndex is
     * the cursor pointing at the next one to read.
     */
    private ArrayList<String> _deviceInfoUUIDs;

    boolean _bWriteUser;

    /**
     * True once the first stable 0xd5 frame of a measurement has been handled; later stable frames
     * are skipped until an unstable frame or a disconnect clears it.
     */
    boolean _bStabilized;

    /**
     * _postDeviceInfo guards the single device info upload done in handlePacketData.
     */
    private boolean _noDeviceInfo = true;
    private boolean _postDeviceInfo = false;

    private int _deviceInfoUUIDsReadIndex;

    /**
     * True once a measurement's final result has been posted; 0xd7 packets are ignored while it is
     * set, and the next unstable 0xd5 frame clears it.
     */
    boolean _isCall;
    /**
     * Copied into results as temperature; initWorker sets it to 0.
     */
    double _temperature;
    /**
     * Taken from the supportPh flag of a stable 0xd5 frame or a mode 1 0xd6 map; decides whether a
     * balance phase comes before the impedance phase.
     */
    boolean _isSupportPH;

    /**
     * Set in initWorker from an exact broadcast-name match; it only changes how the BFA type is
     * chosen for alg_type 35.
     */
    private boolean _isWelluePro;

    /**
     * Taken from supportHr in 0xd5 maps and mode 1 0xd6 maps; decides whether a 0xd6 result ends
     * the measurement or starts heart-rate measuring.
     */
    boolean _isSupportHR;

    /**
     * Starts true in initWorker; characteristic discovery may clear it, after which commands are
     * written directly without waiting for acknowledgements.
     */
    boolean _isWriteWithResp;

    /**
     * True between posting HrStart and receiving the 0xd7 result; cleared by each 0xd5 map, and on
     * a disconnect while it is set and no result was posted the measurement is finished with hr 0.
     */
    boolean _isMeasureHr;

    /**
     * Last calibration mode and battery level seen in 0xd5 mode 1 maps; both start at -1 in
     * initWorker so the first real value always differs and is posted.
     */
    private int _nCalibrationMode;
    private int _nLastBattery;

    /**
     * Measurement under construction; set to null after MeasureOver is posted and recreated by the
     * next 0xd5 frame or by a mode 1 0xd6 map.
     */
    ICWeightData _weightData;

    /**
     * Balance accumulator, non-null only while 0xd0 left/right readings are wanted; cleared once a
     * stable balance frame has been posted.
     */
    ICWeightCenterData _weightCenterData;

    /**
     * Points at the same object as _weightData once a stable weight is handled on the delayed
     * path; 0xd0 packets are processed only while it is non-null, because the right-side values
     * come from its totals.
     */
    ICWeightData _weightDataCopy;

    /**
     * Queue of pending write groups for acknowledged mode: only the head group is in progress,
     * _writeIndex is the packet inside it, and _isWriting marks that a write is outstanding.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _isWriting;


    /**
     * Fallback timer started for stable weights on non-weight-scale device types; it finishes the
     * measurement after 7 s unless a 0xd0, 0xd6 or 0xd7 packet, an unstable frame or a disconnect
     * stops it first.
     */
    private ICTimer _delayTimer;
    /**
     * _checkTimer resends user info every second after notifications are enabled, and the first
     * incoming packet of any status stops it; _checkCount counts those resends.
     */
    ICTimer _checkTimer;
    int _checkCount;

    /**
     * Queues one group of encoded packets. In acknowledged mode the first packet is written only
     * if the queue was empty and nothing is in flight; otherwise the group waits and writeNext
     * sends it after earlier groups, one packet per onWriteResult. In unacknowledged mode every
     * packet is written at once and the group is removed again, so the queue stays empty. Example:
     * with A = [a0, a1] queued and a0 in flight, adding B = [b0] only appends B, and b0 goes out
     * after a1 is acknowledged.
     */
    private void addWriteDatas(ICBleWriteDataObject bLeWriteDataObject) {
        // Null or empty groups are dropped with a warning, so every queued group has at least one
        // packet and the get(0) calls in this method and writeNext always find one.
        if (bLeWriteDataObject == null || bLeWriteDataObject.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        // Size before the add; zero means this group becomes the head and can start writing here.
        int writeTempCount = _writeDatas.size();
        _writeDatas.add(bLeWriteDataObject);

        if (_isWriteWithResp && !_isWriting && writeTempCount == 0) {
            this._writeIndex = 0;
            List<byte[]> list = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(list.get(this._writeIndex),
                    SERVICE_UUID,
                    CHARACTERISTICS_WRITE_UUID,
                    ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            return;
        }
        if (!_isWriteWithResp) {
            for (byte[] data : bLeWriteDataObject.datas) {
                writeData(data,
                        SERVICE_UUID,
                        CHARACTERISTICS_WRITE_UUID,
                        ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
            _writeDatas.remove(bLeWriteDataObject);
            return;
        }
    }

    /**
     * Wraps packets in a group with eventId 0 and queues or writes them through addWriteDatas.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject bleWriteDataObject = new ICBleWriteDataObject();
        bleWriteDataObject.eventId = 0;
        bleWriteDataObject.datas = (datas);
        addWriteDatas(bleWriteDataObject);
    }

    /**
     * Device type value sent with every command: the scan's sub type OR-ed with 32 for connectable
     * devices or 160 for broadcast ones. Example: sub type 10 on a connected device gives 32 | 10
     * = 42.
     */
    private int getDeviceType() {
        ICBleUScanDeviceModel scanDeviceModel = self.scanInfo;
        if (scanDeviceModel.communication_type == ICDeviceCommunicationTypeConnect) {
            return 32 | scanDeviceModel.deviceSubType;
        } else {
            return 160 | scanDeviceModel.deviceSubType;
        }
    }

    /**
     * Encodes the SSID and password as package type 0xdb and sends them; only reached from
     * onSettingCmdEvent for sub type 10, and a null or empty encode result sends nothing.
     */
    private void configWifi(String ssid, String password) {
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("ssid", ssid);
        info.put("password", password);

        List<byte[]> list = this._protocolHandler.encodeData(info, 0xdb);
        if (list != null && list.size() > 0) {
            if (this._isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                for (byte[] data : list) {
                    writeData(data,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Handles one parsed packet; the characteristics argument is not read, so broadcast and notify
     * data take the same path. Only perfect packets are decoded, and each decoded map is
     * dispatched on package_type. A break inside any branch leaves the loop over maps, so later
     * maps in the same packet are skipped.
     */
    private void handlePacketData(PacketResult res, String characteristics) {
        // The first packet of any status ends the startup resend loop: user info is sent one last
        // time and the check timer is stopped and dropped.
        if (_checkTimer != null) {
            updateInfo();
            _checkTimer.stop();
            _checkTimer = null;
        }
        if (PacketStatus.ICBlePacketStatusError == res.status) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        } else if (PacketStatus.ICBlePacketStatusImperfect == res.status) {
            // incomplete packet, wait for the rest
        } else if (PacketStatus.ICBlePacketStatusVerifyError == res.status) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
            return;
        } else if (PacketStatus.ICBlePacketStatusPerfect == res.status) {
            // One packet may decode into several maps; an empty result is logged after the loop.
            List<Map<String, Object>> maps = this._protocolHandler.decodeData(res.data, 0);
            for (Map<String, Object> map : maps) {
                int packageType = (int) map.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(maps));
                // 0xd5 is a live weight frame: state 0 is an unstable reading and any other value
                // a stable one, while mode 1 adds calibration, battery and overload status and
                // mode 2 the supported function list.
                if (packageType == 0xd5) {

                    // Each cast unboxes a required key, so a map lacking one of them throws a
                    // NullPointerException here before any state changes.
                    int state = (int) map.get("state");
                    int dianji = (int) map.get("dianji");
                    int zhiling = (int) map.get("supportZx");
                    int supportPh = (int) map.get("supportPh");
                    int supportHr = (int) map.get("supportHr");
                    int unit = (int) map.get("unit");
                    int weight_lb_percent = (int) map.get("precision_lb");
                    int weight_kg_percent = (int) map.get("precision_kg");
                    double weight_st_lb = (double) map.get("weight_st_lb");
                    int weight_st = (int) map.get("weight_st");
                    double weight_lb = (double) map.get("weight_lb");
                    int weight_g = (int) map.get("weight_g");
                    double weight_kg = (double) map.get("weight_kg");
                    int kg_scale_division = (int) map.get("kg_scale_division");
                    int lb_scale_division = (int) map.get("lb_scale_division");
                    boolean hasTemp = (int) map.get("has_temperature") == 1;
                    _isSupportHR = supportHr == 1;

                    // Status values are posted only when they change, as event types 6 and 7;
                    // missing keys default to calibration 0 and battery 255, which are both
                    // skipped. Example: battery 80 after the initial -1 posts once, and a second
                    // 80 posts nothing.
                    if (map.containsKey("mode") && (int) map.get("mode") == 1) {
                        int calibrationMode = map.containsKey("calibrationMode") ? (int) map.get("calibrationMode") : 0;
                        int battery = map.containsKey("battery") ? (int) map.get("battery") : 255;
                        int isOver = map.containsKey("over_weight") ? (int) map.get("over_weight") : 0;
                        if (calibrationMode != 0) {
                            if (_nCalibrationMode != calibrationMode) {
                                Map<String, Object> temp = new HashMap<>();
                                temp.put("type", 6);
                                temp.put("calibrationMode", calibrationMode);
                                postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                                _nCalibrationMode = calibrationMode;
                            }
                        }
                        if (battery != 255) {
                            if (_nLastBattery != battery) {
                                Map<String, Object> temp = new HashMap<>();
                                temp.put("type", 7);
                                temp.put("battery", battery);
                                postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                                _nLastBattery = battery;
                            }
                        }
                        // An overload flag is posted as type 8 on every map that carries it, with
                        // no change tracking.
                        if (isOver == 1) {
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("type", 8);
                            postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                        }
                    } else if (map.containsKey("mode") && (int) map.get("mode") == 2) {
                        // Function codes are mapped through ICDeviceFunction.valueOf and replace
                        // the stored list as a whole.
                        List<Integer> justFuns = (List<Integer>) map.get("support_funs");
                        ArrayList<ICDeviceFunction> supportFuns = new ArrayList<>();
                        for (Integer i : justFuns) {
                            supportFuns.add(ICDeviceFunction.valueOf(i));
                        }
                        _deviceInfo.supportFuns = supportFuns;
                    }

                    // Device info is posted once per worker, on the first 0xd5 map; a function
                    // list from a later mode 2 map updates _deviceInfo but is not posted again
                    // here.
                    if (_postDeviceInfo == false) {
                        _postDeviceInfo = true;
                        postWorkerEvent(ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
                    }

                    // Any live weight frame ends heart-rate measuring state.
                    _isMeasureHr = false;
                    if (state == 0) {
                        // An unstable frame after a stable one closes the previous measurement:
                        // the fallback timer is cancelled and, if _weightData is still set (the
                        // delayed path), it is posted as MeasureOver with BMI from the user's
                        // height. On the weight-scale path _weightData is already null here, so
                        // nothing more is posted.
                        if (_bStabilized) {
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            if (_weightData != null) {
                                _weightData.isStabilized = (true);
                                // calc the bmi
                                int height = self.userInfo.height;
                                double bmi = ICAlgorithmManager.getBMI((float) _weightData .weight_kg, height);
                                _weightData.bmi = bmi;
                                postUploadData(ICMeasureStepMeasureOver, _weightData.clone());
                                _weightData = null;
                            }
                        }
                        // Resets for a new measurement; dropping the balance accumulator and
                        // _weightDataCopy makes later 0xd0 packets be ignored until the next
                        // stable weight.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;
                        if (_weightData == null) {
                            _weightData =  new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // A unit change made on the scale is copied into the user info and
                        // reported as a type 1 event; frames in the same unit post nothing.
                        ICWeightUnit unitValue = ICWeightUnit.valueOf(unit);
                        if (unitValue != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unitValue;
                            Map<String, Object> dInfo = new HashMap<>();
                            dInfo.put("unit", unit);
                            dInfo.put("type", 1);
                            postWorkerEvent(ICWUploadEventTypeUploadData, dInfo);
                        }

                        // Unstable weights are posted only when the kg value moves by more than
                        // 1e-4 from the one stored. Example: after 60.10 has been posted, another
                        // 60.10 posts nothing and 60.25 posts again.
                        boolean needPost = Math.abs(weight_kg - _weightData.weight_kg) > 1e-4;
                        _weightData.isSupportHR = (supportHr == 1 ? true : false);
                        if (needPost) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = (dianji == 1 ? 8 : 4);
                            _weightData.precision_kg = (weight_kg_percent);
                            // The lb precision also serves as the st:lb precision.
                            _weightData.precision_lb = _weightData.precision_st_lb = weight_lb_percent;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Timestamps are Unix seconds from the local clock.
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = (false);
                            postUploadData(ICMeasureStepMeasureWeightData, _weightData.clone());
                        }
                    } else {
                        // Unit changes are reported before the stabilized check, so they are sent
                        // even when the stable weight itself is skipped below.
                        ICWeightUnit unitValue = ICWeightUnit.valueOf(unit);
                        if (unitValue != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = unitValue;
                            Map<String, Object> dInfo = new HashMap<>();
                            dInfo.put("unit", unit);
                            dInfo.put("type", 1);
                            postWorkerEvent(ICWUploadEventTypeUploadData, dInfo);
                        }

                        // Only the first stable frame of a measurement is handled; break leaves
                        // the loop over maps.
                        if (_bStabilized) break;
                        if (_weightData == null) {
                            _weightData =  new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        // needPost is always true here, because the break above leaves whenever
                        // _bStabilized is set; setting the flag now blocks repeats until an
                        // unstable frame arrives.
                        boolean needPost = _bStabilized == false;
                        _bStabilized = true;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4) {
                            needPost = true;
                        }
                        _weightData.isSupportHR = (supportHr == 1 ? true : false);
                        _isSupportPH = (supportPh == 1);
                        if (needPost) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = (dianji == 1 ? 8 : 4);
                            _weightData.precision_kg = (weight_kg_percent);
                            _weightData.precision_st_lb = weight_lb_percent;
                            _weightData.precision_lb = (weight_lb_percent);
                            _weightData.weight_g = (weight_g);
                            _weightData.weight_kg = (weight_kg);
                            _weightData.weight_lb = (weight_lb);
                            _weightData.weight_st = (weight_st);
                            _weightData.weight_st_lb = (weight_st_lb);
                            _weightData.time = System.currentTimeMillis() / 1000;
                            // Devices whose scan type is the plain weight scale finish at once:
                            // body values are calculated, MeasureOver is posted and _isCall is
                            // set. Other types post the weight, then wait for balance (0xd0) or
                            // impedance (0xd6) packets, with the 7 s timer as a fallback.
                            if (self.scanInfo.type == ICDeviceTypeWeightScale) {
                                _weightData.isStabilized = (true);
                                ICAlgorithmManager.calc(userInfo, _weightData);
                                postUploadData(ICMeasureStepMeasureOver, _weightData.clone());
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = (true);
                                _weightData = null;
                            } else {
                                // exData is a separate clone carrying the stable flag, time,
                                // temperature and BMI; only the fallback timer posts it.
                                ICWeightData exData = _weightData.clone();
                                exData.isStabilized = (true);
                                exData.time = System.currentTimeMillis() / 1000;
                                exData.temperature = (_temperature);
                                int height = self.userInfo.height;
                                double bmi = ICAlgorithmManager.getBMI((float) _weightData .weight_kg, height);
                                exData.bmi = bmi;
                                _weightData.bmi = bmi;
                                // If nothing stops this timer within 7000 ms, the measurement ends
                                // with exData: AdcResult first when no balance phase is expected,
                                // then MeasureOver, and all in-progress state is cleared.
                                _delayTimer = ICTimer.create(7000, new ICTimer.ICTimerCallBack() {
                                    @Override
                                    public void onCallBack() {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }
                                        _isCall = (true);
                                        _weightDataCopy = null;
                                        _weightCenterData = null;
                                        _weightData = null;
                                        if (_isSupportPH == false) {
                                            postUploadData(ICMeasureStepAdcResult, exData);
                                        }
                                        postUploadData(ICMeasureStepMeasureOver, exData);
                                    }
                                });
                                _delayTimer.start();
                                // The stable weight is posted as a weight step, not as finished,
                                // because balance or impedance data should follow.
                                postUploadData(ICMeasureStepMeasureWeightData, _weightData .clone());
                                // Alias, not a clone: impedance values later written into
                                // _weightData are visible through _weightDataCopy, and the balance
                                // math reads totals from it.
                                _weightDataCopy = (_weightData);
                                // With balance support the center accumulator opens and the
                                // impedance step waits for a stable 0xd0 frame; without it the
                                // impedance step starts now.
                                if (_isSupportPH) {
                                    _weightCenterData = new ICWeightCenterData();
                                } else {
                                    postUploadData(ICMeasureStepAdcStart, _weightDataCopy.clone());
                                }
                            }
                        }
                    }
                } else if (packageType == 0xd0) {
                    // 0xd0 is a left-side balance reading; any such packet cancels the fallback
                    // timer, even one ignored because no stable weight is pending.
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    // No stable weight to split, so break leaves the loop over maps.
                    if (_weightDataCopy == null) {
                        break;
                    }
                    int statusLeft = (int) map.get("state");
                    double weight_kg_l = (double) map.get("weight_kg_l");
                    int weight_g_l = (int) map.get("weight_g_l");
                    float percent = (float) (double) map.get("weight_percent_l");
                    // Right-side values are the totals minus the left. Example: a total of 60.00
                    // kg and a left reading of 27.50 kg give 32.50 kg on the right.
                    double weight_kg_r = _weightDataCopy .weight_kg - weight_kg_l;
                    int weight_g_r = _weightDataCopy.weight_g - weight_g_l;
                    double weight_lb_l = ICCommon.kg2lb(weight_kg_l, 2);
                    double weight_lb_r = _weightDataCopy.weight_lb - weight_lb_l;
                    int weight_lb_percent = (int) map.get("precision");
                    // When the reported left percent is below 0.1 but the left weight exceeds 10
                    // g, the percent is recomputed from grams. Example: 27500 g of 60000 g gives
                    // 0.4583 * 10000 / 100, about 45.83, and the right side becomes about 54.17.
                    percent = percent < 0.1 && weight_g_l > 10 ? (float) ((float) (1.0 * weight_g_l / (_weightDataCopy.weight_g * 1.0) * 10000) / 100.0) : percent;
                    float percent2 = 100 - percent;

                    int kg_scale_division = (int) map.get("kg_scale_division");
                    int lb_scale_division = (int) map.get("lb_scale_division");

                    boolean isStabilized = statusLeft == 1;
                    if (_weightCenterData != null && _weightDataCopy != null) {
                        // Unstable frames whose left kg moved less than 0.001 since the last post
                        // are skipped and break leaves the loop over maps; stable frames always
                        // pass.
                        if (!isStabilized && Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            break;
                        }
                        _weightCenterData.left_weight_g = (weight_g_l);
                        _weightCenterData.right_weight_g = (weight_g_r);
                        _weightCenterData.kg_scale_division = (kg_scale_division);
                        _weightCenterData.lb_scale_division = (lb_scale_division);
                        _weightCenterData.isStabilized = (statusLeft == 1);
                        _weightCenterData.time = (System.currentTimeMillis() / 1000);
                        _weightCenterData.leftPercent = ((float) percent);
                        _weightCenterData.rightPercent = ((float) percent2);
                        _weightCenterData.left_weight_kg = (weight_kg_l);
                        _weightCenterData.right_weight_kg = (weight_kg_r);
                        // Left lb is recomputed with the packet's precision value in place of the
                        // 2 used above; right lb is the total minus the left.
                        weight_lb_l = ICCommon.kg2lb(weight_kg_l, weight_lb_percent);
                        weight_lb_r = _weightDataCopy.weight_lb - weight_lb_l;
                        // The lb value is cast to int before dividing by 14, and the remainder
                        // keeps the fraction. Example: 154.3 lb gives 154 / 14 = 11 st and 154.3 -
                        // 154 = 0.3 lb.
                        int stL = (int) weight_lb_l / 14;
                        int stR = (int) weight_lb_r / 14;
                        _weightCenterData.left_weight_lb = (weight_lb_l);
                        _weightCenterData.right_weight_lb = (weight_lb_r);
                        _weightCenterData.left_weight_st = (stL);
                        _weightCenterData.right_weight_st = (stR);
                        _weightCenterData.left_weight_st_lb = (weight_lb_l - stL * 14);
                        _weightCenterData.right_weight_st_lb = (weight_lb_r - stR * 14);
                        // One precision value from the packet fills all three precision fields.
                        _weightCenterData.precision_kg = (weight_lb_percent);
                        _weightCenterData.precision_lb = (weight_lb_percent);
                        _weightCenterData.precision_st_lb = (weight_lb_percent);

                        postUploadData(ICMeasureStepMeasureCenterData, _weightCenterData.clone());
                        // A stable balance frame closes the balance phase and starts the impedance
                        // step with the current _weightData.
                        if (_weightCenterData.isStabilized) {
                            _weightCenterData = null;
                            postUploadData(ICMeasureStepAdcStart, _weightData.clone());
                        }
                    }
                } else if (packageType == 0xd6) {
                    // 0xd6 carries impedance readings; it cancels the fallback timer, so from here
                    // the measurement ends through this branch or 0xd7 rather than through the
                    // timer.
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }

                    int mode = 0;
                    int alg_type = 0;
                    if (map.containsKey("mode")) {
                        mode = (int) map.get("mode");
                    }
                    // With no measurement in progress, only mode 1 maps, which carry their own
                    // weight fields, start one; other maps are dropped and break leaves the loop
                    // over maps.
                    if (_weightData == null) {
                        if (mode != 1) break;
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = (userInfo.bfaType);

                        int state = (int) map.get("state");
                        int dianji = (int) map.get("dianji");
                        int zhiling = (int) map.get("supportZx");
                        int supportPh = (int) map.get("supportPh");
                        int supportHr = (int) map.get("supportHr");
                        int unit = (int) map.get("unit");
                        int weight_lb_percent = (int) map.get("precision_lb");
                        int weight_kg_percent = (int) map.get("precision_kg");
                        double weight_st_lb = (double) map.get("weight_st_lb");
                        int weight_st = (int) map.get("weight_st");
                        double weight_lb = (double) map.get("weight_lb");
                        int weight_g = (int) map.get("weight_g");
                        double weight_kg = (double) map.get("weight_kg");
                        int kg_scale_division = (int) map.get("kg_scale_division");
                        int lb_scale_division = (int) map.get("lb_scale_division");
                        boolean hasTemp = (int) map.get("has_temperature") == 1;

                        _weightData.kg_scale_division = (kg_scale_division);
                        _weightData.lb_scale_division = (lb_scale_division);
                        _weightData.electrode = (dianji == 1 ? 8 : 4);
                        _weightData.precision_kg = (weight_kg_percent);
                        _weightData.precision_st_lb = (weight_lb_percent);
                        _weightData.precision_lb = (weight_lb_percent);
                        _weightData.weight_g = (weight_g);
                        _weightData.weight_kg = (weight_kg);
                        _weightData.weight_lb = (weight_lb);
                        _weightData.weight_st = (weight_st);
                        _weightData.weight_st_lb = (weight_st_lb);
                        _weightData.isSupportHR = (supportHr == 1);
                        _isSupportHR = supportHr == 1;
                        _isSupportPH = supportPh == 1;
                    }
                    // A measurement whose impedance has already been applied is not processed
                    // again.
                    if (_weightData .isStabilized) {
                        break;
                    }
                    List adcs = (List) map.get("adcs");
                    int device_type = (int) map.get("device_type");
                    alg_type = (int) map.get("alg_type");

                    ICBFAType bfaType = self.userInfo.bfaType;
                    // A non-zero alg_type overrides the user's BFA type through
                    // ICCommon.getBFAType.
                    if (alg_type != 0) {
                        bfaType = ICCommon.getBFAType(alg_type);
                    }
                    if (_weightData != null) {
                        // Five values map the fifth to imp and the first four to imp2..imp5 with
                        // no conversion. Four, three, two or one values map in order, and any
                        // value of 1500 or more becomes (w + 10) * -0.4 * (v - 1000) + 0.6 * (w +
                        // 10), with w the weight in kg. Example: w 60 and v 1500 give 70 * -0.4 *
                        // 500 + 42 = -13958.
                        if (adcs.size() == 5) {
                            _weightData.imp = (double) adcs.get(4);
                            _weightData.imp2 = (double) adcs.get(0);
                            _weightData.imp3 = (double) adcs.get(1);
                            _weightData.imp4 = (double) adcs.get(2);
                            _weightData.imp5 = (double) adcs.get(3);
                        } else {
                            if (adcs.size() == 4) {
                                _weightData.imp = (double) adcs.get(0);
                                _weightData.imp2 = (double) adcs.get(1);
                                _weightData.imp3 = (double) adcs.get(2);
                                _weightData.imp4 = (double) adcs.get(3);

                                // The raw list is assigned first, then replaced with a list of the
                                // values after conversion.
                                _weightData.impendences = (adcs);
                                if (_weightData.imp >= 1500) {
                                    _weightData.imp = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                }
                                if (_weightData.imp2 >= 1500) {
                                    _weightData.imp2 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp2 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                }
                                if (_weightData.imp3 >= 1500) {
                                    _weightData.imp3 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp3 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                }
                                if (_weightData.imp4 >= 1500) {
                                    _weightData.imp4 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp4 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                }
                                List<Double> l = new ArrayList<>();
                                l.add(_weightData.imp);
                                l.add(_weightData.imp2);
                                l.add(_weightData.imp3);
                                l.add(_weightData.imp4);
                                _weightData.impendences = (l);
                            } else {
                                if (adcs.size() == 3) {
                                    _weightData.imp = (double) adcs.get(0);
                                    _weightData.imp2 = (double) adcs.get(1);
                                    _weightData.imp3 = (double) adcs.get(2);
                                    _weightData.impendences = (adcs);

                                    if (_weightData.imp >= 1500) {
                                        _weightData.imp = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                    }
                                    if (_weightData.imp2 >= 1500) {
                                        _weightData.imp2 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp2 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                    }
                                    if (_weightData.imp3 >= 1500) {
                                        _weightData.imp3 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp3 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                    }
                                    List<Double> l = new ArrayList<>();
                                    l.add(_weightData.imp);
                                    l.add(_weightData.imp2);
                                    l.add(_weightData.imp3);
                                    _weightData.impendences = (l);
                                } else {
                                    if (adcs.size() == 2) {
                                        _weightData.imp = (double) adcs.get(0);
                                        _weightData.imp2 = (double) adcs.get(1);
                                        _weightData.impendences = (adcs);
                                        if (_weightData.imp >= 1500) {
                                            _weightData.imp = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                        }
                                        if (_weightData.imp2 >= 1500) {
                                            _weightData.imp2 = ((_weightData.weight_kg + 10) * -0.4 * (_weightData.imp2 - 1000) + 0.6 * (_weightData.weight_kg + 10));
                                        }
                                        List<Double> l = new ArrayList<>();
                                        l.add(_weightData.imp);
                                        l.add(_weightData.imp2);
                                        _weightData.impendences = (l);
                                    } else {
                                        if (adcs.size() == 1) {
                                            _weightData.imp = (double) adcs.get(0);
                                            if (_weightData.imp >= 1500) {
                                                double temp = (_weightData.weight_kg + 10) * -0.4 * (_weightData.imp - 1000) + 0.6 * (_weightData.weight_kg + 10);
                                                // For the device matched by broadcast name, alg_type
                                                // 35 switches to BFA type 23, but only inside the
                                                // branch where the single value was converted.
                                                if (_isWelluePro && alg_type == 35) {
                                                    bfaType = ICCommon.getBFAType(23);
                                                }
                                                _weightData.imp = (temp);
                                            }
                                            List<Double> l = new ArrayList<>();
                                            l.add(_weightData.imp);
                                            _weightData.impendences = (l);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Marking the result stable blocks a second 0xd6 for the same measurement;
                    // data_calc_type and the chosen BFA type are set before
                    // ICAlgorithmManager.calc fills body values in place.
                    _weightData.isStabilized = (true);
                    _weightData.temperature = (_temperature);

                    _weightData.time = System.currentTimeMillis() / 1000;
                    _weightData.data_calc_type = (0);
                    _weightData.bfa_type = (bfaType);
                    ICAlgorithmManager.calc(userInfo, _weightData);

                    postUploadData(ICMeasureStepAdcResult, _weightData.clone());
                    // With heart-rate support the measurement stays open for a 0xd7 result;
                    // otherwise it ends here and _weightData is cleared.
                    if (_isSupportHR) {
                        _isMeasureHr = (true);
                        postUploadData(ICMeasureStepHrStart, _weightData.clone());
                    } else {
                        _isCall = (true);
                        postUploadData(ICMeasureStepMeasureOver, _weightData.clone());
                        _weightData = null;
                    }
                } else if (packageType == 0xd7) {
                    // 0xd7 is heart-rate data; it is ignored when the measurement has already
                    // finished or none exists, and break leaves the loop over maps.
                    if (_delayTimer != null) {
                        _delayTimer.stop();
                        _delayTimer = null;
                    }
                    if (_isCall || _weightData == null) {
                        break;
                    }
                    int data_type = (int) map.get("data_type");
                    // data_type 0 is the final heart rate and ends the measurement; data_type 1
                    // forwards a state value as a type 10 event; other data types are ignored.
                    if (data_type == 0) {
                        _isCall = (true);
                        int hr = (int) map.get("hr");
                        _isMeasureHr = false;

                        _weightData.hr = (hr);
                        postUploadData(ICMeasureStepHrResult, _weightData.clone());
                        postUploadData(ICMeasureStepMeasureOver, _weightData.clone());
                        _weightData = null;
                    } else {
                        if (data_type == 1) {
                            int state = (int) map.get("state");
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("type", 10);
                            temp.put("state", state);
                            postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                        }
                    }
                } else if (packageType == 0xd8) {
                    // 0xd8 is a stored history record. It is built into its own
                    // ICWeightHistoryData and posted directly as an upload event, leaving live
                    // measurement state untouched, and its time comes from the packet rather than
                    // the clock.
                    Map<String, Object> weightInfo = (Map<String, Object>) map.get("weight");
                    Map<String, Object> coordInfo = (Map<String, Object>) map.get("coord");
                    List adcsInfo = (List) map.get("adcs");
                    int hr = (int) map.get("hr");
                    int algType = (int) map.get("alg_type");
                    int time = (int) map.get("time");
                    int unit = (int) map.get("uint");
                    int device_type = (int) map.get("device_type");
                    ICWeightHistoryData historyData =  new ICWeightHistoryData();
                    historyData.bfa_type = self.userInfo.bfaType;

                    int dianji = (int) weightInfo.get("dianji");
                    int zhiling = (int) weightInfo.get("supportZx");
                    int supportPh = (int) weightInfo.get("supportPh");
                    int supportHr = (int) weightInfo.get("supportHr");
                    int weight_lb_percent = (int) weightInfo.get("precision_lb");
                    int weight_kg_percent = (int) weightInfo.get("precision_kg");
                    double weight_st_lb = (double) weightInfo.get("weight_st_lb");
                    int weight_st = (int) weightInfo.get("weight_st");
                    double weight_lb = (double) weightInfo.get("weight_lb");
                    int weight_g = (int) weightInfo.get("weight_g");
                    double weight_kg = (double) weightInfo.get("weight_kg");
                    int kg_scale_division = (int) weightInfo.get("kg_scale_division");
                    int lb_scale_division = (int) weightInfo.get("lb_scale_division");
                    boolean hasTemp = (int) weightInfo.get("has_temperature") == 1;

                    historyData.kg_scale_division = (kg_scale_division);
                    historyData.lb_scale_division = (lb_scale_division);
                    historyData.electrode = (dianji == 1 ? 8 : 4);
                    historyData.precision_kg = (weight_kg_percent);
                    historyData.precision_st_lb = (weight_lb_percent);
                    historyData.precision_lb = (weight_lb_percent);
                    historyData.weight_g = (weight_g);
                    historyData.weight_kg = (weight_kg);
                    historyData.weight_lb = (weight_lb);
                    historyData.weight_st = (weight_st);
                    historyData.weight_st_lb = (weight_st_lb);
                    historyData.time = (time);
                    ICBFAType bfaType = self.userInfo.bfaType;
                    // Same alg_type override as live data; for the device matched by broadcast
                    // name, alg_type 35 maps to BFA type 23 whatever the impedance values are.
                    if (algType != 0) {
                        bfaType = ICCommon.getBFAType(algType);
                    }
                    if (_isWelluePro) {
                        if (algType == 35) {
                            bfaType = ICCommon.getBFAType(23);
                        }
                    }
                    // Impedance mapping matches the live 0xd6 path, except that a single value is
                    // truncated to int before its conversion.
                    if (adcsInfo.size() == 5) {
                        historyData.imp = ((double) adcsInfo.get(4));
                        historyData.imp2 = ((double) adcsInfo.get(0));
                        historyData.imp3 = ((double) adcsInfo.get(1));
                        historyData.imp4 = ((double) adcsInfo.get(2));
                        historyData.imp5 = ((double) adcsInfo.get(3));
                    } else {
                        if (adcsInfo.size() == 4) {
                            historyData.imp = ((double) adcsInfo.get(0));
                            historyData.imp2 = ((double) adcsInfo.get(1));
                            historyData.imp3 = ((double) adcsInfo.get(2));
                            historyData.imp4 = ((double) adcsInfo.get(3));

                            historyData.impendences = (adcsInfo);
                            if (historyData.imp >= 1500) {
                                historyData.imp = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp - 1000) + 0.6 * (historyData.weight_kg + 10));
                            }
                            if (historyData.imp2 >= 1500) {
                                historyData.imp2 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp2 - 1000) + 0.6 * (historyData.weight_kg + 10));
                            }
                            if (historyData.imp3 >= 1500) {
                                historyData.imp3 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp3 - 1000) + 0.6 * (historyData.weight_kg + 10));
                            }
                            if (historyData.imp4 >= 1500) {
                                historyData.imp4 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp4 - 1000) + 0.6 * (historyData.weight_kg + 10));
                            }
                            List<Double> l = new ArrayList<>();
                            l.add(historyData.imp);
                            l.add(historyData.imp2);
                            l.add(historyData.imp3);
                            l.add(historyData.imp4);
                            historyData.impendences = (l);
                        } else {
                            if (adcsInfo.size() == 3) {
                                historyData.imp = ((double) adcsInfo.get(0));
                                historyData.imp2 = ((double) adcsInfo.get(1));
                                historyData.imp3 = ((double) adcsInfo.get(2));
                                historyData.impendences = (adcsInfo);

                                if (historyData.imp >= 1500) {
                                    historyData.imp = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp - 1000) + 0.6 * (historyData.weight_kg + 10));
                                }
                                if (historyData.imp2 >= 1500) {
                                    historyData.imp2 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp2 - 1000) + 0.6 * (historyData.weight_kg + 10));
                                }
                                if (historyData.imp3 >= 1500) {
                                    historyData.imp3 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp3 - 1000) + 0.6 * (historyData.weight_kg + 10));
                                }
                                List<Double> l = new ArrayList<>();
                                l.add(historyData.imp);
                                l.add(historyData.imp2);
                                l.add(historyData.imp3);
                                historyData.impendences = (l);
                            } else {
                                if (adcsInfo.size() == 2) {
                                    historyData.imp = ((double) adcsInfo.get(0));
                                    historyData.imp2 = ((double) adcsInfo.get(1));
                                    historyData.impendences = (adcsInfo);
                                    if (historyData.imp >= 1500) {
                                        historyData.imp = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp - 1000) + 0.6 * (historyData.weight_kg + 10));
                                    }
                                    if (historyData.imp2 >= 1500) {
                                        historyData.imp2 = ((historyData.weight_kg + 10) * -0.4 * (historyData.imp2 - 1000) + 0.6 * (historyData.weight_kg + 10));
                                    }
                                    List<Double> l = new ArrayList<>();
                                    l.add(historyData.imp);
                                    l.add(historyData.imp2);
                                    historyData.impendences = (l);
                                } else {
                                    if (adcsInfo.size() == 1) {
                                        historyData.imp = ((double) adcsInfo.get(0));
                                        // the single-electrode value is truncated to an integer before conversion
                                        int impValue = (int) historyData.imp;
                                        if (historyData.imp >= 1500) {
                                            impValue -= 1000;
                                            historyData.imp = ((historyData.weight_kg + 10) * -0.4 * impValue + 0.6 * (historyData.weight_kg + 10));
                                        }
                                        List<Double> l = new ArrayList<>();
                                        l.add(historyData.imp);
                                        historyData.impendences = (l);
                                    }
                                }
                            }
                        }
                    }


                    historyData.hr = (hr);

                    // With balance support the record carries center data: right values are the
                    // totals minus the left, and the percentages come from grams. Example: 27500 g
                    // of 60000 g gives about 45.83 and 54.17. A record with weight_g 0 gives a
                    // non-finite percent instead of an exception, because the division is done in
                    // floating point.
                    if (supportPh == 1) {
                        historyData.centerData = (new ICWeightCenterData());
                        double weight_kg_l = (double) coordInfo.get("weight_kg_l");
                        int weight_g_l = (int) coordInfo.get("weight_g_l");

                        int weight_g_r = historyData.weight_g - weight_g_l;
                        double weight_lb_l = ICCommon.kg2lb(weight_kg_l, 2);
                        double weight_lb_r = historyData.weight_lb - weight_lb_l;
                        // Stones as in the live path: the lb value is cast to int, divided by 14,
                        // and the remainder keeps the fraction.
                        int stL = (int) weight_lb_l / 14;
                        int stR = (int) weight_lb_r / 14;
                        double stLb1 = weight_lb_l - stL * 14;
                        int percent = (int) coordInfo.get("precision");
                        int percent1 = historyData.weight_g;
                        double percent2 = weight_lb_r - stR * 14;
                        float weight_kg_percent1 = (float) ((float) (1.0 * weight_g_l / (percent1 * 1.0) * 10000) / 100.0);

                        int weight_kg_percent2 = (int) coordInfo.get("kg_scale_division");
                        int weight_lb_percent2 = (int) coordInfo.get("lb_scale_division");
                        double weight_kg_r = historyData.weight_kg - weight_kg_l;
                        historyData.centerData.left_weight_g = (weight_g_l);
                        historyData.centerData.right_weight_g = (weight_g_r);
                        historyData.centerData.kg_scale_division = (weight_kg_percent2);
                        historyData.centerData.lb_scale_division = (weight_lb_percent2);
                        historyData.centerData.isStabilized = (true);
                        historyData.centerData.time = (time);
                        historyData.centerData.leftPercent = (weight_kg_percent1);
                        historyData.centerData.rightPercent = (100f -weight_kg_percent1);
                        historyData.centerData.left_weight_kg = (weight_kg_l);
                        historyData.centerData.right_weight_kg = (weight_kg_r);
                        historyData.centerData.left_weight_lb = (weight_lb_l);
                        historyData.centerData.right_weight_lb = (weight_lb_r);
                        historyData.centerData.left_weight_st = (stL);
                        historyData.centerData.right_weight_st = (stR);
                        historyData.centerData.left_weight_st_lb = (stLb1);
                        historyData.centerData.right_weight_st_lb = (percent2);
                        historyData.centerData.precision_kg = (percent);
                        historyData.centerData.precision_lb = (percent);
                        historyData.centerData.precision_st_lb = (percent);
                    }
                    historyData.data_calc_type = (0);
                    historyData.bfa_type = (bfaType);
                    postWorkerEvent(ICWUploadEventTypeUploadData, historyData);
                } else if (packageType == 0xdd) {
                    // 0xdd forwards the sid string from the scale as an event of type 1048576.
                    String sid = (String) map.get("sid");
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", 1048576);
                    temp.put("data", sid);
                    postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                } else if (packageType == 0xdf) {
                    // 0xdf reports the scale's light setting, forwarded as ICScaleLightSettingData
                    // under event type 0xdf; updateLightSetting sends the same fields back.
                    ICScaleLightSettingData info =  new ICScaleLightSettingData();
                    info.operateType = (int) map.get("operate_type");
                    info.lightNum = (int) map.get("num");
                    info.lightOn = (int) map.get("light_switch");
                    info.brightness = (int) map.get("brightness");
                    info.r = (int) map.get("r");
                    info.g = (int) map.get("g");
                    info.b = (int) map.get("b");
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", 0xdf);
                    temp.put("lightSettingData", info);
                    postWorkerEvent(ICWUploadEventTypeUploadData, temp);
                }
            }
            // An empty decode result is only logged, since the loop above had nothing to process.
            if (maps.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(res.data));
                return;
            }
        }
    }

    /**
     * Wraps a measure step and its model in ICWUUploadDataExModel and posts it as UploadDataEx;
     * status, history and device events use UploadData instead.
     */
    private void postUploadData(ICMeasureStep step, Object data) {
        ICWUUploadDataExModel model = new ICWUUploadDataExModel();
        model.step = step;
        model.model = data;
        postWorkerEvent(ICWUploadEventTypeUploadDataEx, model);

    }

    /**
     * Sends package 0xdf with operate_type 3 and no light fields; command 160 in onSettingCmdEvent
     * triggers it.
     */
    private void sendWakeUp() {
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("operate_type", 3);
        List<byte[]> list = _protocolHandler.encodeData(info, 0xdf);
        if (list != null && list.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                for (byte[] data : list) {
                    writeData(data,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes the type and sid as package 0xdd; only reached for sub type 10 through the
     * other-param setting.
     */
    private void setParam(int type, String param) {
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("type", type);
        info.put("sid", param);
        List<byte[]> list = _protocolHandler.encodeData(info, 0xdd);
        if (list != null && list.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                for (byte[] data : list) {
                    writeData(data,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Encodes the URL as package 0xdc; reached from the server URL setting and from command 7,
     * both limited to sub type 10.
     */
    private void setServerUrl(String param) {
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("url", param);
        List<byte[]> list = _protocolHandler.encodeData(info, 0xdc);
        if (list != null && list.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                for (byte[] data : list) {
                    writeData(data,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Splits a value into whole units of 14 and the remainder, using a float division for the
     * whole part. Example: 154.3 gives [11, 0.3].
     */
    private List toStLb(double weight_kg) {
        int weight_st_i = (int) (weight_kg / 14.0f);
        double weight_st_lb_d = weight_kg - weight_st_i * 14;
        List res = new ArrayList();
        res.add(weight_st_i);
        res.add(weight_st_lb_d);
        return res;
    }

    /**
     * Sends the current user and time settings: Unix seconds, the zone's raw offset in seconds
     * (getRawOffset excludes daylight saving, so UTC+8 gives 28800), unit, user fields and the
     * enable flags as 1 or 0. Sex is sent as 1 when its ordinal is 1 and as 2 otherwise. In
     * unacknowledged mode only the first encoded packet is written.
     */
    private void updateInfo() {
        int utc = (int) (System.currentTimeMillis() / 1000);
        int utcOffset = TimeZone.getDefault().getRawOffset() / 1000;
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("time", utc);
        info.put("utc_offset", utcOffset);
        info.put("unit", self.userInfo.weightUnit.getValue());
        info.put("user_index", self.userInfo.userIndex);
        info.put("height", self.userInfo.height);
        info.put("weight", self.userInfo.weight);
        info.put("ver", self.scanInfo.protocol_ver);
        info.put("peopleType", self.userInfo.peopleType.ordinal());
        info.put("target_weight", self.userInfo.targetWeight);
        info.put("weight_type", self.userInfo.weightDirection);
        info.put("sex", self.userInfo.sex.ordinal() == 1 ? 1 : 2);
        info.put("age", self.userInfo.age);
        info.put("fun_open_imp", self.userInfo.enableMeasureImpendence ? 1 : 0);
        info.put("fun_open_littleweight", self.userInfo.enableSmallThing ? 1 : 0);
        info.put("fun_open_banlance", self.userInfo.enableMeasureBalance ? 1 : 0);
        info.put("fun_open_hr", self.userInfo.enableMeasureHr ? 1 : 0);
        info.put("fun_open_gravity", self.userInfo.enableMeasureGravity ? 1 : 0);

        // Package type 1, or 3 for sub types 9 and 10; updateUserList makes the same split between
        // 2 and 4.
        int type = 1;
        if (self.scanInfo.deviceSubType == 9 || self.scanInfo.deviceSubType == 10) {
            type = 3;
        }
        List<byte[]> list = _protocolHandler.encodeData(info, type);
        if (list != null && list.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                writeData(list.get(0),
                        SERVICE_UUID,
                        CHARACTERISTICS_WRITE_UUID,
                        ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    private void updateLightSetting(ICScaleLightSettingData data) {
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("operate_type", data.operateType);
        info.put("num", data.lightNum);
        info.put("light_switch", data.lightOn);
        info.put("brightness", data.brightness);
        info.put("r", data.r);
        info.put("g", data.g);
        info.put("b", data.b);
        List<byte[]> list = _protocolHandler.encodeData(info, 0xdf);
        if (list != null && list.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list);
            } else {
                for (byte[] data1 : list) {
                    writeData(data1,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Called after each write acknowledgement: it advances to the next packet of the head group,
     * and after the last packet it removes the group and starts the next one at index 0. With an
     * empty queue it only resets state, which is all it does in unacknowledged mode. Example: head
     * [a0, a1] with a1 just written gives index 2 >= 2, so the head is removed and packet 0 of the
     * next group is written, or nothing if none remain.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex = _writeIndex + 1;
        // _isWriting stays false when nothing is left, so the next addWriteDatas call starts
        // writing by itself.
        _isWriting = false;
        List<byte[]> list = _writeDatas.get(0).datas;
        if (_writeIndex >= list.size()) {
            this._writeIndex = 0;
            _writeDatas.remove(0);

            if (_writeDatas.size() != 0) {
                list = _writeDatas.get(0).datas;
            } else {
                list = null;
            }
        }
        if (list != null) {
            _isWriting = true;
            writeData(list.get(this._writeIndex),
                    SERVICE_UUID,
                    CHARACTERISTICS_WRITE_UUID,
                    ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Stops both timers before the base class cleans up.
     */
    @Override
    public void dealloc() {
        if (_checkTimer != null) {
            _checkTimer.stop();
            _checkTimer = null;
        }
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }

    /**
     * Resets all per-session state and creates the protocol handler, then either reports connected
     * at once and scans (broadcast devices, whose data arrives through onScanDevice) or connects.
     * Writes default to acknowledged mode until discovery says otherwise.
     */
    @Override
    public void initWorker() {
        this._nCalibrationMode = -1;
        this._nLastBattery = -1;
        _isConnected = false;
        _reDiscoverCharacteristicsCount = 0;
        _deviceInfoUUIDs  = new ArrayList<>();
        // Exact, case-sensitive match on the broadcast name.
        _isWelluePro = "Wellue pro".equals(self.scanInfo.broadcastName);
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICScaleDeviceInfo();
        _deviceInfo.mac = device.macAddr;
        _bWriteUser = false;
        _bStabilized = false;
        _isCall = false;
        _temperature = 0;
        _isSupportPH = false;
        _isSupportHR = false;
        _isWriteWithResp = true;
        _isMeasureHr = false;
        _isWriting = false;
        _writeDatas  = new ArrayList<>();
        _writeIndex = 0;
        _protocolHandler = ICBleProtocol.create(8);
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEventTypeConnected, null);
            startScan();
            return;
        }
        connect();
    }

    /**
     * Any Bluetooth state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * A connect starts service discovery and any other state ends the session. A heart-rate phase
     * still open is finished with hr 0, so listeners still get a HrResult and MeasureOver before
     * the disconnected event.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        if (state == ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }

        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        _bStabilized = false;
        if (_isMeasureHr && !_isCall) {
            _isCall = true;
            _weightData.hr = 0;
            postUploadData(ICMeasureStepHrResult, _weightData .clone());
            postUploadData(ICMeasureStepMeasureOver, _weightData.clone());
            _weightData = null;
        }

        postWorkerOver();
        postWorkerEvent(ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception e) {

        // An error retries discovery of the same service once; the second error in total, counted
        // across both services, cancels the connection.
        if (e != null) {
            _reDiscoverCharacteristicsCount++;
            if (_reDiscoverCharacteristicsCount >= 2) {
                cancelConnect();
                return;
            }

            if (service.equals(DEVINFO_SERVICE_UUID) || service.equals(DEVINFO_SERVICE_UUID.toLowerCase())) {
                _noDeviceInfo = false;
            }
            discoverCharacteristics(service);
            return;
        }


        // On the main service, the write characteristic's properties decide the write mode before
        // notifications are enabled; onUpdateNotificationState then continues the handshake.
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel characteristicModel : characteristics) {
                if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    // When the masked property equals 1, writes switch to unacknowledged mode and
                    // the loop stops.
                    if ((characteristicModel.property & ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        _isWriteWithResp = false;
                        break;
                    }
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        } else if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // On the info service, all characteristic UUIDs are recorded and the first is read;
            // onUploadData reads the rest one by one and then discovers the main service.
            for (ICBleCharacteristicModel characteristicModel : characteristics) {
                _deviceInfoUUIDs.add(characteristicModel.characteristic);
            }
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
            return;
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception e) {

        // A failed or empty discovery cancels the connection; otherwise the info service goes
        // first when listed in either case, and the main service is discovered directly when it is
        // not.
        if (e != null || services == null) {
            cancelConnect();
            return;
        }

        if (services.contains(DEVINFO_SERVICE_UUID) || services.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
            _noDeviceInfo = false;
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
            return;
        }

        discoverCharacteristics(SERVICE_UUID);

    }

    /**
     * In broadcast mode each advertisement's manufacturer data is parsed as one packet;
     * advertisements without manufacturer data are ignored, and handlePacketData does not read its
     * second argument.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel device) {
        byte[] data = device.manfactureData;
        if (data == null) return;
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            PacketResult res = _protocolHandler.parsePacket(data);
            handlePacketData(res, "A");
        }
    }

    /**
     * Applies a setting request. Broadcast devices answer not-supported, and requests before the
     * handshake ends fail. Wi-Fi, server URL, other params and command 7 are limited to sub type
     * 10. Success is reported once the packets are queued or written, not when the scale replies.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        if (self.scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (!_isConnected) {
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFailed);
            return;
        }

        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            // The unit is stored in the user info and sent with the full user info packet.
            ICWeightUnit unit = (ICWeightUnit) data;
            self.userInfo.weightUnit = (unit);
            updateInfo();
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
        }  else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi){
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            Map<String, Object> info = (HashMap<String, Object>) data;
            String ssid = info.get("ssid").toString();
            String password = info.get("password").toString();
            configWifi(ssid, password);
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            Map<String, Object> info = (HashMap<String, Object>) data;
            String param = info.get("server").toString();
            setServerUrl(param);
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand) {
            Map<String, Object> info = (Map<String, Object>) data;
            // cmd 7 sets the server URL from param, cmd 160 sends the wake-up packet, and any
            // other value is not supported.
            int commandType = (int) info.get("cmd");
            if (commandType == 7) {
                if (self.scanInfo.deviceSubType != 10) {
                    self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
                    return;
                }
                String param = (String) info.get("param");
                setServerUrl(param);
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            } else if (commandType == 160) {
                sendWakeUp();
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            } else {
                postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleOtherParam) {
            if (self.scanInfo.deviceSubType != 10) {
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            Map<String, Object> info = (HashMap<String, Object>) data;
            int type = (int) info.get("type");
            int mainType = (int) info.get("subType");
            // Only type 0 is handled: subType and param go out as setParam's type and sid.
            if (type == 0) {
                String sid = (String) info.get("param");
                setParam(mainType, sid);
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
            } else {
                self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleLightSetting) {
            ICScaleLightSettingData tempData = (ICScaleLightSettingData) data;
            updateLightSetting(tempData);
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeSuccess);
        } else {
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Handshake after notifications are enabled: the user list and user info are each sent twice,
     * with 50 ms sleeps on the calling thread between them, and a 1 s timer keeps resending user
     * info until the first packet arrives. Only after these steps are _isConnected set and the
     * Connected event posted.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception e) {
        super.onUpdateNotificationState(service, characteristic, e);

        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        updateUserList();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // Each tick increments _checkCount before the test, so counting from 0 the ninth tick
        // cancels the connection and stops the timer.
        _checkTimer = ICTimer.create(1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                ICLoggerHandler.logInfo(self.device.macAddr, "resend user info, %d", ++_checkCount);
                updateInfo();
                if (_checkCount > 8) {
                    cancelConnect();
                    if (_checkTimer != null) {
                        _checkTimer.stop();
                        _checkTimer = null;
                    }
                }
            }
        });
        _checkTimer.start();
        updateInfo();

        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        updateUserList();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        updateInfo();
        _isConnected = true;
        postWorkerEvent(ICWUploadEventTypeConnected, null);
    }

    /**
     * Pushes the changed current user to the scale at once.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
        updateInfo();
    }

    /**
     * Sends the whole user list again whenever it changes.
     */
    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> userList) {
        updateUserList();
    }

    /**
     * Main-service data is parsed as a packet; info-service reads fill _deviceInfo and trigger the
     * next read.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception e) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            PacketResult res = _protocolHandler.parsePacket(data);
            handlePacketData(res, characteristic.characteristic);
        } else if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {

            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                _deviceInfo.mac = device.macAddr;
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                // An empty value or one with a zero first byte becomes an empty string; others are
                // decoded and have their label text removed.
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.model = "";
                } else {
                    _deviceInfo.model = ICCommon.byteToString(data);
                    if (_deviceInfo.model != null ) {
                        _deviceInfo.model = _deviceInfo.model.replace("Model Number", "");
                    }
                }
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.sn = "";
                } else {
                    _deviceInfo.sn =   ICCommon.byteToString(data);
                }
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.firmwareVer = "";
                } else {
                    _deviceInfo.firmwareVer =   ICCommon.byteToString(data );
                    if (_deviceInfo.firmwareVer != null ) {
                        _deviceInfo.firmwareVer = _deviceInfo.firmwareVer.replace("Serial Number","");
                    }
                }
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.softwareVer = "";
                } else {
                    _deviceInfo.softwareVer =   ICCommon.byteToString(data );
                    if (_deviceInfo.softwareVer != null ) {
                        _deviceInfo.softwareVer = _deviceInfo.softwareVer.replace("Software Revision", "");
                    }
                }
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.hardwareVer = "";
                } else {
                    _deviceInfo.hardwareVer =   ICCommon.byteToString(data );
                    if (_deviceInfo.hardwareVer != null ) {
                        _deviceInfo.hardwareVer = _deviceInfo.hardwareVer.replace("Hardware Revision", "");
                    }
                }
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                if (data == null || data.length == 0 || data[0] == 0) {
                    _deviceInfo.manufactureName = "";
                } else {
                    _deviceInfo.manufactureName =   ICCommon.byteToString(data );
                    if (_deviceInfo.manufactureName != null ) {
                        _deviceInfo.manufactureName = _deviceInfo.manufactureName.replace("Manufacturer Name", "");
                    }
                }
            }
            // Once the cursor has passed the last UUID, info reading is over and the main service
            // is discovered next; otherwise the next characteristic is read. Example: with 3
            // UUIDs, reads happen at cursor 0, 1 and 2, and the third result sees index 3 and
            // moves on.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
                return;
            }
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
            return;
        }
    }

    /**
     * Every write result, whether or not it carries an error, advances the write queue.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception e) {
        writeNext();
    }

    /**
     * Broadcast mode marks the worker stopped, ends scanning and finishes at once; connected mode
     * disables notifications first when connected, then the base class handles the rest.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }

        if (state == ICDeviceConnectStateConnected) {
            setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
        super.stop();
    }

    /**
     * Sends every user in userInfoList as package type 2, or 4 for sub types 9 and 10. Sex goes as
     * the raw ordinal here, unlike the 1/2 mapping in updateInfo.
     */
    public void updateUserList() {
        List<ICUserInfo> list = userInfoList;
        List<Map<String, Object>> temp = new ArrayList<>();
        for (ICUserInfo info : list) {
            Map<String, Object> user = new HashMap<>();
            user.put("user_index", info.userIndex);
            user.put("height", info.height);
            user.put("weight", info.weight);
            user.put("sex", info.sex.ordinal());
            user.put("age", info.age);
            user.put("target_weight", info.targetWeight);
            user.put("weight_type", info.weightDirection);
            user.put("peopleType", info.peopleType.ordinal());
            temp.add(user);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("users", temp);
        info.put("ver", self.scanInfo.protocol_ver);
        int type = 2;
        if (self.scanInfo.deviceSubType == 9 || self.scanInfo.deviceSubType == 10) {
            type = 4;
        }
        List<byte[]> list1 = _protocolHandler.encodeData(info, type);
        if (list1 != null && list1.size() > 0) {
            if (_isWriteWithResp) {
                addWriteDatasNoEventId(list1);
            } else {
                for (byte[] data : list1) {
                    writeData(data,
                            SERVICE_UUID,
                            CHARACTERISTICS_WRITE_UUID,
                            ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }
}
