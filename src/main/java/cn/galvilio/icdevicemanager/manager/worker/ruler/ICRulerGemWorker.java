/*
 * Reads a Bluetooth ruler over one service and turns its notifications into ruler readings.
 * initWorker creates the receive buffer and a protocol handler of type 17, then connects. A
 * connection leads to service discovery, then characteristic discovery, then notifications on the
 * notify characteristic and a connected event. Incoming bytes are gathered in _uploadData and
 * split on carriage returns, and complete commands go to handlePacketData, which decodes them and
 * posts unit changes and changed readings. Any connect state other than connected stops the timer,
 * resets _bStabilized and ends the worker, and every settings command is answered as not
 * supported.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ICRulerGemWorker extends ICBaseWorker
{
    private static final String SERVICE_UUID = "0783B03E-8535-B5A0-7140-A304D2495CB7";
    private static final String CHARACTERISTICS_WRITE_UUID = "0783B03E-8535-B5A0-7140-A304D2495CBA";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0783B03E-8535-B5A0-7140-A304D2495CB8";
    private ICBleProtocol _protocolHandler;
    private ICTimer _delayTimer;
    private boolean _bFirstUpload;
    private boolean _bStabilized;
    /**
     * Last reading posted, created on the first type 0 packet and compared with each new reading
     * to decide whether to post again.
     */
    private ICRulerData _rulerData;
    /**
     * Holds the bytes of a command whose terminating carriage return has not arrived yet, between
     * notifications.
     */
    private ICStreamBuffer _uploadData;

    private void handlePacketData(byte[] data, String mac)
    {
        // Decodes from offset 0 of a buffer that may hold several carriage-return-terminated
        // commands, giving one map per decoded entry.
        List<Map<String, Object>> decode = _protocolHandler.decodeData(data, 0);
        Iterator<Map<String, Object>> iterator = decode.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> temp = iterator.next();
            ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertDictToString(temp));
            // Only entries of type 0 are read as measurements; other entries are only logged.
            if ((Integer) temp.get("type") == 0) {
                boolean stabilized;
                Integer state = (Integer) temp.get("state");
                Double dstance_in = (Double) temp.get("inch");
                Double dstance_cm = (Double) temp.get("cm");
                Integer dstance_mm = (Integer) temp.get("mm");
                Integer unit = (Integer) temp.get("unit");
                Integer mode = (Integer) temp.get("mode");
                ICConstant.ICRulerUnit currentUnit;
                if (this._rulerData == null) {
                    this._rulerData = new ICRulerData();
                }
                boolean needUpload = false;
                // A state of 1 means the reading is stable; any other value counts as unstable.
                if (state == 1) {
                    stabilized = true;
                } else {
                    stabilized = false;
                }
                // A unit of 0 maps to centimetres and any other value to inches.
                if (unit == 0) {
                    currentUnit = ICConstant.ICRulerUnit.ICRulerUnitCM;
                } else {
                    currentUnit = ICConstant.ICRulerUnit.ICRulerUnitInch;
                }
                // The unit check runs before the early return below, so a unit switch on the
                // device still updates the user setting and posts a type 2 map while a stable
                // reading is unchanged.
                if (this.self.userInfo.rulerUnit != currentUnit) {
                    this.self.userInfo.rulerUnit = currentUnit;
                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("type", 2);
                    map2.put("unit", currentUnit);
                    this.self.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map2);
                }
                // a stable reading that has not changed ends the processing of this packet
                if (this._rulerData.isStabilized && Math.abs(((double) dstance_cm) - this._rulerData.distance_cm) < 0.0010000000474974513) {
                    // This returns from the whole method, so decoded entries after this one are
                    // not looked at.
                    return;
                }
                if (this._rulerData.isStabilized != stabilized) {
                    needUpload = true;
                }
                // The tolerance is about 0.001 cm: a previous 12.3 and a new 12.3004 differ by
                // 0.0004 and cause no upload, while a new 12.31 differs by 0.01 and does.
                if (Math.abs(((double) dstance_cm) - this._rulerData.distance_cm) > 0.0010000000474974513) {
                    needUpload = true;
                }
                if (needUpload) {
                    this._rulerData.isStabilized = stabilized;
                    this._rulerData.distance_in = dstance_in;
                    this._rulerData.distance_cm = dstance_cm;
                    // Distance is kept in hundredths of a centimetre, truncated, so 25.5 cm gives
                    // 2550.
                    this._rulerData.distance = (int) (dstance_cm * 100);
                    this._rulerData.unit = this.self.userInfo.rulerUnit;
                    // Mode, precisions and body part are fixed values here, whatever mode field
                    // the packet carries.
                    this._rulerData.mode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
                    this._rulerData.precision_in = 2;
                    this._rulerData.precision_cm = 1;
                    this._rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                    // Time is in whole seconds since the epoch.
                    this._rulerData.time = System.currentTimeMillis() / 1000;
                    if (needUpload) {
                        // A clone is posted rather than _rulerData itself, which is changed again
                        // by later packets.
                        this.self.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._rulerData.clone());
                    }
                }
            }
        }
        // An empty decode result logs the raw bytes in hex.
        if (decode.size() == 0) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(data));
        }
    }

    private void updateBodyPartsType(ICConstant.ICRulerBodyPartsType type)
    {
        HashMap<String, Object> partsParam = new HashMap<String, Object>();
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update body parts type type:%s", type);
        partsParam.put("type", type.getValue());
        // Command type 2 of the protocol handler encodes the body part; the first encoded packet
        // is written without response.
        byte[] bytes = (byte[]) _protocolHandler.encodeData(partsParam, 2).get(0);
        this.writeData(bytes, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void updateUnit(ICConstant.ICRulerUnit unit)
    {
        HashMap<String, Object> unitParam = new HashMap<String, Object>();
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update weight unit:%s", unit);
        unitParam.put("unit", unit.getValue());
        // Command type 3 encodes the unit and is written the same way as the body part command.
        byte[] bytes = (byte[]) _protocolHandler.encodeData(unitParam, 3).get(0);
        this.writeData(bytes, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    @Override
    public void dealloc() {
        // The timer is stopped before the base class teardown.
        if (this._delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void initWorker() {
        this._bFirstUpload = true;
        this._bStabilized = false;
        this._uploadData = ICStreamBuffer.createWithSize(64);
        // The buffer and protocol handler must exist before connecting, as notification handling
        // uses both.
        this._protocolHandler = ICBleProtocol.create(17);
        this.connect();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any change of Bluetooth adapter state ends the worker.
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error)
    {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            if (this._delayTimer != null) {
                this._delayTimer.stop();
                this._delayTimer = null;
            }
            this._bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error)
    {
        // Only the ruler service is handled; the error argument and the characteristic list are
        // not checked.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // Characteristics are requested for the ruler service whatever the discovered service list
        // holds.
        this.discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onSettingCmdEvent(Integer code, ICSettingPublishEvent.ICSettingPublishCode cmd, Object param)
    {
        this.self.postFeedBackSettingEvent(code, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            this._uploadData.WriteData(data);
            String tempString = new String(this._uploadData.GetBuffer());
            List<String> cmdArr = new ArrayList<>();
            // Splitting on carriage return drops trailing empty strings, and the filter below
            // drops empty pieces between repeated carriage returns.
            String[] temp = tempString.split("\r");
            if (temp.length != 0) {
                for (String i : temp) {
                    if (i.length() > 0) {
                        cmdArr.add(i);
                    }
                }

                ICStreamBuffer cmdBuff = ICStreamBuffer.createWithSize(64);
                // Every piece but the last was followed by a carriage return, so it is complete
                // and is copied back with its terminator.
                for (int i = 0; i < cmdArr.size() - 1; ++i) {
                    cmdBuff.WriteData(cmdArr.get(i).getBytes());
                    cmdBuff.WriteByte((byte) 13);
                }
                // The stored bytes are cleared here, and only an unfinished last piece is written
                // back below.
                this._uploadData.Clear();
                String lastCmd = cmdArr.get(cmdArr.size() - 1);
                // an unterminated last command is kept until the rest of it arrives
                if (tempString.charAt(tempString.length() - 1) != 13) {
                    this._uploadData.WriteData(lastCmd.getBytes());
                } else {
                    cmdBuff.WriteData(lastCmd.getBytes());
                    cmdBuff.WriteByte((byte) 13);
                }
                // All complete commands go to handlePacketData together in one buffer, each ending
                // in a carriage return.
                this.handlePacketData(cmdBuff.GetBuffer(), characteristic.characteristic);
            }
        }
    }
}
