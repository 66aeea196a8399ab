/*
 * Runs one Bluetooth scale session, either by scanning advertisements in broadcast mode or by
 * connecting to the FFB0 service, enabling notifications and writing a user-info packet through a
 * write queue. Incoming bytes from either path go through ICBleProtocol into decoded dicts, which
 * handlePacketData dispatches by package_type. The dispatch moves a shared _weightData through
 * several steps: unstable weight, stable weight, optional left/right split, adc values, optional
 * HR, and measure over. _bStabilized, _isCall and _weightCenterData decide which later packets
 * still count. Writes are sent one chunk per write result when the characteristic answers writes,
 * or all at once when it does not.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Connect-mode callbacks run in a fixed chain: connected, services, characteristics, notification
 * state, then user info is written. Broadcast mode skips that chain and only receives
 * advertisements.
 */
public class ICWeightScaleA4Worker extends ICBaseWorker {
    /**
     * Service holding both characteristics below. Service discovery and the notify/write calls all
     * target it.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    /**
     * Set only once notifications are enabled; onSettingCmdEvent refuses commands until then.
     */
    boolean _isConnected;

    /**
     * Timer restarted by every unstable weight packet and stopped by a stable one, so it fires
     * only when unstable readings stop arriving.
     */
    ICTimer _timer;
    /**
     * Stopped and cleared on disconnect, in dealloc and before handling each left/right, adc and
     * HR packet.
     */
    private ICTimer _delayTimer;
    boolean _bWriteUser;
    /**
     * Measurement being built across packets: created on the first weight packet, filled in by
     * later packets, and set to null once MeasureOver is posted.
     */
    ICWeightData _weightData;
    /**
     * Assigned the same object as _weightData when the weight stabilizes, not a clone. The
     * left/right split reads its total kg and lb from it.
     */
    ICWeightData _weightDataCopy;
    /**
     * Non-null only between a stable weight on a scale reporting PH support and the final
     * left/right packet, so left/right packets outside that window are ignored.
     */
    ICWeightCenterData _weightCenterData;
    /**
     * True after the first stable weight packet, so repeated stable packets are dropped. The next
     * unstable packet clears it.
     */
    boolean _bStabilized;
    /**
     * Set once MeasureOver has been posted from the adc or HR step, so late HR packets are
     * ignored. Cleared by the next unstable weight packet.
     */
    boolean _isCall;
    /**
     * Copied into the weight data on the adc step. Within this file it is only ever set to 0.
     */
    double _temperature;
    boolean _isSupportPH;
    boolean _isSupportHR;
    /**
     * Starts true. It becomes false only when the write characteristic reports the
     * write-without-response property. It selects between queued and burst writing in
     * addWriteDatas.
     */
    boolean _isWriteWithResp;
    private boolean _isWriting;
    /**
     * Index of the next chunk inside the head entry of _writeDatas. It is reset to 0 whenever an
     * entry is removed or the queue empties.
     */
    private Integer _writeIndex;
    /**
     * FIFO of pending write entries. Only the head entry is in flight in with-response mode.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private ICBleProtocol _protocolHandler;

    int _point_kg, _point_lb, _point_st, _point_src;


    private int convertHTADC(int value) {
        value *= 2;
        return (((value & 0xff00) | ((value & 0xff) << 16))) ;
    }

    /**
     * Broadcast mode: the manufacturer data in each advertisement is parsed, and the result is
     * passed to handlePacketData here.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel scanDeviceModel) {
        byte[] byteData = scanDeviceModel.manfactureData;
        if (byteData != null) {
            PacketResult resp = this._protocolHandler.parsePacket(byteData);
            handlePacketData(resp, null);
        }
    }

    /**
     * Any adapter state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        postWorkerOver();
    }

    /**
     * Only the connected state goes forward; every other state is treated as a disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // Both timers are stopped first, so no callback can post stale weight data after the
            // disconnect event.
            if (this._delayTimer != null) {
                this._delayTimer.stop();
                this._delayTimer = null;
            }

            if (this._timer != null) {
                this._timer.stop();
                this._timer = null;
            }

            // Clearing _bStabilized lets a stable packet after a reconnect be handled again.
            this._bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);

        }
    }

    /**
     * The discovered list and error are not checked; characteristics of SERVICE_UUID are always
     * requested next.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * Runs before notifications are enabled, so the write mode is fixed before updateInfo queues
     * the first write.
     */
    @Override
    public void onDiscoverCharacteristics(String serviceUuid, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (serviceUuid.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel cModel : characteristics
            ) {
                if (cModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    int value = ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
                    if ((cModel.property & value) == 1) {
                        _isWriteWithResp = false;
                        break;
                    }
                }
            }

            // Enabling notify leads to onUpdateNotificationState, which continues the handshake.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
    }

    /**
     * The error argument is not checked, so the handshake goes on even if enabling notify failed.
     */
    @Override
    public void onUpdateNotificationState(String serviceUuid, ICBleCharacteristicModel cModel, Exception error) {
        // The user-info packet is queued before _isConnected is set. In with-response mode its
        // first chunk is written at once.
        updateInfo();
        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);


    }

    /**
     * Notifications from other services are dropped. Packets may arrive in pieces; the protocol
     * handler reports Imperfect until a packet is complete.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUuid, ICBleCharacteristicModel cModel, Exception error) {
        if (serviceUuid.equalsIgnoreCase(SERVICE_UUID)) {
            PacketResult resp = this._protocolHandler.parsePacket(data);
            handlePacketData(resp, cModel.characteristic);
        }

    }

    /**
     * Each write result, with or without error, advances the queue by one chunk, which is what
     * paces with-response writing.
     */
    @Override
    public void onWriteResult(String serviceUuid, ICBleCharacteristicModel cModel, Exception error) {
        writeNext();

    }

    /**
     * The base class updates the user first, then the scale gets a fresh user-info packet built
     * from the new values.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo oldUser, ICUserInfo newUser) {
        super.onUpdateUserInfo(oldUser, newUser);
        updateInfo();
    }

    /**
     * Only Perfect packets are decoded. Error and VerifyError are logged, and Imperfect is left
     * for the protocol handler to finish on the next call.
     */
    private void handlePacketData(PacketResult result, String uuidString) {
        PacketStatus status = result.status;
        if (status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
        } else if (status == PacketStatus.ICBlePacketStatusImperfect) {
            // incomplete packet, wait for more data
        } else if (status == PacketStatus.ICBlePacketStatusPerfect) {
            // One complete packet can decode into several dicts; each is handled in order by its
            // package_type.
            byte[] packData = result.data;
            // 处理OK, parse到dic里面
            List<Map<String, Object>> list = this._protocolHandler.decodeData(packData, 0);
            for (Map<String, Object> dict : list) {
                // Compared with == against int literals, so the Integer is unboxed. A dict without
                // package_type would throw NullPointerException here.
                Integer package_type = (Integer) dict.get("package_type");
                // Logs the whole decoded list once per dict, so a list of three dicts logs it
                // three times.
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));

                // Live weight packet. A state of 0 is handled as an unstable reading and any other
                // value as a stable one.
                if (package_type == 0xa5) {
                    Integer weight_state = (Integer) dict.get("state");
                    Integer dianji = (Integer) dict.get("dianji");
                    // Assigning to int unboxes, so a missing supportZx or has_temperature key
                    // throws NullPointerException even though the values are not used.
                    int supportZx = (Integer) dict.get("supportZx");
                    Integer supportPh = (Integer) dict.get("supportPh");
                    Integer supportHr = (Integer) dict.get("supportHr");

                    Integer unit = (Integer) dict.get("unit");
                    Integer precision_lb = (Integer) dict.get("precision_lb");
                    Integer precision_kg = (Integer) dict.get("precision_kg");

                    Double fWeight2 = (Double) dict.get("weight_st_lb");
                    Integer kiStWeight = (Integer) dict.get("weight_st");

                    Double kfLbWeight = (Double) dict.get("weight_lb");
                    Integer kiGWeight = (Integer) dict.get("weight_g");


                    Double kfWeight = (Double) dict.get("weight_kg"); // 原始单位kg
                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");

                    int has_temperature = (Integer) dict.get("has_temperature");

                    // Refreshed from every weight packet; the adc step reads it to decide whether
                    // an HR step follows.
                    this._isSupportHR = supportHr.intValue() == 1;

                    // Unstable branch: restarts the idle timer and posts readings only when the kg
                    // value changes.
                    if (weight_state == 0) {
                        // A new unstable reading after a stable one closes the previous
                        // measurement. If adc and HR never finished, what has been gathered is
                        // posted as MeasureOver and dropped, and a fresh object is created below.
                        if (this._bStabilized) {
                            if (this._delayTimer != null) {
                                this._delayTimer.stop();
                                this._delayTimer = null;
                            }

                            if (this._weightData != null) {
                                this._weightData.isStabilized = true;
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, this._weightData.clone());
                                this._weightData = null;
                            }
                        }

                        // Resets the per-measurement flags, so left/right and HR packets from the
                        // closed measurement are ignored from here on.
                        this._isCall = false;
                        this._bStabilized = false;
                        this._weightCenterData = null;
                        this._weightDataCopy = null;
                        // A fresh object takes the user's bfa_type. Its weight_kg starts at the
                        // ICWeightData default, against which the first reading is compared.
                        if (this._weightData == null) {
                            this._weightData = new ICWeightData();
                            this._weightData.bfa_type = this.userInfo.bfaType;
                        }

                        // If the scale's unit differs from the user's unit, the user is updated
                        // and an UploadData event with unit and type 1 is posted. The same sync is
                        // repeated in the stable and adc branches.
                        ICConstant.ICWeightUnit dataUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (dataUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = dataUnit;
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("unit", unit);
                            params.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, params);
                        }


                        // Posts only on a kg change larger than 0.0001. For example, a stored
                        // 60.25 and an incoming 60.25 post nothing, while 60.30 posts.
                        boolean bUpdate = (Math.abs(kfWeight - this._weightData.weight_kg) > 0.0001f);
                        this._weightData.isSupportHR = supportHr.intValue() == 1;

                        if (this._timer != null) {

                            this._timer.stop();
                            this._timer = null;
                        }

                        // If no further unstable packet restarts this timer within its 600 period,
                        // the weights are zeroed and posted as unstable. Zeroing weight_kg also
                        // makes the next identical reading count as a change.
                        this._timer = ICTimer.create(600, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {
                                if (_timer != null) {

                                    _timer.stop();
                                    _timer = null;
                                }

                                _weightData.weight_g = 0;
                                _weightData.weight_kg = 0;
                                _weightData.weight_lb = 0.0;
                                _weightData.weight_st = 0;
                                _weightData.weight_st_lb = 0.0;

                                // Time is stored as whole seconds since the epoch, the same as
                                // every other timestamp in this file.
                                _weightData.time = System.currentTimeMillis() / 1000;

                                _weightData.isStabilized = false;

                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                            }
                        });
                        // Started after the previous timer is stopped, so at most one idle timer
                        // is pending.
                        this._timer.start();

                        // All unit forms come straight from the packet. Nothing is converted
                        // locally for the live weight.
                        if (bUpdate) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            // dianji of 1 maps to 8 electrodes; any other value maps to 4.
                            _weightData.electrode = dianji.intValue() == 1 ? 8 : 4;

                            _weightData.precision_kg = precision_kg;
                            // The single precision_lb value serves both the lb and st:lb precision
                            // fields.
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_g = kiGWeight;
                            _weightData.weight_kg = kfWeight;
                            _weightData.weight_lb = kfLbWeight;
                            _weightData.weight_st = kiStWeight;
                            _weightData.weight_st_lb = fWeight2;

                            _weightData.time = System.currentTimeMillis() / 1000;

                            _weightData.isStabilized = false;

                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());
                        }
                    } else {
                        // Stopping the idle timer keeps the stable reading from being zeroed
                        // later.
                        if (this._timer != null) {
                            this._timer.stop();
                            this._timer = null;
                        }
                        // The unit sync runs before the repeat check, so even duplicate stable
                        // packets can update the user's unit.
                        ICConstant.ICWeightUnit dataUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        if (dataUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = dataUnit;
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("unit", unit);
                            params.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, params);
                        }

                        // Only the first stable packet of a measurement is handled; later ones
                        // return at once and skip any remaining dicts.
                        if (this._bStabilized) {
                            return;
                        }

                        if (this._weightData == null) {
                            this._weightData = new ICWeightData();
                            this._weightData.bfa_type = this.userInfo.bfaType;
                        }

                        // The early return above guarantees _bStabilized was false, so bUpdate is
                        // always true here and the kg comparison cannot change it.
                        boolean bUpdate = !this._bStabilized;
                        this._bStabilized = true;
                        if (Math.abs(kfWeight - this._weightData.weight_kg) > 0.0001f) {
                            bUpdate = true;
                        }

                        // PH support is read only from the first stable packet, and it decides
                        // whether left/right data comes before the adc step.
                        _weightData.isSupportHR = supportHr.intValue() == 1;
                        this._isSupportPH = supportPh.intValue() == 1;
                        // Posts the stable weight, then either waits for left/right data or starts
                        // the adc step at once.
                        if (bUpdate) {
                            // 立即上传称重完成信号
                            _weightData.isStabilized = true;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = dianji.intValue() == 1 ? 8 : 4;

                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;

                            _weightData.weight_g = kiGWeight;
                            _weightData.weight_kg = kfWeight;
                            _weightData.weight_lb = kfLbWeight;
                            _weightData.weight_st = kiStWeight;
                            _weightData.weight_st_lb = fWeight2;


                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, _weightData.clone());

                            // Keeps the total that the left/right packets subtract from. Because
                            // it is the same object, later adc fields written to _weightData show
                            // up here too.
                            this._weightDataCopy = _weightData;

                            // With PH support the AdcStart post is deferred until a final 0xA4 or
                            // 0xC4 packet arrives.
                            if (this._isSupportPH) {
                                this._weightCenterData = new ICWeightCenterData();
                            } else {
                                // Without PH support the adc step is requested straight after the
                                // stable weight.
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, _weightData.clone());

                            }
                        }


                    }
                } else if (package_type == 0xA0) { // 人体数据
                    // Intermediate left/right packet. The right side is derived from the stored
                    // total rather than taken from the packet, and the lb and st fields read here
                    // are not used.
                    Double l_weight_kg = (Double) dict.get("weight_kg_l");
                    double l_weight_lb = (Double) dict.get("weight_lb_l");
                    int l_weight_st = (Integer) dict.get("weight_st_l");
                    double l_weight_st_lb = (Double) dict.get("weight_st_lb_l");

                    double r_weight_kg = (Double) dict.get("weight_kg_r");
                    double r_weight_lb = (Double) dict.get("weight_lb_r");
                    int r_weight_st = (Integer) dict.get("weight_st_r");
                    double r_weight_st_lb = (Double) dict.get("weight_st_lb_r");

                    Integer precision = (Integer) dict.get("precision");
                    Double leftPercent = (Double) dict.get("weight_percent_l");
                    Double rightPercent = (Double) dict.get("weight_percent_r");

                    Integer kiLWeight = (Integer) dict.get("weight_g_l");
                    Integer kiRWeight = (Integer) dict.get("weight_g_r");

                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    // Stopped even when the packet is ignored below.
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }
                    // Ignored unless a stable weight with PH support is waiting for left/right
                    // data.
                    if (this._weightCenterData != null && this._weightDataCopy != null) {
                        // An unchanged left kg, within 0.001, returns from the whole method, so
                        // any later dicts in the same packet are skipped too.
                        if (Math.abs(l_weight_kg - this._weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }

                        // Right kg is the stable total minus the left kg. For example, 70.0 total
                        // and 33.2 left gives 36.8 right.
                        double r_kg = this._weightDataCopy.weight_kg - l_weight_kg;
                        this._weightCenterData.left_weight_g = kiLWeight;
                        this._weightCenterData.right_weight_g = kiRWeight;
                        this._weightCenterData.kg_scale_division = kg_scale_division;
                        this._weightCenterData.lb_scale_division = lb_scale_division;
                        this._weightCenterData.isStabilized = false;
                        this._weightCenterData.time = System.currentTimeMillis() / 1000;
                        this._weightCenterData.leftPercent = leftPercent;
                        this._weightCenterData.rightPercent = rightPercent;
                        this._weightCenterData.left_weight_kg = l_weight_kg;
                        this._weightCenterData.right_weight_kg = r_kg;

                        // Left lb is converted from the left kg at the packet precision. Right lb
                        // is the total lb minus that, so left plus right always equals the stored
                        // total.
                        double lbLeftWeight = ICCommon.kg2lb(l_weight_kg, precision);
                        double lbRightWeight = this._weightDataCopy.weight_lb - lbLeftWeight;
                        // Each side's lb is split into st and remaining lb. For example, 81.13 lb
                        // becomes 5 st and 11.13 lb.
                        List<Object> lbList = toStLb(lbRightWeight);
                        Integer r_st = (Integer) lbList.get(0);
                        Double r_st_lb = (Double) lbList.get(1);
                        lbList = toStLb(lbLeftWeight);
                        Integer l_st = (Integer) lbList.get(0);
                        Double l_st_lb = (Double) lbList.get(1);

                        this._weightCenterData.left_weight_lb = lbLeftWeight;
                        this._weightCenterData.right_weight_lb = lbRightWeight;
                        this._weightCenterData.left_weight_st = l_st;
                        this._weightCenterData.right_weight_st = r_st;
                        this._weightCenterData.left_weight_st_lb = l_st_lb;
                        this._weightCenterData.right_weight_st_lb = r_st_lb;

                        this._weightCenterData.precision_kg = precision;
                        this._weightCenterData.precision_lb = precision;
                        this._weightCenterData.precision_st_lb = precision;
                        // Posted with isStabilized false. _weightCenterData is kept, so the next
                        // packet's left kg is compared with this one.
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, this._weightCenterData.clone());
                    }
                } else if (package_type == 0xA4) { // 人体数据
                    // Final left/right packet. It runs the same derivation as 0xA0 but has no
                    // duplicate check, posts with isStabilized true and then moves on to the adc
                    // step.
                    Double l_weight_kg = (Double) dict.get("weight_kg_l");
                    double l_weight_lb = (Double) dict.get("weight_lb_l");
                    int l_weight_st = (Integer) dict.get("weight_st_l");
                    double l_weight_st_lb = (Double) dict.get("weight_st_lb_l");

                    double r_weight_kg = (Double) dict.get("weight_kg_r");
                    double r_weight_lb = (Double) dict.get("weight_lb_r");
                    int r_weight_st = (Integer) dict.get("weight_st_r");
                    double r_weight_st_lb = (Double) dict.get("weight_st_lb_r");

                    Integer precision = (Integer) dict.get("precision");
                    Double leftPercent = (Double) dict.get("weight_percent_l");
                    Double rightPercent = (Double) dict.get("weight_percent_r");

                    Integer kiLWeight = (Integer) dict.get("weight_g_l");
                    Integer kiRWeight = (Integer) dict.get("weight_g_r");

                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }
                    // The same waiting condition as 0xA0, so a second final packet after the clear
                    // below is ignored.
                    if (this._weightCenterData != null && this._weightDataCopy != null) {
                        double r_kg = this._weightDataCopy.weight_kg - l_weight_kg;
                        this._weightCenterData.left_weight_g = kiLWeight;
                        this._weightCenterData.right_weight_g = kiRWeight;
                        this._weightCenterData.kg_scale_division = kg_scale_division;
                        this._weightCenterData.lb_scale_division = lb_scale_division;
                        // Marks this left/right result as final, unlike the intermediate packets.
                        this._weightCenterData.isStabilized = true;
                        this._weightCenterData.time = System.currentTimeMillis() / 1000;
                        this._weightCenterData.leftPercent = leftPercent;
                        this._weightCenterData.rightPercent = rightPercent;
                        this._weightCenterData.left_weight_kg = l_weight_kg;
                        this._weightCenterData.right_weight_kg = r_kg;

                        double lbLeftWeight = ICCommon.kg2lb(l_weight_kg, precision);
                        double lbRightWeight = this._weightDataCopy.weight_lb - lbLeftWeight;
                        List<Object> lbList = toStLb(lbRightWeight);
                        Integer r_st = (Integer) lbList.get(0);
                        Double r_st_lb = (Double) lbList.get(1);
                        lbList = toStLb(lbLeftWeight);
                        Integer l_st = (Integer) lbList.get(0);
                        Double l_st_lb = (Double) lbList.get(1);

                        this._weightCenterData.left_weight_lb = lbLeftWeight;
                        this._weightCenterData.right_weight_lb = lbRightWeight;
                        this._weightCenterData.left_weight_st = l_st;
                        this._weightCenterData.right_weight_st = r_st;
                        this._weightCenterData.left_weight_st_lb = l_st_lb;
                        this._weightCenterData.right_weight_st_lb = r_st_lb;

                        this._weightCenterData.precision_kg = precision;
                        this._weightCenterData.precision_lb = precision;
                        this._weightCenterData.precision_st_lb = precision;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, this._weightCenterData.clone());
                        // Clearing closes the left/right window, so any further left/right packets
                        // in this measurement are ignored.
                        this._weightCenterData = null;
                        // Starts the adc step that PH-supporting scales deferred at stable weight.
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());
                    }
                } else if (package_type == 0xC0) { // 人体数据
                    // Handled exactly like 0xA0: an intermediate left/right result with the same
                    // duplicate check and derived right side.
                    Double l_weight_kg = (Double) dict.get("weight_kg_l");
                    double l_weight_lb = (Double) dict.get("weight_lb_l");
                    int l_weight_st = (Integer) dict.get("weight_st_l");
                    double l_weight_st_lb = (Double) dict.get("weight_st_lb_l");

                    double r_weight_kg = (Double) dict.get("weight_kg_r");
                    double r_weight_lb = (Double) dict.get("weight_lb_r");
                    int r_weight_st = (Integer) dict.get("weight_st_r");
                    double r_weight_st_lb = (Double) dict.get("weight_st_lb_r");

                    Integer precision = (Integer) dict.get("precision");
                    Double leftPercent = (Double) dict.get("weight_percent_l");
                    Double rightPercent = (Double) dict.get("weight_percent_r");

                    Integer kiLWeight = (Integer) dict.get("weight_g_l");
                    Integer kiRWeight = (Integer) dict.get("weight_g_r");

                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }
                    // Uses the same window as 0xA0, so either packet type updates the same
                    // _weightCenterData.
                    if (this._weightCenterData != null && this._weightDataCopy != null) {
                        if (Math.abs(l_weight_kg - this._weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }

                        double r_kg = this._weightDataCopy.weight_kg - l_weight_kg;
                        this._weightCenterData.left_weight_g = kiLWeight;
                        this._weightCenterData.right_weight_g = kiRWeight;
                        this._weightCenterData.kg_scale_division = kg_scale_division;
                        this._weightCenterData.lb_scale_division = lb_scale_division;
                        this._weightCenterData.isStabilized = false;
                        this._weightCenterData.time = System.currentTimeMillis() / 1000;
                        this._weightCenterData.leftPercent = leftPercent;
                        this._weightCenterData.rightPercent = rightPercent;
                        this._weightCenterData.left_weight_kg = l_weight_kg;
                        this._weightCenterData.right_weight_kg = r_kg;

                        double lbLeftWeight = ICCommon.kg2lb(l_weight_kg, precision);
                        double lbRightWeight = this._weightDataCopy.weight_lb - lbLeftWeight;
                        List<Object> lbList = toStLb(lbRightWeight);
                        Integer r_st = (Integer) lbList.get(0);
                        Double r_st_lb = (Double) lbList.get(1);
                        lbList = toStLb(lbLeftWeight);
                        Integer l_st = (Integer) lbList.get(0);
                        Double l_st_lb = (Double) lbList.get(1);

                        this._weightCenterData.left_weight_lb = lbLeftWeight;
                        this._weightCenterData.right_weight_lb = lbRightWeight;
                        this._weightCenterData.left_weight_st = l_st;
                        this._weightCenterData.right_weight_st = r_st;
                        this._weightCenterData.left_weight_st_lb = l_st_lb;
                        this._weightCenterData.right_weight_st_lb = r_st_lb;

                        this._weightCenterData.precision_kg = precision;
                        this._weightCenterData.precision_lb = precision;
                        this._weightCenterData.precision_st_lb = precision;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, this._weightCenterData.clone());
                    }
                } else if (package_type == 0xC4) { // 人体数据
                    // Handled exactly like 0xA4: the final left/right result, then the window is
                    // cleared and AdcStart is posted.
                    Double l_weight_kg = (Double) dict.get("weight_kg_l");
                    double l_weight_lb = (Double) dict.get("weight_lb_l");
                    int l_weight_st = (Integer) dict.get("weight_st_l");
                    double l_weight_st_lb = (Double) dict.get("weight_st_lb_l");

                    double r_weight_kg = (Double) dict.get("weight_kg_r");
                    double r_weight_lb = (Double) dict.get("weight_lb_r");
                    int r_weight_st = (Integer) dict.get("weight_st_r");
                    double r_weight_st_lb = (Double) dict.get("weight_st_lb_r");

                    Integer precision = (Integer) dict.get("precision");
                    Double leftPercent = (Double) dict.get("weight_percent_l");
                    Double rightPercent = (Double) dict.get("weight_percent_r");

                    Integer kiLWeight = (Integer) dict.get("weight_g_l");
                    Integer kiRWeight = (Integer) dict.get("weight_g_r");

                    Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }
                    // Ignored unless the left/right window opened by a stable weight is still
                    // open.
                    if (this._weightCenterData != null && this._weightDataCopy != null) {
                        double r_kg = this._weightDataCopy.weight_kg - l_weight_kg;
                        this._weightCenterData.left_weight_g = kiLWeight;
                        this._weightCenterData.right_weight_g = kiRWeight;
                        this._weightCenterData.kg_scale_division = kg_scale_division;
                        this._weightCenterData.lb_scale_division = lb_scale_division;
                        this._weightCenterData.isStabilized = true;
                        this._weightCenterData.time = System.currentTimeMillis() / 1000;
                        this._weightCenterData.leftPercent = leftPercent;
                        this._weightCenterData.rightPercent = rightPercent;
                        this._weightCenterData.left_weight_kg = l_weight_kg;
                        this._weightCenterData.right_weight_kg = r_kg;

                        double lbLeftWeight = ICCommon.kg2lb(l_weight_kg, precision);
                        double lbRightWeight = this._weightDataCopy.weight_lb - lbLeftWeight;
                        List<Object> lbList = toStLb(lbRightWeight);
                        Integer r_st = (Integer) lbList.get(0);
                        Double r_st_lb = (Double) lbList.get(1);
                        lbList = toStLb(lbLeftWeight);
                        Integer l_st = (Integer) lbList.get(0);
                        Double l_st_lb = (Double) lbList.get(1);

                        this._weightCenterData.left_weight_lb = lbLeftWeight;
                        this._weightCenterData.right_weight_lb = lbRightWeight;
                        this._weightCenterData.left_weight_st = l_st;
                        this._weightCenterData.right_weight_st = r_st;
                        this._weightCenterData.left_weight_st_lb = l_st_lb;
                        this._weightCenterData.right_weight_st_lb = r_st_lb;

                        this._weightCenterData.precision_kg = precision;
                        this._weightCenterData.precision_lb = precision;
                        this._weightCenterData.precision_st_lb = precision;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureCenterData, this._weightCenterData.clone());
                        this._weightCenterData = null;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());

                    }
                } else if (package_type == 0xA6) {
                    // adc result packet, which completes the weight data with adc values and body
                    // calculations.
                    List<Double> adcs = (List<Double>) dict.get("adcs");
                    Integer unit = (Integer) dict.get("unit");
                    Integer device_type = (Integer) dict.get("device_type");
                    // Stopped before the null check, so it is cleared even when no weight data
                    // exists.
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }

                    // The unit is synced here as well, since this packet carries its own unit
                    // field.
                    ICConstant.ICWeightUnit dataUnit = ICConstant.ICWeightUnit.valueOf(unit);
                    if (dataUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = dataUnit;
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("unit", unit);
                        params.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, params);
                    }

                    // Without a measurement in progress, for example after one already ended, the
                    // packet is only logged.
                    if (this._weightData != null) {
                        // Five values fill imp from index 4 and imp2 to imp5 from indexes 0 to 3.
                        // One value fills imp alone. Any other count leaves the imp fields as they
                        // were.
                        if (adcs.size() == 5) {
                            this._weightData.imp = adcs.get(4).doubleValue();
                            this._weightData.imp2 = adcs.get(0).doubleValue();
                            this._weightData.imp3 = adcs.get(1).doubleValue();
                            this._weightData.imp4 = adcs.get(2).doubleValue();
                            this._weightData.imp5 = adcs.get(3).doubleValue();
                        } else if (adcs.size() == 1) {
                            this._weightData.imp = adcs.get(0).doubleValue();
                        }

                        // Marked stable again and stamped with the time of the adc result, not the
                        // time of the weight reading.
                        this._weightData.isStabilized = true;
                        this._weightData.temperature = this._temperature;
                        this._weightData.time = System.currentTimeMillis() / 1000;

                        // The default bfa_type replaces the user's value set when the object was
                        // created.
                        this._weightData.bfa_type = ICCommon.getDefaultBFAType();
                        // sex and age are read but not used below; the calculation takes userInfo
                        // directly.
                        int sex = self.userInfo.sex.ordinal();
                        int age;
                        int height;

                        age = self.userInfo.age;
                        height = self.userInfo.height;

                        // BMI uses weight_kg narrowed to float and the user's height, and it is
                        // set whatever the device type.
                        _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
                        // Only device_type 0x26 or 0xA6 runs the full algorithm; these equal
                        // getDeviceType's value for subtype 6 in connect and broadcast mode
                        // (0x20|6, 0xA0|6). Other types post with BMI alone.
                        if (device_type == 0x26 || device_type == 0xa6) {
                            _weightData.data_calc_type = 0;
                            _weightData.electrode = adcs.size() == 5 ? 8 : 4;
                            ICAlgorithmManager.calc(userInfo, _weightData);
                        }
                        // Posts the adc result, then either starts the HR step or ends the
                        // measurement.
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcResult, _weightData.clone());
                        // With HR support _weightData is kept for the 0xA7 packet; otherwise the
                        // measurement ends here.
                        if (this._isSupportHR) {
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrStart, _weightData.clone());
                        } else {
                            // Setting _isCall makes any late HR packets be ignored.
                            this._isCall = true;
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                            this._weightData = null;
                        }
                    } else {
                        ICLoggerHandler.logWarn(this.device.getMacAddr(), "no weight data");
                    }
                } else if (package_type == 0xA7) {
                    // HR packet. Only data_type 0 ends the measurement; other data types are
                    // ignored.
                    if (this._delayTimer != null) {
                        this._delayTimer.stop();
                        this._delayTimer = null;
                    }

                    // After MeasureOver has been posted, HR packets are dropped until the next
                    // unstable weight resets _isCall.
                    if (this._isCall) {
                        return;
                    }


                    Integer data_type = (Integer) dict.get("data_type");
                    // data_type 0 carries the final HR. It is posted as HrResult, then
                    // MeasureOver, and _weightData is released.
                    if (data_type == 0) {
                        this._isCall = true;
                        Integer hr = (Integer) dict.get("hr");
                        _weightData.hr = hr;
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrResult, _weightData.clone());
                        postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, _weightData.clone());
                        this._weightData = null;
                    }
                } else if (package_type == 0xCD) { // 存储数据
                    // History record. It is built into an independent ICWeightHistoryData, so the
                    // live measurement state is not touched. Nested weight values arrive as Float
                    // here, not Double as in live packets.
                    Map<String, Object> weightData = (Map<String, Object>) dict.get("weight");
                    Map<String, Object> coordData = (Map<String, Object>) dict.get("coord");
                    List<Double> adcs = (List<Double>) dict.get("adcs");
                    Integer hr = (Integer) dict.get("hr");
                    // Timestamp from the record itself, unlike live data, which uses the current
                    // time.
                    int time = (Integer) dict.get("time");

                    int uint = (Integer) dict.get("uint");
                    int alg_type = (Integer) dict.get("alg_type");

                    int device_type = (Integer) dict.get("device_type");
                    ICWeightHistoryData weightHistoryData = new ICWeightHistoryData();
                    weightHistoryData.bfa_type = self.userInfo.bfaType;
                    // Same adc index mapping as the live 0xA6 packet: index 4 to imp, indexes 0 to
                    // 3 to imp2 to imp5.
                    if (adcs.size() == 5) {
                        weightHistoryData.imp = adcs.get(4).doubleValue();
                        weightHistoryData.imp2 = adcs.get(0).doubleValue();
                        weightHistoryData.imp3 = adcs.get(1).doubleValue();
                        weightHistoryData.imp4 = adcs.get(2).doubleValue();
                        weightHistoryData.imp5 = adcs.get(3).doubleValue();
                    } else if (adcs.size() == 1) {
                        weightHistoryData.imp = adcs.get(0).doubleValue();
                    }

                    weightHistoryData.hr = hr;

                    Integer dianji = (Integer) weightData.get("dianji");
                    int supportZx = (Integer) weightData.get("supportZx");
                    Integer supportPh = (Integer) weightData.get("supportPh");
                    int supportHr = (Integer) weightData.get("supportHr");

                    Integer precision_lb = (Integer) weightData.get("precision_lb");
                    Integer precision_kg = (Integer) weightData.get("precision_kg");

                    // Unboxing Float into double fields, so a missing key throws
                    // NullPointerException.
                    Float fWeight2 = ((Float) weightData.get("weight_st_lb"));
                    Integer kiStWeight = (Integer) weightData.get("weight_st");

                    Float kfLbWeight = ((Float) weightData.get("weight_lb"));
                    Integer kiGWeight = (Integer) weightData.get("weight_g");


                    Float kfWeight = ((Float) weightData.get("weight_kg")); // 原始单位kg
                    Integer lb_scale_division = (Integer) weightData.get("lb_scale_division");
                    Integer kg_scale_division = (Integer) weightData.get("kg_scale_division");

                    int has_temperature = (Integer) weightData.get("has_temperature");
                    weightHistoryData.kg_scale_division = kg_scale_division;
                    weightHistoryData.lb_scale_division = lb_scale_division;

                    // The same dianji mapping as live data: 1 gives 8 electrodes, otherwise 4.
                    weightHistoryData.electrode = dianji.intValue() == 1 ? 8 : 4;

                    weightHistoryData.precision_kg = precision_kg;
                    weightHistoryData.precision_st_lb = precision_lb;
                    weightHistoryData.precision_lb = precision_lb;

                    weightHistoryData.weight_g = kiGWeight;
                    weightHistoryData.weight_kg = kfWeight;
                    weightHistoryData.weight_lb = kfLbWeight;
                    weightHistoryData.weight_st = kiStWeight;
                    weightHistoryData.weight_st_lb = fWeight2;
                    weightHistoryData.time = time;


                    // The record's own supportPh flag decides whether left/right values are
                    // attached.
                    if (supportPh == 1) {
                        Float l_weight_kg = (Float) coordData.get("weight_kg_l");
                        Float l_weight_lb = (Float) coordData.get("weight_lb_l");
                        Integer l_weight_st = (Integer) coordData.get("weight_st_l");
                        Float l_weight_st_lb = (Float) coordData.get("weight_st_lb_l");

                        Float r_weight_kg = (Float) coordData.get("weight_kg_r");
                        Float r_weight_lb = (Float) coordData.get("weight_lb_r");
                        Integer r_weight_st = (Integer) coordData.get("weight_st_r");
                        Float r_weight_st_lb = (Float) coordData.get("weight_st_lb_r");

                        Integer precision = (Integer) coordData.get("precision");
                        Double leftPercent = (Double) coordData.get("weight_percent_l");
                        Double rightPercent = (Double) coordData.get("weight_percent_r");

                        Integer kiLWeight = (Integer) coordData.get("weight_g_l");
                        Integer kiRWeight = (Integer) coordData.get("weight_g_r");

                        Integer kg_scale_division1 = (Integer) coordData.get("kg_scale_division");
                        Integer lb_scale_division1 = (Integer) coordData.get("lb_scale_division");
                        // Unlike live packets, both sides are copied from the record as stored
                        // rather than derived from the total.
                        ICWeightCenterData weightCenterData = new ICWeightCenterData();
                        weightHistoryData.centerData = weightCenterData;
                        //左
                        weightCenterData.left_weight_g = kiLWeight;
                        //右
                        weightCenterData.right_weight_g = kiRWeight;
                        //公制
                        weightCenterData.kg_scale_division = kg_scale_division1;
                        weightCenterData.lb_scale_division = lb_scale_division1;
                        //是否稳定
                        weightCenterData.isStabilized = true;
                        //测量时间
                        weightCenterData.time = time;
                        //左半身占比
                        weightCenterData.leftPercent = leftPercent;
                        //右半身占比
                        weightCenterData.rightPercent = rightPercent;
                        //左
                        weightCenterData.left_weight_kg = l_weight_kg;
                        weightCenterData.right_weight_kg = r_weight_kg;
                        //英制
                        weightCenterData.left_weight_lb = l_weight_lb;
                        weightCenterData.right_weight_lb = r_weight_lb;
                        //英制(st:lb)
                        weightCenterData.left_weight_st = l_weight_st;
                        weightCenterData.right_weight_st = r_weight_st;
                        //英制（lb)
                        weightCenterData.left_weight_st_lb = l_weight_st_lb;
                        weightCenterData.right_weight_st_lb = r_weight_st_lb;
                        //精确度
                        weightCenterData.precision_kg = precision;
                        weightCenterData.precision_lb = precision;
                        weightCenterData.precision_st_lb = precision;
                    }
                    // data_calc_type 0 for 0x26 or 0xA6 and 2 for 0x24 or 0xA4; other device types
                    // keep the user's bfa_type and the default calc type. No algorithm is run
                    // here.
                    if (device_type == 0x26 || device_type == 0xa6) {
                        weightHistoryData.data_calc_type = 0;
                        weightHistoryData.bfa_type = ICCommon.getDefaultBFAType();
                        adcs.size();
                    } else if (device_type == 0x24 || device_type == 0xa4) {
                        weightHistoryData.data_calc_type = 2;
                        weightHistoryData.bfa_type = ICCommon.getDefaultBFAType();
                    }
                    // Posted as a plain UploadData event with the history object itself, not
                    // wrapped in a measure step like live results.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, weightHistoryData);
                }

            }
            // An empty decode list means the loop did nothing, so the raw bytes are logged as hex.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
                return;
            }
        } else if (status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Wraps a measure step and its model into one UploadDataEx event. Callers pass clone() results
     * so later changes to _weightData are not made on the posted object.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object model) {
        ICWUUploadDataExModel exModel = new ICWUUploadDataExModel();
        exModel.step = step;
        exModel.model = model;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, exModel);
    }

    @Override
    public void initWorker() {
        // Resets every session flag before the mode decides how data will arrive.
        this._isConnected = false;
        this._timer = null;
        this._bWriteUser = false;
        this._bStabilized = false;
        this._isCall = false;
        this._temperature = 0;
        this._isSupportPH = false;
        this._isSupportHR = false;
        this._isWriteWithResp = true;
        this._isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        // The argument 6 is passed as is to the protocol factory; the same handler parses incoming
        // packets and encodes the user-info packet.
        this._protocolHandler = ICBleProtocol.create(6);

        // Broadcast mode has no link to set up, so Connected is reported at once and scanning
        // feeds onScanDevice.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }


    /**
     * Returns a two-element list: whole stones as Integer and the remaining lb as Double, with 14
     * lb to the stone.
     */
    private List toStLb(double lbWeight) {
        // The cast truncates toward zero. For example, 150.5 lb gives 10 st, and -3.0 lb gives 0
        // st with -3.0 lb left.
        int kiStWeight = (int) (lbWeight / 14);

        ArrayList<Object> retData = new ArrayList<>();
        retData.add(kiStWeight);
        // For 150.5 lb this is 150.5 - 140 = 10.5 lb.
        retData.add(lbWeight - kiStWeight * 14);
        return retData;
    }


    /**
     * Called once per write result. It advances one chunk within the head entry, and when the
     * entry is used up it moves on to the next entry.
     */
    private void writeNext() {
        // An empty queue just resets the index and the writing flag, for example after burst
        // writes or stray write results.
        if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
            return;
        }

        // The chunk that just finished is counted before checking whether the head entry has more.
        this._writeIndex++;
        this._isWriting = false;
        List<byte[]> currentWriteDatas = this._writeDatas.get(0).datas;

        // For a head entry of 3 chunks, results move the index through 1 and 2. At 3 the entry is
        // removed and the next entry starts at chunk 0.
        if (this._writeIndex >= currentWriteDatas.size()) {
            // 删除 write
            this._writeIndex = 0;
            this._writeDatas.remove(0);
            if (this._writeDatas.size() != 0) {
                currentWriteDatas = this._writeDatas.get(0).datas;
            } else {
                currentWriteDatas = null;
            }
        }

        // Each chunk here is always sent with response, so its result calls writeNext again.
        if (currentWriteDatas != null) {
            this._isWriting = true;
            this.writeData(currentWriteDatas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Queues chunks under eventId 0, used for writes that no setting callback waits on.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;

        addWriteDatas(obj);
    }

    /**
     * A null or empty entry is logged and dropped. A null datas list would throw
     * NullPointerException in the check itself.
     */
    private void addWriteDatas(ICBleWriteDataObject obj) {
        // The check is short-circuited, so obj.datas is only read when obj is not null.
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }
        int oldCount = this._writeDatas.size();
        this._writeDatas.add(obj);
        // Writing starts here only when the queue was empty and idle. Otherwise the entry waits
        // until writeNext reaches it.
        if (this._isWriteWithResp && !this._isWriting && oldCount == 0) {
            this._writeIndex = 0;
            List<byte[]> currentWriteDatas = this._writeDatas.get(0).datas;

            this._isWriting = true;
            this.writeData(currentWriteDatas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);

        } else if (!this._isWriteWithResp) {
            for (byte[] data : obj.datas) {
                this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
            this._writeDatas.remove(obj);
        }
    }

    /**
     * The high bits depend on the mode and the low bits come from the scanned subtype. For
     * example, subtype 6 gives 0x26 in connect mode and 0xA6 in broadcast mode.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x20 | self.scanInfo.deviceSubType;
        } else {
            return 0xa0 | self.scanInfo.deviceSubType;
        }
    }

    /**
     * Encodes the current time, UTC offset and user profile into one packet set and queues it for
     * writing. It runs after notifications are on, on user updates and on unit changes.
     */
    private void updateInfo() {
        long currentDate = System.currentTimeMillis();
        // Seconds since the epoch, cast to int.
        int currentTime = (int) (currentDate / 1000);
        TimeZone zone = TimeZone.getDefault();
        // getRawOffset is in milliseconds and leaves out daylight saving. For example, UTC+8 gives
        // 28800000, which is 28800 seconds after the division.
        int currentSecond = zone.getRawOffset();
        currentSecond = currentSecond / 1000;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device_type", getDeviceType());
        params.put("time", currentTime);
        params.put("utc_offset", currentSecond);
        params.put("unit", self.userInfo.weightUnit.getValue());
        params.put("user_index", 1);
        params.put("height", self.userInfo.height);
        params.put("weight", self.userInfo.weight);
        // A sex ordinal of 1 is sent as 1, and every other ordinal is sent as 2.
        params.put("sex", self.userInfo.sex.ordinal() != 1 ? 2 : 1);
        params.put("age", self.userInfo.age);

        // The second argument 1 is passed as is to the encoder; a null or empty result queues
        // nothing.
        List<byte[]> datas = this._protocolHandler.encodeData(params, 1);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }

    }

    /**
     * Only the scale-unit setting is acted on in connect mode; other setting codes get no feedback
     * from this method.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId,
                                  ICSettingPublishEvent.ICSettingPublishCode code,
                                  Object data) {
        // Broadcast mode cannot write, so every setting is answered as not supported.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else {
            // Settings before notifications are enabled are answered as failed.
            if (!_isConnected) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            } else {
                // The new unit is stored on the user and sent in a fresh user-info packet. No
                // success feedback is posted here.
                if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
                    ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
                    self.userInfo.weightUnit = unit;
                    updateInfo();
                }
            }
        }
    }

    /**
     * Only the delay timer is stopped here before the base class cleanup runs.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Broadcast mode has no connection to close, so stopping means stopping the scan and ending
     * the worker. Connect mode leaves it to the base class.
     */
    @Override
    public void stop() {
        // bStop is set before stopScan, presumably so the base class can tell a requested stop
        // from other scan ends.
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            super.stop();
        }
    }

}
