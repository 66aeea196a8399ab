/*
 * Runs a BLE body-composition scale over one service with a notify characteristic and a write
 * characteristic. It connects, enables notifications, sends the user's sex, age and height, then
 * rebuilds the scale's result frame from several notifications and posts it upward as a
 * comma-separated string. The connection callbacks run as a fixed chain: connect, then service
 * discovery, then characteristic discovery, then notify. Only a confirmed notify on the expected
 * characteristic leads to updateUser. Outgoing frames go through a queue (_writeDatas,
 * _writeIndex, _isWriting) that sends one packet per write result. Devices whose broadcast name
 * contains "H30" get a framed "HI" user message, timed "HR" result requests and a 227-byte parse
 * into named fields; other devices get a fixed 12-byte user frame and a shorter fixed-layout
 * parse. After each posted result, a 2-second timer cancels the connection.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import android.util.Log;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICInbodyH20Worker extends ICBaseWorker {
    /**
     * Service that holds both characteristics below; every discovery, notify and write in this
     * worker targets it.
     */
    private static final String SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * Incoming frames arrive as notifications on this characteristic once setNotify succeeds;
     * onUpdateNotificationState matches it case-insensitively before starting the session.
     */
    private static final String CHARACTERISTICS_NOTIFY_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * All outgoing frames, in either write mode, are written to this characteristic.
     */
    private static final String CHARACTERISTICS_WRITE_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * FIFO of pending write objects. The head object stays queued until the write result for its
     * last packet arrives, so a non-empty list means a frame is in flight or waiting behind one.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Position, within the head object's datas, of the packet last written; writeNext advances it
     * and resets it to 0 when it moves on to the next object.
     */
    private Integer _writeIndex;
    /**
     * Selects write-with-response with sequencing driven by write results; initWorker and
     * onUpdateNotificationState both set it true.
     */
    boolean _isWriteWithResp;
    /**
     * True while a with-response write awaits onWriteResult; addWriteDatas starts a write only
     * when this is false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * Expected length of the frame being assembled, decoded from its header plus 4. A value of 0
     * means no frame is pending, and continuation packets are accepted only while this exceeds
     * 100.
     */
    int _alldataLen;
    /**
     * Count of bytes copied into _alldata for the current frame; it doubles as the write position
     * for the next continuation packet.
     */
    int _readLen;
    /**
     * Assembly buffer for one result frame; handlePacketData replaces it with a fresh 248-byte
     * array at each frame start and after every reset.
     */
    byte[] _alldata;
    /**
     * Result-request timer for H30 devices. updateUser creates it at most once, and it is stopped
     * when a full frame is parsed or in dealloc.
     */
    ICTimer _h30CheckResultTimer;
    /**
     * Timer that cancels the connection 2 seconds after a result is posted; it is replaced on each
     * new result.
     */
    ICTimer _timer;

    /**
     * Packs the low 16 bits big-endian: 1755 (0x06DB) gives {0x06, 0xDB}. Values above 65535 lose
     * their high bits, and negative values keep only their two's-complement low bytes.
     */
    private final byte[] intTo2Byte(int intValue) {
        byte[] result = new byte[2];
        result[0] = (byte) ((intValue >> 8) & 0xFF);
        result[1] = (byte) (intValue & 0xFF);
        return result;
    }

    /**
     * Queues one write object and starts sending when the writer is idle. In with-response mode
     * the first packet is written only if the queue was empty and nothing is in flight; otherwise
     * the object waits until writeNext reaches it after the write results for earlier objects.
     * Null or empty objects are logged and dropped, so they never sit at the head of the queue.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
        } else {
            int oldWriteCount = _writeDatas.size();
            _writeDatas.add(data);
            // Checking oldWriteCount keeps a second add from restarting a queue whose head is
            // still being sent.
            if (_isWriteWithResp && !_isWriting && oldWriteCount == 0) {
                _writeIndex = 0;
                List<byte[]> dataList = _writeDatas.get(0).datas;
                _isWriting = true;
                writeData(dataList.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                return;
            }
            // Without responses no write result arrives to drive writeNext, so this writes the
            // head object's first packet directly and leaves the object in the queue.
            if (!_isWriteWithResp) {
                writeData(_writeDatas.get(0).datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
            return;
        }
    }

    /**
     * Called from onWriteResult after every completed write. It advances to the next packet of the
     * head object, or removes the head once its packets are used up and starts on the new head.
     * Example with A (2 packets) and B (1 packet): addWriteDatas writes A0, the next result writes
     * A1, the next removes A and writes B0, and the last removes B and leaves the writer idle with
     * _writeIndex 0.
     */
    private void writeNext() {
        // A result that arrives with nothing queued only resets the cursor and the in-flight flag.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            this._isWriting = false;
            return;
        }
        _writeIndex++;
        this._isWriting = false;
        List<byte[]> dataList = _writeDatas.get(0).datas;
        // Past the last packet of the head: drop it and restart at packet 0 of the next object, or
        // stop if none remains.
        if (_writeIndex >= dataList.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                dataList = _writeDatas.get(0).datas;
            } else {
                dataList = null;
            }

        }
        // _isWriting stays false when the queue has run dry, so the next addWriteDatas starts
        // writing at once.
        if (dataList != null) {
            this._isWriting = true;
            writeData(dataList.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Wraps a packet list in a write object with eventId 0; every frame this worker sends, both
     * user info and result requests, passes through here.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject dataObject = new ICBleWriteDataObject();
        dataObject.eventId = 0;
        dataObject.datas = datas;
        addWriteDatas(dataObject);
    }

    /**
     * Resets the write queue, write mode and frame-assembly state before connect(), so callbacks
     * from the new connection start with an empty queue and no partial frame.
     */
    @Override
    public void initWorker() {
        this._isWriteWithResp = true;
        this._isWriting = false;
        this._writeDatas = new ArrayList();
        this._writeIndex = 0;
        this._alldata = new byte[280];
        this._alldataLen = 0;
        this._readLen = 0;
        connect();
    }

    @Override
    public void dealloc() {
        // The result polling timer and the disconnect timer are stopped here.
        if (_h30CheckResultTimer != null) {
            _h30CheckResultTimer.stop();
            _h30CheckResultTimer = null;
        }
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();
    }

    /**
     * A connected state moves on to service discovery. Any other state ends the worker and then
     * reports a disconnect, in that order.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception ex) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Any adapter state change ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * Discovers characteristics of SERVICE_UUID only, whatever list of services was found.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception ex) {
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * Enables notifications on the notify characteristic; the outcome arrives in
     * onUpdateNotificationState, which continues the chain.
     */
    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception ex) {
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception ex) {
        // Only the notify characteristic of this worker's service starts the session; other
        // notification-state updates are ignored.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID) && characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
            this._isWriteWithResp = true;

            // Blocks the callback thread for 160 ms before the first write to the device is
            // queued.
            try {
                Thread.sleep(160L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }

            // User info is queued before Connected is posted, so the first frame to the device is
            // always the user profile.
            this.updateUser();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Each write result releases the next queued packet, which keeps with-response writes strictly
     * one at a time.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception ex) {
        writeNext();
    }

    /**
     * Every notification is handed to frame assembly together with its characteristic UUID.
     */
    @Override
    public void onUploadData(byte[] featureData, String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception ex) {
        handlePacketData(featureData, characteristicModel.characteristic);
    }

    /**
     * Re-sends user info after the base class records the change. For H30 devices the existing
     * result timer is kept, not created again.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
        updateUser();
    }

    /**
     * Queues the user's profile for the scale. H30 devices get an "HI" frame built by
     * setPersonalInfo and, the first time only, a result-request timer; other devices get a
     * hand-built 12-byte frame holding sex, age and height×10. Reads self.scanInfo.broadcastName
     * and self.userInfo, so both must be set before this runs.
     */
    public void updateUser() {
        byte[] bytes;
        ArrayList dataList;
        if (self.scanInfo.broadcastName.contains("H30")) {
            // Sex becomes a boolean that is true only for ICSexTypeMale; all other values are sent
            // as female.
            boolean sex = self.userInfo.sex == ICConstant.ICSexType.ICSexTypeMale;
            // The weight argument is Double.MIN_VALUE, so the encoded weight is always 0.
            bytes = this.setPersonalInfo(sex, self.userInfo.age, (float)self.userInfo.height, Double.MIN_VALUE);
            dataList = new ArrayList();
            dataList.add(bytes);
            addWriteDatasNoEventId(dataList);
            // The null check keeps repeated updateUser calls from stacking several request timers.
            if (_h30CheckResultTimer == null) {
                _h30CheckResultTimer = ICTimer.create(1000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        // Each tick queues an 8-byte "HR" request with no payload;
                        // handlePacketData stops this timer once a full result has been parsed.
                        byte[] resultByte = getMeasuringResult();
                        ICLoggerHandler.logInfo(self.device.macAddr, "request measure result, hex=" + ICCommon.byte2hex(resultByte));
                        ArrayList dataList = new ArrayList();
                        dataList.add(resultByte);
                        addWriteDatasNoEventId(dataList);
                    }
                });
                _h30CheckResultTimer.start();
            }
        } else {
            // Same layout that getCommonValue produces: 2, 72, two length digits, two command
            // bytes, payload, checksum digit, 3. Length digits 16 and 10 decode to (16−10) +
            // ((10−10)<<6) = 6, which is 12 − 6, as in getCommonValue.
            dataList = new ArrayList();
            byte[] byteArray = new byte[12];
            byteArray[0] = 2;
            byteArray[1] = 72;
            byteArray[2] = 16;
            byteArray[3] = 10;
            byteArray[4] = 72;
            byteArray[5] = 67;
            // Payload starts here: a sex flag (1 for male, 0 otherwise), then age in one byte, so
            // ages above 127 appear negative when read as a signed byte.
            byteArray[6] = (byte)((self.userInfo.sex == ICConstant.ICSexType.ICSexTypeMale) ? 1 : 0);
            byteArray[7] = (byte)self.userInfo.age;
            // Height×10 is written big-endian into bytes 8 and 9, with 0xFF00 isolating the high
            // byte. Example: height 175 → 1750 = 0x06D6 → bytes 0x06, 0xD6.
            byteArray[8] = (byte)((self.userInfo.height * 10 & '\uff00') >> 8);
            byteArray[9] = (byte)(self.userInfo.height * 10 & 255);
            byteArray[10] = 0;
            byteArray[11] = 3;
            // Sums bytes 1 to 9 in byte arithmetic; overflow wraps, which leaves the low 6 bits
            // kept below unchanged.
            for (int i = 1; i < 10; i++) {
                byteArray[10] += byteArray[i];
            }

            // Checksum rule shared with getCommonValue: low 6 bits plus 10, so the digit always
            // lies between 10 and 73.
            byteArray[10] = (byte) ((byteArray[10] & 63) + 10);
            dataList.add(byteArray);
            addWriteDatasNoEventId(dataList);
        }
    }

    /**
     * Wraps a measure step and its model in an extended upload event and posts it through the base
     * worker.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object data) {
        ICWUUploadDataExModel dataExModel = new ICWUUploadDataExModel();
        dataExModel.step = step;
        dataExModel.model = data;
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, dataExModel);
    }

    /**
     * Reads one byte at the buffer's current position and advances it by 1, so callers must call
     * it in layout order.
     */
    public Double readByteValue(ICStreamBuffer buffer, int offset) {
        return (double)buffer.ReadByte() * 1.0;
    }

    /**
     * Reads the next short in the buffer's byte order, which is little-endian in parseInBodyData,
     * divides it by 10^n and advances by 2. Raw 1755 gives 175.5 with n = 1 and 1.755 with n = 3.
     */
    public Double readValue(ICStreamBuffer buffer, int offset, int n) {
        return (double)buffer.ReadShort() / Math.pow(10, n);
    }

    /**
     * Decodes the H30 result record that starts at offset into 129 values in a fixed order, then
     * names them through putDataIntoHashMap. The reads run one after another from the seek
     * position: each readValue takes 2 bytes and each readByteValue 1, so the offsets written
     * beside them follow the running position from offset to offset+226 (227 bytes). Adding,
     * removing or reordering a read shifts every later value and its key.
     */
    private final Map<String, Object> parseInBodyData(byte[] inputData, int offset) {
        ArrayList<Double> resultList = new ArrayList();
        ICStreamBuffer buffer = ICStreamBuffer.createWithData(inputData);
        buffer.SetLittleEndian(true);
        buffer.Seek(ICStreamBuffer.ICStreamBufferSeek.IC_STREAM_BUFFER_SEEK_BEGIN, offset);

        // 按顺序读取各字段，readValue 的最后一个参数为小数位数
        resultList.add(readValue(buffer, offset, 1));
        resultList.add(readValue(buffer, offset + 2, 1));
        resultList.add(readValue(buffer, offset + 4, 1));
        resultList.add(readValue(buffer, offset + 6, 1));
        resultList.add(readValue(buffer, offset + 8, 0));
        resultList.add(readValue(buffer, offset + 10, 1));
        resultList.add(readValue(buffer, offset + 12, 2));
        resultList.add(readValue(buffer, offset + 14, 1));
        resultList.add(readValue(buffer, offset + 16, 2));
        resultList.add(readValue(buffer, offset + 18, 2));
        resultList.add(readValue(buffer, offset + 20, 2));
        resultList.add(readValue(buffer, offset + 22, 1));
        resultList.add(readValue(buffer, offset + 24, 2));
        resultList.add(readValue(buffer, offset + 26, 2));
        resultList.add(readValue(buffer, offset + 28, 1));
        resultList.add(readValue(buffer, offset + 30, 1));
        resultList.add(readValue(buffer, offset + 32, 1));
        resultList.add(readValue(buffer, offset + 34, 1));
        resultList.add(readValue(buffer, offset + 36, 1));
        resultList.add(readValue(buffer, offset + 38, 2));
        resultList.add(readValue(buffer, offset + 40, 1));
        resultList.add(readValue(buffer, offset + 42, 3));
        resultList.add(readValue(buffer, offset + 44, 3));
        resultList.add(readValue(buffer, offset + 46, 3));
        resultList.add(readValue(buffer, offset + 48, 3));
        resultList.add(readValue(buffer, offset + 50, 3));
        resultList.add(readValue(buffer, offset + 52, 3));
        resultList.add(readValue(buffer, offset + 54, 1));
        resultList.add(readValue(buffer, offset + 56, 1));
        resultList.add(readValue(buffer, offset + 58, 1));
        resultList.add(readValue(buffer, offset + 60, 0));
        resultList.add(readValue(buffer, offset + 62, 0));
        resultList.add(readValue(buffer, offset + 64, 1));
        resultList.add(readValue(buffer, offset + 66, 1));
        resultList.add(readValue(buffer, offset + 68, 1));
        resultList.add(readValue(buffer, offset + 70, 1));
        resultList.add(readValue(buffer, offset + 72, 1));
        resultList.add(readValue(buffer, offset + 74, 1));
        resultList.add(readValue(buffer, offset + 76, 1));
        resultList.add(readValue(buffer, offset + 78, 1));
        resultList.add(readValue(buffer, offset + 80, 1));
        resultList.add(readValue(buffer, offset + 82, 1));
        resultList.add(readValue(buffer, offset + 84, 1));
        resultList.add(readValue(buffer, offset + 86, 1));
        resultList.add(readValue(buffer, offset + 88, 1));
        resultList.add(readValue(buffer, offset + 90, 1));
        resultList.add(readValue(buffer, offset + 92, 1));
        resultList.add(readValue(buffer, offset + 94, 1));
        resultList.add(readValue(buffer, offset + 96, 1));
        resultList.add(readValue(buffer, offset + 98, 1));
        resultList.add(readValue(buffer, offset + 100, 1));
        // Values 52–64 are single bytes; putDataIntoHashMap stores them as Integer.
        resultList.add(readByteValue(buffer, offset + 102));
        resultList.add(readByteValue(buffer, offset + 103));
        resultList.add(readByteValue(buffer, offset + 104));
        resultList.add(readByteValue(buffer, offset + 105));
        resultList.add(readByteValue(buffer, offset + 106));
        resultList.add(readByteValue(buffer, offset + 107));
        resultList.add(readByteValue(buffer, offset + 108));
        resultList.add(readByteValue(buffer, offset + 109));
        resultList.add(readByteValue(buffer, offset + 110));
        resultList.add(readByteValue(buffer, offset + 111));
        resultList.add(readByteValue(buffer, offset + 112));
        resultList.add(readByteValue(buffer, offset + 113));
        resultList.add(readByteValue(buffer, offset + 114));
        // Two-byte fields resume for values 65–74.
        resultList.add(readValue(buffer, offset + 115, 1));
        resultList.add(readValue(buffer, offset + 117, 1));
        resultList.add(readValue(buffer, offset + 119, 1));
        resultList.add(readValue(buffer, offset + 121, 1));
        resultList.add(readValue(buffer, offset + 123, 1));
        resultList.add(readValue(buffer, offset + 125, 1));
        resultList.add(readValue(buffer, offset + 127, 1));
        resultList.add(readValue(buffer, offset + 129, 1));
        resultList.add(readValue(buffer, offset + 131, 1));
        resultList.add(readValue(buffer, offset + 133, 1));
        // Values 75–85 are single bytes, stored as Double.
        resultList.add(readByteValue(buffer, offset + 135));
        resultList.add(readByteValue(buffer, offset + 136));
        resultList.add(readByteValue(buffer, offset + 137));
        resultList.add(readByteValue(buffer, offset + 138));
        resultList.add(readByteValue(buffer, offset + 139));
        resultList.add(readByteValue(buffer, offset + 140));
        resultList.add(readByteValue(buffer, offset + 141));
        resultList.add(readByteValue(buffer, offset + 142));
        resultList.add(readByteValue(buffer, offset + 143));
        resultList.add(readByteValue(buffer, offset + 144));
        resultList.add(readByteValue(buffer, offset + 145));
        // Values 86–120 are two-byte fields again, with the scale given by each call's last
        // argument.
        resultList.add(readValue(buffer, offset + 146, 1));
        resultList.add(readValue(buffer, offset + 148, 1));
        resultList.add(readValue(buffer, offset + 150, 1));
        resultList.add(readValue(buffer, offset + 152, 1));
        resultList.add(readValue(buffer, offset + 154, 1));
        resultList.add(readValue(buffer, offset + 156, 1));
        resultList.add(readValue(buffer, offset + 158, 1));
        resultList.add(readValue(buffer, offset + 160, 1));
        resultList.add(readValue(buffer, offset + 162, 1));
        resultList.add(readValue(buffer, offset + 164, 1));
        resultList.add(readValue(buffer, offset + 166, 1));
        resultList.add(readValue(buffer, offset + 168, 1));
        resultList.add(readValue(buffer, offset + 170, 1));
        resultList.add(readValue(buffer, offset + 172, 2));
        resultList.add(readValue(buffer, offset + 174, 2));
        resultList.add(readValue(buffer, offset + 176, 1));
        resultList.add(readValue(buffer, offset + 178, 1));
        resultList.add(readValue(buffer, offset + 180, 2));
        resultList.add(readValue(buffer, offset + 182, 2));
        resultList.add(readValue(buffer, offset + 184, 0));
        resultList.add(readValue(buffer, offset + 186, 1));
        resultList.add(readValue(buffer, offset + 188, 1));
        resultList.add(readValue(buffer, offset + 190, 1));
        resultList.add(readValue(buffer, offset + 192, 1));
        resultList.add(readValue(buffer, offset + 194, 1));
        resultList.add(readValue(buffer, offset + 196, 1));
        resultList.add(readValue(buffer, offset + 198, 1));
        resultList.add(readValue(buffer, offset + 200, 1));
        resultList.add(readValue(buffer, offset + 202, 2));
        resultList.add(readValue(buffer, offset + 204, 2));
        resultList.add(readValue(buffer, offset + 206, 2));
        resultList.add(readValue(buffer, offset + 208, 1));
        resultList.add(readValue(buffer, offset + 210, 1));
        resultList.add(readValue(buffer, offset + 212, 2));
        resultList.add(readValue(buffer, offset + 214, 2));
        // Values 121–125 are single bytes; values 124 and 125 become the sex string and the
        // integer age that handlePacketData reads.
        resultList.add(readByteValue(buffer, offset + 216));
        resultList.add(readByteValue(buffer, offset + 217));
        resultList.add(readByteValue(buffer, offset + 218));
        resultList.add(readByteValue(buffer, offset + 219));
        resultList.add(readByteValue(buffer, offset + 220));
        // Values 126 and 127 are shorts, followed by two final bytes (values 128 and 129) that end
        // at offset+226. With offset 12, the last byte read is index 238 of the 248-byte buffer.
        resultList.add(readValue(buffer, offset + 221, 1));
        resultList.add(readValue(buffer, offset + 223, 1));
        resultList.add(readByteValue(buffer, offset + 225));
        Double lastByte = readByteValue(buffer, offset + 226);
        resultList.add(lastByte);
        return putDataIntoHashMap(resultList);
    }

    /**
     * Names values by their 1-based position, where position i is the i-th read in
     * parseInBodyData. Most values stay Double, positions 52–64 and 125 become Integer, and 124
     * becomes "M" or "F"; a position with no case is kept only in the raw list. handlePacketData
     * casts height, weight and others as Double and age as Integer, so these stored types must
     * stay in step with those casts.
     */
    private final Map<String, Object> putDataIntoHashMap(List<Double> arrData) {
        Map<String, Object> retDic = new HashMap();
        int i = 0;

        for (Double item : arrData) {
            double data = item;
            ++i;
            switch (i) {
                case 1:
                    retDic.put("height", data);
                    break;
                case 2:
                    retDic.put("weight", data);
                    break;
                case 3:
                    retDic.put("pbf", data);
                    break;
                case 4:
                    retDic.put("smm", data);
                    break;
                case 5:
                    retDic.put("level", data);
                    break;
                case 6:
                    retDic.put("intbw", data);
                    break;
                case 7:
                    retDic.put("inmin", data);
                    break;
                case 8:
                    retDic.put("inpro", data);
                    break;
                case 9:
                    retDic.put("inwhr", data);
                    break;
                case 10:
                    retDic.put("inlra", data);
                    break;
                case 11:
                    retDic.put("inlla", data);
                    break;
                case 12:
                    retDic.put("inlt", data);
                    break;
                case 13:
                    retDic.put("inlrl", data);
                    break;
                case 14:
                    retDic.put("inlll", data);
                    break;
                case 15:
                    retDic.put("infra", data);
                    break;
                case 16:
                    retDic.put("infla", data);
                    break;
                case 17:
                    retDic.put("inft", data);
                    break;
                case 18:
                    retDic.put("infrl", data);
                    break;
                case 19:
                    retDic.put("infll", data);
                    break;
                case 20:
                    retDic.put("inbmc", data);
                    break;
                case 21:
                    retDic.put("inlean", data);
                    break;
                case 22:
                    retDic.put("wdra", data);
                    break;
                case 23:
                    retDic.put("wdla", data);
                    break;
                case 24:
                    retDic.put("wdt", data);
                    break;
                case 25:
                    retDic.put("wdrl", data);
                    break;
                case 26:
                    retDic.put("wdll", data);
                    break;
                case 27:
                    retDic.put("wdtot", data);
                    break;
                case 28:
                    retDic.put("bfm", data);
                    break;
                case 29:
                    retDic.put("VFA", data);
                    break;
                case 30:
                    retDic.put("BMI", data);
                    break;
                case 31:
                    retDic.put("FS", data);
                    break;
                case 32:
                    retDic.put("BMR", data);
                    break;
                case 33:
                    retDic.put("IWT", data);
                    break;
                case 34:
                    retDic.put("ISMM", data);
                    break;
                case 35:
                    retDic.put("ifat", data);
                    break;
                case 37:
                    retDic.put("ira5", data);
                    break;
                case 38:
                    retDic.put("ila5", data);
                    break;
                case 39:
                    retDic.put("it5", data);
                    break;
                case 40:
                    retDic.put("irl5", data);
                    break;
                case 41:
                    retDic.put("ill5", data);
                    break;
                case 42:
                    retDic.put("ira50", data);
                    break;
                case 43:
                    retDic.put("ila50", data);
                    break;
                case 44:
                    retDic.put("it50", data);
                    break;
                case 45:
                    retDic.put("irl50", data);
                    break;
                case 46:
                    retDic.put("ill50", data);
                    break;
                case 47:
                    retDic.put("ira200", data);
                    break;
                case 48:
                    retDic.put("ila200", data);
                    break;
                case 49:
                    retDic.put("it200", data);
                    break;
                case 50:
                    retDic.put("irl200", data);
                    break;
                case 51:
                    retDic.put("ill200", data);
                    break;
                case 52:
                    retDic.put("eval_lra", (int)data);
                    break;
                case 53:
                    retDic.put("eval_lla", (int)data);
                    break;
                case 54:
                    retDic.put("eval_lt", (int)data);
                    break;
                case 55:
                    retDic.put("eval_lrl", (int)data);
                    break;
                case 56:
                    retDic.put("eval_lll", (int)data);
                    break;
                case 57:
                    retDic.put("eval_fra", (int)data);
                    break;
                case 58:
                    retDic.put("eval_fla", (int)data);
                    break;
                case 59:
                    retDic.put("eval_ft", (int)data);
                    break;
                case 60:
                    retDic.put("eval_frl", (int)data);
                    break;
                case 61:
                    retDic.put("eval_fll", (int)data);
                    break;
                case 62:
                    retDic.put("bal_ups", (int)data);
                    break;
                case 63:
                    retDic.put("bal_lows", (int)data);
                    break;
                case 64:
                    retDic.put("bal_uls", (int)data);
                    break;
                case 65:
                    retDic.put("ira20", data);
                    break;
                case 66:
                    retDic.put("ila20", data);
                    break;
                case 67:
                    retDic.put("it20", data);
                    break;
                case 68:
                    retDic.put("irl20", data);
                    break;
                case 69:
                    retDic.put("ill20", data);
                    break;
                case 70:
                    retDic.put("ira100", data);
                    break;
                case 71:
                    retDic.put("ila100", data);
                    break;
                case 72:
                    retDic.put("it100", data);
                    break;
                case 73:
                    retDic.put("irl100", data);
                    break;
                case 74:
                    retDic.put("ill100", data);
                    break;
                case 75:
                    retDic.put("eval_wdtot_level", data);
                    break;
                case 76:
                    retDic.put("eval_lra_level", data);
                    break;
                case 77:
                    retDic.put("eval_lla_level", data);
                    break;
                case 78:
                    retDic.put("eval_ltr_level", data);
                    break;
                case 79:
                    retDic.put("eval_lrl_level", data);
                    break;
                case 80:
                    retDic.put("eval_lll_level", data);
                    break;
                case 81:
                    retDic.put("eval_fra_level", data);
                    break;
                case 82:
                    retDic.put("eval_fla_level", data);
                    break;
                case 83:
                    retDic.put("eval_ftr_level", data);
                    break;
                case 84:
                    retDic.put("eval_frl_level", data);
                    break;
                case 85:
                    retDic.put("eval_fll_level", data);
                    break;
                case 86:
                    retDic.put("pintbw", data);
                    break;
                case 87:
                    retDic.put("intbw_high", data);
                    break;
                case 88:
                    retDic.put("intbw_low", data);
                    break;
                case 89:
                    retDic.put("inlean_high", data);
                    break;
                case 90:
                    retDic.put("inlean_low", data);
                    break;
                case 91:
                    retDic.put("odk", data);
                    break;
                case 92:
                    retDic.put("od", data);
                    break;
                case 93:
                    retDic.put("od_high", data);
                    break;
                case 94:
                    retDic.put("od_low", data);
                    break;
                case 95:
                    retDic.put("refwt", data);
                    break;
                case 96:
                    retDic.put("conwt", data);
                    break;
                case 97:
                    retDic.put("conffm", data);
                    break;
                case 98:
                    retDic.put("confat", data);
                    break;
                case 99:
                    retDic.put("inbmc_high", data);
                    break;
                case 100:
                    retDic.put("inbmc_low", data);
                    break;
                case 101:
                    retDic.put("inpro_high", data);
                    break;
                case 102:
                    retDic.put("inpro_low", data);
                    break;
                case 103:
                    retDic.put("inmin_high", data);
                    break;
                case 104:
                    retDic.put("inmin_low", data);
                    break;
                case 105:
                    retDic.put("totscore", data);
                    break;
                case 106:
                    retDic.put("pskemus", data);
                    break;
                case 107:
                    retDic.put("pfatnew", data);
                    break;
                case 108:
                    retDic.put("ibmi", data);
                    break;
                case 109:
                    retDic.put("bmi_high", data);
                    break;
                case 110:
                    retDic.put("bmi_low", data);
                    break;
                case 111:
                    retDic.put("ipbf", data);
                    break;
                case 112:
                    retDic.put("inpbf_high", data);
                    break;
                case 113:
                    retDic.put("inpbf_low", data);
                    break;
                case 114:
                    retDic.put("iwhr", data);
                    break;
                case 115:
                    retDic.put("inwhr_high", data);
                    break;
                case 116:
                    retDic.put("inwhr_low", data);
                    break;
                case 117:
                    retDic.put("ilean", data);
                    break;
                case 118:
                    retDic.put("ipro", data);
                    break;
                case 119:
                    retDic.put("imin", data);
                    break;
                case 120:
                    retDic.put("ibmc", data);
                    break;
                case 121:
                    retDic.put("sign_conwt", data);
                    break;
                case 122:
                    retDic.put("sign_conffm", data);
                    break;
                case 123:
                    retDic.put("sign_confat", data);
                    break;
                case 124:
                    // Any positive sex byte reads as male.
                    retDic.put("sex", data > Double.MIN_VALUE ? "M" : "F");
                    break;
                case 125:
                    retDic.put("age", (int)data);
                    break;
                case 126:
                    retDic.put("pwinla", data);
                    break;
                case 127:
                    retDic.put("pwinll", data);
                    break;
                case 128:
                    retDic.put("eval_larm_level", data);
                    break;
                case 129:
                    retDic.put("eval_lleg_level", data);
            }
        }

        // The whole ordered list is also stored under "ETC", which gives callers access to every
        // value by index.
        retDic.put("ETC", (List<Double>)arrData);
        return retDic;
    }

    /**
     * Builds a command frame: 0x02, 'H', two length digits, the two-character command, the
     * payload, one checksum digit and 0x03. The length pSize = totalLen − 6 is split into 6-bit
     * digits, each offset by 10. Example for "HR" with no payload: totalLen 8 and pSize 2 give
     * digits 12 and 10; the bytes sum to 248, and 248 & 63 = 56, plus 10 gives 66, so the frame is
     * 02 48 0C 0A 48 52 42 03.
     */
    private final byte[] getCommonValue(String commandStr, byte[] data) {
        byte[] finalData = data;
        // A null payload becomes an empty array, which gives the minimum 8-byte frame.
        if (data == null) {
            finalData = new byte[0];
        }

        int totalLen = finalData.length + 8;
        byte[] byteArray = new byte[totalLen];
        byteArray[0] = (byte)0x02;
        byteArray[1] = (byte)'H';

        int pSize = totalLen - 6;
        byteArray[2] = (byte)((pSize & 63) + 10);
        // Two 6-bit digits encode lengths from 0 to 4095; handlePacketData decodes them with the
        // same offsets.
        byteArray[3] = (byte)(((pSize >> 6) & 63) + 10);

        // Only the first two encoded bytes of the command string are used, so it must encode to at
        // least two bytes.
        byte[] commandByteArray = commandStr.getBytes();
        byteArray[4] = commandByteArray[0];
        byteArray[5] = commandByteArray[1];

        for (int i = 0; i < finalData.length; i++) {
            byteArray[i + 6] = finalData[i];
        }

        int crc = 0;
        // The checksum covers the 'H' byte, both length digits, the command bytes and the payload,
        // but not the start byte or the two trailing bytes. Summing signed bytes gives the same
        // low bits as summing unsigned ones, so payload bytes above 127 do not change the masked
        // result.
        for (int i = 1; i < totalLen - 2; i++) {
            crc += byteArray[i];
        }

        byteArray[totalLen - 2] = (byte)(crc & 255);
        byteArray[totalLen - 2] = (byte)((byteArray[totalLen - 2] & 63) + 10);
        byteArray[totalLen - 1] = (byte)0x03;

        return byteArray;
    }

    /**
     * Weight is capped at 150.0 before it is encoded. PBF and SMM are passed as
     * Double.MIN_VALUE, which becomes 0 once it is multiplied by 10 and cast to int.
     */
    public final byte[] setPersonalInfo(boolean male, int age, float height, double weight) {
        double weightKg = (weight > 150.0) ? 150.0 : weight; // 最大为150.0
        // Sex is passed as "M" or "F" into getPersonalInfo, which turns it back into 1 or 0.
        byte[] finalData = this.getPersonalInfo(male ? "M" : "F", age, height, weightKg, Double.MIN_VALUE, Double.MIN_VALUE);
        // Logs the finished frame as hex at error level under the tag TEST.
        Log.e("TEST", "hex=" + ICCommon.byte2hex(finalData));
        return finalData;
    }

    // 设置用户信息
    // 性别(1: 男性 0: 女性)、年龄，身高、体重、PBF、smm 各乘以10后按两字节大端写入
    public final byte[] getPersonalInfo(String sex, int age, float height, double weight, double pbf, double smm) {
        // Each value times 10 is truncated toward zero: height 175.5f → 1755, weight 60.25 → 602.
        int finalHeight = (int)(height * 10);
        int finalWeight = (int)(weight * 10);
        int finalPbf = (int)(pbf * 10);
        int finalSmm = (int)(smm * 10);

        byte[] heightData = this.intTo2Byte(finalHeight);
        byte[] weightData = this.intTo2Byte(finalWeight);
        byte[] pbfData = this.intTo2Byte(finalPbf);
        byte[] smmData = this.intTo2Byte(finalSmm);

        // The 10-byte payload makes an 18-byte frame with length digits 22 and 10. Any sex string
        // other than "M" is sent as 0.
        byte[] data = {(byte)(sex.equals("M") ? 1 : 0), (byte) age, heightData[0], heightData[1], weightData[0], weightData[1], pbfData[0], pbfData[1], smmData[0], smmData[1]};
        return this.getCommonValue("HI", data);
    }

    // 发送获取测量结果指令
    public final byte[] getMeasuringResult() {
        // Builds an empty-payload "HR" frame; the worked example in getCommonValue shows its exact
        // bytes.
        return this.getCommonValue("HR", null);
    }

    /**
     * Rebuilds a result frame that is split across notifications. A packet of at least 4 bytes
     * starting with 2 and 72 begins a new frame and sets the expected length. Later packets are
     * appended while _alldataLen exceeds 100, and once _readLen reaches it the frame is parsed and
     * posted as a string, the state is reset and a disconnect timer starts. Frames that announce
     * 100 bytes or fewer are stored but never parsed here.
     */
    private void handlePacketData(byte[] data, String UUID) {
        if (data == null || data.length == 0) {
            return;
        }
        // Any packet with this header restarts assembly and drops a partial frame in progress.
        if (data.length >= 4 && data[0] == 2 && data[1] == 72) {
            // Reverses getCommonValue's length digits: bytes 0x2E and 0x0D give (46−10) +
            // ((13−10)<<6) = 36 + 192 = 228, so 232 bytes are expected.
            int total_len = ((data[2] - 10) & 63) + (((data[3] - 10) & 63) << 6);
            _alldataLen = total_len + 4;
            _alldata = new byte[248];
            _readLen = 0;
            // A first packet longer than the 248-byte buffer abandons the frame. Setting
            // _alldataLen to 0 means later packets are ignored until a new header arrives.
            if (data.length > _alldata.length) {
                ICLoggerHandler.logWarn(device.macAddr, "packet too long, len=" + data.length);
                _alldataLen = 0;
                return;
            }
            System.arraycopy(data, 0, _alldata, 0, data.length);
            _readLen += data.length;
            ICLoggerHandler.logError(this.getClass().getSimpleName(), "readlen=" + _readLen + ", all_len=" + _alldataLen);
        } else if (_alldataLen > 100) {
            // A packet that would run past the end of the buffer discards the whole partial frame
            // and clears all assembly state.
            if (_readLen < 0 || data.length > _alldata.length - _readLen) {
                ICLoggerHandler.logWarn(device.macAddr, "packet exceeds buffer, readlen=" + _readLen + ", len=" + data.length);
                _alldataLen = 0;
                _readLen = 0;
                _alldata = new byte[248];
                return;
            }
            System.arraycopy(data, 0, _alldata, _readLen, data.length);
            _readLen += data.length;
            ICLoggerHandler.logError(device.macAddr, "readlen=" + _readLen + ", all_len=" + _alldataLen);
            // The frame is complete once the collected bytes reach the expected length; any extra
            // bytes in the last packet stay in the buffer but are not used.
            if (_readLen >= _alldataLen) {
                ICStreamBuffer stream = ICStreamBuffer.createWithData(_alldata);
                stream.SetLittleEndian(true);

                StringBuffer sb = new StringBuffer();
                // For H30 results, the request timer is stopped first so no more "HR" frames are
                // queued, then the 227-byte record starting 12 bytes into the frame is parsed.
                if (self.scanInfo.broadcastName.contains("H30")) {
                    if (_h30CheckResultTimer != null) {
                        _h30CheckResultTimer.stop();
                        _h30CheckResultTimer = null;
                    }
                    Map<String, Object> map = this.parseInBodyData(_alldata, 12);

                    // These unboxing casts depend on putDataIntoHashMap's types: height and level
                    // are Double truncated to int, age is Integer and sex is String. A missing key
                    // would throw here.
                    int height = (int)(double) map.get("height");

                    double weight = (double) map.get("weight");

                    double pbf = (double) map.get("pbf");

                    double smm = (double) map.get("smm");

                    int level = (int)(double) map.get("level");

                    int age = (int) map.get("age");

                    String sex = (String) map.get("sex");

                    // The output starts with height, weight, sex, age, pbf, smm and level, each
                    // followed by a comma, so the finished string always ends with a comma.
                    sb.append(height + ",");
                    sb.append(weight + ",");
                    // Sex is re-encoded as 2 for "F" and 1 otherwise.
                    sb.append((sex.equals("F") ? "2" : "1") + ",");
                    sb.append(age + ",");
                    sb.append(pbf + ",");
                    sb.append(smm + ",");
                    sb.append(level + ",");

                    double ira5 = (double) map.get("ira5");

                    double ila5 = (double) map.get("ila5");

                    double it5 = (double) map.get("it5");

                    double irl5 = (double) map.get("irl5");

                    double ill5 = (double) map.get("ill5");

                    double ira50 = (double) map.get("ira50");

                    double ila50 = (double) map.get("ila50");

                    double it50 = (double) map.get("it50");

                    double irl50 = (double) map.get("irl50");

                    double ill50 = (double) map.get("ill50");

                    double ira200 = (double) map.get("ira200");

                    double ila200 = (double) map.get("ila200");

                    double it200 = (double) map.get("it200");

                    double irl200 = (double) map.get("irl200");

                    double ill200 = (double) map.get("ill200");

                    // Fifteen more values follow, in the same key order in which they were fetched
                    // above.
                    sb.append(ira5 + ",");
                    sb.append(ila5 + ",");
                    sb.append(it5 + ",");
                    sb.append(irl5 + ",");
                    sb.append(ill5 + ",");
                    sb.append(ira50 + ",");
                    sb.append(ila50 + ",");
                    sb.append(it50 + ",");
                    sb.append(irl50 + ",");
                    sb.append(ill50 + ",");
                    sb.append(ira200 + ",");
                    sb.append(ila200 + ",");
                    sb.append(it200 + ",");
                    sb.append(irl200 + ",");
                    sb.append(ill200 + ",");
                } else {
                    // For other devices, the 6-byte header (start byte, 'H', two length digits,
                    // two command bytes) is skipped and fields are read little-endian from the
                    // start of the buffer.
                    stream.Skip(6);

                    ArrayList<Double> arr = new ArrayList<>();
                    // Height is truncated to whole units after scaling: raw 1755 → 175.
                    int height = (int)(stream.ReadShort() / 10.0);
                    double weight = stream.ReadShort() / 10.0;
                    double pbf = stream.ReadShort() / 10.0;
                    double smm = stream.ReadShort() / 10.0;
                    // Level combines two bytes as first×10 + second, so 3 and 5 give 35.0.
                    double level = stream.ReadByte() * 10 + stream.ReadByte();
                    sb.append(height + ",");
                    sb.append(weight + ",");
                    // Sex and age come from the local user profile, not from the frame; sex is
                    // sent as its enum ordinal.
                    sb.append(userInfo.sex.ordinal() + ",");
                    sb.append(userInfo.age + ",");
                    sb.append(pbf + ",");
                    sb.append(smm + ",");
                    sb.append(level + ",");

                    double  value = 0;
                    // Reads 41 shorts (82 bytes) from frame byte 16 through byte 97. Positions
                    // 16–20 are scaled by 1/1000, position 3 by 1/100 and all others by 1/10; for
                    // example, raw 1234 at position 17 gives 1.234.
                    for (int i = 0; i < 41; i++) {
                        value = stream.ReadShort();
                        if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20) {
                            value /= 1000.0;
                        } else if (i == 3) {
                            value /= 100.0;
                        } else {
                            value /= 10.0;
                        }
                        arr.add(value);
                    }

                    // Only the last ten values, at positions 31–40, go into the output string; the
                    // earlier reads move the stream forward to them.
                    double v_32 = arr.get(31);
                    double v_33 = arr.get(32);
                    double v_34 = arr.get(33);
                    double v_35 = arr.get(34);
                    double v_36 = arr.get(35);
                    double v_37 = arr.get(36);
                    double v_38 = arr.get(37);
                    double v_39 = arr.get(38);
                    double v_40 = arr.get(39);
                    double v_41 = arr.get(40);

                    sb.append(v_32 + ",");
                    sb.append(v_33 + ",");
                    sb.append(v_34 + ",");
                    sb.append(v_35 + ",");
                    sb.append(v_36 + ",");
                    sb.append(v_37 + ",");
                    sb.append(v_38 + ",");
                    sb.append(v_39 + ",");
                    sb.append(v_40 + ",");
                    sb.append(v_41 + ",");
                }

                ICLoggerHandler.logError(device.macAddr, "upload result: " + sb.toString());
                // The upload payload holds the string under "data" and the constant 1048576 under
                // "type".
                Map<String, Object> data_b = new HashMap<>();
                data_b.put("data", sb.toString());
                data_b.put("type", 1048576);
                // Assembly state is cleared before posting, so a header that arrives afterwards
                // starts from an empty buffer.
                _alldataLen = 0;
                _readLen = 0;
                _alldata = new byte[248];
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data_b);
                // Any earlier disconnect timer is stopped first, so at most one is pending.
                if (_timer != null) {
                    _timer.stop();
                    _timer = null;
                }
                // Two seconds after the result, the callback stops this timer and then cancels the
                // connection.
                _timer = ICTimer.create(2000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        _timer.stop();
                        cancelConnect();
                    }
                });
                _timer.start();
            }
        }
    }
}
