/*
 * Reads a balance scale that sends its measurements in BLE advertisements rather than over a
 * connection. initWorker reports Connected at once and starts scanning. Each scan result with at
 * least 16 bytes of manufacturer data has bytes 8 to 15 parsed and decoded by an ICBleProtocol
 * handler. Decoded frames drive a small state machine shared through _weightData, _bStabilized and
 * _temperature. Unstable frames post weights when the kilogram value moves, a stable frame posts
 * once and closes the weighing, and coordinate frames are posted only while the last weighing is
 * stable; stop ends scanning and the worker.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import packet.PacketStatus;
import packet.PacketResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICBalanceBroadcastScaleWoker extends ICBaseWorker {


    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    /**
     * The weighing in progress. It is created on the first weight frame with the user's bfa type
     * and posted as clones. After a stable post it is set to null, so the next weighing starts
     * with a new object.
     */
    private ICWeightData _weightData;
    private ICTimer _delayTimer;
    /**
     * True from a posted stable frame until the next 0xCE or 0xAE frame; it blocks repeated stable
     * posts and gates coordinate frames.
     */
    private boolean _bStabilized;
    private boolean _isWriting;
    /**
     * Last temperature seen, kept across frames so a stable post carries it even when the stable
     * frame has none.
     */
    private double _temperature;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private ICBleProtocol _protocolHandler;
    private boolean _bWriteUser;

    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void initWorker() {
        ICLoggerHandler.logDebug(this.getClass().getName(), "scanInfo: "+scanInfo.macAddr);
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;
        // Built before scanning starts, because onScanDevice parses every result with it.
        _protocolHandler = ICBleProtocol.create(11);
        // Connected is posted before any advertisement arrives, since no link is set up.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();

    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        // Any adapter state change ends the worker.
        postWorkerOver();
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        // Missing or shorter manufacturer data is ignored. The "BB" argument fills the
        // characteristic parameter, which handlePacketData does not read.
        if (null != model.manfactureData && model.manfactureData.length >= 16) {
            // the measurement payload is the 8 bytes starting at offset 8
            byte[] subByte = new byte[8];
            System.arraycopy(model.manfactureData, 8, subByte, 0,8);

            handlePacketData(_protocolHandler.parsePacket(subByte), "BB");
        }
    }

    @Override
    public void stop() {
        // Marks the worker stopped, stops scanning and ends the worker; no disconnect is involved.
        bStop = true;
        stopScan();
        postWorkerOver();
    }


    private void handlePacketData(PacketResult packetResult, String characteristic) {
        // Only Perfect packets are decoded; Error and VerifyError are logged, and Imperfect ones
        // are dropped.
        if (packetResult.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetResult.data, 0);

            // An empty decode result is logged in hex and the advertisement is skipped.
            if (datas.size() <= 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetResult.data));
                return;
            }
            Map<String, Object> map = datas.get(0);
            Integer type = (Integer) map.get("package_type");
            ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
            // 0xCC frames carry a balance type and state that are only logged.
            if (type == 0xCC) {
                Integer balanceType = (Integer) map.get("type");
                Integer state = (Integer) map.get("state");
                ICLoggerHandler.logDebug(ICWeightScaleWoker.class.getName(),"type : "+balanceType+"\t"+state);

            } else if (type == 0xCE || type == 0xAE) {
                // An unstable frame reopens the weighing, so the next 0xCA or 0xAA frame is posted
                // as stable.
                _bStabilized = false;
                if (_weightData == null) {
                    _weightData = new ICWeightData();
                    _weightData.bfa_type = userInfo.bfaType;
                }

                double weight_kg = (double) map.get("weight_kg");
                double weight_lb = (double) map.get("weight_lb");
                Integer weight_st = (Integer) map.get("weight_st");
                double weight_st_lb = (double) map.get("weight_st_lb");
                int weight_g = (int) map.get("weight_g");
                Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                Integer precision = (Integer) map.get("precision");
                Integer has_tempreature = (Integer) map.get("has_temperature");

                boolean bDataChanged = false;
                // Only 0xCE frames are checked for temperature, and there a temperature change
                // alone also triggers a post. Both types post when the weight moves by more than
                // 0.0001 kg: with 60.00 stored, 60.00 is skipped and 60.05 is posted.
                if (type == 0xCE) {
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                        bDataChanged = true;

                    if (has_tempreature == 1) {
                        double temperature = (double) map.get("temperature");
                        if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                            bDataChanged = true;
                            _temperature = temperature;
                            _weightData.temperature = temperature;
                        }
                    }
                } else {
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                        bDataChanged = true;
                }

                // A post refreshes every weight field and marks the reading unstable; a frame with
                // no change leaves _weightData as it was.
                if (bDataChanged) {
                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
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
            } else if (type == 0xCA || type == 0xAA) {
                // Stable frames are handled once per weighing. For example, CE 60.0 posts unstable
                // and a second CE 60.0 posts nothing. CA 60.0 then posts stable and clears
                // _weightData, and a second CA is ignored. C1 coordinates are posted next, and the
                // next CE starts over.
                if (!_bStabilized) {
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    _bStabilized = true;
                    double weight_kg = (double) map.get("weight_kg");
                    double weight_lb = (double) map.get("weight_lb");
                    Integer weight_st = (Integer) map.get("weight_st");
                    double weight_st_lb = (double) map.get("weight_st_lb");
                    int weight_g = (int) map.get("weight_g");
                    Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                    Integer precision = (Integer) map.get("precision");
                    int has_tempreature = (int) map.get("has_temperature");
                    // The frame's temperature is stored only when it differs by more than 0.001
                    // from the stored one. Either way the post uses _temperature, which may come
                    // from an earlier 0xCE or 0xA9 frame.
                    if (has_tempreature == 1) {
                        double temperature = (double) map.get("temperature");
                        if (Math.abs(temperature - _weightData.temperature) > 0.001f) {
                            _temperature = temperature;
                            _weightData.temperature = temperature;
                        }
                    }

                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.precision_kg = precision;
                    _weightData.precision_st_lb = precision;
                    _weightData.precision_lb = precision;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.temperature = _temperature;
                    _weightData.isStabilized = true;
                    _weightData.time = System.currentTimeMillis() / 1000;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Clearing the object makes the next weight frame create a new ICWeightData,
                    // so comparisons do not carry over from the finished weighing.
                    _weightData = null;
                }
            } else if (type == 0xC1) {
                // Coordinates are posted only after a stable weight and until the next unstable
                // frame; each frame builds a new ICCoordData stamped with the current time in
                // seconds.
                if (_bStabilized) {
                    Integer x = (Integer) map.get("x");
                    Integer y = (Integer) map.get("y");

                    ICCoordData coordData = new ICCoordData();
                    coordData.setTime(System.currentTimeMillis() / 1000);
                    coordData.setX(x);
                    coordData.setY(y);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, coordData);

                }
            } else if (type == 0xA9) {
                // The temperature is read without checking has_temperature and is stored on
                // _weightData even when no post follows.
                _temperature = (double) map.get("temperature");
                double weight_kg = (double) map.get("weight_kg");
                double weight_lb = (double) map.get("weight_lb");
                Integer weight_st = (Integer) map.get("weight_st");
                double weight_st_lb = (double) map.get("weight_st_lb");
                int weight_g = (int) map.get("weight_g");
                Integer kg_scale_division = (Integer) map.get("kg_scale_division");
                Integer lb_scale_division = (Integer) map.get("lb_scale_division");
                Integer precision = (Integer) map.get("precision");

                if (_weightData == null) {
                    _weightData = new ICWeightData();
                    _weightData.bfa_type = userInfo.bfaType;
                }
                _weightData.temperature = _temperature;
                boolean bDataChanged = false;

                // Only a weight change of more than 0.0001 kg posts, as an unstable reading; a
                // temperature change alone does not.
                if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f)
                    bDataChanged = true;

                if (bDataChanged) {
                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = kg_scale_division;
                    _weightData.lb_scale_division = lb_scale_division;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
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
            }
        } else if (packetResult.status == PacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetResult.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

  }
