/*
 * Drives a Bluetooth body scale in one of two ways: it parses manufacturer data from scan results
 * in broadcast mode, or it connects, subscribes to notifications on the FFB0 service and writes
 * unit and time commands. Every frame goes through the protocol handler's parsePacket and
 * decodeData and then to handlePacketData. That method dispatches each decoded map by package_type
 * and posts weight, balance, temperature, history and unit-change events through postWorkerEvent.
 * Live and stable readings share _weightData, _bStabilized and _isCall with delayCall,
 * stopDelayAndCall and the timer callback. A stable reading schedules a delayed final result, and
 * an impedance packet, a balance packet, a new unstable reading or the timer itself ends that
 * wait. After a final result, a fresh _weightCenterData lets balance packets report left and right
 * weights against the stored stable reading.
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
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketResult;
import packet.PacketStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * initWorker resets only the flags and _temperature. _weightData, _weightDataCopy and
 * _weightCenterData keep what an earlier session left until packets replace them.
 */
public class ICWeightScaleNewWorker extends ICBaseWorker {
    /**
     * Service that carries both commands and notifications; uploads and characteristic discoveries
     * for any other service are ignored.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Reading built for the current measurement. It is created on the first weight packet and
     * updated in place, and it is only ever posted as a clone so later updates do not change
     * events already sent. It is set to null after a final post by the state-0 path,
     * stopDelayAndCall or an impedance packet.
     */
    ICWeightData _weightData;
    /**
     * The same object as _weightData at the last changed stable reading, not a copy. It survives
     * _weightData being nulled and is the total that balance packets subtract the left side from.
     * A new unstable reading clears it.
     */
    ICWeightData _weightDataCopy;
    /**
     * Set only after notifications are enabled and unit and time were written, so in broadcast
     * mode it stays false and every setting command is answered as failed.
     */
    boolean _isConnected;
    /**
     * True once this measurement's final result has been posted. While set, delayCall and
     * stopDelayAndCall do nothing and temperature packets return early. The next unstable reading
     * clears it.
     */
    boolean _isCall;
    boolean _bWriteUser;
    /**
     * True from the first stable packet until the next unstable one or a disconnect; while set,
     * repeated stable packets only restart the timer.
     */
    boolean _bStabilized;
    /**
     * Last reported temperature, copied into every final result; it starts at 0 and is not cleared
     * between measurements.
     */
    double _temperature;
    boolean _isSupportPH;
    /**
     * Left/right balance record. It is non-null only between a final weight post and the
     * end-of-balance packet, and balance packets are ignored while it is null.
     */
    ICWeightCenterData _weightCenterData;
    /**
     * Pending delayed post of the stable result; delayCall stops any old timer before creating
     * another, so at most one is held here.
     */
    private ICTimer _delayTimer;

    /**
     * Created with type 7 in initWorker. It turns raw frames into decoded maps keyed by field name
     * and encodes the unit and time commands.
     */
    private ICBleProtocol _protocolHandler;

    /**
     * Handles every frame from a notification or a scan record. Error frames are dropped, frames
     * that fail verification are only logged, and only perfect frames are decoded; each decoded
     * map is then handled in order. The returns inside the loop leave the whole method, so maps
     * after them in the same frame are skipped, and so is the empty-result log.
     */
    private void handlePacketData(PacketResult packetResult, String character) {

        if (packetResult.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        }

        if (packetResult.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");

        } else if (packetResult.status == PacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> array = _protocolHandler.decodeData(packetResult.data, 0);
            for (Map<String, Object> d : array) {
                // Branch by type: 0xA5 and 0xAD carry live or stable weight, 0xA0 and 0xC0 update
                // the balance record, 0xA4 and 0xC4 finish it, 0xA6 adds impedance, 0xA9
                // temperature and 0xA8 a stored record. Any other type is ignored.
                Integer packageType = (Integer) d.get("package_type");
                // The whole decoded list is logged once per map, so a frame that decodes into
                // three maps logs it three times.
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(array));
                // Both codes carry the same fields. State 0 is handled as a moving reading and any
                // other value as stable.
                if (packageType == 0xA5 || packageType == 0xAD) {
                    int state = (int) d.get("state");
                    int electrode = (int) d.get("dianji"); // 电极(0:四电极,1:8电极)
                    int supportZx = (int) d.get("supportZx");
                    int supportPh = (int) d.get("supportPh");
                    int supportHr = (int) d.get("supportHr");
                    int unit = (int) d.get("unit");
                    int precision_lb = (int) d.get("precision_lb");
                    int precision_kg = (int) d.get("precision_kg");
                    double weight_st_lb = (double) d.get("weight_st_lb");
                    int weight_st = (int) d.get("weight_st");
                    double weight_lb = (double) d.get("weight_lb");
                    int weight_g = (int) d.get("weight_g");
                    double weight_kg = (double) d.get("weight_kg");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");
                    int has_temperature = (int) d.get("has_temperature");
                    if (state == 0) {
                        // A new unstable reading after a stable one whose result is still pending
                        // ends that measurement. The timer is cancelled and the held reading is
                        // posted at once as stabilized, without the BMI that delayCall would add,
                        // before the state is reset for the next weighing.
                        if (_bStabilized == true && _isCall == false) {
                            stopDelayCall();
                            if (_weightData != null) {
                                _weightData.isStabilized = true;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                _weightData = null;
                            }
                        }

                        // Reset for a new weighing; clearing _weightCenterData and _weightDataCopy
                        // makes balance packets ignored until the next final result.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;

                        // The held reading is reused so the change check below compares against
                        // the previous live value; bfa_type comes from the user until an impedance
                        // packet overrides it.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        // The unit follows the scale. When it differs from the user's unit, the
                        // user object is updated and a map holding the unit and type 1 is posted.
                        // The stable, impedance, temperature and history branches repeat the same
                        // step.
                        if (ICConstant.ICWeightUnit.valueOf(unit) != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                            HashMap<String, Object> event = new HashMap<>();
                            event.put("unit", unit);
                            event.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, event);
                        }

                        // True when the weight moved by more than 0.0001 kg. For example, held
                        // 70.00 and new 70.05 differ by 0.05, which posts; repeated equal live
                        // readings post nothing. The float literal is widened to double for the
                        // comparison.
                        boolean isEqual = Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f;
                        // Heart-rate support is refreshed on every live packet, even when nothing
                        // is posted.
                        _weightData.isSupportHR = (supportHr == 1);
                        if (isEqual) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            // Device code 1 means eight electrodes and any other value four; the
                            // stable and history branches use the same mapping.
                            _weightData.electrode = electrode == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            // The stone-pound precision is filled from the pound precision,
                            // because the packet carries no separate value.
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            // Time is Unix seconds from the phone clock, not from the scale.
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _weightData.isStabilized = false;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } else {
                        if (ICConstant.ICWeightUnit.valueOf(unit) != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                            HashMap<String, Object> event = new HashMap<>();
                            event.put("unit", unit);
                            event.put("type", 1);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, event);
                        }

                        // Repeated stable packets only restart the 5000 delay, so the final result
                        // comes that long after the last stable packet. Once _isCall is set,
                        // delayCall refuses and the packet has no effect beyond the unit check.
                        if (_bStabilized == true) {
                            delayCall();
                            return;
                        }

                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }

                        boolean isEqual = Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f;
                        // The first stable packet always posts, even when its weight equals the
                        // last live one.
                        if (_bStabilized == false) isEqual = true;
                        _bStabilized = true;
                        _weightData.isSupportHR = (supportHr == 1);
                        _isSupportPH = (supportPh == 1);
                        if (isEqual) {
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.electrode = electrode == 1 ? 8 : 4;
                            _weightData.precision_kg = precision_kg;
                            _weightData.precision_st_lb = precision_lb;
                            _weightData.precision_lb = precision_lb;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st;
                            _weightData.weight_st_lb = weight_st_lb;
                            _weightDataCopy = _weightData;

                            // isStabilized is not set here, so the posted clone keeps whatever the
                            // live path left. The stabilized version with BMI comes later from
                            // delayCall or stopDelayAndCall.
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            // Schedules the final result; a later impedance or balance packet can
                            // replace it or bring it forward.
                            delayCall();
                        }
                    }
                } else if (packageType == 0xA0) {
                    // 同步两脚称结果
                    double weight_kg_l = (double) d.get("weight_kg_l");
                    double weight_lb_l = (double) d.get("weight_lb_l");
                    int weight_st_l = (int) d.get("weight_st_l");
                    double weight_st_lb_l = (double) d.get("weight_st_lb_l");

                    double weight_kg_r = (double) d.get("weight_kg_r");
                    double weight_lb_r = (double) d.get("weight_lb_r");
                    int weight_st_r = (int) d.get("weight_st_r");
                    double weight_st_lb_r = (double) d.get("weight_st_lb_r");

                    int precision = (int) d.get("precision");

                    double weight_percent_l = (double) d.get("weight_percent_l");
                    double weight_percent_r = (double) d.get("weight_percent_r");

                    int weight_g_l = (int) d.get("weight_g_l");
                    int weight_g_r = (int) d.get("weight_g_r");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");


                    // A balance packet that arrives while the stable result is still pending posts
                    // that result now. stopDelayAndCall also creates the balance record, so the
                    // block below can run in the same call.
                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        stopDelayAndCall();
                    }

                    if (_weightCenterData != null && _weightDataCopy != null) {
                        // A left side that has not changed by 0.001 kg or more posts nothing.
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }

                        // The right side is the stable total minus the left, not the right value
                        // in the packet. For example, a 70.0 kg total and 33.4 kg on the left give
                        // 36.6 kg on the right.
                        double weight_kg_r1 = _weightDataCopy.weight_kg - weight_kg_l;

                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;

                        _weightCenterData.isStabilized = false;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r1;

                        // Pounds follow the same rule. Left pounds come from kg2lb at the packet
                        // precision, and right pounds are the stable total's pounds minus them, so
                        // the two sides add up to the stable reading.
                        double weight_lb_l1 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r1 = _weightDataCopy.weight_lb - weight_lb_l1;

                        // Each side is split into whole stones and remaining pounds; 80.7 lb gives
                        // 5 st and 10.7 lb.
                        List st_lb_r = toStLb(weight_lb_r1);
                        int st_r = (int) st_lb_r.get(0);
                        double l_r = (double) st_lb_r.get(1);
                        List st_lb_l = toStLb(weight_lb_l1);
                        int st_l = (int) st_lb_l.get(0);
                        double l_l = (double) st_lb_l.get(1);

                        _weightCenterData.left_weight_lb = weight_lb_l1;
                        _weightCenterData.right_weight_lb = weight_lb_r1;

                        _weightCenterData.left_weight_st = st_l;
                        _weightCenterData.right_weight_st = st_r;

                        _weightCenterData.left_weight_st_lb = l_l;
                        _weightCenterData.right_weight_st_lb = l_r;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        // A clone is posted because later balance packets keep updating the same
                        // record.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());

                    }

                } else if (packageType == 0xA4) {
                    // 结束两脚称
                    double weight_kg_l = (double) d.get("weight_kg_l");
                    double weight_lb_l = (double) d.get("weight_lb_l");
                    int weight_st_l = (int) d.get("weight_st_l");
                    double weight_st_lb_l = (double) d.get("weight_st_lb_l");

                    double weight_kg_r = (double) d.get("weight_kg_r");
                    double weight_lb_r = (double) d.get("weight_lb_r");
                    int weight_st_r = (int) d.get("weight_st_r");
                    double weight_st_lb_r = (double) d.get("weight_st_lb_r");

                    int precision = (int) d.get("precision");

                    double weight_percent_l = (double) d.get("weight_percent_l");
                    double weight_percent_r = (double) d.get("weight_percent_r");
                    int weight_g_l = (int) d.get("weight_g_l");
                    int weight_g_r = (int) d.get("weight_g_r");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");

                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        stopDelayAndCall();
                    }

                    // Same computation as the in-progress packet, but without the unchanged check
                    // and marked stabilized. Afterwards the record is cleared, so balance packets
                    // are ignored until the next final weight result.
                    if (_weightCenterData != null && _weightDataCopy != null) {
                        double weight_kg_r1 = _weightDataCopy.weight_kg - weight_kg_l;

                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;

                        _weightCenterData.isStabilized = true;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r1;

                        double weight_lb_l1 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r1 = _weightDataCopy.weight_lb - weight_lb_l1;

                        List st_lb_r = toStLb(weight_lb_r1);
                        int st_r = (int) st_lb_r.get(0);
                        double l_r = (double) st_lb_r.get(1);
                        List st_lb_l = toStLb(weight_lb_l1);
                        int st_l = (int) st_lb_l.get(0);
                        double l_l = (double) st_lb_l.get(1);

                        _weightCenterData.left_weight_lb = weight_lb_l1;
                        _weightCenterData.right_weight_lb = weight_lb_r1;

                        _weightCenterData.left_weight_st = st_l;
                        _weightCenterData.right_weight_st = st_r;

                        _weightCenterData.left_weight_st_lb = l_l;
                        _weightCenterData.right_weight_st_lb = l_r;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());

                        _weightCenterData = null;
                    }
                } else if (packageType == 0xC0) {
                    // 同步四脚称结果
                    double weight_kg_l = (double) d.get("weight_kg_l");
                    double weight_lb_l = (double) d.get("weight_lb_l");
                    int weight_st_l = (int) d.get("weight_st_l");
                    double weight_st_lb_l = (double) d.get("weight_st_lb_l");

                    double weight_kg_r = (double) d.get("weight_kg_r");
                    double weight_lb_r = (double) d.get("weight_lb_r");
                    int weight_st_r = (int) d.get("weight_st_r");
                    double weight_st_lb_r = (double) d.get("weight_st_lb_r");

                    int precision = (int) d.get("precision");

                    double weight_percent_l = (double) d.get("weight_percent_l");
                    double weight_percent_r = (double) d.get("weight_percent_r");

                    int weight_g_l = (int) d.get("weight_g_l");
                    int weight_g_r = (int) d.get("weight_g_r");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");

                    // Handled exactly like 0xA0 above; only the package type differs.
                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        stopDelayAndCall();
                    }

                    if (_weightCenterData != null && _weightDataCopy != null) {
                        if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }
                        double weight_kg_r1 = _weightDataCopy.weight_kg - weight_kg_l;

                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;

                        _weightCenterData.isStabilized = false;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r1;

                        double weight_lb_l1 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r1 = _weightDataCopy.weight_lb - weight_lb_l1;

                        List st_lb_r = toStLb(weight_lb_r1);
                        int st_r = (int) st_lb_r.get(0);
                        double l_r = (double) st_lb_r.get(1);
                        List st_lb_l = toStLb(weight_lb_l1);
                        int st_l = (int) st_lb_l.get(0);
                        double l_l = (double) st_lb_l.get(1);

                        _weightCenterData.left_weight_lb = weight_lb_l1;
                        _weightCenterData.right_weight_lb = weight_lb_r1;

                        _weightCenterData.left_weight_st = st_l;
                        _weightCenterData.right_weight_st = st_r;

                        _weightCenterData.left_weight_st_lb = l_l;
                        _weightCenterData.right_weight_st_lb = l_r;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());

                    }
                } else if (packageType == 0xC4) {
                    // 结束四脚称

                    double weight_kg_l = (double) d.get("weight_kg_l");
                    double weight_lb_l = (double) d.get("weight_lb_l");
                    int weight_st_l = (int) d.get("weight_st_l");
                    double weight_st_lb_l = (double) d.get("weight_st_lb_l");

                    double weight_kg_r = (double) d.get("weight_kg_r");
                    double weight_lb_r = (double) d.get("weight_lb_r");
                    int weight_st_r = (int) d.get("weight_st_r");
                    double weight_st_lb_r = (double) d.get("weight_st_lb_r");

                    int precision = (int) d.get("precision");

                    double weight_percent_l = (double) d.get("weight_percent_l");
                    double weight_percent_r = (double) d.get("weight_percent_r");

                    int weight_g_l = (int) d.get("weight_g_l");
                    int weight_g_r = (int) d.get("weight_g_r");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");

                    // Handled exactly like 0xA4 above; only the package type differs.
                    if (_weightDataCopy != null && _isCall == false && _bStabilized == true) {
                        stopDelayAndCall();
                    }

                    if (_weightCenterData != null && _weightDataCopy != null) {
                        double weight_kg_r1 = _weightDataCopy.weight_kg - weight_kg_l;

                        _weightCenterData.left_weight_g = weight_g_l;
                        _weightCenterData.right_weight_g = weight_g_r;
                        _weightCenterData.kg_scale_division = kg_scale_division;
                        _weightCenterData.lb_scale_division = lb_scale_division;

                        _weightCenterData.isStabilized = true;
                        _weightCenterData.time = System.currentTimeMillis() / 1000;
                        _weightCenterData.leftPercent = weight_percent_l;
                        _weightCenterData.rightPercent = weight_percent_r;

                        _weightCenterData.left_weight_kg = weight_kg_l;
                        _weightCenterData.right_weight_kg = weight_kg_r1;

                        double weight_lb_l1 = ICCommon.kg2lb(weight_kg_l, precision);
                        double weight_lb_r1 = _weightDataCopy.weight_lb - weight_lb_l1;

                        List st_lb_r = toStLb(weight_lb_r1);
                        int st_r = (int) st_lb_r.get(0);
                        double l_r = (double) st_lb_r.get(1);
                        List st_lb_l = toStLb(weight_lb_l1);
                        int st_l = (int) st_lb_l.get(0);
                        double l_l = (double) st_lb_l.get(1);

                        _weightCenterData.left_weight_lb = weight_lb_l1;
                        _weightCenterData.right_weight_lb = weight_lb_r1;

                        _weightCenterData.left_weight_st = st_l;
                        _weightCenterData.right_weight_st = st_r;

                        _weightCenterData.left_weight_st_lb = l_l;
                        _weightCenterData.right_weight_st_lb = l_r;

                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        _weightCenterData = null;
                    }
                } else if (packageType == 0xA6) {
                    // 测量中体脂数据
                    double adc1 = (double) d.get("adc1");
                    int unit = (int) d.get("unit");
                    int bfaTypeInt = (int) d.get("bfaType");
                    // The packet's body-fat algorithm type is used unless it is 0, in which case
                    // the user's setting stays; the history branch does the same.
                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (bfaTypeInt != 0) {
                        bfaType = ICCommon.getBFAType(bfaTypeInt);
                    }
                    if (ICConstant.ICWeightUnit.valueOf(unit) != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        HashMap<String, Object> event = new HashMap<>();
                        event.put("unit", unit);
                        event.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, event);
                    }

                    // Impedance is applied only while a reading is held. If stopDelayAndCall or an
                    // earlier impedance packet already cleared _weightData, the packet is dropped.
                    // After the timer fires, _weightData is kept, so this still posts a second,
                    // fuller result.
                    if (_weightData != null) {
                        _weightData.imp = adc1;
                        // Raw values of 1500 or more are remapped using the current weight. For
                        // example, with 70 kg and adc1 1600 the result is -24 + 360 + 10 = 346.
                        if (adc1 >= 1500) {
                            _weightData.imp = (_weightData.weight_kg - 10.0) * -0.4 + (adc1 - 1000) * 0.6 + 10.0;
                        }

                        int sex = 1;
                        if (userInfo.sex == ICConstant.ICSexType.ICSexTypeFemal)
                            sex = 0;
                        int height = userInfo.height;
                        int age = userInfo.age;
                        double weight = _weightData.weight_kg;

                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.bfa_type = bfaType;



                        // calc gets the user and the reading before the reading is cloned, so
                        // whatever it sets on _weightData is part of the posted copy.
                        ICAlgorithmManager.calc(userInfo, _weightData);

                        // Either branch stops the pending timer and sets _isCall, so this full
                        // record replaces the weight-only final result and a later state-0 packet
                        // does not post it again. A new balance record is then opened for the
                        // balance packets that follow.
                        if (adc1 > 0) {
                            stopDelayCall();
                            _isCall = true;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                            //init
                            _weightCenterData = new ICWeightCenterData();
                        } else {
                            stopDelayCall();
                            _isCall = true;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _isCall = true;
                            _weightData = null;
                            //init
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (packageType == 0xA9) {
                    // Temperature is ignored once the final result is out, since that result
                    // already carries _temperature.
                    if (_isCall) return;
                    // 体温
                    double temperature = (double) d.get("temperature");
                    int unit = (int) d.get("unit");

                    if (ICConstant.ICWeightUnit.valueOf(unit) != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        HashMap<String, Object> event = new HashMap<>();
                        event.put("unit", unit);
                        event.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, event);
                    }

                    _temperature = temperature;
                    // A held weight takes the temperature at once. Without one, only
                    // _temperature keeps it for the next result.
                    if (_weightData != null) _weightData.temperature = temperature;
                }
                else if (packageType == 0xA8) {
                    // 历史数据
                    int precision_lb = (int) d.get("precision_lb");
                    int precision_kg = (int) d.get("precision_kg");
                    double weight_st_lb = (double) d.get("weight_st_lb");
                    int weight_st = (int) d.get("weight_st");
                    double weight_lb = (double) d.get("weight_lb");
                    int weight_g = (int) d.get("weight_g");
                    double weight_kg = (double) d.get("weight_kg");

                    int kg_scale_division = (int) d.get("kg_scale_division");
                    int lb_scale_division = (int) d.get("lb_scale_division");

                    // A stored record keeps the scale's own timestamp, unlike live readings, which
                    // use the phone clock.
                    int timestamp = (int) d.get("time");
                    int hr = (int) d.get("hr");
                    double adc = (double) d.get("adc");
                    int electrode = (int) d.get("dianji");
                    int unit = (int) d.get("unit");
                    int bfaTypeInt = (int) d.get("bfaType");

                    if (ICConstant.ICWeightUnit.valueOf(unit) != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = ICConstant.ICWeightUnit.valueOf(unit);
                        HashMap<String, Object> event = new HashMap<>();
                        event.put("unit", unit);
                        event.put("type", 1);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, event);
                    }

                    // A history record is built fresh and posted without cloning; it shares no
                    // state with the live measurement.
                    ICWeightHistoryData weightData = new ICWeightHistoryData();
                    weightData.weight_g = weight_g;
                    weightData.weight_kg = weight_kg;
                    weightData.weight_lb = weight_lb;
                    weightData.weight_st = weight_st;
                    weightData.weight_st_lb = weight_st_lb;

                    weightData.hr = hr;
                    weightData.time = timestamp;

                    weightData.imp = adc;
                    // Same remap as for live impedance, using the record's own weight: 60 kg and
                    // adc 1500 give -20 + 300 + 10 = 290.
                    if (adc >= 1500) {
                        weightData.imp = (weight_kg - 10.0) * -0.4 + (adc - 1000) * 0.6 + 10.0;
                    }
                    weightData.precision_kg = precision_kg;
                    weightData.precision_st_lb = precision_lb;
                    weightData.precision_lb = precision_lb;

                    weightData.kg_scale_division = kg_scale_division;
                    weightData.lb_scale_division = lb_scale_division;
                    weightData.electrode = electrode == 1 ? 8 : 4;
                    ICConstant.ICBFAType bfaType = self.userInfo.bfaType;
                    if (bfaTypeInt != 0) {
                        bfaType = ICCommon.getBFAType(bfaTypeInt);
                    }
                    weightData.bfa_type = bfaType;

                    // Balance data, when present, is copied as the scale sent it, right side
                    // included, instead of being derived from the total as in the live branches.
                    if (d.containsKey("center")) {
                        HashMap<String, Object> center = (HashMap<String, Object>) d.get("center");
                        double weight_kg_l = (double) center.get("weight_kg_l");
                        double weight_lb_l = (double) center.get("weight_lb_l");
                        int weight_st_l = (int) center.get("weight_st_l");
                        double weight_st_lb_l = (double) center.get("weight_st_lb_l");

                        double weight_kg_r = (double) center.get("weight_kg_r");
                        double weight_lb_r = (double) center.get("weight_lb_r");
                        int weight_st_r = (int) center.get("weight_st_r");
                        double weight_st_lb_r = (double) center.get("weight_st_lb_r");

                        int precision = (int) center.get("precision");

                        double weight_percent_l = (double) center.get("weight_percent_l");
                        double weight_percent_r = (double) center.get("weight_percent_r");

                        int weight_g_l = (int) center.get("weight_g_l");
                        int weight_g_r = (int) center.get("weight_g_r");

                        int kg_scale_division1 = (int) center.get("kg_scale_division");
                        int lb_scale_division1 = (int) center.get("lb_scale_division");

                        ICWeightCenterData center_weight_data = new ICWeightCenterData();
                        center_weight_data.precision_lb = precision;
                        center_weight_data.precision_kg = precision;
                        center_weight_data.kg_scale_division = kg_scale_division1;
                        center_weight_data.lb_scale_division = lb_scale_division1;

                        center_weight_data.left_weight_g = weight_g_l;
                        center_weight_data.right_weight_g = weight_g_r;

                        center_weight_data.leftPercent = weight_percent_l;
                        center_weight_data.rightPercent = weight_percent_r;

                        center_weight_data.left_weight_lb = weight_lb_l;
                        center_weight_data.left_weight_kg = weight_kg_l;
                        center_weight_data.left_weight_st = weight_st_l;
                        center_weight_data.left_weight_st_lb = weight_st_lb_l;

                        center_weight_data.right_weight_lb = weight_lb_r;
                        center_weight_data.right_weight_kg = weight_kg_r;
                        center_weight_data.right_weight_st = weight_st_r;
                        center_weight_data.right_weight_st_lb = weight_st_lb_r;

                        center_weight_data.isStabilized = true;

                        weightData.centerData = center_weight_data;
                    }

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, weightData);
                }
            }

            // A perfect frame that decodes into nothing is logged with its bytes in hex.
            if (array.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
            }
        }
    }

    /**
     * Cancels any pending delayed result before the base class releases the worker.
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
     * Schedules the final stable result and returns false when it was already posted. The result
     * is a snapshot taken now: a clone of _weightData marked stabilized, with _temperature, a BMI
     * from the weight and the user's height, and the current time. Later changes to _weightData do
     * not reach it, which is why each stable packet reschedules and takes a new snapshot.
     */
    public boolean delayCall() {
        if (_isCall) return false;

        stopDelayCall();

        // _weightData is non-null here, because every path that nulls it either sets _isCall or
        // creates a new reading right away.
        ICWeightData result = _weightData.clone();
        result.isStabilized = true;
        result.temperature = _temperature;
        int height = userInfo.height;
        // BMI is computed from the weight in kg as a float and the height from the user.
        float bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        result.bmi = bmi;
        result.time = System.currentTimeMillis() / 1000;

        // Fires once after 5000; the callback posts the snapshot and opens a balance record.
        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                // The timer clears its own reference before posting, so stopDelayCall later finds
                // nothing to stop. Unlike stopDelayAndCall, _weightData is kept here, but a later
                // state-0 packet does not post it again because _isCall is set.
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, result);
                _weightCenterData = new ICWeightCenterData();
            }
        });

        _delayTimer.start();

        return true;
    }

    /**
     * Splits pounds into whole stones of 14 lb and the rest, returned as an Integer then a Double:
     * 150 lb gives 10 and 10.0. The cast truncates toward zero, so a negative side such as -3 lb
     * gives 0 and -3.0.
     */
    private List toStLb(double lb) {
        int st = (int) (lb / 14);
        List lists = new ArrayList();
        lists.add(st);
        lists.add(lb - st * 14);
        return lists;
    }

    /**
     * Resets the flags and temperature, creates the protocol handler, then either starts scanning
     * or connects. In broadcast mode Connected is posted at once because there is no link to set
     * up; otherwise it comes from onDiscoverCharacteristics.
     */
    @Override
    public void initWorker() {
        _isConnected = false;
        _bWriteUser = false;
        _bStabilized = false;
        _isCall = false;
        _temperature = 0;
        _isSupportPH = false;

        // The handler must exist before scanning or connecting, because both the scan and upload
        // callbacks parse with it.
        _protocolHandler = ICBleProtocol.create(7);

        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            this.startScan();
        } else {
            this.connect();
        }
    }

    /**
     * Any Bluetooth state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    /**
     * Connected starts service discovery, which leads through onDiscoverServices and
     * onDiscoverCharacteristics to the Connected event. Any other state cancels a pending final
     * result without posting it, clears the stable flag, ends the worker and reports the
     * disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {

        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;

            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Only the scale's service is set up. The thread pauses 100 ms after enabling notifications,
     * and an interruption is only printed. Then the unit and the time are written, in that order,
     * before the worker counts as connected.
     */
    @Override
    public void onDiscoverCharacteristics(String s, List<ICBleCharacteristicModel> list, Exception e) {
        if (s.equalsIgnoreCase(SERVICE_UUID)) {
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            this.updateUnit(userInfo.weightUnit);
            this.updateTime();

            _isConnected = true;

            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Requests the characteristics of the scale's service without looking at the list of services
     * found.
     */
    @Override
    public void onDiscoverServices(List<String> list, Exception e) {
        this.discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * Broadcast path: the manufacturer data of each scan result goes through the same parser and
     * handler as notifications, and results without it are skipped.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel device) {

        if (device.manfactureData != null) {
            PacketResult result = _protocolHandler.parsePacket(device.manfactureData);
            handlePacketData(result, "A");
        }
    }

    /**
     * Only the unit setting is supported: it updates the user's unit, writes it to the scale and
     * reports success. Other settings are answered as not supported, and every setting fails while
     * not connected.
     */
    @Override
    public void onSettingCmdEvent(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode settingType, Object o) {
        if (_isConnected == false) {
            self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        if (settingType == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) o;
            self.userInfo.weightUnit = unit;
            updateUnit(unit);
            self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }

    }

    /**
     * The base class takes the new user first; the unit is then written to the scale only when it
     * changed.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo newUser, ICUserInfo oldUser) {
        super.onUpdateUserInfo(newUser, oldUser);
        if (newUser.weightUnit != oldUser.weightUnit) {
            this.updateUnit(newUser.weightUnit);
        }
    }

    /**
     * Notifications from the scale's service are parsed and handled together with their
     * characteristic; data from other services is ignored.
     */
    @Override
    public void onUploadData(byte[] data, String s, ICBleCharacteristicModel characteristic, Exception e) {
        if (s.equalsIgnoreCase(SERVICE_UUID)) {
            PacketResult result = _protocolHandler.parsePacket(data);
            handlePacketData(result, characteristic.characteristic);
        }
    }

    /**
     * Broadcast mode has no link to close, so it flags the stop, ends scanning and finishes the
     * worker; a connected worker leaves the stop to the base class.
     */
    @Override
    public void stop() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            this.stopScan();
            this.postWorkerOver();
        } else {
            super.stop();
        }
    }

    /**
     * Posts the final stable result at once instead of waiting, built like delayCall's snapshot,
     * and does nothing once the result is out. Unlike the timer callback it clears _weightData, so
     * a later impedance packet is dropped. _weightDataCopy still refers to the same reading for
     * the balance math.
     */
    public void stopDelayAndCall() {
        if (_isCall) return;

        stopDelayCall();

        ICWeightData result = _weightData.clone();
        result.isStabilized = true;
        result.temperature = _temperature;
        int height = userInfo.height;
        float bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        result.bmi = bmi;

        result.time = System.currentTimeMillis() / 1000;

        _isCall = true;

        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, result);

        _weightCenterData = new ICWeightCenterData();
        _weightData = null;
    }

    /**
     * Does nothing when no timer is pending, so callers can use it before every post.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Sends the phone's current Unix time in seconds, cast to int, as command 6 for device type
     * 0x20, written with response.
     */
    public void updateTime() {
        HashMap<String, Object> query = new HashMap<>();

        ICLoggerHandler.logInfo(device.getMacAddr(), "update time");

        query.put("device_type", 0x20);
        query.put("time", (int) (System.currentTimeMillis() / 1000));

        // only the first encoded packet is sent
        List<byte[]> list = _protocolHandler.encodeData(query, 6);
        this.writeData(list.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Writes the unit's numeric value as command 4 for device type 0x20. Every packet the iterator
     * yields is sent in order, each written with response.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit) {
        HashMap<String, Object> query = new HashMap<>();

        ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);

        query.put("device_type", 0x20);
        query.put("unit", unit.getValue());

        Iterator iterator = CommandEncoder.getProtocolIterator(4, _protocolHandler, query);
        while (iterator.hasNext()) {
            this.writeData((byte[]) iterator.next(), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
