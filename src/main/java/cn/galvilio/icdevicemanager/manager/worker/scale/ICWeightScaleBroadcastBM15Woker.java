/*
 * Turns a broadcasting scale's scan advertisements into weight upload events without any
 * connection step: initWorker creates the protocol handler and starts scanning, onScanDevice
 * passes each scan's manufacturer data through parsePacket into handlePacketData, and that decodes
 * the first record and branches on its state. A real-time reading posts an unstabilized snapshot
 * only when the kilogram weight moves; a locked reading posts once and arms a 5-second timer whose
 * callback posts a stabilized copy with BMI; an impedance reading cancels that timer and posts a
 * body-composition result instead. _isCall, _bStabilized and _weightData are shared by these paths
 * and the timer callback, and track how far the current measurement has got.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.List;
import java.util.Map;

public class ICWeightScaleBroadcastBM15Woker extends ICBaseWorker {
    /**
     * True once the stabilized result of the current measurement has been posted, whether by the
     * timer, by an impedance reading or by stopDelayAndCall; a later real-time packet clears it.
     */
    private boolean _isCall;
    private ICTimer _delayTimer; //定时器
    private ICBleProtocol _protocolHandler; //协议处理类
    private double _temperature;
    private ICWeightData _weightData;
    /**
     * Set when a locked reading, or a state 2 packet without impedance, has been accepted; cleared
     * by the next real-time packet, which starts a new measurement.
     */
    private boolean _bStabilized;

    private void handlePacketData(PacketResult result, String tag) {
       PacketStatus status = result.status;
        if (status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (status == PacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded record is used; an empty result is logged with the raw bytes
            // in hex and the packet is dropped.
            List<Map<String, Object>> array = _protocolHandler.decodeData(result.data, 0);
            if (array.size() <= 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
            } else {
                Map<String, Object> dict = array.get(0);
                Integer type = (Integer) dict.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(array));
                Integer state = (Integer) dict.get("state");
                double weight_kg = (Double) dict.get("weight_kg");
                double weight_lb = (Double) dict.get("weight_lb");
                Integer weightSt = (Integer) dict.get("weight_st");
                double weightStLb = (Double) dict.get("weight_st_lb");
                // The temperature arrives as an Integer and is widened to double; it is kept in a
                // field so that delayCall and stopDelayAndCall can stamp it on their copies.
                _temperature = (Integer) dict.get("temp");
                double adc = (Double) dict.get("adc");
                Integer precision = (Integer) dict.get("precision");
                Integer weight_g = (Integer) dict.get("weight_g");
                Integer kg_scale_division = (Integer) dict.get("kg_scale_division");
                Integer lb_scale_division = (Integer) dict.get("lb_scale_division");
                if ((type == 1) && (state == 0)) {
                    // 实时体重
                    if (_bStabilized) {
                        // A real-time packet after a locked one means the measurement ended
                        // without impedance, so the pending timer is cancelled and the held record
                        // is posted as stabilized at once, unless the final result already went
                        // out.
                        stopDelayCall();
                        if (! _isCall) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    _isCall = false;
                    _bStabilized = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    // Repeated broadcasts of the same weight are not posted again: for example
                    // 60.00 kg then 60.05 kg differ by 0.05, above the 0.0001 threshold, so an
                    // update is sent, while a second 60.05 kg is skipped.
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weightSt;
                        _weightData.weight_st_lb = weightStLb;
                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if ((type == 1) && (state == 1)) {
                    // 锁定体重
                    if (_bStabilized) {
                        // While the lock repeats, each packet restarts the 5-second timer, so the
                        // final post waits until the lock broadcasts stop; delayCall does nothing
                        // once _isCall is set.
                        delayCall();
                        return;
                    }
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    // The branch above returns whenever _bStabilized was set, so on reaching here
                    // isDataChange is true and the locked weight is posted once.
                    boolean isDataChange = !_bStabilized;
                    _bStabilized = true;
                    isDataChange = isDataChange || (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f);
                    if (isDataChange) {
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_st = weightSt;
                        _weightData.weight_st_lb = weightStLb;
                        // Temperature and time are not set on the record here; delayCall stamps
                        // them on its own copy when it arms the timer.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        delayCall();
                    }
                } else if ((type == 1) && (state == 2)) {
                    // 电阻抗数据
                    if (adc > 0.) {
                        if (_weightData != null) {
                            // Impedance supersedes the timed weight-only result, so the timer is
                            // cancelled before the algorithm fills in the body-composition fields.
                            stopDelayCall();
                            int sex = 1;
                            switch (userInfo.sex) {
                                case ICSexTypeMale:
                                    sex = 1;
                                    break;
                                case ICSexTypeFemal:
                                    sex = 0;
                                    break;
                            }
                            int height = userInfo.height;
                            int age = userInfo.age;

                            double weight = _weightData.weight_kg;
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            // Setting _isCall stops delayCall and stopDelayAndCall from posting a
                            // second final result for this measurement.
                            _isCall = true;
                            _weightData.imp = adc;
                            ICAlgorithmManager.calc(userInfo,_weightData);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            // Clearing the record makes the next measurement start from a new
                            // ICWeightData; further impedance packets then only reach the log line
                            // below.
                            _weightData = null;
                        } else {
                            ICLoggerHandler.logInfo(device.getMacAddr(), "imp...");
                        }
                    } else {
                        // A state 2 packet without impedance is handled like a first locked
                        // reading: it is posted once and the timer is armed, and later ones are
                        // ignored while _bStabilized stays set.
                        if (! _bStabilized) {
                            if (_weightData == null) {
                                _weightData = new ICWeightData();
                                _weightData.bfa_type = userInfo.bfaType;
                            }
                            _bStabilized = true;
                            _weightData.kg_scale_division = kg_scale_division;
                            _weightData.lb_scale_division = lb_scale_division;
                            _weightData.weight_g = weight_g;
                            _weightData.weight_kg = weight_kg;
                            _weightData.weight_lb = weight_lb;
                            _weightData.precision_kg = precision;
                            _weightData.precision_st_lb = precision;
                            _weightData.precision_lb = precision;
                            _weightData.weight_st = weightSt;
                            _weightData.weight_st_lb = weightStLb;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            delayCall();
                        }
                    }
                }
            }
        } else if (status == PacketStatus.ICBlePacketStatusImperfect) {
        } else if (status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    @Override
    public void dealloc() {
        // The timer is stopped before the superclass teardown so its callback cannot post after
        // the worker is released.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Snapshots the current record now, marked stabilized with temperature, time and BMI from
     * weight_kg and the user's height, and posts that copy 5000 ms later. It returns false without
     * scheduling when the final result was already posted, and it needs _weightData to be non-null
     * because it clones it.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        stopDelayCall();
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        int height = userInfo.height;

        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;
        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // The callback marks the result as posted so later packets of the same measurement
                // do not post it again.
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
            }
        });
        _delayTimer.start();
        return true;
    }

    @Override
    public void initWorker() {
        _isCall = false;
        _bStabilized = false;
        _temperature = 0;
        // The scan handler is created here, so onScanDevice must not run before initWorker.
        _protocolHandler = ICBleProtocol.create(4);
        // The connected event is posted right away because data arrives only through scanning.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel deviceInfo) {
        byte[] data = deviceInfo.manfactureData;
        // Scan results without manufacturer data carry no packet and are ignored.
        if (data != null) {
            PacketResult packetResult = _protocolHandler.parsePacket(data);
            handlePacketData(packetResult, "A");
        }
    }

    @Override
    public void stop() {
        // The flag is set before scanning stops and the worker finishes.
        bStop = true;
        stopScan();
        postWorkerOver();
    }

    /**
     * Same snapshot as delayCall, but it is posted immediately instead of after the timer, and the
     * record is dropped afterwards; _weightData must be non-null unless _isCall is already set.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }
        stopDelayCall();
        ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        int height = userInfo.height;

        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;
        _isCall = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightData = null;
    }

    /**
     * Cancels any pending timed post and does nothing when none is pending, which lets every path
     * call it before rescheduling or posting.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }

}
