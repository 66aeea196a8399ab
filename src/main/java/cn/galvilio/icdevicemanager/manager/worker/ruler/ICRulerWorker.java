/*
 * Drives a Bluetooth ruler over a connected GATT link. After connecting it discovers the FEB0
 * service and turns on notifications from its notify characteristic. It then writes the user's
 * unit and a shoulder body-part selection, and only then reports Connected. Each notification is
 * parsed and decoded by the ICBleProtocol handler built in initWorker. Packets of package_type
 * 0x07 are converted between centimetres and inches and posted as ICRulerData only when stability,
 * distance or body part differ from the stored reading. userInfo.rulerUnit is shared by the
 * setting path and the decoder, because it decides which unit incoming distances are read as.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerBodyPartsType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerUnit;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICRulerWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FEB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID="0000FEB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID="0000FEB2-0000-1000-8000-00805F9B34FB";

    /**
     * True until the first measurement packet with a nonzero body part is handled; only that
     * packet can be dropped, as a zero shoulder reading.
     */
    private boolean _bFirstUpload;
    /**
     * Last reading built from the device, created lazily on the first measurement packet and
     * compared against by every later packet to decide whether to post.
     */
    private ICRulerData _rulerData;
    private ICTimer _delayTimer;
    /**
     * Built in initWorker before connect(), and used by onUploadData, updateUnit and
     * updateBodyPartsType, so none of them works before initWorker has run.
     */
    private ICBleProtocol _protocolHandler;
    private boolean _bStabilized;

    @Override
    public void dealloc() {
        if(_delayTimer != null)
        {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void onConnectState(ICDeviceConnectState connectState, Exception exception) {
        // A connected state starts the chain discoverServices, onDiscoverServices,
        // discoverCharacteristics, onDiscoverCharacteristics; every other state is handled as a
        // disconnect.
        if(connectState == ICDeviceConnectState.ICDeviceConnectStateConnected)
        {
            discoverServices();
        }
        else
        {
            // On a non-connected state the timer and stability flag are reset, the worker is
            // finished, and listeners get a Disconnected event.
            if(_delayTimer != null)
            {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;

            postWorkerOver();

            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // The service list and error are not checked; characteristic discovery for FEB0 is
        // requested in every case.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristicModels, Exception error) {
            // Notifications are enabled first, then the unit and the shoulder body part are each
            // written twice without response, and Connected is posted after those writes.
            if(service.equalsIgnoreCase(SERVICE_UUID))
            {
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                updateUnit(userInfo.rulerUnit);
                updateUnit(userInfo.rulerUnit);
                updateBodyPartsType(ICRulerBodyPartsType.ICRulerPartsTypeShoulder);
                updateBodyPartsType(ICRulerBodyPartsType.ICRulerPartsTypeShoulder);

                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            }
    }

    @Override
    public void onBleStateChange(ICBleState bleState) {
        // Any Bluetooth adapter state change ends this worker.
        postWorkerOver();
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristicModel, Exception exception) {
        if(service.equalsIgnoreCase(SERVICE_UUID))
        {
            handlePacketData(_protocolHandler.parsePacket(data), characteristicModel.characteristic);
        }
    }

    @Override
    public void initWorker() {
        _bFirstUpload = true;
        _bStabilized = false;
        _protocolHandler = ICBleProtocol.create(16);
        connect();
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
        // Only a change of ruler unit is sent to the device.
        if(oldUserInfo.rulerUnit != newUserInfo.rulerUnit)
        {
            updateUnit(newUserInfo.rulerUnit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer cmdNumber, ICSettingPublishCode cmdCode, Object data) {
        // A unit change updates userInfo.rulerUnit before writing, so later packets are converted
        // under the new unit; the body part is only written to the device. Success is reported
        // right after the write-without-response call, with no acknowledgement from the device,
        // and any other code is answered as not supported.
        if(cmdCode == ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit)
        {
            ICRulerUnit unit = (ICRulerUnit)data;
            userInfo.rulerUnit = unit;
            updateUnit(unit);
            self.postFeedBackSettingEvent(cmdNumber, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else if (cmdCode == ICSettingPublishCode.ICSettingPublishCodeSetRulerBodyPartsType) {
            ICRulerBodyPartsType type = (ICRulerBodyPartsType)data;
            updateBodyPartsType(type);
            self.postFeedBackSettingEvent(cmdNumber, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else {
            self.postFeedBackSettingEvent(cmdNumber, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    private void handlePacketData(PacketResult packetResult, String characteristic)
    {
        // Only Perfect packets are decoded; Error and VerifyError are logged, and Imperfect
        // packets are dropped without logging.
        if(packetResult.status == PacketStatus.ICBlePacketStatusError)
        {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        }
        else if(packetResult.status == PacketStatus.ICBlePacketStatusPerfect)
        {
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetResult.data, 0);

            // An empty decode result is logged with the raw bytes in hex and the packet is
            // discarded.
            if(datas.size() <= 0)
            {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
                return;
            }
            Map<String, Object> map = datas.get(0);
            Integer type = (Integer) map.get("package_type");
            ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
            // Only package_type 0x07 is handled; other decoded types are logged above and
            // otherwise ignored.
            if(type == 0x07)
            {
                Integer state = (Integer) map.get("state");
                double distance = (double)map.get("distance");
                Integer partsType = (Integer) map.get("type");
                if(_rulerData == null)
                {
                    _rulerData = new ICRulerData();
                }

                boolean bStabilized;
                boolean bDataChanged = false;
                // A state of 1 means stabilized; a body part of 0 drops the packet before any
                // state, including the first-upload flag, changes.
                bStabilized = (state == 1);
                if(partsType == 0)
                {
                    return;
                }
                // distance is read in userInfo.rulerUnit and the other unit is derived. Example:
                // in centimetre mode 100.0 gives 39.37008 in; in inch mode 10.0 gives 25.4 cm.
                double cmDistance = distance;
                double inDistance = distance;
                if(userInfo.rulerUnit == ICConstant.ICRulerUnit.ICRulerUnitCM)
                {
                    inDistance = distance * 0.3937008;

                }
                else
                {
                    cmDistance = distance * 2.54;
                }
                if(_bFirstUpload)
                {
                    // The flag is cleared on the first handled measurement either way, and that
                    // packet is dropped only when it is below 0.001 cm for the shoulder.
                    _bFirstUpload = false;
                    // ignore an initial zero reading for the shoulder
                    if(cmDistance < 0.001f && partsType == ICRulerBodyPartsType.ICRulerPartsTypeShoulder.getValue())
                    {
                        return;
                    }
                }

                // A fresh _rulerData has no parts type, so the first accepted reading always
                // counts as changed.
                if(_rulerData.isStabilized() != bStabilized)
                {
                    bDataChanged = true;
                }

                if(Math.abs(cmDistance - _rulerData.distance_cm) > 0.001f)
                {
                    bDataChanged = true;
                }

                if(_rulerData.getPartsType() == null)
                {
                    bDataChanged = true;
                    _rulerData.setPartsType(ICRulerBodyPartsType.valueOf(partsType));
                }
                else if(_rulerData.getPartsType().getValue() != partsType)
                {
                    bDataChanged = true;
                }

                // All fields are refreshed even when nothing changed, so the time and unit stay
                // current without a post.
                _rulerData.setStabilized(bStabilized);
                _rulerData.distance_in = ICCommon.prettyFloatPrecision(inDistance, 1);
                _rulerData.distance_cm = ICCommon.prettyFloatPrecision(cmDistance, 1);
                // Feet come from truncating inches to an int and dividing by 12, and the rest
                // stays in inches. Example: 70.5 in gives 70 / 12 = 5 ft and 70.5 - 60 = 10.5 in.
                _rulerData.distance_ft = (int)_rulerData.distance_in / 12;
                _rulerData.distance_ft_in = _rulerData.distance_in - _rulerData.distance_ft * 12;
                // distance holds centimetres times 100, truncated, so 25.4 cm becomes 2540.
                _rulerData.distance = (int)(cmDistance * 100);
                _rulerData.unit = userInfo.rulerUnit;
                _rulerData.mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                _rulerData.precision_in = 1;
                _rulerData.precision_cm = 1;
                _rulerData.setPartsType(ICRulerBodyPartsType.valueOf(partsType));
                _rulerData.setTime(System.currentTimeMillis() / 1000);

                if(bDataChanged)
                {
                    // Posts the result of clone() rather than the field, which this worker keeps
                    // updating for the next comparison.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _rulerData.clone());
                }
            }
        }
        else if(packetResult.status == PacketStatus.ICBlePacketStatusImperfect)
        {

        }
        else if(packetResult.status == PacketStatus.ICBlePacketStatusVerifyError)
        {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    private void updateBodyPartsType(ICRulerBodyPartsType type)
    {
        HashMap<String, Object> map = new HashMap<>();
        ICLoggerHandler.logInfo(device.getMacAddr(), "update body parts type type:%s", type);
        map.put("type", type.getValue());
        // Encodes the body part under message type 2 and writes only the first encoded packet to
        // the write characteristic, without response.
        List<byte[]> datas = _protocolHandler.encodeData(map, 2);
        writeData(datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void updateUnit(ICRulerUnit unit) {
        HashMap<String, Object> map = new HashMap<>();
        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);
        map.put("unit", unit.getValue());

        // Same pattern as updateBodyPartsType, using message type 3 for the unit.
        List<byte[]> bytes = _protocolHandler.encodeData(map, 3);
        writeData(bytes.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);

    }
}
