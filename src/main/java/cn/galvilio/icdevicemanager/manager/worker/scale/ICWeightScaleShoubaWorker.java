/*
 * Drives one BLE body scale connection and turns its notifications into weight events. Setup is
 * chained through callbacks: connect, discover services, discover the FFF0 characteristics and
 * enable notify on FFF1, then on that notify confirmation discover the 181B service, enable notify
 * on 2A9C and post Connected. Each incoming packet goes to handlePacketData, where FFF1 readings
 * are posted as live, unstabilized weights and readings from the other characteristic complete the
 * shared _weightData as a stabilized result with impedance. Unit changes from the user or a
 * setting command are written back to the scale as a two-byte command.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICWeightScaleShoubaWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String SERVICE_UUID2 = "0000181B-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID2 = "00002A9C-0000-1000-8000-00805F9B34FB";

    /**
     * Write queue state: the head entry's packets are sent one at a time, each next one only after
     * onWriteResult reports the previous write.
     */
    private Integer _writeIndex ;
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;

    private double _temperature;
    private byte[] _historyData;
    private boolean _isCall;
    /**
     * Set during characteristic discovery when FFF2 reports the write property bit.
     */
    private boolean _bWriteWithResp;
    private boolean _bWriteUser;
    private boolean _bStabilized;
    private boolean _is_get_point;
    private int _point_st;
    private int _point_src;
    private int _point_kg;
    private int _point_lb;
    private Map<String, Object> _points;

    private ICBleProtocol _protocolHandler;
    /**
     * Reading shared by live and stabilized packets; it is replaced by a new object on the first
     * live packet after a stabilized one.
     */
    private ICWeightData _weightData;
    private ICWeightCenterData _weightCenterData;
    private ICWeightData _weightDataCopy;
    private ICTimer _delayTimer;

    private boolean _is_app_calc;
    @Override
    public void initWorker() {
        // All state is reset before connect() so the callback chain starts with an empty write
        // queue and no reading flags set.
        this._is_get_point = false;
        this._isCall = false;
        this._bWriteWithResp = false;
        this._isWriting = false;
        this._temperature = 0;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        this._bWriteUser = false;
        this._bStabilized = false;

        _is_app_calc = true;
        connect();
    }

    @Override
    public void dealloc() {
        if (this._delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any BLE adapter state change ends this worker.
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception e) {

        // Only a successful connect continues setup; any other state stops the delay timer, clears
        // the stabilized flag and reports disconnection.
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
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
    public void onDiscoverServices(List<String> services, Exception e) {
        // Only FFF0 is discovered here; 181B is discovered later from onUpdateNotificationState,
        // so the two notify setups run one after the other.
        this.discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characts, Exception e) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel charact : characts) {
                if (charact.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    // Bitwise test on the property mask: if FFF2 has the write bit,
                    // write-with-response is recorded as available.
                    if ((charact.property  & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0) {
                        this._bWriteWithResp = true;
                    }
                }
            }
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
        else if (service.equalsIgnoreCase(SERVICE_UUID2))
        {
            this.setNotify(true, SERVICE_UUID2, CHARACTERISTICS_NOTIFY_UUID2);
            // Connected is posted only here, after the second service's notify is requested, which
            // is the last step of setup.
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
        else
        {
            // Any other service reaching this callback aborts the connection.
            this.cancelConnect();
        }
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel charact, Exception e) {
        // Only the FFF0 notify confirmation chains to the next discovery; the 181B confirmation
        // does nothing.
        if (service.equalsIgnoreCase(SERVICE_UUID))
        {
            this.discoverCharacteristics(SERVICE_UUID2);
        }
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel ch, Exception e) {
        handlePacketData(data, ch.characteristic);
    }

    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel charact, Exception e) {
        // Each write acknowledgment advances the write queue by one packet.
        writeNext();
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUser) {
        ICConstant.ICWeightUnit unit = userInfo.weightUnit;
        // Only an actual change of unit is sent to the scale.
        if (unit != oldUser.weightUnit) {
            updateUnit(unit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {

        // Unit is the only supported setting; every other code gets a not-supported feedback.
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit)data;
            // The new unit is stored in the user info before the command is sent.
            self.userInfo.weightUnit = unit;
            this.updateUnit(unit);
        }
        else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    // utils
    private int toG(int unit) {
        // Rescales a raw value with _point_src decimals to three decimals, e.g. 725 with
        // _point_src 1 becomes 725 * 10^2 = 72500.
        return (int)(unit * Math.pow(10, 3 - _point_src));
    }
    private double toKg(Integer src_int)
    {
        // Rounds half up to _point_kg decimals by checking the first dropped digit: 72567 with
        // _point_src 3 and _point_kg 2 gives b = 7256.7, digit 7 raises c to 7257, result 72.57.
        double a = src_int / Math.pow(10, _point_src);
        double b = a * Math.pow(10, _point_kg);
        int c = ((int) b);
        int d = (int)((b % 1) * 10 );
        if ( d >= 5) {c += 1;}
        double e = (c / Math.pow(10, _point_kg));
        return e;
    }

    private double toLb(Integer src_int)
    {
        // The integer multiply and divide truncate before scaling, e.g. 1000 becomes 22046000 /
        // 10000 = 2204; the result is then truncated, not rounded, to _point_lb decimals.
        double dst = (src_int * 22046 / 10000) / Math.pow(10, _point_src);
        return ((int) (dst * Math.pow(10, _point_lb))) / Math.pow(10, _point_lb);
    }

    private List toStLb(double kg) {
        ArrayList<Object> vals = new ArrayList<>();
        // Splits the value into whole units of 14 (stones of pounds) and the remainder: 150 gives
        // [10, 10.0].
        int st = (int) (kg / 14);
        double lb = kg - (st * 14);
        vals.add(st); vals.add(lb);
        return vals;
    }

    private double fixWeight(double value, int scale) {
        double a = value * Math.pow(10, scale);
        int b = (int)a;
        double s = a - b;
        // Truncates to scale decimals and rounds up only when the dropped part exceeds 0.9, e.g.
        // 1.995 at scale 2 gives 199.5, fraction 0.5, so 1.99.
        if (s > 0.9f) {
            b += 1;
        }
        return b / Math.pow(10, scale);
    }

    private void writeNext() {
        // With an empty queue there is nothing to continue, so only the index and flag are reset.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Moves to the next packet of the head entry; once past its last packet the index resets
        // to 0 and nothing more is written.
        _writeIndex ++;
        _isWriting = false;
        List<byte[]> arr = _writeDatas.get(0).datas;
        if (_writeIndex >= arr.size()) {
            arr = null;
            _writeIndex = 0;
        }
        if (arr != null) {
            _isWriting = true;
            byte[] data = arr.get(_writeIndex);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    private void addWriteDatas(ICBleWriteDataObject obj) {
        // Null or empty entries are logged and dropped.
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr,"write data is empty");
            return;
        }

        int count = _writeDatas.size();
        _writeDatas.add(obj);
        // Writing starts here only when the queue was empty and idle; otherwise the entry waits
        // for writeNext to reach it.
        if (!_isWriting && count == 0) {
            _writeIndex = 0;
            List<byte[]> arr = _writeDatas.get(0).datas;
            _isWriting = true;
            byte[] data = arr.get(_writeIndex);
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject object = new ICBleWriteDataObject();
        // Event id 0 marks a write not tied to a setting event.
        object.eventId = 0;
        object.datas = datas;
        this.addWriteDatas(object);
    }

    private void updateUnit(ICConstant.ICWeightUnit unit) {
        ICLoggerHandler.logInfo(device.getMacAddr(),"update weight unit:%s", unit);

        // Unit codes 2 and 3 swap places on the wire, other values are sent as is, e.g. unit value
        // 2 is written as byte 3.
        int a = unit.getValue();
        if (unit.getValue() == 2) {
            a = 3;
        } else if (unit.getValue() == 3) {
            a = 2;
        }

        ICStreamBuffer buffer =  ICStreamBuffer.createWithSize(8);
        buffer.WriteByte((byte)0x01);
        buffer.WriteByte((byte)a);
        byte[] data = buffer.GetBuffer();
        // Sent directly without response, bypassing the write queue, so no onWriteResult step is
        // needed.
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void handlePacketData(byte[] data, String uuid) {
        double kg = 0;
        int g = 0;
        double st_lb = 0;
        double lb = 0;
        int st = 0;
        double impedance = 0;

        ICStreamBuffer buffer = ICStreamBuffer.createWithData(data);
        // The packet type is read little-endian; the body after it is read big-endian.
        buffer.SetLittleEndian(true);
        int  type =  buffer.ReadShort();
        // Only type 0x603 packets are decoded; any other type leaves all values unused and posts
        // nothing.
        if (type == 0x603)
        {
            buffer.SetLittleEndian(false);
            // Skip 7 bytes to impedance and weight, both in tenths, e.g. raw weight 725 gives
            // 72.5.
            buffer.Skip(7);
            impedance =  buffer.ReadShort() / 10.0;
            int weightRaw = buffer.ReadShort();
            kg = weightRaw / 10.0;

            buffer.Skip(2);
            // Bits 3 and 4 of the flag byte, after two skipped bytes, give the unit: 0 means kg, 1
            // means lb.
            short unitInt= (short)((buffer.ReadByte() & 0x18) >> 3);
            if (unitInt == 1)
            {
                // the scale reports lb; kg is derived from it
                lb = kg;
                // Truncated to tenths: 160.0 lb gives 72.57, so 72.5 kg; st 11, st_lb 6.0 and g
                // 72500.
                kg = (int)(lb * 0.4535924 * 10)/10.0;
                st = (int)(lb / 14.0);
                st_lb = lb - st * 14;
                g = (int)(kg * 1000);
            }
            else if (unitInt != 0)
            {
                // unknown unit: only kg is filled in
            }
            else
            {
                // Truncated to tenths: 72.5 kg gives 159.83, so 159.8 lb; st 11, st_lb about 5.8,
                // and g comes from raw tenths, 725 * 100 = 72500.
                lb = (int)(kg * 2.2046226 * 10)/10.0;
                st = (int)(lb / 14.0);
                st_lb = lb - st * 14;
                g = weightRaw * 100;

            }
            // FFF1 carries live readings: a new reading object is started after a stabilized one,
            // and a weight within 0.0001 of the previous one posts nothing.
            if (uuid.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                if (_weightData != null && _weightData.isStabilized) {
                    _weightData = null;
                }
                if (_weightData == null) {
                    _weightData = new ICWeightData();
                    _weightData.bfa_type = userInfo.bfaType;
                    // This broadcast name forces the WLA36 body fat algorithm type.
                    if ("CLORIS-C23D".equalsIgnoreCase(this.scanInfo.broadcastName)) {
                        _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                    }
                }
                boolean isChange = Math.abs(kg - _weightData.weight_kg) > 0.0001;
                _weightData.isSupportHR = false;
                if (!isChange) {
                    return;
                }
                _weightData.kg_scale_division = 1;
                _weightData.lb_scale_division = 1;
                _weightData.electrode = 4;
                _weightData.precision_kg = 1;
                _weightData.precision_st_lb = 1;
                _weightData.precision_lb = 1;
                _weightData.weight_g = g;
                _weightData.weight_kg = kg;
                _weightData.weight_lb = lb;
                _weightData.weight_st = st;
                _weightData.weight_st_lb = st_lb;
                // Timestamp in seconds.
                _weightData.time = System.currentTimeMillis() / 1000l;
                _weightData.isStabilized = false;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData);
            }
            else {
                // The other characteristic carries the final reading, taken once; later ones are
                // ignored until a live FFF1 reading starts a new object.
                if (_weightData != null && _weightData.isStabilized){
                    return;
                }
                if (_weightData == null) {
                    _weightData = new ICWeightData();
                    _weightData.bfa_type = userInfo.bfaType;
                    if ("CLORIS-C23D".equalsIgnoreCase(this.scanInfo.broadcastName)) {
                        _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                    }
                }
                _weightData.isStabilized = true;
                _weightData.isSupportHR = false;
                // Only the stabilized reading carries impedance.
                _weightData.imp = impedance;
                _weightData.kg_scale_division = 1;
                _weightData.lb_scale_division = 1;
                _weightData.electrode = 4;
                _weightData.precision_kg = 1;
                _weightData.precision_st_lb = 1;
                _weightData.precision_lb = 1;
                _weightData.weight_g = g;
                _weightData.weight_kg = kg;
                _weightData.weight_lb = lb;
                _weightData.weight_st = st;
                _weightData.weight_st_lb = st_lb;
                _weightData.time = System.currentTimeMillis() / 1000l;


                // Body composition is computed from the user info and this reading before it is
                // posted.
                ICAlgorithmManager.calc(userInfo, _weightData);

                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData);
            }
        }
    }
}
