/*
 * Drives a Bluetooth weight scale over one GATT service, with a notify characteristic for incoming
 * frames and a write characteristic for commands. Once connected, it discovers services, enables
 * notifications, queues user-info and clock frames, and posts a Connected event. Outgoing frames
 * pass through a FIFO queue: each write-with-response result calls `writeNext`, which sends the
 * next frame after a 100 ms pause. Incoming frames go through `handlePacketData`, which turns
 * weight, history and status frames into upload events. Whether a live reading is posted depends
 * on the shared `_weightData`, `_isCall` and a 10-second `_timer`.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData;

import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICWeightScaleMiguWorker extends ICBaseWorker{
    private static final String SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    /**
     * Queue of pending write objects; the head entry is the one being sent, and it is removed only
     * after its last byte array has been written.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * True while a write is waiting for its result; `addWriteDatas` starts sending only when this
     * is false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * Position, within the head entry's `datas`, of the frame currently being written; it is set
     * to 0 before the first write.
     */
    private Integer _writeIndex;


    @Override
    public void initWorker() {
        // State is reset before `connect()` so that later callbacks start from an empty queue and
        // no posted stable result.
        this._writeDatas = new ArrayList<>();
        _last_weight = 0;
        _isCall = false;
        connect();
    }

    @Override
    public void stop() {
        // Notifications are turned off before the base class stops the connection.
        setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        super.stop();
    }

    @Override
    public void onConnectState(ICDeviceConnectState state, Exception exception) {
        // Any state other than Connected counts as a disconnect, and the pending timer is
        // cancelled so that no stabilized reading is posted afterwards.
        if(state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }else{
            if (this._timer != null) {
                _timer.stop();
                _timer = null;
            }
            postWorkerOver();
            postWorkerEvent(ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onBleStateChange(ICBleState state) {
        // Every Bluetooth adapter state change ends the worker, whatever the new state is.
        postWorkerOver();
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        // The discovered list and any error are ignored; characteristics are always requested for
        // `SERVICE_UUID`.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUuid, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if(serviceUuid.equalsIgnoreCase(SERVICE_UUID)){
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                // This pause blocks the callback thread for 100 ms between enabling notifications
                // and the first queued write.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each frame is queued twice, giving four frames in total. The first is written at
            // once and the rest follow one per write result.
            updateUserInfo();
            updateUserInfo();
            updateTime();
            updateTime();
            // Connected is posted as soon as the frames are queued, not after they have been
            // written.
            postWorkerEvent(ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUuid, ICBleCharacteristicModel characteristic, Exception exception) {
        super.onUpdateNotificationState(serviceUuid, characteristic, exception);
    }

    @Override
    public void onWriteResult(String serviceUuid, ICBleCharacteristicModel character, Exception exception) {
        super.onWriteResult(serviceUuid, character, exception);
        // The exception is not checked, so a failed write still advances the queue.
        writeNext();
    }

    @Override
    public void onUploadData(byte[] data, String serviceUuid, ICBleCharacteristicModel character, Exception exception) {
        if (serviceUuid.equalsIgnoreCase(SERVICE_UUID)) {
            handlePacketData(data, character.characteristic);
        }
    }

    //逻辑处理
    private void addWriteDatas(ICBleWriteDataObject datas) {
        // Empty entries are dropped, so every queued entry has at least one frame for `writeNext`
        // to index at position 0.
        if(datas == null || datas.datas.size() == 0){
            return;
        }
        int count = this._writeDatas.size();
        this._writeDatas.add(datas);
        // `count` is taken before the add, so a write starts only if the queue was empty and idle;
        // otherwise the entry waits for `writeNext`.
        if(!this._isWriting && count == 0) {
            this._writeIndex = 0;
            List<byte[]> array = this._writeDatas.get(0).datas;
            this._isWriting = true;
            this.writeData(array.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject dataObject = new ICBleWriteDataObject();
        // Event id 0 marks a write with no caller event attached.
        dataObject.eventId = 0;
        dataObject.datas = datas;
        addWriteDatas(dataObject);
    }

    private void addWriteDataNoEventId(byte[] data) {
        List<byte[]> array = new ArrayList<>();
        array.add(data);
        addWriteDatasNoEventId(array);
    }

    /**
     * Take a queue of A (2 frames) and B (1 frame). After A[0]'s result, the index becomes 1 and
     * A[1] is sent. After A[1], the index reaches 2, A is removed, and B[0] is sent. After B[0], B
     * is removed, the array becomes null, and `_isWriting` stays false so the next add restarts
     * sending.
     */
    private void writeNext() {
        if(_writeDatas.size() == 0){
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex += 1;
        _isWriting = false;
        List<byte[]> array = _writeDatas.get(0).datas;
        if(_writeIndex >= array.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                array = _writeDatas.get(0).datas;
            } else {
                array = null;
            }
        }
        if(array != null) {
            _isWriting = true;
            try {
                // There is a 100 ms gap before every frame after the first; it runs on the
                // write-result callback thread.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeData(array.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /** @section special logic */
    int _last_weight;
    /**
     * Started by stable readings with flag 1. When it fires, it posts the clone captured at that
     * moment as stabilized and sets `_isCall`.
     */
    ICTimer _timer;
    /**
     * True once a stabilized result has been posted for the current weight. Further readings are
     * suppressed until one differs by more than 0.05 kg.
     */
    boolean _isCall;
    /**
     * The last live reading, used to detect repeats. It is null until the first weight frame
     * arrives.
     */
    ICWeightData _weightData;


    /**
     * Sends a big-endian frame made of 0xBD, a length byte, command 0, height, age, sex,
     * weight×100 as a short, two zero fields, and the XOR checksum. The length byte 9 counts the
     * bytes after it, not including the checksum.
     */
    public void updateUserInfo(){
        ICStreamBuffer sb = ICStreamBuffer.createWithSize(32);
        sb.SetLittleEndian(false);
        sb.WriteByte((byte)0xBD);
        sb.WriteByte((byte)9);
        sb.WriteByte((byte)0);
        // The byte casts keep only the low 8 bits of height and age.
        sb.WriteByte((byte)this.userInfo.height);
        sb.WriteByte((byte)this.userInfo.age);
        int sex = 0;
        // Only the female sex type maps to 1; every other value is sent as 0.
        if(this.userInfo.sex == ICConstant.ICSexType.ICSexTypeFemal){
            sex = 1;
        }
        sb.WriteByte((byte)sex);

        // For example, 65.5 kg gives 6550, which is written as 0x19 0x96; the short cast keeps the
        // low 16 bits.
        int weight = (int)(this.userInfo.weight * 100.0);
        sb.WriteShort((short)weight);
        int resistance = 0;
        sb.WriteShort((short)resistance);

        int calc = 0;
        sb.WriteByte((byte)calc);

        byte[] bytes = this.xorData(sb.GetBuffer());
        this.addWriteDataNoEventId(bytes);
    }

    public void updateTime(){
        ICStreamBuffer sb = ICStreamBuffer.createWithSize(32);
        sb.SetLittleEndian(false);
        sb.WriteByte((byte)0xBD);
        sb.WriteByte((byte)5);
        sb.WriteByte((byte)1);
        // Seconds since the Unix epoch, as a 32-bit big-endian int. The length byte 5 covers the
        // command byte plus these 4 bytes.
        sb.WriteInt((int) (System.currentTimeMillis() / 1000));
        byte[] bytes = this.xorData(sb.GetBuffer());
        this.addWriteDataNoEventId(bytes);
    }

    /**
     * The password frames are queued first (command 4), then the SSID frames (command 5). An empty
     * SSID yields no SSID frames, because `count` is 0.
     */
    public void configWifi(String ssid, String password){
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "config Wifi");
        // An empty password sends a single command-4 frame with no payload.
        if(password.length() == 0){
            ICStreamBuffer sb = ICStreamBuffer.createWithSize(32);
            sb.SetLittleEndian(false);
            sb.WriteByte((byte)0xBD);
            sb.WriteByte((byte)1);
            sb.WriteByte((byte)4);
            byte[] bytes = this.xorData(sb.GetBuffer());
            this.addWriteDataNoEventId(bytes);

        }else{

            int splitLen = 16;
            // `getBytes()` uses the platform default charset, so the chunk count depends on
            // encoded bytes rather than characters.
            byte[] bytes = password.getBytes();
            // Example: a 20-byte password gives `count` 2 with `flag` set. The first chunk is 16
            // bytes and the second is 20 % 16 = 4 bytes.
            int count = bytes.length / splitLen;
            boolean flag = false;
            if(bytes.length % splitLen != 0){
                count += 1;
                flag = true;
            }

            ICStreamBuffer sb = ICStreamBuffer.createWithData(bytes);
            sb.SetLittleEndian(false);

            for(int i = 0; i < count; i++){
                int size =  splitLen;
                if((i == (count - 1)) && flag){
                    size = bytes.length % splitLen;
                }

                byte[] buf = new byte[splitLen];
                sb.Read(buf, size);
                int index = 0;
                // The index byte is 0 when the whole value fits in one chunk (16 bytes or fewer).
                // For longer values, it is 1 for the first chunk and 2 for each chunk after it.
                if(bytes.length > splitLen){
                    if(i == 0){
                        index = 1;
                    }else{
                        index = 2;
                    }
                }

                ICStreamBuffer stream = ICStreamBuffer.createWithSize(32);
                stream.SetLittleEndian(false);
                stream.WriteByte((byte)0xBD);
                // The length byte is the payload size plus the command and index bytes, for
                // example 18 for a full chunk and 6 for a 4-byte chunk.
                stream.WriteByte((byte)(size + 2));
                stream.WriteByte((byte)4);
                stream.WriteByte((byte)index);
                for(int k = 0; k < size; k++) {
                    stream.WriteByte(buf[k]);
                }
                byte[] temp;
                // Full 16-byte chunks are queued as they are; shorter chunks get the XOR checksum
                // byte appended.
                if(size == 16){
                    temp = stream.GetBuffer();
                }else{
                    temp = this.xorData(stream.GetBuffer());
                }
                this.addWriteDataNoEventId(temp);
            }
        }

        byte[] bytes = ssid.getBytes();
        int splitLen = 16;
        int count = bytes.length / splitLen;
        boolean flag = false;
        if(bytes.length % splitLen != 0){
            count += 1;
            flag = true;
        }
        ICStreamBuffer sb = ICStreamBuffer.createWithData(bytes);
        sb.SetLittleEndian(false);
        for(int i = 0; i < count; i++){
            int size =  splitLen;
            if((i == (count - 1)) && flag){
                size = bytes.length % splitLen;
            }

            // As with the password, only the first `size` bytes of this 16-byte buffer are copied
            // into the frame.
            byte[] buf = new byte[splitLen];
            sb.Read(buf, size);
            int index = 0;
            if(bytes.length > splitLen){
                if(i == 0){
                    index = 1;
                }else{
                    index = 2;
                }
            }

            ICStreamBuffer stream = ICStreamBuffer.createWithSize(32);
            stream.SetLittleEndian(false);
            stream.WriteByte((byte)0xBD);
            stream.WriteByte((byte)(size + 2));
            stream.WriteByte((byte)5);
            stream.WriteByte((byte)index);
            for(int k = 0; k < size; k++) {
                stream.WriteByte(buf[k]);
            }
            byte[] temp;
            if(size == 16){
                temp = stream.GetBuffer();
            }else{
                temp = this.xorData(stream.GetBuffer());
            }
            this.addWriteDataNoEventId(temp);
        }
    }

    /**
     * Appends one byte equal to the XOR of every input byte. For example, 0xBD, 0x01, 0x04 gives
     * 0xBD^0x01 = 0xBC, then 0xBC^0x04 = 0xB8. The byte cast keeps the low 8 bits, so sign
     * extension in `calc` does not change the result.
     */
    public byte[] xorData(byte[] bytes){
        ICStreamBuffer sb = ICStreamBuffer.createWithData(bytes);
        sb.SetLittleEndian(false);
        int calc = 0;
        for(int i = 0; i < bytes.length; i++){
            calc ^= sb.ReadByte();
        }

        ICStreamBuffer temp = ICStreamBuffer.createWithSize(32);
        sb.SetLittleEndian(false);
        temp.WriteData(bytes);
        temp.WriteByte((byte)calc);
        return temp.GetBuffer();
    }

    private void handlePacketData(byte[] bytes, String uuid){
        ICStreamBuffer sb = ICStreamBuffer.createWithData(bytes);
        sb.SetLittleEndian(false);
        // Frames that do not start with 0xDB are ignored.
        int fh = sb.ReadByte();
        if(fh != 0xDB){
            return;
        }

        int len = sb.ReadByte();
        int cmd = sb.ReadByte();
        // A weight frame holds the weight in hundredths of a kilogram, an impedance short, a
        // 32-bit time and a stability flag; for example, 6550 becomes 65.5 kg.
        if(cmd == 1){
            int weight = sb.ReadShort();
            int im = sb.ReadShort();
            int time = sb.ReadInt();
            int isStable = sb.ReadByte();
            float w = weight / 100.0f;
            ICLoggerHandler.logInfo(this.device.macAddr, "weight=" + weight + ",adc=" + im + ",isStable=" + isStable);
            // With flag 1, each new weight is posted unstabilized and restarts a 10-second timer.
            // If the weight holds that long, the timer posts the captured copy as stabilized, with
            // impedance 0.
            if(isStable == 1){
                if(_weightData == null){
                    _weightData = new ICWeightData();
                }

                {
                    if(_isCall){
                        // Example: a stored 65.5 kg and a new 65.6 kg differ by 0.1, which is more
                        // than 0.05, so the posted-stable state is cleared and the reading is
                        // treated as new.
                        double diff = _weightData.weight_kg - w;
                        if(Math.abs(diff) > 0.05){
                            _isCall = false;
                            _weightData.isStabilized = false;
                        }
                    }

                    // The reading is skipped while a stable result is still current, or when it
                    // repeats the previous weight within 0.005 kg while the timer is already
                    // running.
                    if(_isCall || (Math.abs(w - _weightData.weight_kg) < 0.005 && _timer != null)){
                    }else{
                        _weightData.isSupportHR = false;
                        _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA07;

                        _weightData.kg_scale_division = 0;
                        _weightData.lb_scale_division = 4;
                        _weightData.electrode = 4;

                        _weightData.precision_kg = 2;
                        _weightData.precision_st_lb = 1;
                        _weightData.precision_lb = 1;
                        // Hundredths of a kilogram × 10 gives grams: 6550 becomes 65500 g.
                        _weightData.weight_g = weight * 10;
                        _weightData.weight_kg = w;
                        _weightData.weight_lb = ICCommon.kg2lb(_weightData.weight_kg, 1);

                        // Example: 144.4 lb gives 10 st (144.4/14 = 10.31, truncated), leaving
                        // 144.4 − 140 = 4.4 lb.
                        _weightData.weight_st = (int)(_weightData.weight_lb / 14.0);
                        _weightData.weight_st_lb = _weightData.weight_lb - (_weightData.weight_st * 14.0);

                        _weightData.isStabilized = false;
                        _weightData.imp = 0;
                        _weightData.time = time;

                        postWorkerEvent(ICWUploadEventTypeUploadData, _weightData.clone());
                        {
                            // The clone is taken now, so later changes to `_weightData` do not
                            // alter what the timer posts.
                            final ICWeightData calcData = _weightData.clone();
                            calcData.isStabilized = true;
                            if(_timer != null){
                                _timer.stop();
                                _timer = null;
                            }
                            _timer = ICTimer.create(10 * 1000, new ICTimer.ICTimerCallBack() {
                                @Override
                                public void onCallBack() {
                                    // The timer clears itself first, so the next flag-1 frame sees
                                    // `_timer` as null and posts again.
                                    if(_timer != null){
                                        _timer.stop();
                                        _timer = null;
                                    }

                                    _isCall = true;
                                    postWorkerEvent(ICWUploadEventTypeUploadData, calcData);
                                }
                            });
                            _timer.start();
                        }
                    }
                }
            }else if(isStable == 2){
                if(_weightData == null){
                    _weightData = new ICWeightData();
                }

                {
                    if(_isCall){
                        double diff = _weightData.weight_kg - w;
                        if(Math.abs(diff) > 0.05){
                            _isCall = false;
                            _weightData.isStabilized = false;
                        }
                    }

                    {
                        // This check runs whether or not a stable result was posted, so any move
                        // of more than 0.05 kg clears both flags.
                        double diff = _weightData.weight_kg - w;
                        if(Math.abs(diff) > 0.05){
                            _isCall = false;
                            _weightData.isStabilized = false;
                        }
                    }

                    if(_isCall || (Math.abs(w - _weightData.weight_kg) < 0.005 && _weightData.isStabilized)){
                    }else{
                        if(_timer != null){
                            _timer.stop();
                            _timer = null;
                        }

                        _weightData.isSupportHR = false;
                        _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA07;

                        _weightData.kg_scale_division = 0;
                        _weightData.lb_scale_division = 4;
                        _weightData.electrode = 4;

                        _weightData.precision_kg = 2;
                        _weightData.precision_st_lb = 1;
                        _weightData.precision_lb = 1;
                        _weightData.weight_g = weight * 10;
                        _weightData.weight_kg = w;
                        _weightData.weight_lb = ICCommon.kg2lb(_weightData.weight_kg, 1);

                        _weightData.weight_st = (int)(_weightData.weight_lb / 14.0);
                        _weightData.weight_st_lb = _weightData.weight_lb - (_weightData.weight_st * 14.0);

                        _weightData.imp = im;
                        _weightData.time = time;
                        _weightData.isStabilized = true;

                        _isCall = true;
                        // Body composition is calculated only when impedance is nonzero. Otherwise
                        // the type stays WLA07 and only the weight is posted.
                        if(_weightData.imp != 0){
                            _weightData.imp = im;
                            // Example: 60 kg with impedance 5000 gives (1000 − 20 + (5000 − 1000 +
                            // 20) × 0.6) / 10 = 339.2. Values below 1500 are kept as they are.
                            if(_weightData.imp >= 1500){
                                _weightData.imp = (1000 + (_weightData.weight_kg - 10) * (-0.4) + (_weightData.imp - 1000 - (_weightData.weight_kg - 10) * (-0.4)) * 0.6) / 10;
                            }

                            // The default type is set before `ICAlgorithmManager.calc`, which
                            // reads the user info and this reading.
                            _weightData.bfa_type = ICCommon.getDefaultBFAType();
                            ICAlgorithmManager.calc(this.userInfo, this._weightData);
                        }
                        postWorkerEvent(ICWUploadEventTypeUploadData, this._weightData.clone());
                    }
                }
            }else { //等待称量
                // Any other flag value replaces `_weightData` with a fresh object and cancels the
                // timer. An unstabilized reading is posted only if the weight moved by at least
                // 0.005 kg; in that case `_isCall` is also cleared.
                double last = 0.0;
                if(_weightData != null){
                    last = _weightData.weight_kg;
                    _weightData = null;
                }

                _weightData = new ICWeightData();
                if(_timer != null){
                    _timer.stop();
                    _timer = null;
                }

                if(Math.abs(w - last) < 0.005){
                }else{
                    _isCall = false;
                    _weightData.isSupportHR = false;
                    _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA07;

                    _weightData.kg_scale_division = 0;
                    _weightData.lb_scale_division = 4;
                    _weightData.electrode = 4;

                    _weightData.precision_kg = 2;
                    _weightData.precision_st_lb = 1;
                    _weightData.precision_lb = 1;
                    _weightData.weight_g = weight * 10;
                    _weightData.weight_kg = w;
                    _weightData.weight_lb = ICCommon.kg2lb(_weightData.weight_kg, 1);

                    _weightData.weight_st = (int)(_weightData.weight_lb / 14.0);
                    _weightData.weight_st_lb = _weightData.weight_lb - (_weightData.weight_st * 14.0);

                    _weightData.weight_kg = w;
                    _weightData.imp = im;
                    _weightData.time = time;
                    _weightData.isStabilized = false;
                    postWorkerEvent(ICWUploadEventTypeUploadData, _weightData.clone());
                }
            }
        }else if(cmd == 2){ //历史数据
            int weight = sb.ReadShort();
            int im = sb.ReadShort();
            int time = sb.ReadInt();
            int isStable = sb.ReadByte();
            float w = weight / 100.0f;

            ICWeightHistoryData weightData = new ICWeightHistoryData();
            weightData.bfa_type = ICCommon.getDefaultBFAType();

            weightData.kg_scale_division = 0;
            weightData.lb_scale_division = 4;
            weightData.electrode = 4;

            weightData.precision_kg = 2;
            weightData.precision_st_lb = 1;
            weightData.precision_lb = 1;
            weightData.weight_g = weight * 10;
            weightData.weight_kg = w;
            weightData.weight_lb = ICCommon.kg2lb(w, 1);

            weightData.weight_st = (int)(weightData.weight_lb / 14.0);
            weightData.weight_st_lb = weightData.weight_lb - (weightData.weight_st * 14.0);

            weightData.weight_kg = w;
            weightData.time = time;
            weightData.imp = im;
            if(weightData.imp >= 1500){
                weightData.imp = (1000 + (weightData.weight_kg - 10) * (-0.4) + (weightData.imp - 1000 - (weightData.weight_kg - 10) * (-0.4)) * 0.6) / 10;
            }
            // This overrides the default type set above, so history records are posted with WLA07.
            weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA07;
            postWorkerEvent(ICWUploadEventTypeUploadData, weightData);
        }else if(cmd == 3){
            // Status 3 posts a map with type 1 and state 1, status 4 posts state 0, and any other
            // status posts nothing.
            int status = sb.ReadByte();
            if(status == 3){
                HashMap data = new HashMap();
                data.put("type", 1);
                data.put("state", 1);
                postWorkerEvent(ICWUploadEventTypeUploadData, data);
            }else if(status == 4){
                HashMap data = new HashMap();
                data.put("type", 1);
                data.put("state", 0);
                postWorkerEvent(ICWUploadEventTypeUploadData, data);
            }
        }
    }
}
