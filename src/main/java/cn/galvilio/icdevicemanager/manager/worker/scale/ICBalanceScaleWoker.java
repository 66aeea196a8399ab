/*
 * Drives one scale over a single BLE service. After connecting it discovers that service, enables
 * notifications and queues user, time and unit commands, then turns notified packets into weight,
 * temperature and coordinate uploads. Outgoing commands go into a FIFO queue, and each entry is a
 * list of byte chunks. Chunks are written one at a time with response, and the head entry is
 * dropped only when an acknowledgement packet arrives, which also drives the setting feedback.
 * Incoming bytes pass through the protocol handler's parsePacket and decodeData, and the decoded
 * package_type picks the branch in handlePacketData, where _weightData and _bStabilized carry the
 * current measurement across packets.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceCommunicationType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICWeightUnit;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBalanceScaleWoker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    /**
     * Position of the chunk being sent within the head queue entry; set to -1 before writeNext so
     * that its increment lands on 0.
     */
    private Integer _writeIndex;
    /**
     * True while a chunk write is outstanding; addWriteDatas starts writing only when this is
     * false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * FIFO of pending commands; the head stays in place after its chunks are sent, until
     * handlePacketData sees the acknowledgement.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Last temperature taken from a packet; it outlives each _weightData record, so a stable
     * reading carries the most recent temperature even when its own packet has none.
     */
    private double _temperature;
    private ICBleProtocol _protocolHandler;
    /**
     * Set once a stable packet has been reported; it blocks further stable reports and gates
     * coordinate packets until a realtime packet or a disconnect clears it.
     */
    private boolean  _bStabilized;
    private ICTimer _delayTimer;
    /**
     * Makes sure the Connected event is posted only for the first successful acknowledgement of
     * action type 0x03.
     */
    private boolean _bWriteUser;
    /**
     * Reading built up from realtime packets; it is nulled after a stable report, so the next
     * measurement starts from a fresh record.
     */
    private ICWeightData _weightData;
    @Override
    public void initWorker() {
        ICLoggerHandler.logDebug(getClass().getName(),"scanInfo: " + this.scanInfo.macAddr);
        this._isWriting = false;
        this._temperature = 0;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        this._bWriteUser = false;
        this._bStabilized = false;
        this._protocolHandler = ICBleProtocol.create(11);
        connect();
    }

    @Override
    public void dealloc() {
        // Stops and drops the delay timer, if any, before the base class cleanup.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void onBleStateChange(ICBleState state) {
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICDeviceConnectState state ,Exception e) {
        if (e != null && state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
        }else {
            if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
                discoverServices();
            }else {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _bStabilized = false;
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected,null);
            }
        }
    }

    @Override
    public void onDiscoverServices(List<String> services,Exception e) {
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUid,List<ICBleCharacteristicModel> characteristics,Exception e) {
        if (serviceUUid.equalsIgnoreCase(SERVICE_UUID)) {
            setNotify(true,SERVICE_UUID,CHARACTERISTICS_NOTIFY_UUID);
            updateUserInfo();
            updateTime();
            updateUnit(userInfo.weightUnit);
        }
    }

    @Override
    public void onWriteResult(String serviceUUid,ICBleCharacteristicModel characteristicModel,Exception e){
        writeNext();
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUid,ICBleCharacteristicModel characteristicModel,Exception e) {
        if (serviceUUid.equalsIgnoreCase(SERVICE_UUID)) {
            PacketResult packetResult = _protocolHandler.parsePacket(data);
            handlePacketData(packetResult,characteristicModel.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldInfo,ICUserInfo newInfo) {
        // Any user change resends the user info command through the queue.
        updateUserInfo();
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishCode type,Object data) {
        if (type == ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            int n = _writeDatas.size();
            updateUnit((ICWeightUnit)data);
            if (_writeDatas.size() > n) {
                _writeDatas.get(_writeDatas.size() - 1).eventId = eventId;
            }
        }else {
            self.postFeedBackSettingEvent(eventId, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Walks through the chunks of the head entry. Example with a three-chunk head: addWriteDatas
     * writes index 0, write results move the index to 1 and 2, and the third result pushes it to
     * 3. That resets it to 0 and leaves _isWriting false, so nothing more is sent until the
     * acknowledgement removes the head.
     */
    private void writeNext() {
        // With an empty queue the worker goes idle, and addWriteDatas restarts writing on the next
        // command.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex += 1;
        _isWriting = false;
        List<byte[]> currentDatas = _writeDatas.get(0).datas;
        if (_writeIndex >= currentDatas.size()) {
            currentDatas = null;
            _writeIndex = 0;
        }
        if (currentDatas != null) {
            _isWriting = true;
            writeData(currentDatas.get(_writeIndex) ,SERVICE_UUID ,CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Internal commands carry event id 0, which onSettingCmdEvent may overwrite afterwards.
     */
    private void addWriteDatasNoEventId( List<byte[]> data) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = data;
        addWriteDatas(obj);
    }

    /**
     * Null or empty chunk lists are dropped. Writing starts here only when the queue was empty and
     * idle; otherwise the entry waits until the acknowledgement chain in handlePacketData reaches
     * it.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data != null && data.datas.size() != 0) {
            int size = _writeDatas.size();
            this._writeDatas.add(data);
            if (!_isWriting && size == 0) {
                _writeIndex = 0;
                List<byte[]> currentDatas = _writeDatas.get(0).datas;
                _isWriting = true;
                writeData(currentDatas.get(_writeIndex) ,SERVICE_UUID ,CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }
    private void readHistoryData() {
        // Queues a command that carries only the device type.
        Map<String,Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        List<byte[]> dataArrays = _protocolHandler.encodeData(map,1);
        addWriteDatasNoEventId(dataArrays);
    }

    private void updateTime() {
        Map<String,Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        // Milliseconds are truncated to whole seconds (for example, 1,234,567 ms becomes 1234) and
        // then narrowed to an int for the encoder.
        Integer time = Long.valueOf(System.currentTimeMillis() / 1000L).intValue();
        map.put("time",time);
        List<byte[]> dataArrays = _protocolHandler.encodeData(map,3);
        addWriteDatasNoEventId(dataArrays);
    }

    private void updateUnit( ICWeightUnit type) {
        Map<String,Object> map = new HashMap<>();
        ICLoggerHandler.logDebug(device.getMacAddr(),"update weight unit:%s",type);
        map.put("device_type",getDeviceType());
        // The unit is encoded by its getValue() result, not by its ordinal.
        map.put("unit",type.getValue());
        List<byte[]> dataArrays = _protocolHandler.encodeData(map,4);
        addWriteDatasNoEventId(dataArrays);
    }

    private void updateUserInfo() {
        Map<String,Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        // Sex is sent as its enum ordinal, so reordering that enum changes what the scale
        // receives.
        map.put("sex",userInfo.sex.ordinal());
        map.put("age",userInfo.age);
        map.put("height",userInfo.height);
        map.put("user_index",userInfo.userIndex);
        List<byte[]> dataArrays = _protocolHandler.encodeData(map,2);
        addWriteDatasNoEventId(dataArrays);
    }

    /**
     * Maps the scanned device kind and link type to a protocol device type code. A fat scale with
     * temperature on the connect link gives 3, and the same scale otherwise gives 1. Balance and
     * plain fat scale give 2 or 0, and any other kind gives 0.
     */
    private Integer getDeviceType() {
        Integer deviceType;
        switch (this.scanInfo.type)
        {
            case ICDeviceTypeBalance:{
                deviceType = scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
            }
            break;
            case ICDeviceTypeFatScale:
            {
                deviceType = scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
            }
            break;
            case ICDeviceTypeFatScaleWithTemperature:
            {
                deviceType = scanInfo.communication_type == ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect ? 3 : 1;
            }
            break;
            default:
                deviceType = 0;
                break;
        }
        return deviceType;
    }

    private void handlePacketData(PacketResult result,String uuid) {
        // Error and verify-error packets are only logged, and an imperfect packet leaves nothing
        // to do. A complete packet is decoded, only its first map is used, and package_type picks
        // the branch.
        if (result.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        }else if (result.status == PacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String,Object>> datas = _protocolHandler.decodeData(result.data,0);
            if (datas.size() > 0) {
                Map<String,Object> map = datas.get(0);
                Integer type = (Integer)map.get("package_type");
                Double temperature;
                Double weightKg;
                Double weightLb;
                Integer weightSt;
                Double weightStLb;
                Integer weightG;
                Integer kgScaleDivision;
                Integer lbScaleDivision;
                Integer precision;

                ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", ICCommon.convertArrayToString(datas));
                // Set to 1 when a realtime packet differs enough from the current record to be
                // reported.
                int bRealTime = 0;
                if (type == 0xCC) {
                    // acknowledgement of a written command
                    Integer actionType = (Integer)map.get("type");
                    Integer error = (Integer)map.get("state");
                    ICLoggerHandler.logDebug(ICWeightScaleWoker.class.getName(),"type : " + actionType + "\t"  + error);
                    // An acknowledgement with nothing queued is ignored; otherwise it always
                    // completes the head entry, whatever its action type.
                    if (_writeDatas.size() > 0) {
                        ICBleWriteDataObject obj = (ICBleWriteDataObject)_writeDatas.get(0);
                        // Only these action types give setting feedback; a nonzero state counts as
                        // success and zero as failure.
                        if (actionType == 0x02 || actionType == 0x03 || actionType == 0x04) {
                            ICSettingCallBackCode setBack = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                            if (error == 0) {
                                setBack = ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                            }
                            // The first successful acknowledgement of type 0x03 also announces the
                            // connection, once per worker.
                            if (actionType == 0x03) {
                                if (!_bWriteUser) {
                                    if (setBack == ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                                        _bWriteUser = true;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,null);
                                    }
                                }
                            }
                            postFeedBackSettingEvent(obj.eventId,setBack);
                        }
                        // -1 so that the increment in writeNext selects chunk 0 of the next entry
                        // after the head is removed.
                        _writeIndex = -1;
                        _writeDatas.remove(0);
                        writeNext();
                    }
                }else if (type == 0xAA || type == 0xCA) {
                    // Only the first stable packet after a realtime packet is reported; repeats
                    // are dropped until a realtime packet clears the flag.
                    if (!_bStabilized) {
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        _bStabilized = true;
                        weightKg = (Double)map.get("weight_kg");
                        weightLb = (Double)map.get("weight_lb");
                        weightSt = (Integer)map.get("weight_st");
                        weightStLb = (Double)map.get("weight_st_lb");
                        weightG = (Integer)map.get("weight_g");
                        kgScaleDivision = (Integer)map.get("kg_scale_division");
                        lbScaleDivision = (Integer)map.get("lb_scale_division");
                        precision = (Integer)map.get("precision");
                        Integer has_temperature = (Integer)map.get("has_temperature");
                        // The incoming temperature is kept in _temperature only when it differs
                        // from the record by more than 0.001. The record's temperature is set from
                        // _temperature further down in either case.
                        if (has_temperature == 1) {
                            temperature = (Double)map.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                            }
                        }
                        _weightData.weight_g = weightG;
                        _weightData.kg_scale_division = kgScaleDivision;
                        _weightData.lb_scale_division = lbScaleDivision;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weightKg;
                        _weightData.weight_lb = weightLb;
                        _weightData.weight_st = weightSt;
                        _weightData.weight_st_lb = weightStLb;
                        _weightData.temperature = _temperature;
                        _weightData.isStabilized = true;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        // Posts a clone, then clears the record so the next measurement builds a
                        // new one.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone());
                        _weightData = null;
                    }
                }else if (type == 0xC1) {
                    // Coordinates are forwarded only after a stable weight has been reported.
                    if (_bStabilized) {
                        Integer thigh_fat_quality_x = (Integer)map.get("x");
                        Integer thigh_fat_quality_y = (Integer)map.get("y");

                        ICCoordData coordData = new ICCoordData();
                        coordData.setTime(System.currentTimeMillis() / 1000L);
                        coordData.setX(thigh_fat_quality_x);
                        coordData.setY(thigh_fat_quality_y);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,coordData);
                    }
                }else if (type == 0xCE || type == 0xAE) {
                    // A realtime packet reopens the measurement, so the next stable packet will be
                    // reported.
                    _bStabilized = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    weightKg = (Double)map.get("weight_kg");
                    weightLb = (Double)map.get("weight_lb");
                    weightSt = (Integer)map.get("weight_st");
                    weightStLb = (Double)map.get("weight_st_lb");
                    precision = (Integer)map.get("precision");
                    Integer has_temperature = (Integer)map.get("has_temperature");
                    weightG = (Integer)map.get("weight_g");
                    kgScaleDivision = (Integer)map.get("kg_scale_division");
                    lbScaleDivision = (Integer)map.get("lb_scale_division");

                    if (type == 0xCE) {
                        // Example: with the record at 60.0 kg, a packet at 60.0 gives 0 and one at
                        // 60.1 gives 1. For 0xCE, a temperature change beyond 0.001 also forces a
                        // report.
                        bRealTime = Math.abs(weightKg - _weightData.weight_kg) > 0.0001f ? 1 : 0;
                        if (has_temperature == 1) {
                            temperature = (Double)map.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                                bRealTime = 1;
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                            }
                        }
                    }else {
                        bRealTime = Math.abs(weightKg - _weightData.weight_kg) > 0.0001f ? 1 : 0;
                    }
                    // The record is updated only when reporting, so later comparisons are made
                    // against the last posted value.
                    if (bRealTime == 1) {
                        _weightData.weight_g = weightG;
                        _weightData.kg_scale_division = kgScaleDivision;
                        _weightData.lb_scale_division = lbScaleDivision;

                        _weightData.weight_kg = weightKg;
                        _weightData.weight_lb = weightLb;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weightKg;
                        _weightData.weight_lb = weightLb;
                        _weightData.weight_st = weightSt;
                        _weightData.weight_st_lb = weightStLb;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone());
                    }
                }else if (type == 0xA9) {
                    // This packet always carries a temperature and sets _temperature
                    // unconditionally; it leaves _bStabilized untouched.
                    _temperature = (Double)map.get("temperature");
                    weightKg = (Double)map.get("weight_kg");
                    weightLb = (Double)map.get("weight_lb");
                    weightSt = (Integer)map.get("weight_st");
                    weightStLb = (Double)map.get("weight_st_lb");
                    weightG = (Integer)map.get("weight_g");
                    kgScaleDivision = (Integer)map.get("kg_scale_division");
                    lbScaleDivision = (Integer)map.get("lb_scale_division");
                    precision = (Integer)map.get("precision");
                    // Like the other weight packets this one creates the record when none exists.
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _weightData.temperature = _temperature;
                    // Posted only when the weight moved by more than 0.0001 kg; a temperature
                    // change alone updates the record without posting.
                    if (Math.abs(weightKg - _weightData.weight_kg) > 0.0001f) {
                        _weightData.weight_g = weightG;
                        _weightData.kg_scale_division = kgScaleDivision;
                        _weightData.lb_scale_division = lbScaleDivision;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weightKg;
                        _weightData.weight_lb = weightLb;
                        _weightData.weight_st = weightSt;
                        _weightData.weight_st_lb = weightStLb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000L;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone());
                    }
                }
            }else {
                ICLoggerHandler.logWarn(device.getMacAddr(),"decode failed:%s", ICCommon.byte2hex(result.data));
            }
        }else if (result.status == PacketStatus.ICBlePacketStatusImperfect) {
            // incomplete packet, wait for the rest
        }else if (result.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"verify data error");
        }
    }
}
