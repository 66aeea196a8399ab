/*
 * Runs one Bluetooth scale connection: it connects, enables notifications on one service, sends
 * user, time and unit commands, and turns each notification into weight, body-composition and
 * balance records for upload. Outgoing commands are built by a protocol encoder and either written
 * straight out or, when the write characteristic supports write with response, queued in batches
 * that onWriteResult advances one packet at a time and that acknowledgement packets (0xcc) pop.
 * Incoming frames go from onUploadData to the parser, then to handlePacketData, which decodes them
 * into maps and dispatches on package_type. The packet handlers share one in-progress ICWeightData
 * plus the flags _bStabilized and _isCall, which track whether the current weighing has reached a
 * stable reading and whether its final record has been posted. A stable reading starts a delay
 * timer that posts a fallback final record unless an impedance or device-calculated packet posts a
 * fuller one first.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icdevicemanager.common.ICWorkerHelper;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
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

import packet.PacketResult;
import packet.PacketStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A new weighing begins when a changing reading arrives after a stable one; that resets the flags,
 * the timer and the balance state, so each weighing yields at most one final record from either
 * the timer or an impedance path.
 */
public class ICWeightScaleWoker extends ICBaseWorker {
    /**
     * Commands are written to FFB1 and device data arrives as notifications on FFB2;
     * onDiscoverCharacteristics rejects any service other than FFB0.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    /**
     * Created in initWorker; the same instance encodes every command and parses and decodes every
     * incoming frame, so frames split across notifications are put together inside it.
     */
    private ICBleProtocol _protocolHandler;

    /**
     * Makes sure the decimal-point request is sent only once while _points is still null, even
     * though every type 0x07 packet before the answer would otherwise trigger it.
     */
    private boolean _is_get_point;
    /**
     * Holds the last type 0x05 map; until it is non-null, type 0x07 readings are dropped because
     * their raw integers cannot be scaled yet.
     */
    private Map<String,Object> _points;

    /**
     * Decimal counts from the type 0x05 answer: _point_src is the number of decimals in the raw
     * integer weight, the other three are the output precisions used for stone-pound, pound and
     * kilogram values.
     */
    private int _point_st;
    private int _point_lb;
    private int _point_kg;
    private int _point_src;

    /**
     * True once the final record of the current weighing has been posted; while true, live and
     * impedance packets are ignored until a changing reading resets it.
     */
    private boolean _isCall;

    /**
     * The record being built for the current weighing; it is posted as clones, set to null after
     * most final posts and created lazily with the user's bfaType when the next packet needs it.
     */
    private ICWeightData _weightData;
    /**
     * Set in onDiscoverCharacteristics when the write characteristic has the write property; it
     * chooses between direct writes without response and the acknowledged batch queue.
     */
    private boolean _bWriteWithResp;
    /**
     * True while a queued packet is in flight and its onWriteResult has not come back;
     * addWriteDatas starts sending only when this is false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * Last reported temperature, copied into records as they are marked stabilized.
     */
    private double _temperature;
    /**
     * Holds a 20-byte frame that starts with 172 and has 255 as its third byte until the next
     * 20-byte frame starting with 1 arrives, so the two are parsed back to back.
     */
    private byte[] _historyData;
    /**
     * Pending batches in order; the head batch is the one being written, packet by packet.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Position of the next packet to send within the head batch; writeNext increments it, and -1
     * is used so that the increment lands on 0.
     */
    private Integer _writeIndex;
    /**
     * Batches whose packets have all been written but whose 0xcc acknowledgement has not been
     * handled yet; acknowledgements take from here first.
     */
    private ArrayList<ICBleWriteDataObject> _writeDone;
    /**
     * Points at the same object as _weightData from the moment a stable reading is stored (it is
     * an alias, not a copy), and stays set after _weightData is cleared; balance packets use its
     * total kg and lb to derive the right-side values.
     */
    private ICWeightData _weightDataCopy;
    /**
     * Set by the first successful acknowledgement of setting type 3; in write-with-response mode
     * that is the moment the connected event is posted.
     */
    private boolean _bWriteUser;
    /**
     * Non-null only while balance packets (0xc0, 0xc4) should be accepted: it is created after a
     * final or stable weight and cleared at the start of a new weighing or after a final balance
     * packet.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * True once the current weighing has had its stable reading; later stable packets are ignored
     * and a changing reading ends the weighing.
     */
    private boolean _bStabilized;
    /**
     * Pending fallback timer that posts the stabilized snapshot; every path that posts a fuller
     * final record stops it and sets it to null first.
     */
    private ICTimer _delayTimer;
    /**
     * True until a type 16 packet arrives; after that body values come from the device's type 0x01
     * packet instead of the local algorithm, and the fallback delay for types 202 and 170 grows
     * from 5000 to 8000.
     */
    private boolean _is_app_calc;

    @Override
    public void dealloc(){
        // Stops any pending fallback timer before the base teardown so its callback is not left
        // holding this worker.
        if (_delayTimer != null){
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }

    @Override
    public void initWorker(){
        // Every flag and queue is reset before connect(), because the connection callbacks that
        // follow read them.
        _is_get_point = false;
        _isCall = false;
        _bWriteWithResp = false;
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<>();
        _writeDone = new ArrayList<>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;
        _is_app_calc = true;
        // The same handler is used for both directions; the argument selects the protocol variant
        // and is passed through as given.
        _protocolHandler = ICBleProtocol.create(2);

        // Starts the chain onConnectState, discoverServices, onDiscoverServices,
        // discoverCharacteristics, onDiscoverCharacteristics, setNotify and finally
        // onUpdateNotificationState, where the first commands are written.
        connect();
    }

    /**
     * Truncates weight to decimal places, but rounds up when the dropped fraction exceeds 0.9 to
     * absorb floating error; for example 72.349999 with 2 decimals gives 7234.9999, fraction
     * 0.9999, so the result is 72.35, while 72.346 gives fraction 0.6 and is truncated to 72.34.
     */
    private double fixWeight(double weight, int decimal){
        double a = weight * Math.pow(10.0,decimal);
        int a_i = (int)(a);
        double b = a - a_i;
        if (b > 0.9F){
            a_i = a_i+1;
        }
        return a_i / Math.pow(10.0,decimal);
    }

    // returns [stones (Integer), remaining pounds (Double)]
    private ArrayList<Object> toStLb(double weight){
        // One stone is 14 pounds; for 150.5 lb, st is 10 and the remainder is 150.5 - 140 = 10.5.
        int st = (int)(weight / 14);
        ArrayList<Object> arr = new ArrayList<>();
        arr.add(Integer.valueOf(st));
        arr.add(Double.valueOf(weight - st * 14));
        return arr;
    }

    /**
     * Scales the raw integer to grams, treating it as kilograms with _point_src decimals; raw 7236
     * with _point_src 2 becomes 7236 * 10 = 72360 g. With more than three source decimals the
     * factor is below 1 and the cast truncates.
     */
    private int toG(int weight){
        return (int)(weight * Math.pow(10, (3 - _point_src)));
    }
    /**
     * Divides out the source decimals, shifts to _point_kg decimals and rounds half up by looking
     * at the first dropped digit; raw 7236 with _point_src 2 and _point_kg 1 gives 72.36, then
     * 723.6, first dropped digit 6, so 724 and a result of 72.4.
     */
    private double toKg(Integer weight){
        double a = weight / Math.pow(10, _point_src);
        a = a * Math.pow(10, _point_kg);
        int a1 = (int)a;
        int c = (int) ((a - a1) * 10);
        if (c >= 5){
            a1 += 1;
        }

        return a1 / Math.pow(10, _point_kg);
    }

    private double toLb(Integer weight){
        // The multiplication and division run in int before widening, so the pound value is
        // truncated to whole raw units; raw 7236 gives 7236 * 22046 / 10000 = 15952.
        double a = (weight * 22046 / 10000);
        // Continuing the example with _point_src 2 and _point_lb 1: 159.52, then 1595.2, truncated
        // to 1595, so 159.5 lb; unlike toKg there is no rounding.
        a = a / Math.pow(10, _point_src);

        a = a * Math.pow(10, _point_lb);
        int a1 = (int)a;

        return a1 / Math.pow(10, _point_lb);
    }

    /**
     * Code sent as device_type with every command: a temperature fat scale gives 3 when its
     * communication type is connect and 1 otherwise, a fat scale or balance gives 2 or 0, and any
     * other type gives 0.
     */
    private Integer getDeviceType(){
        switch (scanInfo.type){
            case ICDeviceTypeFatScaleWithTemperature:{
                return scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect?3:1;
            }

            case ICDeviceTypeFatScale:{
                return scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect?2:0;
            }

            case ICDeviceTypeBalance:{
                return scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect?2:0;
            }

            default:{
                return 0;
            }
        }
    }

    /**
     * Asks the scale for its decimal-point settings (command 5); the answer arrives as a type 0x05
     * packet and fills _points and the _point_* fields.
     */
    private void getPointInfo(){
        HashMap<String, Object> map = ICWorkerHelper.newParams(device.getMacAddr(),"get point info", new Object[0]);
        map.put("device_type",getDeviceType());
        List<byte[]> datas = this._protocolHandler.encodeData(map, 5);
        // Without write-with-response support, every packet is written at once with no
        // acknowledgement; otherwise the batch goes through the queue and its 0xcc acknowledgement
        // is matched later.
        if (_bWriteWithResp == false) {
            for (byte[] data : datas) {
                writeData(data,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }else{
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Unlike the other commands, this one always goes through the acknowledged queue, whatever
     * _bWriteWithResp says.
     */
    private void readHistoryData(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        List<byte[]> datas = this._protocolHandler.encodeData(map, 1);

        addWriteDatasNoEventId(datas);

    }

    private void updateTime(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        // The device time is sent as whole seconds since the epoch, narrowed to int.
        map.put("time",(int)(System.currentTimeMillis() / 1000));
        List<byte[]> datas = this._protocolHandler.encodeData(map, 3);
        if (_bWriteWithResp == false) {
            for (byte[] data : datas) {
                writeData(data,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }else{
            addWriteDatasNoEventId(datas);
        }
    }

    private void updateUnit(ICConstant.ICWeightUnit unit){

        HashMap<String, Object> map = ICWorkerHelper.newParams(device.getMacAddr(),"update weight unit:%s", new Object[]{unit});
        map.put("device_type",getDeviceType());
        // The unit is sent as its numeric value from getValue().
        map.put("unit",unit.getValue());
        List<byte[]> datas = this._protocolHandler.encodeData(map, 4);
        if (_bWriteWithResp == false) {
            for (byte[] data : datas) {
                writeData(data,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }else{
            addWriteDatasNoEventId(datas);
        }
    }

    private void updateUserInfo(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type",getDeviceType());
        // Sex is sent as the enum ordinal, so reordering that enum changes what the scale
        // receives.
        map.put("sex",userInfo.sex.ordinal());
        map.put("age",userInfo.age);
        map.put("height",userInfo.height);
        map.put("user_index",self.userInfo.userIndex);

        List<byte[]> datas = this._protocolHandler.encodeData(map, 2);
        if (_bWriteWithResp == false) {
            for (byte[] data : datas) {
                writeData(data,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }else{
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queued batches carry eventId 0, so the setting feedback posted when they are acknowledged
     * carries 0 unless a caller's setting command sets its own id on the batch.
     */
    private void addWriteDatasNoEventId(List<byte[]> list){
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = list;
        addWriteDatas(obj);
    }

    private void addWriteDatas(ICBleWriteDataObject obj){
        // A null batch or one with no packets is only logged; a non-empty batch is appended, and
        // the first packet is written only when nothing is in flight and the queue was empty,
        // otherwise writeNext reaches it later.
        if (obj != null && obj.datas.size() != 0){
            int i = _writeDatas.size();
            _writeDatas.add(obj);
            if (_isWriting == false && i == 0){
                _writeIndex = 0;
                obj = _writeDatas.get(0);
                List<byte[]> list = obj.datas;
                _isWriting = true;
                writeData(list.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }else{
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
        }
    }

    /**
     * Called after each write result and after an acknowledgement drops the head batch. It moves
     * to the next packet of the head batch; once past its end, the batch moves to _writeDone and
     * the next batch starts at packet 0. For a head batch of 2 packets: after packet 0 the index
     * becomes 1 and packet 1 is sent; after packet 1 it becomes 2, so the batch is retired and the
     * following batch, if any, begins.
     */
    private void writeNext(){
        if (_writeDatas.size() == 0){
            _writeIndex = 0;
            _isWriting = false;
        }else{
            _writeIndex = _writeIndex + 1;
            // Cleared first so that when nothing is left to send, the next addWriteDatas call
            // starts writing at once.
            _isWriting = false;
            ICBleWriteDataObject obj = _writeDatas.get(0);
            List<byte[]> list = obj.datas;
            if (_writeIndex >= list.size()){
                _writeIndex = 0;
                _writeDone.add(obj);
                _writeDatas.remove(0);
                if (_writeDatas.size() != 0){
                    obj = _writeDatas.get(0);
                    list = obj.datas;
                }else{
                    list = null;
                }
            }

            if (list != null){
                _isWriting = true;
                writeData(list.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }

    /**
     * Only complete packets are decoded; error, incomplete and verify-error statuses are just
     * logged or ignored, and an incomplete packet leaves its bytes in the parser for the next
     * frame.
     */
    private void handlePacketData(PacketResult pv, String uuid){
        ICWeightData obj;
        if (pv.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        } else if (pv.status == PacketStatus.ICBlePacketStatusImperfect) {
            // incomplete packet, wait for more data
        } else if (pv.status == PacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> datas = _protocolHandler.decodeData(pv.data, 0);
            for (Map<String, Object> map : datas) {
                Integer type = (Integer) map.get("package_type");
                // The whole decoded list is logged again for each map in it.
                String hex = ICCommon.convertArrayToString(datas);
                ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", hex);
                // Acknowledgement of an earlier command; it is matched to the oldest completed
                // batch, or to the batch still being written if none has completed.
                if (type == 0xcc) {
                    Integer setting_type = (Integer) map.get("type");
                    Integer status = (Integer) map.get("state");
                    boolean done = _writeDone.size() > 0;
                    if (done || _writeDatas.size() > 0) {
                        // A batch in _writeDone is removed here; a head batch from _writeDatas is
                        // only read here and removed further down.
                        ICBleWriteDataObject obj2 = done ? _writeDone.remove(0) : _writeDatas.get(0);
                        if (setting_type == 0x02 ||
                                setting_type == 0x03 ||
                                setting_type == 0x04) {
                            ICConstant.ICSettingCallBackCode code;
                            // Here a state of 0 maps to Failed and any other value maps to
                            // Success. Acknowledgements of other setting types still pop the queue
                            // but post no feedback, and an acknowledgement that arrives with an
                            // empty queue and no completed batch awaiting it is ignored.
                            if (status == 0x00) {
                                code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                            } else {
                                code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                            }

                            // The first successful type 3 acknowledgement marks the user's data as
                            // written; in write-with-response mode the connected event is posted
                            // here instead of in onUpdateNotificationState.
                            if (setting_type == 3 && _bWriteUser == false && code == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                                _bWriteUser = true;
                                if (_bWriteWithResp) {
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                                }
                            }

                            // The eventId is 0 for internal commands and the caller's id for a
                            // unit change tagged in onSettingCmdEvent.
                            postFeedBackSettingEvent(obj2.eventId, code);

                        }

                        // Unless writeNext already removed it, the head batch is dropped as soon
                        // as its acknowledgement arrives, even if it still had unsent packets, and
                        // writeNext then starts the next batch from its first packet. The return
                        // leaves handlePacketData entirely, so later maps in the same decoded list
                        // and the empty-decode log below are skipped.
                        if (!done) {
                            _writeIndex = -1;
                            _writeDatas.remove(0);
                            writeNext();
                        }
                        return;


                    }
                } else if (type == 0x05) {
                    // Point info: storing the map ends the wait that drops type 0x07 readings, and
                    // the four counts set the scaling used by toG, toKg and toLb.
                    _points = map;

                    _point_src = (Integer) map.get("point_src");
                    _point_st = (Integer) map.get("point_st");
                    _point_lb = (Integer) map.get("point_lb");
                    _point_kg = (Integer) map.get("point_kg");

                } else if (type == 0x07) {

                    int state;
                    double temperature;
                    int weight;
                    double weight_kg;
                    double weight_lb;
                    Integer weight_st;
                    double weight_st_lb;
                    int weight_g;
                    int has_temperature;
                    // Until the decimal counts are known, raw readings cannot be scaled, so the
                    // first one triggers a single point-info request and all are dropped until the
                    // answer arrives.
                    if (_points == null) {
                        if (_is_get_point == false) {
                            getPointInfo();
                            _is_get_point = true;
                        }
                    } else {
                        state = (Integer) map.get("state");
                        weight = (Integer) map.get("weight");
                        temperature = (double) map.get("temp");
                        has_temperature = (Integer) map.get("has_temperature");
                        // State 1 is handled as a changing reading: it closes the previous
                        // weighing if it had stabilized and then updates the live record.
                        if (state == 1) {
                            // If the previous weighing stabilized but no final record was posted
                            // yet, the timer is cancelled and the record is posted at once as
                            // stabilized, without body data, before being discarded.
                            if (_bStabilized) {
                                if (_delayTimer != null) {
                                    _delayTimer.stop();
                                    _delayTimer = null;
                                }
                                if (_isCall == false) {
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    _weightData.time = System.currentTimeMillis() / 1000;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                }
                                _weightData = null;
                            }

                            // Starting a new weighing: timer-driven and balance state is cleared
                            // so the next stable reading is processed again.
                            _isCall = false;
                            _bStabilized = false;
                            _weightDataCopy = null;
                            _weightCenterData = null;

                            if (_weightData == null) {
                                _weightData = new ICWeightData();
                                _weightData.bfa_type = userInfo.bfaType;
                            }

                            weight_g = toG(weight);
                            weight_kg = toKg(weight);
                            weight_lb = toLb(weight);
                            ArrayList<Object> arr = toStLb(weight_lb);
                            weight_st = (Integer) arr.get(0);
                            weight_st_lb = (Double) arr.get(1);

                            // A live event is posted only when the kg value or, if reported, the
                            // temperature moves beyond the tolerance, so identical consecutive
                            // readings produce one event.
                            boolean b0 = Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F;
                            if (has_temperature == 1) {
                                if (Math.abs(temperature - _weightData.temperature) > 0.001F) {
                                    _temperature = temperature;
                                    _weightData.temperature = temperature;
                                    b0 = true;
                                }
                            }

                            if (b0) {
                                _weightData.weight_g = weight_g;
                                // One kg decimal selects division 3 and any other count selects 0;
                                // the same rule applies to pounds.
                                if (_point_kg == 1) {
                                    _weightData.kg_scale_division = 3;
                                } else {
                                    _weightData.kg_scale_division = 0;
                                }

                                if (_point_lb == 1) {
                                    _weightData.lb_scale_division = 3;
                                } else {
                                    _weightData.lb_scale_division = 0;
                                }

                                _weightData.precision_kg = _point_kg;
                                _weightData.precision_st_lb = _point_st;
                                _weightData.precision_lb = _point_lb;

                                _weightData.weight_kg = fixWeight(weight_kg, _point_kg);
                                _weightData.weight_lb = fixWeight(weight_lb, _point_lb);
                                _weightData.weight_st = weight_st;
                                _weightData.weight_st_lb = fixWeight(weight_st_lb, _point_st);
                                _weightData.time = System.currentTimeMillis() / 1000;
                                _weightData.isStabilized = false;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        } else if (state == 2 || state == 3) {
                            // States 2 and 3 are the stable reading; only the first one of a
                            // weighing is handled, since _bStabilized is set inside, and nothing
                            // is done after the final record has been posted.
                            if (_bStabilized == false && _isCall == false) {
                                if (_weightData == null) {
                                    _weightData = new ICWeightData();
                                    _weightData.bfa_type = userInfo.bfaType;
                                }

                                weight_g = toG(weight);
                                weight_kg = toKg(weight);
                                weight_lb = toLb(weight);
                                ArrayList<Object> arr = toStLb(weight_lb);
                                weight_st = (Integer) arr.get(0);
                                weight_st_lb = (Double) arr.get(1);

                                // The enclosing check already requires _bStabilized to be false,
                                // so b0 starts true and the first stable reading is always posted;
                                // the comparisons below only refresh the temperature.
                                boolean b0 = !_bStabilized;
                                _bStabilized = true;
                                if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                                    b0 = true;
                                }

                                if (has_temperature == 1) {
                                    if (Math.abs(temperature - _weightData.temperature) > 0.001F) {
                                        _temperature = temperature;
                                        _weightData.temperature = temperature;
                                        b0 = true;
                                    }
                                }

                                if (b0) {

                                    _weightData.weight_g = weight_g;
                                    _weightData.weight_g = weight_g;
                                    if (_point_kg == 1) {
                                        _weightData.kg_scale_division = 3;
                                    } else {
                                        _weightData.kg_scale_division = 0;
                                    }

                                    if (_point_lb == 1) {
                                        _weightData.lb_scale_division = 3;
                                    } else {
                                        _weightData.lb_scale_division = 0;
                                    }

                                    _weightData.precision_kg = _point_kg;
                                    _weightData.precision_st_lb = _point_st;
                                    _weightData.precision_lb = _point_lb;

                                    _weightData.weight_kg = fixWeight(weight_kg, _point_kg);
                                    _weightData.weight_lb = fixWeight(weight_lb, _point_lb);
                                    _weightData.weight_st = weight_st;
                                    _weightData.weight_st_lb = fixWeight(weight_st_lb, _point_st);

                                    // The alias lets balance packets read the total weight even
                                    // after _weightData is set to null by a final post.
                                    _weightDataCopy = _weightData;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightDataCopy.clone());

                                    // A snapshot marked stabilized, with BMI from the user's
                                    // height, is prepared for the fallback timer; being a clone,
                                    // later changes to _weightData do not reach it.
                                    ICWeightData tempData = _weightData.clone();
                                    tempData.isStabilized = true;
                                    tempData.temperature = _temperature;
                                    int height = self.userInfo.height;
                                    tempData.bmi = ICAlgorithmManager.getBMI(((float) _weightData.weight_kg), height);

                                    final ICWeightData tempData_ = tempData;

                                    // If no impedance or device-calculated packet stops the timer
                                    // within 5000, the callback marks the weighing final, stamps
                                    // and posts the snapshot, and creates the balance record so
                                    // 0xc0 and 0xc4 packets are accepted.
                                    _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
                                        @Override
                                        public void onCallBack() {
                                            if (_delayTimer != null) {
                                                _delayTimer.stop();
                                                _delayTimer = null;
                                            }

                                            _isCall = true;
                                            tempData_.time = System.currentTimeMillis() / 1000;
                                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData_);
                                            _weightCenterData = new ICWeightCenterData();

                                        }
                                    });
                                    _delayTimer.start();
                                }

                            }

                        }
                    }
                } else if (type == 206 || type == 174) {

                    if (_bStabilized) {
                        if (_delayTimer != null) {
                            _delayTimer.stop();
                            _delayTimer = null;
                        }
                        if (_isCall == false && _weightData != null) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                        _weightData = null;
                    }

                    _isCall = false;
                    _bStabilized = false;
                    _weightCenterData = null;

                    _weightDataCopy = null;

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    double temperature;
                    double weight_kg;
                    double weight_lb;
                    Integer weight_st;
                    double weight_st_lb;
                    Integer weight_g;
                    Integer kg_scale_division;
                    Integer lb_scale_division;
                    Integer precision;
                    Integer has_temperature;
                    boolean b;

                    weight_kg = (double) map.get("weight_kg");
                    weight_lb = (double) map.get("weight_lb");
                    weight_st = (Integer) map.get("weight_st");
                    weight_st_lb = (double) map.get("weight_st_lb");
                    precision = (Integer) map.get("precision");
                    weight_g = (Integer) map.get("weight_g");
                    kg_scale_division = (Integer) map.get("kg_scale_division");
                    lb_scale_division = (Integer) map.get("lb_scale_division");
                    has_temperature = (Integer) map.get("has_temperature");

                    // Change detection: type 206 also counts a temperature change, while type 174
                    // looks at kg only.
                    if (type == 206) {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        } else {
                            b = false;
                        }

                        if (has_temperature == 1) {
                            temperature = (double) map.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001F) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                                b = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        } else {
                            b = false;
                        }
                    }

                    if (b) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        // This format carries one precision, used for kg, lb and stone-pound
                        // alike.
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (type == 169) {
                    if (_isCall)
                        return;

                    Double temperature;
                    Double weight_kg;
                    Double weight_lb;
                    Integer weight_st;
                    Double weight_st_lb;
                    Integer weight_g;
                    Integer kg_scale_division;
                    Integer lb_scale_division;
                    Integer precision;

                    temperature = (Double) map.get("temperature");
                    weight_kg = (Double) map.get("weight_kg");
                    weight_lb = (Double) map.get("weight_lb");
                    weight_st = (Integer) map.get("weight_st");
                    weight_st_lb = (Double) map.get("weight_st_lb");
                    weight_g = (Integer) map.get("weight_g");
                    kg_scale_division = (Integer) map.get("kg_scale_division");
                    lb_scale_division = (Integer) map.get("lb_scale_division");
                    precision = (Integer) map.get("precision");

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    // Temperature is taken on every packet, even when the weight has not changed
                    // and no event is posted.
                    _temperature = temperature;
                    _weightData.temperature = temperature;

                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {

                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                    }
                } else if (type == 203 || type == 171) {
                    if (_isCall == false) {
                        Integer state;

                        Integer t = (Integer) map.get("type");
                        Map<String, Object> algoInfo = (Map<String, Object>) map.get("data");
                        // Together, the nested checks require local calculation, a record in
                        // progress and the is_fill_adc setting; then a fixed impedance of 520 is
                        // filled in and the full algorithm runs.
                        if (t == 254) {
                            if (_is_app_calc || _weightData == null) {
                                if (ICConfigManager.shared().is_fill_adc) {
                                    if (_is_app_calc && _weightData != null) {

                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }

                                        _weightData.isStabilized = true;
                                        _weightData.temperature = _temperature;
                                        _weightData.bfa_type = userInfo.bfaType;
                                        _weightData.time = System.currentTimeMillis() / 1000;
                                        _weightData.imp = 520;
                                        ICAlgorithmManager.calc(userInfo, _weightData);

                                        _isCall = true;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                        _weightData = null;
                                        _weightCenterData = new ICWeightCenterData();


                                    }
                                }
                            }
                        } else if (t == 0xfd || t == 0xa001) {
                            // State 1 carries an impedance; state 2 means the measurement produced
                            // none and the weight is posted with BMI only.
                            if (_weightData != null) {
                                state = (Integer) algoInfo.get("state");
                                if (state == 1) {
                                    double adc = (double) algoInfo.get("adc");
                                    Integer sex = userInfo.sex.ordinal();
                                    int height = userInfo.height;
                                    int age = userInfo.age;
                                    float weightKg = (float) _weightData.weight_kg;
                                    // With local calculation, a positive impedance produces the
                                    // final record now; with device calculation it is only stored,
                                    // and the type 0x01 packet completes the record later.
                                    if (_is_app_calc) {
                                        _weightData.bmi = ICAlgorithmManager.getBMI(weightKg, height);

                                        // An impedance of 0 or below is only logged; the record
                                        // stays open and the fallback timer still runs.
                                        if (adc > 0) {
                                            if (_delayTimer != null) {
                                                _delayTimer.stop();
                                                _delayTimer = null;
                                            }

                                            _weightData.isStabilized = true;
                                            _weightData.temperature = _temperature;
                                            _weightData.time = System.currentTimeMillis() / 1000;
                                            _weightData.imp = adc;
                                            _weightData.bfa_type = userInfo.bfaType;
                                            // Below 300 the user's body-fat algorithm type is
                                            // replaced with the default before calculating; an adc
                                            // of 250 uses the default, while 480 keeps the user's
                                            // type.
                                            if (adc < 300) {
                                                _weightData.bfa_type = ICCommon.getDefaultBFAType();
                                                ICAlgorithmManager.calc(userInfo, _weightData);

                                            } else {
                                                ICAlgorithmManager.calc(userInfo, _weightData);
                                            }
                                            _isCall = true;
                                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                            _weightData = null;
                                            _weightCenterData = new ICWeightCenterData();

                                        } else {
                                            ICLoggerHandler.logInfo(device.getMacAddr(),"imp...");
                                        }

                                    } else {
                                        _weightData.imp = adc;
                                    }
                                } else if (state == 2) {
                                    if (_isCall == false) {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }
                                        int height = self.userInfo.height;
                                        float weightKg = (float) _weightData.weight_kg;
                                        _weightData.isStabilized = true;
                                        _weightData.temperature = _temperature;
                                        _weightData.time = System.currentTimeMillis() / 1000;
                                        _weightData.bmi = ICAlgorithmManager.getBMI(weightKg, height);

                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                        _isCall = true;
                                        _weightData = null;
                                        _weightCenterData = new ICWeightCenterData();

                                    }
                                }
                            }
                        }

                    }

                } else if (type == 0xc0) {
                    if (_weightCenterData != null) {
                        if (_weightDataCopy != null) {
                            Double weight_kg_r;
                            Double weight_lb_r;
                            Integer weight_st_r;
                            Double weight_st_lb_r;

                            double weight_kg_l;
                            weight_kg_l = (double) map.get("weight_kg_l");
                            Double weight_lb_l;
                            weight_lb_l = (double) map.get("weight_lb_l");
                            Integer weight_st_l;
                            weight_st_l = (Integer) map.get("weight_st_l");
                            Double weight_st_lb_l;
                            weight_st_lb_l = (double) map.get("weight_st_lb_l");
                            weight_kg_r = (double) map.get("weight_kg_r");
                            weight_lb_r = (double) map.get("weight_lb_r");
                            weight_st_r = (Integer) map.get("weight_st_r");
                            weight_st_lb_r = (double) map.get("weight_st_lb_r");

                            int pricision;
                            int g1;
                            int g2;
                            int d1;
                            int d2;

                            pricision = (int) map.get("precision");
                            double r_l;
                            r_l = (double) map.get("weight_percent_l");
                            double r_r;
                            r_r = (double) map.get("weight_percent_r");
                            g1 = (int) map.get("weight_g_l");
                            g2 = (int) map.get("weight_g_r");
                            d1 = (int) map.get("kg_scale_division");
                            d2 = (int) map.get("lb_scale_division");

                            // An event is posted only when the left kg moves by at least 0.001
                            // from the last posted value.
                            boolean b = Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001;
                            if (b == false) {
                                _weightCenterData.isStabilized = false;
                                _weightCenterData.left_weight_g = g1;
                                _weightCenterData.right_weight_g = g2;
                                _weightCenterData.kg_scale_division = d1;
                                _weightCenterData.lb_scale_division = d2;
                                _weightCenterData.time = System.currentTimeMillis() / 1000;

                                _weightCenterData.leftPercent = r_l;
                                _weightCenterData.rightPercent = r_r;

                                _weightCenterData.left_weight_kg = weight_kg_l;
                                // The right side is the stable total minus the left, not the
                                // packet's own right value; a 70.0 kg total with 33.5 kg left
                                // gives 36.5 kg right.
                                _weightCenterData.right_weight_kg = _weightDataCopy.weight_kg - weight_kg_l;

                                // Left pounds are recomputed from left kg at the packet precision,
                                // and right pounds are the total pounds minus that, so both sides
                                // add up to the stable total.
                                weight_lb_l = ICCommon.kg2lb(weight_kg_l, pricision);
                                _weightCenterData.left_weight_lb = weight_lb_l;
                                _weightCenterData.right_weight_lb = _weightDataCopy.weight_lb - weight_lb_l;

                                ArrayList<Object> arr = toStLb(_weightCenterData.left_weight_lb);

                                _weightCenterData.left_weight_st = (Integer) arr.get(0);
                                _weightCenterData.left_weight_st_lb = (Double) arr.get(1);

                                arr = toStLb(_weightCenterData.right_weight_lb);

                                _weightCenterData.right_weight_st = (Integer) arr.get(0);
                                _weightCenterData.right_weight_st_lb = (Double) arr.get(1);

                                _weightCenterData.precision_kg = pricision;
                                _weightCenterData.precision_lb = pricision;
                                _weightCenterData.precision_st_lb = pricision;

                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                            }

                        }
                    }
                } else if (type == 0xc4) {
                    if (_weightCenterData != null) {
                        if (_weightDataCopy != null) {
                            Double weight_kg_r;
                            Double weight_lb_r;
                            Integer weight_st_r;
                            Double weight_st_lb_r;

                            double weight_kg_l;
                            weight_kg_l = (double) map.get("weight_kg_l");
                            Double weight_lb_l;
                            weight_lb_l = (double) map.get("weight_lb_l");
                            Integer weight_st_l;
                            weight_st_l = (Integer) map.get("weight_st_l");
                            Double weight_st_lb_l;
                            weight_st_lb_l = (double) map.get("weight_st_lb_l");
                            weight_kg_r = (double) map.get("weight_kg_r");
                            weight_lb_r = (double) map.get("weight_lb_r");
                            weight_st_r = (Integer) map.get("weight_st_r");
                            weight_st_lb_r = (double) map.get("weight_st_lb_r");

                            int pricision;
                            int g1;
                            int g2;
                            int d1;
                            int d2;

                            pricision = (int) map.get("precision");
                            double r_l;
                            r_l = (double) map.get("weight_percent_l");
                            double r_r;
                            r_r = (double) map.get("weight_percent_r");
                            g1 = (int) map.get("weight_g_l");
                            g2 = (int) map.get("weight_g_r");
                            d1 = (int) map.get("kg_scale_division");
                            d2 = (int) map.get("lb_scale_division");

                            _weightCenterData.isStabilized = true;
                            _weightCenterData.left_weight_g = g1;
                            _weightCenterData.right_weight_g = g2;
                            _weightCenterData.kg_scale_division = d1;
                            _weightCenterData.lb_scale_division = d2;
                            _weightCenterData.time = System.currentTimeMillis() / 1000;

                            _weightCenterData.leftPercent = r_l;
                            _weightCenterData.rightPercent = r_r;

                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = _weightDataCopy.weight_kg - weight_kg_l;

                            weight_lb_l = ICCommon.kg2lb(weight_kg_l, pricision);
                            _weightCenterData.left_weight_lb = weight_lb_l;
                            _weightCenterData.right_weight_lb = _weightDataCopy.weight_lb - weight_lb_l;

                            ArrayList<Object> arr = toStLb(_weightCenterData.left_weight_lb);

                            _weightCenterData.left_weight_st = (Integer) arr.get(0);
                            _weightCenterData.left_weight_st_lb = (Double) arr.get(1);

                            arr = toStLb(_weightCenterData.right_weight_lb);

                            _weightCenterData.right_weight_st = (Integer) arr.get(0);
                            _weightCenterData.right_weight_st_lb = (Double) arr.get(1);

                            _weightCenterData.precision_kg = pricision;
                            _weightCenterData.precision_lb = pricision;
                            _weightCenterData.precision_st_lb = pricision;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                            _weightCenterData = null;

                        }
                    }
                } else if (type == 173) {
                    int state;
                    Integer w;
                    double weight_kg;
                    double weight_lb;
                    int weight_st;
                    double weight_st_lb;
                    Integer weight_g;
                    Integer kg_scale_division;
                    Integer lb_scale_division;
                    int precision_kg;
                    int precision_lb;

                    state = (Integer) map.get("state");
                    w = (Integer) map.get("unit");
                    weight_kg = (double) map.get("weight_kg");
                    weight_lb = (double) map.get("weight_lb");
                    weight_st = (Integer) map.get("weight_st");
                    weight_st_lb = (double) map.get("weight_st_lb");
                    weight_g = (Integer) map.get("weight_g");
                    kg_scale_division = (Integer) map.get("kg_scale_division");
                    lb_scale_division = (Integer) map.get("lb_scale_division");

                    // The unit the scale reports becomes the user's unit, and a change is posted
                    // as a map with "unit" and "type" 1 so the app can follow it.
                    ICConstant.ICWeightUnit unit1 = ICConstant.ICWeightUnit.valueOf(w);

                    precision_kg = (Integer) map.get("precision_kg");
                    precision_lb = (Integer) map.get("precision_lb");

                    if (state == 0) {
                        // A stabilized weighing with no final record is posted as final here;
                        // unlike the other formats the record is kept rather than replaced, so the
                        // next change check compares against the last stable weight.
                        if (_bStabilized) {
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }
                            if (_isCall == false) {

                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        ICConstant.ICWeightUnit oldUnit = self.userInfo.weightUnit;
                        if (oldUnit != unit1) {
                            self.userInfo.weightUnit = unit1;
                            Map<String, Object> m = ICWorkerHelper.params("unit", w, "type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, m);
                        }

                        boolean b = false;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        }
                        if (b) {
                            _weightData.weight_g = weight_g;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;

                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                        }

                    } else {
                        // The unit sync runs before the stabilized check, so it happens on every
                        // stable packet, even repeated ones.
                        ICConstant.ICWeightUnit old = self.userInfo.weightUnit;

                        if (old != unit1) {
                            self.userInfo.weightUnit = unit1;
                            Map<String, Object> m = ICWorkerHelper.params("unit", w, "type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, m);
                        }

                        if (_bStabilized)
                            return;

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // The balance record is created at the stable reading here, so balance
                        // packets are accepted straight away in this format.
                        _weightCenterData = new ICWeightCenterData();
                        // b is always true here because an already stabilized weighing returned
                        // above; only precision and weight fields are updated in this branch.
                        boolean b = !_bStabilized;
                        _bStabilized = true;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        }

                        if (b) {
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;

                            _weightDataCopy = _weightData;

                            // A plain weight scale has no body measurement to wait for, so the
                            // stable record is posted as final at once and no timer is started.
                            if (self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeWeightScale) {
                                _weightData.isStabilized = true;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;

                            } else {
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                ICWeightData tempData = _weightData.clone();
                                tempData.isStabilized = true;
                                tempData.temperature = _temperature;
                                int height = self.userInfo.height;
                                tempData.bmi = ICAlgorithmManager.getBMI(((float) _weightData.weight_kg), height);
                                // The snapshot's time is set when it is built, not when the timer
                                // fires, and this callback does not create a balance record.
                                tempData.time = System.currentTimeMillis() / 1000;
                                final ICWeightData tempData_ = tempData;

                                _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
                                    @Override
                                    public void onCallBack() {
                                        if (_delayTimer != null) {
                                            _delayTimer.stop();
                                            _delayTimer = null;
                                        }

                                        _isCall = true;
                                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData_);

                                    }
                                });
                                _delayTimer.start();
                            }


                        }
                    }
                } else if (type == 16) {
                    _is_app_calc = false;
                } else if (type == 0x01) {
                    if (_is_app_calc == false) {
                        if (_weightData != null) {

                            double adc = (double) map.get("adc");
                            // obj is the same object as _weightData, so the values are written
                            // into the record itself.
                            obj = _weightData;
                            obj.isStabilized = true;
                            obj.temperature = _temperature;
                            obj.imp = adc;

                            obj.bmi = (double) map.get("bmi");
                            obj.bodyFatPercent = (double) map.get("fatRate");
                            obj.subcutaneousFatPercent = (double) map.get("subcutaneousFat");
                            obj.visceralFat = (double) map.get("visceralFat");

                            obj.musclePercent = (double) map.get("muscle");
                            obj.bmr = (int) ((double) map.get("bmr"));
                            obj.boneMass = (double) map.get("boneMass");
                            obj.moisturePercent = (double) map.get("moisture");
                            obj.physicalAge = (int) map.get("physicalAge");
                            obj.proteinPercent = (double) map.get("proteinRate");
                            if (_delayTimer != null) {
                                _delayTimer.stop();
                                _delayTimer = null;
                            }

                            _isCall = true;
                            obj = _weightData;
                            // calcOther fills the fields the device did not send, marked with calc
                            // type 1; the full algorithm runs on a clone and only its smPercent is
                            // copied back, so the device's values are kept.
                            obj.data_calc_type = 1;
                            ICAlgorithmManager.calcOther(userInfo, obj);
                            obj = _weightData.clone();
                            ICAlgorithmManager.calc(userInfo, obj);
                            _weightData.smPercent = obj.smPercent;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();

                        }
                    }
                } else if (type == 202 || type == 170) {
                    if (_isCall)
                        return;

                    if (_bStabilized) {
                        return;
                    }

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    Double weight_kg;
                    Double weight_lb;
                    Integer weight_st;
                    Double weight_st_lb;
                    Integer weight_g;
                    Integer kg_scale_division;
                    Integer lb_scale_division;
                    Integer precision;
                    Integer has_temperature;

                    weight_kg = (double) map.get("weight_kg");
                    weight_lb = (double) map.get("weight_lb");
                    weight_st = (Integer) map.get("weight_st");
                    weight_st_lb = (double) map.get("weight_st_lb");
                    weight_g = (Integer) map.get("weight_g");
                    kg_scale_division = (Integer) map.get("kg_scale_division");
                    lb_scale_division = (Integer) map.get("lb_scale_division");
                    precision = (Integer) map.get("precision");
                    has_temperature = (Integer) map.get("has_temperature");

                    boolean b = !_bStabilized;
                    _bStabilized = true;

                    if (type == 202) {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        }
                        if (has_temperature == 1) {
                            double temperature = (double) map.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 0.001F) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                                b = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001F) {
                            b = true;
                        }
                    }
                    if (b) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;

                        _weightDataCopy = _weightData;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightDataCopy.clone());

                        ICWeightData tempData = _weightData.clone();
                        tempData.isStabilized = true;
                        tempData.temperature = _temperature;
                        int height = userInfo.height;
                        tempData.bmi = ICAlgorithmManager.getBMI(((float) _weightData.weight_kg), height);
                        final ICWeightData tempData_ = tempData;

                        // In device-calculation mode the delay is 8000 instead of 5000, giving the
                        // type 0x01 packet, which stops this timer, longer to arrive before the
                        // fallback snapshot is posted.
                        _delayTimer = ICTimer.create(!_is_app_calc ? 8000 : 5000, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {
                                if (_delayTimer != null) {
                                    _delayTimer.stop();
                                    _delayTimer = null;
                                }

                                _isCall = true;
                                tempData_.time = System.currentTimeMillis() / 1000;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData_);
                                _weightCenterData = new ICWeightCenterData();

                            }
                        });
                        _delayTimer.start();
                    }
                }
            }

            // Reached only when no acknowledgement returned early; an empty decode result is
            // logged with the raw bytes.
            if (datas.size() == 0){
                ICLoggerHandler.logWarn(device.getMacAddr(),
                        "decode failed:%s",ICCommon.byte2hex(pv.data));
            }
        } else if (pv.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),
                    "verify data error");
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state){
        // Any change in the Bluetooth adapter state ends this worker, whatever the new state is.
        postWorkerOver();
    }
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state,Exception error){
        // Any state other than connected is treated as a disconnect: the fallback timer is stopped
        // so no record is posted afterwards, the worker is ended, and then the disconnected event
        // is posted.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected){
            discoverServices();
        }else{
            if (_delayTimer != null){
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }
    @Override
    public void onDiscoverServices(List<String> services,Exception error){
        // The discovered list and any error are not checked; characteristic discovery for the
        // scale service always follows.
        discoverCharacteristics(SERVICE_UUID);
    }
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics,Exception error){

        if (service.equalsIgnoreCase(SERVICE_UUID) ){
            for (ICBleCharacteristicModel ch : characteristics){
                if (ch.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID) ){
                    // The write characteristic's property bits decide the write mode: with the
                    // write bit set, all later commands go through the acknowledged queue.
                    if ((ch.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0){
                        _bWriteWithResp = true;
                    }
                }
            }
            // Notifications are enabled whatever the write mode; the first commands are sent once
            // this completes.
            setNotify(true,SERVICE_UUID,CHARACTERISTICS_NOTIFY_UUID);
        }else{
            cancelConnect();
        }
    }
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel ch,Exception error){
        // With acknowledgements, each command is queued once and the connected event waits for the
        // type 3 acknowledgement; without them each command is written twice, no acknowledgement
        // is tracked, and connected is posted at once.
        if (_bWriteWithResp){
            updateUserInfo();
            updateTime();
            updateUnit(userInfo.weightUnit);
        }else{
            updateUserInfo();
            updateUserInfo();
            updateTime();
            updateTime();
            updateUnit(userInfo.weightUnit);
            updateUnit(userInfo.weightUnit);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel ch, Exception error){
        if (service.equalsIgnoreCase(SERVICE_UUID) ){

            // A 20-byte frame starting with 172 and with 255 as its third byte is held; when the
            // next 20-byte frame starting with 1 arrives, both are parsed in order and only the
            // result after the second is handled. Any other frame, including a 172 frame without
            // 255, is parsed on its own.
            if (data.length == 20){
                ICStreamBuffer buf = ICStreamBuffer.createWithData(data);
                int b = buf.ReadByte();
                if (b == 172){
                    buf.Skip(1);
                    if (buf.ReadByte() == 255){
                        _historyData = data;
                        return;
                    }
                }else if (b == 1){
                    if (_historyData != null && _historyData.length > 0){
                        // The result of parsing the held frame is not read; the frame only has to
                        // reach the parser before the second one.
                        _protocolHandler.parsePacket(_historyData);
                        PacketResult pv = _protocolHandler.parsePacket(data);
                        _historyData = null;
                        handlePacketData(pv,ch.characteristic);
                        return;
                    }
                }
            }

            PacketResult pv = _protocolHandler.parsePacket(data);
            handlePacketData(pv,ch.characteristic);
        }
    }
    @Override
    public void onUpdateUserInfo(ICUserInfo newUser,ICUserInfo oldUser){
        // User info is always resent on a user change, while the unit command is sent only when
        // the unit actually differs.
        updateUserInfo();
        ICConstant.ICWeightUnit newUnit = newUser.weightUnit;
        ICConstant.ICWeightUnit oldUnit = oldUser.weightUnit;
        if (newUnit != oldUnit){
            updateUnit(newUnit);
        }
    }

    @Override
    public void onWriteResult(String uuid, ICBleCharacteristicModel writeData, Exception error){
        // Each write result, error or not, moves the queue on to the next packet.
        writeNext();
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data){
        // Only the unit setting is supported; any other code gets not-supported feedback right
        // away.
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit){
            ICConstant.ICWeightUnit newUnit =(ICConstant.ICWeightUnit) (data);
            self.userInfo.weightUnit = newUnit;
            // The queue size before updateUnit shows whether it queued a batch; if so, that last
            // batch gets the caller's eventId so its acknowledgement posts feedback under that id.
            // With the queue holding 1 batch before and 2 after, batch 2 is tagged.
            int n = _writeDatas.size();
            updateUnit(newUnit);
            if (_bWriteWithResp) {
                if (_writeDatas.size() > n) {
                    _writeDatas.get(_writeDatas.size() - 1).eventId = eventId;
                }
            } else {
                // Without acknowledgements, success is reported as soon as the packets are
                // written.
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        }else{
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

}
