/*
 * Drives a Bluetooth kitchen scale. initWorker resets state and connects; a connection leads to
 * service discovery, then to characteristic discovery on the FFB0 service, which pushes the user's
 * current unit, enables notifications and reports the connection. Notifications from that service
 * are parsed and decoded by one protocol handler into unit reports and weight readings, which are
 * posted as upload events; weight readings are posted only when stability, weight or unit changes.
 * Setting commands are each encoded into one packet and written without response to FFB1, and a
 * disconnect or any Bluetooth state change posts worker-over.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import cn.galvilio.icdevicemanager.common.ICWorkerHelper;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ICKitchenScaleWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    private boolean _bWriteUser;
    private boolean _bStabilized;
    /**
     * Written as "device_type" into every outgoing command map; set to 4 in initWorker.
     */
    private Integer _deviceType;
    /**
     * Last weight reading, created on the first weight packet and overwritten in place by each
     * later one, so each new reading is compared with the previous one.
     */
    private ICKitchenScaleData _weightData;

    private ICBleProtocol _protocolHandler;

    @Override
    public void dealloc() {
        super.dealloc();
    }


    @Override
    public void initWorker() {
        _bWriteUser = false;
        _bStabilized = false;
        _deviceType = 4;
        // Every parse, decode and encode in this worker goes through this handler, so it is
        // created before connect() can lead to any callback.
        _protocolHandler = ICBleProtocol.create(12);
        connect();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // Only the connected state moves on to discovery; every other state is handled as a
        // disconnect.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        _bStabilized = false;
        postWorkerOver();
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onDiscoverCharacteristics(String serverUUID, List<ICBleCharacteristicModel> characteristicModels, Exception e) {
        // Characteristics of other services are ignored; the unit write comes before notifications
        // are enabled, and Connected is reported last.
        if (serverUUID.equalsIgnoreCase(SERVICE_UUID)) {
            updateUnit(userInfo.kitchenUnit);
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> list, Exception e) {
        // The discovered list and error are not checked; characteristics of the fixed scale
        // service are requested directly.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onSettingCmdEvent(Integer ID, ICSettingPublishEvent.ICSettingPublishCode code, Object pvtData) {
        // Unrecognised codes report failure; a matched code reports success as soon as its packet
        // is written, without waiting for any device reply.
        ICConstant.ICSettingCallBackCode ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            updateUnit((ICConstant.ICKitchenScaleUnit) pvtData);
            ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            setShelling();
            ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            powerOff();
            ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            setWeight((Integer) pvtData);
            ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            // pvtData must be a map whose "facts" entry is a list of ICNutritionFact; each fact
            // goes out as its own packet, its value truncated to int (12.7 becomes 12), and its
            // type used as an index into the enum's values, so an out-of-range type throws.
            Map map = (Map) pvtData;
            List list = (List) map.get("facts");
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                ICNutritionFact fact = (ICNutritionFact) iterator.next();
                setCommand((int) fact.value, ICConstant.ICKitchenScaleNutritionFactType.values()[fact.type]);
            }
            ret = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        postFeedBackSettingEvent(ID, ret);
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception error) {
        // Notifications from any other service are dropped.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            PacketResult packetResult = _protocolHandler.parsePacket(data);
            handlePacketData(packetResult, characteristicModel.characteristic);
        }
    }

    private void handlePacketData(PacketResult packetResult, String characteristicString) {
        // Only perfect packets are decoded; any status other than the three checked here is
        // ignored without logging.
        if (packetResult.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        }
        if (packetResult.status == PacketStatus.ICBlePacketStatusPerfect) {
            List arrayList = _protocolHandler.decodeData(packetResult.data, 0);
            if (arrayList.size() <= 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
                return;
            }
            // Only the first decoded map is used.
            Map map = (Map) arrayList.get(0);
            Integer type = (Integer) map.get("package_type");
            ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(arrayList));
            Integer ID;
            // A unit report is posted only if its value is present and no greater than the Oz
            // unit's value.
            if (type == 204) {
                ID = (Integer) map.get("unit");
                if (ID != null && ID <= ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz.getValue()) {
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, ID);
                }
            } else if (type == 202 || type == 206) {
                Integer precision = (Integer) map.get("precision");
                Integer valueType = (Integer) map.get("type");
                // These casts unbox, so the weight keys and "type" must be present or a
                // NullPointerException is thrown.
                double valueG = (double) map.get("weight");
                // ID is reused here to hold the weight_lb value, stored below as value_lb.
                ID = (Integer) map.get("weight_lb");
                double valueLbOz = (double) map.get("weight_lb_oz");
                double valueMl = (double) map.get("weight_ml");
                double valueFlOz = (double) map.get("weight_fl_oz");
                Integer u = userInfo.kitchenUnit.getValue();
                // The unit defaults to the user's setting and is taken from the packet only when
                // its value type is 1.
                if (valueType == 1) {
                    u = (Integer) map.get("unit");
                }

                if (_weightData == null) {
                    _weightData = new ICKitchenScaleData();
                }
                boolean bStabilized = type == 202;
                // Upload only when stability, weight or unit has changed
                boolean bUpload = _weightData.isStabilized() != bStabilized || Math.abs(valueG - _weightData.value_g) > 0.001f;
                // Compares the unit kept from the previous packet with the user's current unit, so
                // after updateUnit changes it the next reading is always posted.
                bUpload = _weightData.getUnit() == userInfo.kitchenUnit ? bUpload : true;

                _weightData.isStabilized = bStabilized;
                _weightData.unit = ICConstant.ICKitchenScaleUnit.value(u);
                _weightData.unitType = 2;
                _weightData.value_g = valueG;
                _weightData.value_lb = ID;
                _weightData.value_lb_oz = valueLbOz;
                _weightData.value_ml = valueMl;
                _weightData.value_fl_oz = valueFlOz;
                _weightData.precision = precision;
                // Timestamp in whole seconds.
                _weightData.time = System.currentTimeMillis() / 1000;
                if (bUpload) {
                    // A clone is posted because _weightData itself is rewritten by the next
                    // packet.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                }
            }
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    private void updateUnit(ICConstant.ICKitchenScaleUnit unit) {
        // Stored before the write so the next weight packet is compared against the new unit.
        userInfo.kitchenUnit = unit;
        Map pack = ICWorkerHelper.newParams(device.getMacAddr(), "update unit=%s", new Object[]{unit});
        pack.put("device_type", _deviceType);
        pack.put("unit", unit.getValue());
        // encodeData returns a list and only its first element is sent; the second argument picks
        // the command: 1 nutrition, 2 tare, 3 unit, 4 power off, 5 weight.
        byte[] data = (byte[]) _protocolHandler.encodeData(pack, 3).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Sends a weight value to the scale using command 5.
     */
    private void setWeight(Integer weight) {
        Map pack = ICWorkerHelper.newParams(device.getMacAddr(), "update weight=%d", new Object[]{weight});
        pack.put("device_type", _deviceType);
        pack.put("weight", weight);
        byte[] data = (byte[]) _protocolHandler.encodeData(pack, 5).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Tares the scale using command 2; the map carries only the device type.
     */
    private void setShelling() {
        Map pack = ICWorkerHelper.newParams(device.getMacAddr(), "tare", new Object[0]);
        pack.put("device_type", _deviceType);
        byte[] data = (byte[]) _protocolHandler.encodeData(pack, 2).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Sends the power-off command 4, again with only the device type.
     */
    private void powerOff() {
        Map pack = ICWorkerHelper.newParams(device.getMacAddr(), "power off", new Object[0]);
        pack.put("device_type", _deviceType);
        byte[] data = (byte[]) _protocolHandler.encodeData(pack, 4).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void setCommand(Integer param, ICConstant.ICKitchenScaleNutritionFactType type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "update command=%s, value=%d", type, param);
        Integer command = 0;
        // Sugar maps to 0xE0; every other type maps to 0xB1 plus its ordinal, so ordinal 2 gives
        // 0xB3 (179).
        if (type == ICConstant.ICKitchenScaleNutritionFactType.ICKitchenScaleNutritionFactTypeSugar) {
            command = 0xE0;
        } else {
            command = 0xB1 + type.ordinal();
        }
        // Unlike the other writers, this map is built directly instead of through
        // ICWorkerHelper.newParams, and the logging is done above.
        Map<String, Object> items = new HashMap<>();
        items.put("device_type", _deviceType);
        items.put("value", param);
        items.put("type", command);
        byte[] data = (byte[]) _protocolHandler.encodeData(items, 1).get(0);
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }
}
