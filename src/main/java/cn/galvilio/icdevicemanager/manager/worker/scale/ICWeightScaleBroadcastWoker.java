/*
 * Turns scale advertisements into weight, impedance-based body data and left/right balance
 * results, posting each as an upload event. onScanDevice restarts a 10-second disconnect timer,
 * parses the manufacturer data with the key set through onSettingCmdEvent, and passes the result
 * to handlePacketData, which branches on the decoded package_type. Shared fields carry one
 * measurement across packets: _weightData is the record being filled, _bStabilized marks a stable
 * weight, and _isCall marks that the final result has already been posted. delayCall posts a
 * stable weight as final after 5 seconds unless impedance arrives first, and stopDelayAndCall
 * posts it at once. For device sub-type 2, updateUnit pushes unit changes back by advertising an
 * encoded packet.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icdevicemanager.common.ICWorkerHelper;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBFAType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICMeasureStep;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICWeightScaleBroadcastWoker extends ICBaseWorker {
    /**
     * Balance record for left/right packets. It is created only after a final weight has been
     * posted: by the timer callback, stopDelayAndCall, the impedance branches or the immediate
     * weight-scale path. It is cleared when a new unstable reading starts and after a stable
     * package_type 164 post. While it is null, package_type 160 and 164 packets are ignored.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * Set to the same object as _weightData, not a clone, when a stable weight is posted. It
     * therefore keeps the stable totals after _weightData is set to null, and balance packets
     * subtract the left side from these totals.
     */
    private ICWeightData _weightDataCopy;
    /**
     * Record of the measurement in progress. It is set to null after a final post, and the weight
     * branches create it again the next time they need it.
     */
    private ICWeightData _weightData;
    /**
     * Built with ICBleProtocol.create(3) in initWorker. It parses every advertisement and decodes
     * the packet maps.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Passed as the "key" parameter of parsePacket. It starts empty, and a null key from the
     * setting event is also stored as the empty string.
     */
    private String _strDecryptKey;
    /**
     * True once the final result of the current measurement has been posted. It makes delayCall,
     * stopDelayAndCall and the impedance branches return early, until a package_type 206/174
     * packet or a 173 packet with state 0 clears it.
     */
    private boolean _isCall;
    /**
     * The 5-second timer armed by delayCall. stopDelayCall, an impedance packet or dealloc cancels
     * it.
     */
    private ICTimer _delayTimer;

    /**
     * Set by the first stable weight packet (package_type 202/170, or 173 with a nonzero state).
     * The next unstable packet clears it, after posting the stable weight as final if that has not
     * happened yet.
     */
    private boolean _bStabilized;
    /**
     * Restarted on every advertisement, so its 10-second expiry means no advertisement has arrived
     * for that long.
     */
    private ICTimer _delayTimerDisconnected;
    /**
     * Makes the connected event post only once, on the first advertisement this worker sees.
     */
    private boolean _isFirstConnected;

    /**
     * Encoder created with ICBleProtocol.create(23) only for sub-type 2. It is used only inside
     * updateUnit, behind the same _bSupportUnitChange check that is set together with it.
     */
    private ICBleProtocol _protocolHandlerApp;
    /**
     * When true, a unit reported by the scale that differs from the user's unit is corrected by
     * pushing the user's unit to the scale. When false, the user's unit is changed to follow the
     * scale and an upload event reports it.
     */
    private boolean _bSupportUnitChange;
    /**
     * Marks a unit push in flight, so that packets reporting the old unit do not trigger another
     * push within the time window of checkWeight.
     */
    private boolean _bStartChange;
    /**
     * Last temperature decoded from package_type 169, 206 or 202. It is copied into every record
     * that is posted as final.
     */
    private double _temperature;
    /**
     * Time in whole seconds, cast to int, of the last unit push made by updateUnit.
     */
    private int _nLastChangeUnitTime;

    /**
     * Pushes the user's unit when the scale reports another one, at most once per window. Example:
     * a push at t=100 blocks repeats at t=101 and t=102, where now − last is 1 or 2 and not above
     * 2. At t=103 the difference is 3, the flag clears, and a scale still showing the old unit
     * gets the push again.
     */
    private void checkWeight(ICConstant.ICWeightUnit unit) {
        if (_bSupportUnitChange) {
            int now = (int)(System.currentTimeMillis() / 1000);
            if (now - _nLastChangeUnitTime > 2) {
                _bStartChange = false;
            }
            if (self.userInfo.weightUnit != unit && !_bStartChange) {
                _bStartChange = true;
                updateUnit(self.userInfo.weightUnit);
            }
        }
    }

    /**
     * Handles one parsed packet. Error and verify-error statuses are only logged, and an imperfect
     * status causes no action. For a perfect packet, only the first decoded map is used, and the
     * branch is chosen by its package_type. Every key a branch reads must be present with the
     * boxed type it is cast to; a missing key makes the intValue unboxing throw.
     */
    private void handlePacketData(PacketResult result, String name) {
        PacketStatus status = result.status;
        if (status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");

        } else if (status == PacketStatus.ICBlePacketStatusPerfect) {
            // The offset 0 is passed through to decodeData. An empty result list is logged as a
            // decode failure below.
            List<Map<String, Object>> ret = _protocolHandler.decodeData(result.data, 0);

            if (ret.size() > 0) {
                Map<String, Object> info = ret.get(0);
                Integer type = (Integer) info.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(ret));

                // Package types 206 and 174 post weights marked not stable. If the previous
                // reading was stable and has not been posted as final, it is posted as final here
                // first. An unstable packet after a stable one therefore ends the pending
                // measurement without waiting for the timer.
                if (type.intValue() == 206 || type.intValue() == 174) {
                    if (_bStabilized) {
                        stopDelayCall();
                        if (!_isCall) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    // Resets the measurement flags so the next stable packet starts a new cycle.
                    // The balance state is dropped because it belonged to the previous weight.
                    _isCall = false;
                    _bStabilized = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = self.userInfo.bfaType;
                    }
                    _weightCenterData = null;
                    _weightDataCopy = null;

                    double weight_kg = (double) info.get("weight_kg");
                    double weight_lb = (double) info.get("weight_lb");
                    Integer weight_st = (Integer) info.get("weight_st");
                    double weight_st_lb = (double) info.get("weight_st_lb");
                    Integer weight_g = (Integer) info.get("weight_g");
                    Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) info.get("lb_scale_division");
                    Integer precision = (Integer) info.get("precision");
                    Integer has_temperature = (Integer) info.get("has_temperature");
                    Integer unit = (Integer) info.get("unit");
                    // valueOf turns the integer unit code from the packet into the enum that is
                    // compared with the user's unit.
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    // Without unit-change support, the user's unit follows the scale. The event
                    // payload is a map with the "unit" code and "type" 1, not a weight record.
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }

                    // Package type 206 may also carry a temperature. A change above 1e-3 forces a
                    // post even when the weight is unchanged. Example: weight stays at 60.0 while
                    // temperature goes from 25.0 to 25.5, so sendUpdate is true.
                    boolean sendUpdate;
                    if (type.intValue() == 206) {
                        // The float threshold 1e-4f is widened to double. Example: a previous
                        // weight of 60.0 and a new one of 60.00005 differ by 5e-5, so nothing is
                        // posted; 60.1 is posted.
                        sendUpdate = Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f;
                        if (has_temperature.intValue() == 1) {
                            double temperature = (double) info.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 1e-3f) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                                sendUpdate = true;
                            }
                        }
                    } else {
                        sendUpdate = Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f;
                    }

                    // Only a changed reading is posted, so repeated advertisements of the same
                    // value produce one event.
                    if (sendUpdate) {
                        _weightData.weight_g = weight_g.intValue();
                        _weightData.kg_scale_division = kg_scale_division.intValue();
                        _weightData.lb_scale_division = lb_scale_division.intValue();
                        _weightData.precision_kg = precision.intValue();
                        // These packet types carry a single precision, which is applied to the kg,
                        // st:lb and lb precisions alike.
                        _weightData.precision_st_lb = precision.intValue();
                        _weightData.precision_lb = precision.intValue();
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st.intValue();
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;

                        // A clone is posted, while _weightData stays the record that later packets
                        // compare against and update.
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                    return;

                } else if (type.intValue() == 169) {
                    Integer unit = (Integer) info.get("unit");
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    if (_isCall) {
                        return;
                    }
                    double temperature = (double) info.get("temperature");
                    double weight_kg = (double) info.get("weight_kg");
                    double weight_lb = (double) info.get("weight_lb");
                    Integer weight_st = (Integer) info.get("weight_st");
                    double weight_st_lb = (double) info.get("weight_st_lb");
                    Integer weight_g = (Integer) info.get("weight_g");
                    Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) info.get("lb_scale_division");
                    Integer precision = (Integer) info.get("precision");

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = self.userInfo.bfaType;
                    }
                    // The temperature is stored on every packet, but it is posted only together
                    // with a weight change, because only the weight is compared here.
                    _temperature = temperature;
                    _weightData.temperature = temperature;
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {

                        _weightData.weight_g = weight_g.intValue();
                        _weightData.kg_scale_division = kg_scale_division.intValue();
                        _weightData.lb_scale_division = lb_scale_division.intValue();
                        _weightData.precision_kg = precision.intValue();
                        _weightData.precision_st_lb = precision.intValue();
                        _weightData.precision_lb = precision.intValue();
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st.intValue();
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000;

                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                    return;
                } else if (type.intValue() == 173) {
                    Integer state = (Integer) info.get("state");
                    Integer unit = (Integer) info.get("unit");
                    double weight_kg = (double) info.get("weight_kg");
                    double weight_lb = (double) info.get("weight_lb");
                    Integer weight_st = (Integer) info.get("weight_st");
                    double weight_st_lb = (double) info.get("weight_st_lb");
                    Integer weight_g = (Integer) info.get("weight_g");
                    Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) info.get("lb_scale_division");
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    Integer precision_kg = (Integer) info.get("precision_kg");
                    Integer precision_lb = (Integer) info.get("precision_lb");
                    Integer dianji = (Integer) info.get("dianji");
                    int supportZx = (Integer) info.get("supportZx");
                    int supportPh = (Integer) info.get("supportPh");
                    Integer supportHr = (Integer) info.get("supportHr");


                    // Same finalize-then-reset pattern as package type 206. Here the final record
                    // also gets BMI from the user's height, heart-rate support and an electrode
                    // count: 8 when dianji is 1, otherwise 4.
                    if (state.intValue() == 0) {
                        if (_bStabilized) {
                            stopDelayCall();
                            if (!_isCall) {
                                int height = self.userInfo.height;
                                _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
                                _weightData.isSupportHR = (supportHr.intValue() == 1 ? true : false);
                                _weightData.electrode = (dianji.intValue() == 1) ? 8 : 4;
                                _weightData.isStabilized = true;
                                _weightData.temperature = _temperature;
                                _weightData.time = System.currentTimeMillis() / 1000;

                                _weightData.state = ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                // _weightData is set to null after the final post and recreated
                                // just below, so the new measurement starts on a fresh record.
                                _weightData = null;
                            }
                        }
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }
                        checkWeight(icUnit);
                        if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = icUnit;
                            Map<String, Object> data = new HashMap<>();
                            data.put("unit", unit);
                            data.put("type", 1);
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                        }
                        boolean sendUpdate =
                                Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f ? true : false;

                        // Heart-rate support is refreshed on every packet, even when no weight
                        // change is posted.
                        _weightData.isSupportHR = (supportHr.intValue() == 1 ? true : false);

                        if (sendUpdate) {
                            {
                                _weightData.lb_scale_division = lb_scale_division.intValue();
                                _weightData.kg_scale_division = kg_scale_division.intValue();
                                _weightData.electrode = (dianji.intValue() == 1) ? 8 : 4;
                                _weightData.precision_kg = precision_kg.intValue();
                                _weightData.precision_st_lb = precision_lb.intValue();
                                _weightData.precision_lb = precision_lb.intValue();
                                _weightData.weight_g = weight_g.intValue();
                                _weightData.weight_kg = weight_kg;
                                _weightData.weight_lb = weight_lb;
                                _weightData.weight_st = weight_st.intValue();
                                _weightData.weight_st_lb = weight_st_lb;
                                _weightData.time = System.currentTimeMillis() / 1000;

                                _weightData.isStabilized = false;
                                _weightData.state = ICMeasureStep.ICMeasureStepMeasureWeightData.ordinal();

                                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            }
                        }
                        return;
                    } else {
                        checkWeight(icUnit);
                        if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                            self.userInfo.weightUnit = icUnit;
                            Map<String, Object> data = new HashMap<>();
                            data.put("unit", unit);
                            data.put("type", 1);
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                        }
                        // A repeated stable packet only re-arms the 5-second timer. Because
                        // delayCall restarts it each time, the timeout fires 5 seconds after the
                        // last stable packet, unless _isCall is already set.
                        if (_bStabilized) {
                            delayCall();
                            return;
                        }
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }

                        // The stable case returned above, so _bStabilized is false here and
                        // sendUpdate starts true: the first stable packet always posts.
                        boolean sendUpdate = !_bStabilized;
                        _bStabilized = true;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                            sendUpdate = true;
                        }

                        if (sendUpdate) {
                            _weightData.kg_scale_division = kg_scale_division.intValue();
                            _weightData.lb_scale_division = lb_scale_division.intValue();
                            _weightData.electrode = (dianji.intValue() == 1) ? 8 : 4;
                            _weightData.precision_kg = precision_kg.intValue();
                            _weightData.precision_st_lb = precision_lb.intValue();
                            _weightData.precision_lb = precision_lb.intValue();
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_g = weight_g.intValue();
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st.intValue();
                            _weightData.weight_st_lb = weight_st_lb;
                            // Keeps the stable totals for the balance branches, which read them
                            // after _weightData is set to null.
                            _weightDataCopy = _weightData;
                            // For the weight-scale device type, the stable weight with BMI is
                            // posted as final at once, and balance data is enabled. Other types
                            // post the weight, then the same record tagged ICMeasureStepAdcStart,
                            // and arm the timer so that the weight is posted as final if no
                            // impedance arrives.
                            if (self.scanInfo.type == ICDeviceType.ICDeviceTypeWeightScale) {
                                _weightData.isStabilized = true;

                                int height = self.userInfo.height;
                                _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

                                _weightData.state = ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                                _weightCenterData = new ICWeightCenterData();
                                _isCall = true;
                                _weightData = null;
                            } else {
                                _weightData.state = ICMeasureStep.ICMeasureStepMeasureWeightData.ordinal();
                                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                                _weightData.state = ICMeasureStep.ICMeasureStepAdcStart.ordinal();
                                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                                delayCall();
                            }
                        }
                        return;
                    }
                } else if (type.intValue() == 202 || type.intValue() == 170) {
                    Integer unit = (Integer) info.get("unit");
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    if (_bStabilized) {
                        delayCall();
                        return;
                    } else {
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = self.userInfo.bfaType;
                        }

                        double weight_kg = (double) info.get("weight_kg");
                        double weight_lb = (double) info.get("weight_lb");
                        Integer weight_st = (Integer) info.get("weight_st");
                        double weight_st_lb = (double) info.get("weight_st_lb");
                        Integer weight_g = (Integer) info.get("weight_g");
                        Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) info.get("lb_scale_division");
                        Integer precision = (Integer) info.get("precision");
                        Integer has_temperature = (Integer) info.get("has_temperature");
                        boolean sendUpdate = !_bStabilized;
                        _bStabilized = true;
                        // Package type 202 may carry a temperature, and a change above 1e-3 is
                        // stored and posted the same way as for 206.
                        if (type.intValue() == 202) {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                                sendUpdate = true;
                            }
                            if (has_temperature.intValue() == 1) {
                                double temperature = (double) info.get("temperature");
                                if (Math.abs(temperature - _weightData.temperature) > 1e-3f) {
                                    _temperature = temperature;
                                    _weightData.temperature = temperature;
                                    sendUpdate = true;
                                }
                            }
                        } else {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                                sendUpdate = true;
                            }
                        }
                        if (sendUpdate) {
                            _weightData.weight_g = weight_g.intValue();
                            _weightData.kg_scale_division = kg_scale_division.intValue();
                            _weightData.lb_scale_division = lb_scale_division.intValue();
                            _weightData.precision_kg = precision.intValue();
                            _weightData.precision_st_lb = precision.intValue();
                            _weightData.precision_lb = precision.intValue();
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.weight_st = weight_st.intValue();
                            _weightData.weight_st_lb = weight_st_lb;
                            _weightDataCopy = _weightData;

                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            delayCall();
                        }
                        return;
                    }
                } else if (type.intValue() == 203 || type.intValue() == 171) {
                    if (_isCall) {
                        return;
                    }
                    Map<String, Object> dataInfo = (Map<String, Object>) info.get("data");
                    Integer unit = (Integer) dataInfo.get("unit");
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    double adc = (double) dataInfo.get("adc");
                    // An adc of zero or less is ignored, and the pending timer is not stopped, so
                    // the 5-second timeout still posts the weight alone.
                    if (adc > 0) {
                        // Example: adc 5230 becomes 523.0, while exactly 1500 is left unchanged.
                        if (adc > 1500) {
                            adc = adc / 10;
                        }
                        if (_weightData != null) {
                            stopDelayCall();
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.bfa_type = self.userInfo.bfaType;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            // Stopping the timer and setting _isCall here means the weight is
                            // posted as final only once, together with the body data from
                            // ICAlgorithmManager.calc.
                            _isCall = true;
                            _weightData.imp = adc;
                            ICAlgorithmManager.calc(self.userInfo, _weightData);
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (type.intValue() == 166) {
                    if (_isCall) {
                        return;
                    }

                    Integer unit = (Integer) info.get("unit");
                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }

                    double imp = (double) info.get("adc");
                    Integer bfa_type = (Integer) info.get("bfaType");
                    Integer hr = (Integer) info.get("hr");
                    ICBFAType bfaType = self.userInfo.bfaType;
                    // A bfaType of 0 in the packet keeps the user's configured type. Any other
                    // code is converted with ICCommon.getBFAType.
                    if (bfa_type.intValue() != 0) {
                        bfaType = ICCommon.getBFAType(bfa_type);
                    }
                    if (_weightData != null) {
                        stopDelayCall();

                        _weightData.imp = imp;
                        _weightData.hr = hr.intValue();
                        // Values of 1500 or more are first remapped with the current weight and
                        // imp − 1000. A result still above 1500 is then divided by ten. The two
                        // tests differ at exactly 1500: the remap runs on it, but division by ten
                        // only happens for a result above 1500.
                        if (_weightData.imp >= 1500) {
                            _weightData.imp = ICWorkerHelper.remapImpedance(_weightData.weight_kg, 10.0, -0.4, _weightData.imp - 1000.0, 0.6, 10.0);
                        }
                        if (_weightData.imp > 1500) {
                            _weightData.imp = _weightData.imp / 10;
                        }

                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;

                        _weightData.bfa_type = bfaType;
                        ICAlgorithmManager.calc(self.userInfo, _weightData);
                        {
                            _weightData.isStabilized = false;
                            _weightData.state = ICMeasureStep.ICMeasureStepAdcResult.ordinal();
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            _weightData.isStabilized = true;
                            _weightData.state = ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (type.intValue() == 175) {
                    Integer unit = (Integer) info.get("unit");
                    Double adc = (Double) info.get("adc");
                    Integer hr = (Integer) info.get("hr");

                    ICConstant.ICWeightUnit icUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                    checkWeight(icUnit);
                    if (_bSupportUnitChange == false && icUnit != self.userInfo.weightUnit) {
                        self.userInfo.weightUnit = icUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                    }
                    if (_weightData != null && !_isCall) {
                        self.userInfo.sex.ordinal();
                        int height = self.userInfo.height;
                        int age = self.userInfo.age;

                        float bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

                        _weightData.hr = hr.intValue();
                        _weightData.bmi = bmi;
                        _weightData.isStabilized = true;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _isCall = true;

                        _weightData.bfa_type = self.userInfo.bfaType;
                        // The Double adc is unboxed for the test. Example: 2000 becomes 200.0.
                        if (adc > 1500) {
                            adc = adc / 10;
                        }
                        _weightData.imp = adc;
                        // With zero or negative impedance the weight and BMI are still posted as
                        // final. calc is skipped, and the pending timer is stopped in both
                        // branches; _isCall also makes delayCall and stopDelayAndCall return
                        // early.
                        if (_weightData.imp > 0) {
                            stopDelayCall();
                            ICAlgorithmManager.calc(self.userInfo, _weightData);
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        } else {
                            stopDelayCall();
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());

                            _weightData = null;
                            _weightCenterData = new ICWeightCenterData();
                        }
                    }
                } else if (type.intValue() == 160) {
                    if (_weightDataCopy != null && !_isCall) {
                        if (_bStabilized) {
                            stopDelayAndCall();
                        }
                    }
                    if (_weightCenterData != null) {
                        if (_weightDataCopy != null) {
                            double weight_kg_l = (double) info.get("weight_kg_l");
                            double weight_lb_l = (double) info.get("weight_lb_l");
                            Integer weight_st_l = (Integer) info.get("weight_st_l");
                            double weight_st_lb_l = (double) info.get("weight_st_lb_l");

                            double weight_kg_r = (double) info.get("weight_kg_r");
                            double weight_lb_r = (double) info.get("weight_lb_r");
                            Integer weight_st_r = (Integer) info.get("weight_st_r");
                            double weight_st_lb_r = (double) info.get("weight_st_lb_r");
                            Integer precision = (Integer) info.get("precision");

                            double weight_percent_l = (double) info.get("weight_percent_l");
                            double weight_percent_r = (double) info.get("weight_percent_r");

                            Integer weight_g_l = (Integer) info.get("weight_g_l");
                            Integer weight_g_r = (Integer) info.get("weight_g_r");

                            Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                            Integer lb_scale_division = (Integer) info.get("lb_scale_division");

                            // Repeated advertisements with the same left weight are skipped.
                            // Example: a stored left value of 32.500 and a new one of 32.5004
                            // differ by 4e-4, below 1e-3, so nothing is posted.
                            if (Math.abs(weight_kg_l - _weightCenterData.left_weight_kg) < 1e-3) {
                                return;
                            }

                            // The right side is the stable total minus the left side. Example: a
                            // total of 70.0 kg with 32.5 kg on the left gives 37.5 kg on the
                            // right.
                            double weight_kg_sub_l = _weightDataCopy.weight_kg - weight_kg_l;
                            _weightCenterData.isStabilized = false;
                            _weightCenterData.left_weight_g = weight_g_l;
                            _weightCenterData.right_weight_g = weight_g_r;
                            _weightCenterData.kg_scale_division = kg_scale_division;
                            _weightCenterData.lb_scale_division = lb_scale_division;
                            _weightCenterData.time = System.currentTimeMillis() / 1000;
                            _weightCenterData.leftPercent = weight_percent_l;
                            _weightCenterData.rightPercent = weight_percent_r;
                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = weight_kg_sub_l;

                            // The left pounds are converted from the left kilograms at the
                            // packet's precision, and the right pounds are the total pounds minus
                            // that value. l1_l holds the right side's stone split and l1_r the
                            // left side's.
                            weight_lb_l = ICCommon.kg2lb(weight_kg_l, precision);
                            double weight_lb_r_s = _weightDataCopy.weight_lb - weight_lb_l;
                            List l1_l = toStLb(weight_lb_r_s);
                            double weight_st_lb_r_s = (double) l1_l.get(1);
                            int weight_st_r_s = (int) l1_l.get(0);
                            List l1_r = toStLb(weight_lb_l);
                            double weight_st_lb_l_s = (double) l1_r.get(1);
                            int weight_st_l_s = (int) l1_r.get(0);
                            _weightCenterData.left_weight_lb = weight_lb_l;
                            _weightCenterData.right_weight_lb = weight_lb_r_s;
                            _weightCenterData.left_weight_st = weight_st_l_s;
                            _weightCenterData.right_weight_st = weight_st_r_s;
                            _weightCenterData.left_weight_st_lb = weight_st_lb_l_s;
                            _weightCenterData.right_weight_st_lb = weight_st_lb_r_s;
                            _weightCenterData.precision_kg = precision.intValue();
                            _weightCenterData.precision_lb = precision.intValue();
                            _weightCenterData.precision_st_lb = precision.intValue();
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                        }
                    }
                } else if (type.intValue() == 164) {
                    if (_weightDataCopy != null && !_isCall) {
                        if (_bStabilized) {
                            stopDelayAndCall();
                        }
                    }
                    if (_weightCenterData != null) {
                        if (_weightDataCopy != null) {
                            double weight_kg_l = (double) info.get("weight_kg_l");
                            double weight_lb_l = (double) info.get("weight_lb_l");
                            Integer weight_st_l = (Integer) info.get("weight_st_l");
                            double weight_st_lb_l = (double) info.get("weight_st_lb_l");

                            double weight_kg_r = (double) info.get("weight_kg_r");
                            double weight_lb_r = (double) info.get("weight_lb_r");
                            Integer weight_st_r = (Integer) info.get("weight_st_r");
                            double weight_st_lb_r = (double) info.get("weight_st_lb_r");
                            Integer precision = (Integer) info.get("precision");

                            double weight_percent_l = (double) info.get("weight_percent_l");
                            double weight_percent_r = (double) info.get("weight_percent_r");

                            Integer weight_g_l = (Integer) info.get("weight_g_l");
                            Integer weight_g_r = (Integer) info.get("weight_g_r");

                            Integer kg_scale_division = (Integer) info.get("kg_scale_division");
                            Integer lb_scale_division = (Integer) info.get("lb_scale_division");

                            double weight_kg_sub_l = _weightDataCopy.weight_kg - weight_kg_l;
                            _weightCenterData.isStabilized = true;
                            _weightCenterData.left_weight_g = weight_g_l;
                            _weightCenterData.right_weight_g = weight_g_r;
                            _weightCenterData.kg_scale_division = kg_scale_division;
                            _weightCenterData.lb_scale_division = lb_scale_division;
                            _weightCenterData.time = System.currentTimeMillis() / 1000;
                            _weightCenterData.leftPercent = weight_percent_l;
                            _weightCenterData.rightPercent = weight_percent_r;
                            _weightCenterData.left_weight_kg = weight_kg_l;
                            _weightCenterData.right_weight_kg = weight_kg_sub_l;

                            weight_lb_l = ICCommon.kg2lb(weight_kg_l, precision);
                            double weight_lb_r_s = _weightDataCopy.weight_lb - weight_lb_l;
                            List l1_l = toStLb(weight_lb_r_s);
                            double weight_st_lb_r_s = (double) l1_l.get(1);
                            int weight_st_r_s = (int) l1_l.get(0);
                            List l1_r = toStLb(weight_lb_l);
                            double weight_st_lb_l_s = (double) l1_r.get(1);
                            int weight_st_l_s = (int) l1_r.get(0);
                            _weightCenterData.left_weight_lb = weight_lb_l;
                            _weightCenterData.right_weight_lb = weight_lb_r_s;
                            _weightCenterData.left_weight_st = weight_st_l_s;
                            _weightCenterData.right_weight_st = weight_st_r_s;
                            _weightCenterData.left_weight_st_lb = weight_st_lb_l_s;
                            _weightCenterData.right_weight_st_lb = weight_st_lb_r_s;
                            _weightCenterData.precision_kg = precision.intValue();
                            _weightCenterData.precision_lb = precision.intValue();
                            _weightCenterData.precision_st_lb = precision.intValue();
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightCenterData.clone());
                            _weightCenterData = null;
                        }
                    }
                }
            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
            }
        } else if (status == PacketStatus.ICBlePacketStatusImperfect) {

        } else if (status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");

        }
    }

    /**
     * Splits pounds into whole stones at index 0 as an Integer and the remaining pounds at index 1
     * as a Double, which the callers cast to. Example: 150 lb gives st 10 (150/14 = 10.71
     * truncated) and 150 − 140 = 10.0 lb. A negative input truncates toward zero: −20 gives −1 and
     * −6.0.
     */
    private List toStLb(double lb) {
        int st = (int) (lb / 14);
        List ret = new ArrayList();
        ret.add(st);
        ret.add(lb - st * 14);
        return ret;
    }

    /**
     * Cancels both timers before the base cleanup, so neither callback runs after this point.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        stopDelayDisconnected();
        super.dealloc();
    }

    /**
     * Resets every measurement flag and builds the packet parser before scanning starts. From then
     * on, all data arrives through onScanDevice.
     */
    @Override
    public void initWorker() {
        _strDecryptKey = "";
        _isCall = false;
        _bStabilized = false;

        _bSupportUnitChange = false;
        _bStartChange = false;
        _temperature = 0;
        _nLastChangeUnitTime = 0;
        _protocolHandler = ICBleProtocol.create(3);
        _isFirstConnected = false;
        // Sub-type 2 is the only case that enables pushing units to the scale and builds the
        // encoder used by updateUnit.
        if (self.scanInfo.deviceSubType == 2) {
            {
                _bSupportUnitChange = true;
                _protocolHandlerApp = ICBleProtocol.create(23);
            }
        }

        startScan();
    }

    /**
     * Any change of Bluetooth state ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * Each advertisement restarts the disconnect timer, so the disconnected event fires 10 seconds
     * after the last one. Advertisements without manufacturer data only keep that timer alive.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        if (!_isFirstConnected) {
            _isFirstConnected = true;
            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }

        {
            startDelayDisconnected();
        }

        if (model.manfactureData != null) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("key", _strDecryptKey);

            PacketResult result = _protocolHandler.parsePacket(model.manfactureData, param);
            handlePacketData(result, "A");
        }
    }

    /**
     * The set-unit command is handled only with unit-change support. Without it, the command falls
     * through to the final branch and is answered as not supported. Setting the unit that is
     * already active reports success without pushing anything.
     */
    @Override
    public void onSettingCmdEvent(Integer workid, ICSettingPublishEvent.ICSettingPublishCode code, Object object) {
        if (_bSupportUnitChange && code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {// 设置单位
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) object;
            if (self.userInfo.weightUnit == unit) {
                postFeedBackSettingEvent(workid, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            } else {
                self.userInfo.weightUnit = unit;
                updateUnit(unit);
                postFeedBackSettingEvent(workid, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleKey) {// 设置秤KEY
            String key = (String) object;
            if (key == null) {
                _strDecryptKey = "";

            } else {
                _strDecryptKey = key;
            }
            postFeedBackSettingEvent(workid, ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            self.postFeedBackSettingEvent(workid, ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * The base class handles the update first. A changed unit is then pushed, and updateUnit does
     * nothing without unit-change support.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo newInfo, ICUserInfo oldInfo) {
        super.onUpdateUserInfo(newInfo, oldInfo);
        if (newInfo.weightUnit != oldInfo.weightUnit) {
            updateUnit(newInfo.weightUnit);
        }
    }

    /**
     * Returns false once the final result is posted. Otherwise it replaces any pending timer and
     * snapshots the current record with stable flag, temperature, BMI and time. When the timer
     * fires, that snapshot is posted as final. The callback sets _isCall and enables balance data,
     * but leaves _weightData in place.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        stopDelayCall();
        ICWeightData cpy = _weightData.clone();
        cpy.isStabilized = true;
        cpy.temperature = _temperature;
        int height = self.userInfo.height;
        cpy.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

        cpy.time = System.currentTimeMillis() / 1000;

        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                cpy.state = ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, cpy);
                {

                    _weightCenterData = new ICWeightCenterData();
                }
            }
        });
        _delayTimer.start();

        return true;
    }

    /**
     * Marks the worker stopped, stops scanning and reports the worker as over. The timers are not
     * touched here.
     */
    @Override
    public void stop() {
        bStop = true;

        stopScan();
        postWorkerOver();
    }

    /**
     * Immediate form of delayCall: it builds the same stable snapshot and posts it as final right
     * away. Unlike the timer path, it also sets _weightData to null. It does nothing once _isCall
     * is set.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }

        stopDelayCall();
        ICWeightData cpy = _weightData.clone();
        cpy.isStabilized = true;
        cpy.temperature = _temperature;
        int height = self.userInfo.height;
        cpy.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);

        cpy.time = System.currentTimeMillis() / 1000;
        {
            {
                cpy.state = ICMeasureStep.ICMeasureStepMeasureOver.ordinal();
                _isCall = true;
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, cpy);
            }

            _weightCenterData = new ICWeightCenterData();
            _weightData = null;
        }
    }

    /**
     * Safe to call when no timer is pending. Afterwards the reference is null, so a later
     * delayCall starts from a clean state.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

    /**
     * Replaces any running disconnect timer. On expiry it posts the disconnected event and then
     * stops the worker.
     */
    public void startDelayDisconnected() {
        stopDelayDisconnected();
        _delayTimerDisconnected = ICTimer.create(10000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                stopDelayDisconnected();
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
                stop();
            }
        });
        _delayTimerDisconnected.start();
    }

    /**
     * Does nothing when no disconnect timer is running.
     */
    public void stopDelayDisconnected() {
        if (_delayTimerDisconnected != null) {
            _delayTimerDisconnected.stop();
            _delayTimerDisconnected = null;
        }
    }

    /**
     * Does nothing without unit-change support. Otherwise it records the push time for
     * checkWeight's window and encodes the MAC address with its colons removed (for example
     * "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"), type 1 and the unit value. The first element of
     * the encoded list is advertised as a byte array.
     */
    private void updateUnit(ICConstant.ICWeightUnit unit) {
        if (_bSupportUnitChange) {
            _nLastChangeUnitTime = (int)(System.currentTimeMillis() / 1000);
            HashMap<String, Object> param = new HashMap<String, Object>();
            ICLoggerHandler.logInfo(device.getMacAddr(), "update weight unit:%s", unit);

            param.put("mac", scanInfo.macAddr.replace(":", ""));
            param.put("type", 1);
            param.put("unit", unit.getValue());

            List obj = _protocolHandlerApp.encodeData(param, 1);
            ICLoggerHandler.logInfo(self.device.macAddr, "update weight unit:" + unit);
            postAdv((byte[]) obj.get(0));
        }
    }
}
