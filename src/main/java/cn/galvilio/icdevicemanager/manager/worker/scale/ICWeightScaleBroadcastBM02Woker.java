/*
 * Turns broadcast advertisements from a BM02 scale into weight, body-composition and left/right
 * balance results without a connection. Each scan result's manufacturer data yields an 8-byte
 * packet, which _protocolHandler parses and decodes into maps keyed by "package_type".
 * handlePacketData drives a per-measurement state machine over shared fields. Unstable weight
 * packets post live readings. A stable weight packet arms a delayed final post through delayCall.
 * Impedance packets, calculation packets or center packets instead post the final result at once.
 * _isCall records that the final result has gone out, and an unstable weight packet following a
 * stable one resets the state for the next measurement.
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
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * initWorker resets the flags and starts scanning, and onScanDevice feeds each advertisement to
 * handlePacketData. stop, onBleStateChange and dealloc end the session. Every result leaves
 * through postWorkerEvent as a clone or a snapshot, so later edits to the working objects never
 * reach a posted result.
 */
public class ICWeightScaleBroadcastBM02Woker extends ICBaseWorker  {

    //service UUID
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    //write characteristics UUID
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    //read characteristics UUID
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    //read2 characteristics UUID
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";


    /**
     * Timer armed by delayCall. It is non-null only while a delayed final post is waiting, and is
     * cleared by stopDelayCall, by its own callback and by dealloc.
     */
    private ICTimer _delayTimer;
    /**
     * True once the final stable result of the current measurement has been posted. It stops
     * delayCall, stopDelayAndCall, packet 169 and the calculation packets from posting again. Only
     * initWorker and the next unstable weight packet (206/174) clear it.
     */
    private boolean _isCall;
    private boolean _bWriteWithResp;
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _bWriteUser;
    /**
     * Set by the first stable weight packet (202/170). A later stable packet then only restarts
     * the delay timer. The next unstable packet uses this flag to decide whether the measurement
     * must be flushed and reset.
     */
    private boolean _bStabilized;

    private int _point_st;
    private int _point_lb;
    private int _point_kg;
    private int _point_src;

    private Map<String, Object> _points;
    private boolean _is_get_point;
    /**
     * Latest temperature taken from a weight packet. It is copied into every final result, because
     * _weightData may have been replaced since the temperature arrived.
     */
    private double _temperature;
    /**
     * When true, BMI and, from impedance, body values are computed through ICAlgorithmManager.
     * When false, only the scale's own calculated values (sub-types 254 and 251) finish the
     * measurement. initWorker and package type 16 set it to true.
     */
    private boolean _is_app_calc;

    /**
     * Working weight object of the current measurement, updated in place by weight packets. It is
     * set to null after a final post, so the next weight packet starts a fresh one.
     */
    private ICWeightData _weightData;
    /**
     * Holds the same object as _weightData, assigned by the first stable packet; it is a
     * reference, not a copy. It survives the nulling of _weightData, so balance packets can still
     * read the total kg and lb to derive the right side.
     */
    private ICWeightData _weightDataCopy;
    /**
     * Balance result of the current measurement. It is created only when a final weight result is
     * posted, and set to null after a stable center packet or a new measurement. Center packets do
     * nothing while it is null.
     */
    private ICWeightCenterData _weightCenterData;
    /**
     * Parser for the 8-byte broadcast packets. initWorker must create it before any scan result
     * reaches onScanDevice.
     */
    private ICBleProtocol _protocolHandler;

    /**
     * Maps scan type and communication type to a code. Fat scale and balance give 2 when connected
     * and 0 otherwise. Fat scale with temperature gives 3 when connected and 1 otherwise. Any
     * other type keeps 0, so a broadcast fat scale with temperature yields 1.
     */
    private Integer getDeviceType() {

        Integer weightType = 0;
        switch (scanInfo.type) {
            case ICDeviceTypeFatScale:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
                    weightType = 2;
                else
                    weightType = 0;
                break;
            case ICDeviceTypeFatScaleWithTemperature:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
                    weightType = 3;
                else
                    weightType = 1;
                break;
            case ICDeviceTypeBalance:
                if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect)
                    weightType = 2;
                else
                    weightType = 0;
                break;
        }
        return weightType;
    }


    /**
     * Only a Perfect packet is decoded; Error and VerifyError are logged, and any other status
     * does nothing. One packet may decode into several maps, which are handled in order. Several
     * branches use return instead of break: a repeated stable packet, 169 after the final post,
     * and an unchanged left weight in 160. Those branches end the whole loop, so later maps from
     * the same packet and the empty-list warning are skipped.
     */
    private void handlePacketData(PacketResult result, String sign) {
        PacketStatus status = result.status;
        List list;
        if (status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        }
        else if (status == PacketStatus.ICBlePacketStatusPerfect) {
            list = _protocolHandler.decodeData(result.data, 0);
            for (Iterator it = list.iterator(); it.hasNext();) {
                Map map = (Map) it.next();
                Integer type = (Integer) map.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", ICCommon.convertArrayToString(list));
                switch (type) {
                    // Stable weight packet; 202 may also carry a temperature.
                    case 202:
                    case 170: {
                        // A repeated stable packet only pushes the delayed post back with a fresh
                        // snapshot of _weightData. The weight it carries is not copied in, and
                        // return skips the rest of the decoded list.
                        if (_bStabilized) {
                            delayCall();
                            return;
                        }
                        // Created here in case no unstable packet came first; bfa_type comes from
                        // the user info.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;

                        }
                        double weight_kg = (double) map.get("weight_kg");//公斤
                        double weight_lb = (double) map.get("weight_lb");//英镑
                        Integer weight_st = (Integer) map.get("weight_st");//石
                        double weight_st_lb = (double) map.get("weight_st_lb");//石英镑
                        Integer weight_g = (Integer) map.get("weight_g");//克数
                        Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                        Integer precision = (Integer) map.get("precision");
                        Integer hasTemperature = (Integer) map.get("has_temperature");
                        // Because a set _bStabilized already returned above, bChanged always
                        // starts true here. The first stable packet therefore always copies its
                        // fields and posts, whatever the 0.0001 kg check below finds.
                        boolean bChanged = (!_bStabilized);
                        _bStabilized = true;
                        if (type == 202) {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                bChanged = true;
                            }
                            // When has_temperature is 1 the map carries "temperature". It is kept
                            // in _temperature for the final result and in _weightData for the live
                            // post.
                            if (hasTemperature == 1) {
                                double temp = (double) map.get("temperature");
                                if (Math.abs(temp - _weightData.temperature) > 0.001f) {
                                    _temperature = temp;
                                    _weightData.temperature = temp;
                                    bChanged = true;
                                }
                            }
                        } else {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                bChanged = true;
                            }
                        }
                        if (bChanged) {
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
                            // Alias kept so balance packets can still read the total weight after
                            // a final post sets _weightData to null.
                            _weightDataCopy = _weightData;
                            // Posts a clone as the current reading; isStabilized is not set on it
                            // here. The stabilized version with BMI comes from delayCall's
                            // snapshot.
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            // Unless a calculation or center packet finishes the measurement
                            // first, the timer posts the stable weight with BMI after the 5000
                            // interval.
                            delayCall();
                        }
                    } break;
                    // Unstable weight packet; 206 may also carry a temperature. After a stable
                    // reading it also starts a new measurement.
                    case 206:
                    case 174: {
                        // Flushes the previous measurement. It cancels the timer and, if no final
                        // result went out yet, posts _weightData as stable with the stored
                        // temperature and the current time in seconds, then drops it.
                        if (_bStabilized) {
                            stopDelayCall();
                            if (!_isCall) {
                                if (_weightData != null) {
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    _weightData.time = System.currentTimeMillis()/1000L;
                                    postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,_weightData.clone());
                                }
                            }
                            _weightData = null;
                        }
                        // Clears the per-measurement state, so the next stable packet, calculation
                        // packets and center packets all start over.
                        _isCall = false;
                        _bStabilized = false;
                        _weightCenterData = null;
                        _weightDataCopy = null;
                        // _weightData is null here after a flush or after a final post. Otherwise
                        // one object keeps collecting unstable readings.
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        double weight_kg = (double) map.get("weight_kg");//公斤
                        double weight_lb = (double) map.get("weight_lb");//英镑
                        Integer weight_st = (Integer) map.get("weight_st");//石
                        double weight_st_lb = (double) map.get("weight_st_lb");//石英镑
                        Integer precision = (Integer) map.get("precision");
                        Integer weight_g = (Integer) map.get("weight_g");//克数
                        Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                        Integer hasTemperature = (Integer) map.get("has_temperature");
                        // Unlike the stable case, this branch posts only when the weight moves by
                        // more than 0.0001 kg, or, for 206, the temperature by more than 0.001.
                        // For example, 70.00 kg arriving twice in a row posts once.
                        boolean bChanged = false;
                        if (type == 206) {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                bChanged = true;
                            }
                            if (hasTemperature == 1) {
                                double temp = (double) map.get("temperature");
                                if (Math.abs(temp - _weightData.temperature) > 0.001f) {
                                    _temperature = temp;
                                    _weightData.temperature = temp;
                                    bChanged = true;
                                }
                            }
                        } else {
                            if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                                bChanged = true;
                            }
                        }
                        if (bChanged) {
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
                            // Time is in whole seconds. The reading is marked unstable.
                            _weightData.time = System.currentTimeMillis()/1000L;
                            _weightData.isStabilized = false;
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } break;
                    // Weight plus temperature, posted as unstable. _weightData is created here when
                    // no earlier weight packet has created it.
                    case 169: { // weight with temperature
                        // Once the final result is out, these packets are dropped until a 206/174
                        // packet clears _isCall. return also ends processing of the rest of the
                        // packet.
                        if (_isCall) {
                            return;
                        }
                        double temp = (double) map.get("temperature");
                        double weight_kg = (double) map.get("weight_kg");//公斤
                        double weight_lb = (double) map.get("weight_lb");//英镑
                        Integer weight_st = (Integer) map.get("weight_st");//石
                        double weight_st_lb = (double) map.get("weight_st_lb");//石英镑
                        Integer weight_g = (Integer) map.get("weight_g");//克数
                        Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                        Integer precision = (Integer) map.get("precision");
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        // The temperature is stored on every packet. A post happens only when the
                        // weight changes by more than 0.0001 kg; a temperature change alone posts
                        // nothing.
                        _temperature = temp;
                        _weightData.temperature = temp;
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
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
                            _weightData.time = System.currentTimeMillis()/1000L;
                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    } break;
                    // Calculation packets carry a sub-type in "type" and its values in the "data"
                    // map. All of them are ignored once the final result is posted.
                    case 203:
                    case 171: {
                        if (_isCall) {
                            break;
                        }
                        Integer calcType = (Integer) map.get("type");
                        Map data = (Map) map.get("data");
                        switch (calcType) {
                            // State 1 carries an "adc" value, used as impedance. State 2 finishes
                            // the measurement without one.
                            case 253:
                            case 40961: {
                                // Without a weight there is nothing to compute with, so the packet
                                // is dropped.
                                if (_weightData == null) {
                                    break;
                                }
                                double imp0;
                                Integer preState = (Integer) data.get("state");
                                if (preState == 1) {
                                    //预计算
                                     imp0 = (double) data.get("adc");
                                     userInfo.sex.ordinal();
                                     int height = userInfo.height;
                                     int age = userInfo.age;
                                     float weight = (float) _weightData.weight_kg;
                                    // With app calculation, BMI is set first. A positive adc then
                                    // finishes the measurement: the timer is cancelled, imp is
                                    // stored, and ICAlgorithmManager.calc fills the body values
                                    // from userInfo and the weight before the single post. An adc
                                    // of 0 or less only logs, and the delay timer keeps running.
                                    if (_is_app_calc) {
                                        _weightData.bmi = (double) ICAlgorithmManager.getBMI(weight, height);
                                        if (imp0 > 0) {
                                            stopDelayCall();
                                            _weightData.isStabilized = true;
                                            _weightData.temperature = _temperature;
                                            _weightData.time = System.currentTimeMillis()/1000L;
                                            _weightData.imp = imp0;
                                            ICAlgorithmManager.calc(userInfo, _weightData);

                                            _isCall = true;
                                            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                            _weightData = null;
                                            _weightCenterData = new ICWeightCenterData();
                                        } else {
                                            ICLoggerHandler.logInfo(device.getMacAddr(),"imp...");
                                        }
                                    } else {
                                        // Without app calculation the impedance is only stored,
                                        // and the scale's 254 or 251 packets finish the
                                        // measurement.
                                        _weightData.imp = imp0;
                                    }
                                } else if (preState == 2 && !_isCall) {
                                    stopDelayCall();
                                    int height = self.userInfo.height;
                                    float weight = (float)_weightData.weight_kg;
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    _weightData.time = System.currentTimeMillis()/1000L;
                                    _weightData.bmi = (double)ICAlgorithmManager.getBMI(weight, height);
                                    postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    _isCall = true;
                                    _weightData = null;
                                    _weightCenterData = new ICWeightCenterData();
                                }
                            } break;
                            case 254: { // body values calculated by the scale, one item per packet
                                // Each packet sets one body value, chosen by item type 1 to 10;
                                // other item types only mark the data stable. State 1 marks the
                                // last item and posts everything collected. For example, item 1
                                // followed by item 2 with state 1 posts one result carrying both
                                // bmi and bodyFatPercent.
                                if ((!_is_app_calc) && (_weightData != null)) {
                                    Integer itemType = (Integer) data.get("type");
                                    Integer state = (Integer) data.get("state");
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    switch (itemType) {
                                        case 1:
                                            _weightData.bmi = (double) data.get("bmi");
                                            break;
                                        case 2:
                                            _weightData.bodyFatPercent = (double) data.get("fatRate");
                                            break;
                                        case 3:
                                            _weightData.subcutaneousFatPercent = (double) data.get("subcutaneousFat");
                                            break;
                                        case 4:
                                            _weightData.visceralFat = (int) data.get("visceralFat");
                                            break;
                                        case 5:
                                            _weightData.musclePercent = (double) data.get("muscle");
                                            break;
                                        case 6:
                                            _weightData.bmr = (Integer) data.get("bmr");
                                            break;
                                        case 7:
                                            _weightData.boneMass = (double) data.get("boneMass");
                                            break;
                                        case 8:
                                            _weightData.moisturePercent = (double) data.get("moisture");
                                            break;
                                        case 9:
                                            _weightData.physicalAge = (int) data.get("physicalAge");
                                            break;
                                        case 10:
                                            _weightData.proteinPercent = (double) data.get("proteinRate");
                                            break;
                                    }
                                    // Last item: cancel the timer and post once, then prepare for
                                    // balance packets.
                                    if (state == 1) {
                                        stopDelayCall();
                                        _isCall = true;
                                        _weightData.time = System.currentTimeMillis()/1000L;
                                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                        _weightData = null;
                                        _weightCenterData = new ICWeightCenterData();
                                    }
                                }
                            } break;
                            // Scale-side finish without per-item values. The stable weight is
                            // posted as it stands, and no BMI is computed here.
                            case 251: {
                                if ((!_isCall) && (!_is_app_calc) && (_weightData != null)) {
                                    stopDelayCall();
                                    int height = self.userInfo.height;
                                    _weightData.isStabilized = true;
                                    _weightData.temperature = _temperature;
                                    _weightData.time = System.currentTimeMillis()/1000L;
                                    postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                                    _isCall = true;
                                    _weightData = null;
                                    _weightCenterData = new ICWeightCenterData();
                                }
                            } break;
                        }
                    } break;
                    // Package type 16 turns app-side calculation on.
                    case 16: {
                        _is_app_calc = true;
                    } break;
                    // Live left/right balance packet.
                    case 160:{
                        double lbLeft;
                        int stLeft;
                        double stLeft_lb;
                        double lbRight;
                        int stRight;
                        double stRight_lb;
                        // A balance packet after a stable weight sends the pending delayed post
                        // immediately. stopDelayAndCall also creates _weightCenterData, so the
                        // code below can use it on this same packet.
                        if (_weightDataCopy != null) {
                            if (!_isCall) {
                                if (_bStabilized) {
                                    stopDelayAndCall();
                                }
                            }
                        }
                        // Needs both the balance object created by a final post and the
                        // total-weight alias.
                        if ((_weightCenterData == null) || (_weightDataCopy == null)) {
                            break;
                        }
                        double weightKgLeft = (double) map.get("weight_kg_l");
                        double weightLbLeft = (double) map.get("weight_lb_l");
                        int weightStLeft = (int) map.get("weight_st_l");
                        double weightStLbLeft = (double) map.get("weight_st_lb_l");
                        double weightKgRight = (double) map.get("weight_kg_r");
                        double weightLbRight = (double) map.get("weight_lb_r");
                        int weightStRight = (int) map.get("weight_st_r");
                        double weightStLbRight = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");
                        double lfp = (double) map.get("weight_percent_l");
                        double rfp = (double) map.get("weight_percent_r");
                        Integer lw_g = (Integer) map.get("weight_g_l");
                        Integer rw_g = (Integer) map.get("weight_g_r");
                        Integer kg_precision = (Integer) map.get("kg_scale_division");
                        Integer lb_precision = (Integer) map.get("lb_scale_division");

                        // A left weight within 0.001 kg of the last one is not reposted. Here
                        // return ends the whole packet, while case 192 uses break instead.
                        if (Math.abs(weightKgLeft- _weightCenterData.left_weight_kg) < 0.001) {
                            return;
                        }
                        // The right side is the total minus the left, not the packet's own right
                        // value, so both sides always sum to the stable total. For example, a
                        // total of 70.0 kg with 32.5 kg on the left gives 37.5 kg on the right.
                        weightKgRight = _weightDataCopy.weight_kg-weightKgLeft;
                        _weightCenterData.isStabilized = false;
                        _weightCenterData.left_weight_g = lw_g;
                        _weightCenterData.right_weight_g = rw_g;
                        _weightCenterData.kg_scale_division = kg_precision;
                        _weightCenterData.lb_scale_division = lb_precision;
                        _weightCenterData.time = System.currentTimeMillis()/1000L;
                        _weightCenterData.leftPercent = lfp;
                        _weightCenterData.rightPercent = rfp;
                        _weightCenterData.left_weight_kg = weightKgLeft;
                        _weightCenterData.right_weight_kg = weightKgRight;

                        // Pounds follow the same rule. The left side is converted from kg at the
                        // packet's precision, and the right side is the total lb minus the left
                        // lb.
                        lbLeft = ICCommon.kg2lb(weightKgLeft, precision);
                        lbRight = _weightDataCopy.weight_lb-lbLeft;

                        // toStLb splits each side into whole stones and remaining pounds; for
                        // example, 82.6 lb gives 5 st and about 12.6 lb.
                        List lstArray1 = this.toStLb(lbRight);
                        stRight_lb = (double) lstArray1.get(1);
                        stRight = (int) lstArray1.get(0);

                        List lstArray = this.toStLb(lbLeft);
                        stLeft_lb = (double) lstArray.get(1);
                        stLeft = (int) lstArray.get(0);

                        _weightCenterData.left_weight_lb = lbLeft;
                        _weightCenterData.right_weight_lb = lbRight;
                        _weightCenterData.left_weight_st = stLeft;
                        _weightCenterData.right_weight_st = stRight;
                        _weightCenterData.left_weight_st_lb = stLeft_lb;
                        _weightCenterData.right_weight_st_lb = stRight_lb;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        // Posted as a clone, so the next balance packet can update the same
                        // object.
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,_weightCenterData.clone());
                    } break;
                    // Handled like 160, except that an unchanged left weight breaks instead of
                    // returning, so later maps in the packet still run.
                    case 192:{
                        double lbLeft;
                        int stLeft;
                        double stLeft_lb;
                        double lbRight;
                        int stRight;
                        double stRight_lb;
                        if (_weightDataCopy != null) {
                            if (!_isCall) {
                                    if (_bStabilized) {
                                        stopDelayAndCall();
                                    }
                                }
                            }
                        if ((_weightCenterData == null) || (_weightDataCopy == null)) {
                            break;
                        }
                        double weightKgLeft = (double) map.get("weight_kg_l");
                        double weightLbLeft = (double) map.get("weight_lb_l");
                        int weightStLeft = (int) map.get("weight_st_l");
                        double weightStLbLeft = (double) map.get("weight_st_lb_l");
                        double weightKgRight = (double) map.get("weight_kg_r");
                        double weightLbRight = (double) map.get("weight_lb_r");
                        int weightStRight = (int) map.get("weight_st_r");
                        double weightStLbRight = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");
                        double lfp = (double) map.get("weight_percent_l");
                        double rfp = (double) map.get("weight_percent_r");
                        Integer lw_g = (Integer) map.get("weight_g_l");
                        Integer rw_g = (Integer) map.get("weight_g_r");
                        Integer kg_precision = (Integer) map.get("kg_scale_division");
                        Integer lb_precision = (Integer) map.get("lb_scale_division");
                        // Less than 0.001 kg of change in the left weight means nothing new to
                        // post.
                        if (Math.abs(weightKgLeft- _weightCenterData.left_weight_kg) < 0.001) {
                            break;
                        }
                            weightKgRight = _weightDataCopy.weight_kg-weightKgLeft;
                        _weightCenterData.isStabilized = false;
                        _weightCenterData.left_weight_g = lw_g;
                        _weightCenterData.right_weight_g = rw_g;
                        _weightCenterData.kg_scale_division = kg_precision;
                        _weightCenterData.lb_scale_division = lb_precision;
                        _weightCenterData.time = System.currentTimeMillis()/1000L;
                        _weightCenterData.leftPercent = lfp;
                        _weightCenterData.rightPercent = rfp;
                        _weightCenterData.left_weight_kg = weightKgLeft;
                        _weightCenterData.right_weight_kg = weightKgRight;

                        lbLeft = ICCommon.kg2lb(weightKgLeft, precision);
                        lbRight = _weightDataCopy.weight_lb-lbLeft;

                        List lstArray1 = this.toStLb(lbRight);
                        stRight_lb =  (double)lstArray1.get(1);
                        stRight =  (int)lstArray1.get(0);

                        List lstArray = this.toStLb(lbLeft);
                        stLeft_lb =  (double)lstArray.get(1);
                        stLeft =  (int)lstArray.get(0);

                        _weightCenterData.left_weight_lb = lbLeft;
                        _weightCenterData.right_weight_lb = lbRight;
                        _weightCenterData.left_weight_st = stLeft;
                        _weightCenterData.right_weight_st = stRight;
                        _weightCenterData.left_weight_st_lb = stLeft_lb;
                        _weightCenterData.right_weight_st_lb = stRight_lb;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,_weightCenterData.clone());
                    } break;
                    // Stable balance packet. It has no unchanged-weight check and is posted as
                    // stabilized.
                    case 164:{
                        double lbLeft;
                        int stLeft;
                        double stLeft_lb;
                        double lbRight;
                        int stRight;
                        double stRight_lb;
                        if ((!_isCall) && (_weightDataCopy != null) && (_bStabilized)) {
                            stopDelayAndCall();
                        }
                        if ((_weightCenterData == null) || (_weightDataCopy == null)) {
                            break;
                        }
                        double weightKgLeft = (double) map.get("weight_kg_l");
                        double weightLbLeft = (double) map.get("weight_lb_l");
                        int weightStLeft = (int) map.get("weight_st_l");
                        double weightStLbLeft = (double) map.get("weight_st_lb_l");
                        double weightKgRight = (double) map.get("weight_kg_r");
                        double weightLbRight = (double) map.get("weight_lb_r");
                        int weightStRight = (int) map.get("weight_st_r");
                        double weightStLbRight = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");
                        double lfp = (double) map.get("weight_percent_l");
                        double rfp = (double) map.get("weight_percent_r");
                        Integer lw_g = (Integer) map.get("weight_g_l");
                        Integer rw_g = (Integer) map.get("weight_g_r");
                        Integer kg_precision = (Integer) map.get("kg_scale_division");
                        Integer lb_precision = (Integer) map.get("lb_scale_division");
                        // Right side derived from the stable total, as in the live case.
                        weightKgRight = _weightDataCopy.weight_kg-weightKgLeft;
                        _weightCenterData.isStabilized = true;
                        _weightCenterData.left_weight_g = lw_g;
                        _weightCenterData.right_weight_g = rw_g;
                        _weightCenterData.kg_scale_division = kg_precision;
                        _weightCenterData.lb_scale_division = lb_precision;
                        _weightCenterData.time = System.currentTimeMillis()/1000L;
                        _weightCenterData.leftPercent = lfp;
                        _weightCenterData.rightPercent = rfp;
                        _weightCenterData.left_weight_kg = weightKgLeft;
                        _weightCenterData.right_weight_kg = weightKgRight;

                        lbLeft = ICCommon.kg2lb(weightKgLeft, precision);
                        lbRight = _weightDataCopy.weight_lb-lbLeft;

                        List lstArray1 = this.toStLb(lbRight);
                        stRight_lb =  (double)lstArray1.get(1);
                        stRight =  (int)lstArray1.get(0);

                        List lstArray = this.toStLb(lbLeft);
                        stLeft_lb =  (double)lstArray.get(1);
                        stLeft =  (int)lstArray.get(0);

                        _weightCenterData.left_weight_lb = lbLeft;
                        _weightCenterData.right_weight_lb = lbRight;
                        _weightCenterData.left_weight_st = stLeft;
                        _weightCenterData.right_weight_st = stRight;
                        _weightCenterData.left_weight_st_lb = stLeft_lb;
                        _weightCenterData.right_weight_st_lb = stRight_lb;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,_weightCenterData.clone());
                        // Dropping the balance object makes later center packets do nothing until
                        // the next final weight post creates a new one.
                        _weightCenterData = null;
                    } break;
                    case 196:{// 中心称稳定
                        double lbLeft;
                        int stLeft;
                        double stLeft_lb;
                        double lbRight;
                        int stRight;
                        double stRight_lb;
                        // Same flow as 164: flush any pending weight result, then post the stable
                        // balance and drop the object.
                        if ((!_isCall) && (_weightDataCopy != null) && (_bStabilized)) {
                            stopDelayAndCall();
                        }
                        if ((_weightCenterData == null) || (_weightDataCopy == null)) {
                            break;
                        }
                        double weightKgLeft = (double) map.get("weight_kg_l");
                        double weightLbLeft = (double) map.get("weight_lb_l");
                        int weightStLeft = (int) map.get("weight_st_l");
                        double weightStLbLeft = (double) map.get("weight_st_lb_l");
                        double weightKgRight = (double) map.get("weight_kg_r");
                        double weightLbRight = (double) map.get("weight_lb_r");
                        int  weightStRight = (int) map.get("weight_st_r");
                        double weightStLbRight = (double) map.get("weight_st_lb_r");
                        int precision = (int) map.get("precision");
                        double lfp = (double) map.get("weight_percent_l");
                        double rfp = (double) map.get("weight_percent_r");
                        Integer lw_g = (Integer) map.get("weight_g_l");
                        Integer rw_g = (Integer) map.get("weight_g_r");
                        Integer kg_precision = (Integer) map.get("kg_scale_division");
                        Integer lb_precision = (Integer) map.get("lb_scale_division");
                        // The right kg and lb both come from the total held by _weightDataCopy.
                        weightKgRight = _weightDataCopy.weight_kg-weightKgLeft;
                        _weightCenterData.isStabilized = true;
                        _weightCenterData.left_weight_g = lw_g;
                        _weightCenterData.right_weight_g = rw_g;
                        _weightCenterData.kg_scale_division = kg_precision;
                        _weightCenterData.lb_scale_division = lb_precision;
                        _weightCenterData.time = System.currentTimeMillis()/1000L;
                        _weightCenterData.leftPercent = lfp;
                        _weightCenterData.rightPercent = rfp;
                        _weightCenterData.left_weight_kg = weightKgLeft;
                        _weightCenterData.right_weight_kg = weightKgRight;

                        lbLeft = ICCommon.kg2lb(weightKgLeft, precision);
                        lbRight = _weightDataCopy.weight_lb-lbLeft;

                        List lstArray1 = this.toStLb(lbRight);
                        stRight_lb =  (double)lstArray1.get(1);
                        stRight =  (int)lstArray1.get(0);

                        List lstArray = this.toStLb(lbLeft);
                        stLeft_lb =  (double)lstArray.get(1);
                        stLeft =  (int)lstArray.get(0);

                        _weightCenterData.left_weight_lb = lbLeft;
                        _weightCenterData.right_weight_lb = lbRight;
                        _weightCenterData.left_weight_st = stLeft;
                        _weightCenterData.right_weight_st = stRight;
                        _weightCenterData.left_weight_st_lb = stLeft_lb;
                        _weightCenterData.right_weight_st_lb = stRight_lb;
                        _weightCenterData.precision_kg = precision;
                        _weightCenterData.precision_lb = precision;
                        _weightCenterData.precision_st_lb = precision;
                        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData,_weightCenterData.clone());
                        // Balance is complete for this measurement.
                        _weightCenterData = null;
                    } break;
                    default: {
                    }
                }
            }
            // A Perfect packet that decodes to no maps is logged with its bytes in hex.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(),"decode failed:%s", ICCommon.byte2hex(result.data));

            }
        } else if (status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"verify data error");
        }
    }


    /**
     * Returns a two-item list: whole stones first, then the remaining pounds, at 14 lb per stone.
     * The cast truncates toward zero, so 154.3 gives 11 and about 0.3. A negative input, as when
     * the left weight exceeds the total, gives 0 and the negative value, for example -3.0 gives 0
     * and -3.0.
     */
    private List toStLb(double lb) {
        int stLeft = (int) (lb / 14.0);
        ArrayList list = new ArrayList();
        list.add(stLeft);
        list.add(lb-stLeft*14);
        return list;
    }


    /**
     * Stops any pending delayed post before the base cleanup runs.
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
     * Arms the delayed final post and returns whether it did; it returns false once the final
     * result is out. Any earlier timer is cancelled first, so repeated stable packets push the
     * post back. The result is a snapshot taken now: a clone of _weightData marked stable, with
     * _temperature, BMI from userInfo.height and the current time in seconds. _weightData must be
     * non-null.
     */
    public boolean delayCall() {
        if (_isCall) {
            return false;
        }
        stopDelayCall();
        final ICWeightData tempData = (ICWeightData)_weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        int height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float)_weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis()/1000L;
        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                // The timer fires once; it is cleared here so stopDelayCall and dealloc find
                // nothing left to stop.
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // Posts the snapshot taken when the timer was armed, and creates the balance
                // object for center packets. Unlike stopDelayAndCall, this callback keeps
                // _weightData; the next unstable packet drops it.
                _isCall = true;
                postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
                _weightCenterData = new ICWeightCenterData();
            }
        });
        _delayTimer.start();
        return true;
    }

    /**
     * Resets the per-session flags and turns app calculation on by default. The protocol handler
     * is created with argument 2 before scanning starts, because onScanDevice uses it. The
     * Connected event is posted before scanning begins.
     */
    @Override
    public void initWorker() {
        _is_get_point = false;
        _isCall=false;
        _bWriteWithResp=false;
        _isWriting=false;
        _temperature=0;
        _writeDatas = new ArrayList<>();
        _writeIndex=0;
        _bWriteUser=false;
        _bStabilized=false;
        _is_app_calc = true;
        _protocolHandler = ICBleProtocol.create(2);
        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeConnected,null);
        startScan();
    }

    /**
     * Any BLE state change, whatever the new state, ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * Manufacturer data needs at least 20 bytes to contain the packet; shorter advertisements are
     * skipped.
     */
    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        byte[] manufactureData = model.manfactureData;
        if (manufactureData != null && manufactureData.length >= 12 + 8) {
            // the 8-byte packet starts at offset 12 of the manufacturer data
            byte[] data = new byte[8];
            System.arraycopy(manufactureData,12,data,0,8);
            PacketResult result = _protocolHandler.parsePacket(data);
            // Each matching advertisement is parsed and handled in full on arrival.
            handlePacketData(result,"BM02");
        }
    }

    /**
     * Sets bStop, stops scanning and reports the worker finished. A pending delay timer is not
     * stopped here; dealloc stops it.
     */
    @Override
    public void stop() {
        bStop = true;
        stopScan();
        postWorkerOver();
    }

    /**
     * Immediate form of delayCall. It cancels the timer and posts the same kind of snapshot at
     * once, then marks the final post done, creates _weightCenterData and drops _weightData;
     * _weightDataCopy still holds the total for balance packets. It does nothing once the final
     * result is out, and otherwise needs _weightData to be non-null.
     */
    public void stopDelayAndCall() {
        if(_isCall) return;
        stopDelayCall();
        final ICWeightData tempData = (ICWeightData)_weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        int height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float)_weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis()/1000L;
        _isCall = true;
        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightCenterData = new ICWeightCenterData();
        _weightData = null;
    }


    /**
     * Cancels a pending delayed post; does nothing when no timer is armed.
     */
    public void stopDelayCall() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
    }
}
