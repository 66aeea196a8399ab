/*
 * Runs one weight scale over Bluetooth LE from connection to shutdown. It connects, reads and
 * caches the device-information service when needed, enables the indicate and notify
 * characteristics, and then exchanges frames that two ICBleProtocol handlers encode and decode.
 * Outgoing commands are built as maps, encoded into frames and placed on two write queues, which
 * send one frame at a time; each write result starts the next write. Incoming frames go through
 * handlePacketData, which updates the shared device info, acknowledges the scale, settles pending
 * setting callbacks held in _settings and posts measurement, history, Wi-Fi and user events. File
 * transfers pause the queues and stream frames in windows that the scale acknowledges.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICCrc;
import cn.galvilio.icdevicemanager.common.ICDeviceInfoCacheTool;
import cn.galvilio.icdevicemanager.common.ICLVGLImageConv;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTextTool;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.data.ICWifiInfoData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance serves one connection. initWorker must run before any callback, because it creates
 * the queues, maps and protocol handlers that every other method uses. Nearly every outgoing
 * message takes the current _package_index and then advances it, wrapping from 255 back to 0. The
 * scale's acknowledgements echo that index, so anything that consumes or skips an index changes
 * which reply matches which pending setting.
 */
public class ICWeightScaleV3Worker extends ICBaseWorker {
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_INDICATE_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_WITHOUTRESP_UUID = "0000FFB4-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_WITHUSER_UUID = "0000FFB5-0000-1000-8000-00805F9B34FB";
    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String EVENT_SEND_HTTPS_CERTIFICATE = "EVENT_ID:SEND_HTTPS_CERTIFICATE";
    private static final String EVENT_START_WIFI = "EVENT_ID:START_WIFI";
    private static final String EVENT_STOP_WIFI = "EVENT_ID:STOP_WIFI";
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    /**
     * Set true only after a stable result (cmd 163/167) has been posted. Realtime packets, acks,
     * capability replies and disconnects clear it. A realtime packet that finds it true discards
     * the finished _weightData, so the next measurement starts from a fresh object.
     */
    boolean _bStabilized;
    boolean _bWriteUser;
    /**
     * Event id of the cancel request in progress, or 0 when there is none. A non-zero value lets
     * startWriteDatas send queued frames even while a started file transfer would otherwise hold
     * them back, so the cancel header itself can be written.
     */
    int _cancelSendingEventId;
    private String _cerFilePath;
    /**
     * Package index of the certificate-info request waiting for its ack, or -1 when none is
     * pending. The cmd 160 handler compares reply_package_index with it to decide whether to send
     * the certificate data or fail the certificate event.
     */
    private int _cerInfoPackageIndex;
    /**
     * Frames of the current file window that have not been written yet. writeNextFrameData takes
     * them from the head, one per write-without-response result, and an empty list ends the chain.
     */
    List<byte[]> _curSendingFrameDatas;
    int _curSendingFrameIndex;
    private ICScaleDeviceInfo _deviceInfo;
    /**
     * Decoding context passed to every decodeData call. The cmd 161/170 handler replaces it with
     * the whole capability item and adds support_upload_bodyfat, so later decodeData calls receive
     * the capabilities the scale reported.
     */
    private Map _deviceInfoDict;
    private ArrayList<String> _deviceInfoUUIDs;
    /**
     * Index of the next device-information characteristic to read. It is advanced right after each
     * read request, so it equals the list size once the last read has been issued, and
     * onUploadData uses that to detect the end.
     */
    private int _deviceInfoUUIDsReadIndex;
    /**
     * True once the notify characteristic has been enabled. Until then checkAndWriteUser only logs
     * and returns.
     */
    boolean _isAllNotify;
    boolean _isCall;
    boolean _isFirstCallDevInfo;
    /**
     * Ensures the Connected event is posted only for the first capability reply, even if the scale
     * sends that reply again.
     */
    boolean _isFirstRev;
    /**
     * True when the main service has the user write characteristic. User info and user lists then
     * go to that characteristic and its own queue instead of the main write characteristic.
     */
    boolean _isHasWriteCharacteristicUser;
    /**
     * Set when the scale reports Wi-Fi or Wi-Fi-scan support. configWifi then sends every mode
     * with command 185. Without it, only the default mode is sent, with 181.
     */
    boolean _isNewConfigWifi;
    /**
     * True from the moment the indicate characteristic is enabled until stop. While it is false,
     * setting requests fail at once and write results are ignored.
     */
    boolean _isReady;
    /**
     * Set when any packet arrives on the notify characteristic. A later error from enabling that
     * characteristic is then only logged instead of cancelling the connection.
     */
    private boolean _isReceivedFFB2;
    boolean _isSupportNickName;
    boolean _isSupportNickNameImg;
    boolean _isSupportUploadBodyfat;
    /**
     * Starts true. onDiscoverCharacteristics clears it when the write characteristic's property
     * check passes. It makes startWriteDatas choose between paced with-response writes and
     * immediate without-response writes.
     */
    boolean _isWriteWithResp;
    /**
     * True while a with-response write is outstanding. It blocks further queue writes and makes
     * addFile postpone the file header until the queues are empty.
     */
    private boolean _isWriting;
    /**
     * The weight unit last reported to the app. A decoded item carrying a different known unit
     * posts a unit event and replaces this value.
     */
    ICConstant.ICWeightUnit _lastUploadWeight;
    /**
     * Timestamp of the last history record handled, -1 at start. A history packet with the same
     * timestamp is acknowledged again but not posted.
     */
    int _nHistoryTime;
    /**
     * Package index recorded by the stable-result handler while the measurement was already
     * stable, used to drop repeats. Realtime packets reset it to -1.
     */
    int _nLastPackageIndex;
    /**
     * Last non-weighing realtime state that was posted, -1 at start. The same state arriving again
     * returns early. A stable result sets it to 0.
     */
    private int _nLastState;
    /**
     * Stays true until device information comes from the cache or the device-information service
     * is found. While it is true, the device-info event is never posted.
     */
    boolean _noDeviceInfo;
    /**
     * Rolling 0–255 sequence number written into outgoing messages. Acks from the scale echo it as
     * reply_package_index, and pending settings are matched on that.
     */
    private int _package_index;
    /**
     * Encodes every outgoing command and parses and decodes every main-service packet.
     * _protocolHandlerIndicate also parses and decodes indicate packets, and its result wins when
     * it is complete or non-empty. Both handlers are created with the same version and receive the
     * same MTU.
     */
    private ICBleProtocol _protocolHandler;
    private ICBleProtocol _protocolHandlerIndicate;
    /**
     * The one file transfer in progress, or null. A new send-data request is refused while it is
     * set, and the transfer handlers read it through getCurrentFileInfo.
     */
    ICWeightScaleV3WorkerFileInfo _sendingFile;
    /**
     * Pending setting callbacks. The key is "EVE_ID:" plus a package index or an event id, or one
     * of the fixed EVENT_ keys. Reply handlers look the event id up here to post the result.
     */
    HashMap<String, Integer> _settings;
    double _temperature;
    /**
     * Connection watchdog created when the indicate characteristic is enabled. Its callback stops
     * itself and cancels the connection. The first capability reply stops it and clears it.
     */
    ICTimer _timer;
    /**
     * Heartbeat timer, created only when the scale lists heartbeat support. Each callback queues
     * command 240.
     */
    private ICTimer _timerHeartbeat;
    /**
     * Measurement built up from realtime and stable packets. It is discarded when a realtime
     * packet follows a stable result. Listeners receive clone() results of it, never the field
     * itself.
     */
    ICWeightData _weightData;
    /**
     * Queue of commands for the main write characteristic. Each entry holds all frames of one
     * encoded command, and _writeIndex is the next frame within the head entry. _writeDatasUser
     * and _writeIndexUser do the same for the user characteristic.
     */
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatasUser;
    private Integer _writeIndex;
    private Integer _writeIndexUser;
    /**
     * Protocol version from the capability reply, -1 until that reply arrives. While it is -1,
     * user-message command selection falls back to the protocol version in the scan data.
     */
    int _protocol_ver2 = -1;

    /**
     * State of one outgoing file. The scale answers the header with a frame-length limit and a
     * window size. fileData is then cut into frameDatas and sent window by window, and
     * curSendIndex marks the first frame not yet sent.
     */
    public class ICWeightScaleV3WorkerFileInfo {
        /**
         * Sum of all file bytes kept to 16 bits, sent in the file header.
         */
        public int cs;
        /**
         * Number of frames in the window sent last, so a rejected window can be rewound by exactly
         * that many frames.
         */
        public int curSendFrameCount;
        /**
         * Index in frameDatas of the first frame of the next window.
         */
        public int curSendIndex;
        public int eventId;
        public byte[] fileData;
        public List<byte[]> frameDatas;
        public boolean isReady;
        /**
         * Set once the header has been queued. It makes checkFile send the header only once and
         * makes startWriteDatas hold back other queued writes.
         */
        public boolean isStart;
        /**
         * Frame-length limit reported by the scale. Each frame carries one byte less than this of
         * file data.
         */
        public int maxFrameLength;
        /**
         * Checksum supplied by the caller: the CRC of the nickname text for a nickname object, the
         * byte sum for raw nickname bytes, and 0 for power-on images.
         */
        public int nickNameCS;
        /**
         * Number of frames per window, as reported by the scale.
         */
        public int packageFrameCount;
        /**
         * File type from onSettingCmdEvent: 1 for a nickname, 2 for a power-on image.
         */
        public int type;
        public int userId;
    }

    /**
     * Queues a Wi-Fi configuration with SSID, password, method and the mode's ordinal. Scales with
     * the newer Wi-Fi support get command 185 for any mode. Other scales accept only the default
     * mode with 181; any other mode returns without sending anything, but the package index has
     * already been consumed.
     */
    private void configWifi(String str, String str2, int i, ICConstant.ICConfigWifiMode iCConfigWifiMode) {
        int i2;
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", getDeviceType());
        hashMap.put("ssid", str);
        hashMap.put("password", str2);
        hashMap.put("method", Integer.valueOf(i));
        hashMap.put("mode", Integer.valueOf(iCConfigWifiMode.ordinal()));
        int i3 = this._package_index;
        hashMap.put("package_index", Integer.valueOf(i3));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        // Wraparound example: with the counter at 255, this message carries 255, the counter
        // becomes 256 and is reset, so the next message carries 0.
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        if (this._isNewConfigWifi) {
            i2 = 185;
        } else if (iCConfigWifiMode != ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault) {
            return;
        } else {
            i2 = 181;
        }
        List<byte[]> frames = this._protocolHandler.encodeData(hashMap, i2);
        if (frames == null || frames.size() <= 0) {
            return;
        }
        addWriteDatasNoEventID2(frames, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Builds the device-type byte from the scan sub-type by OR-ing in 32 for connectable scales
     * and 160 for broadcast ones. For example, sub-type 8 gives 40, sub-type 11 gives 11 | 32 = 43
     * and sub-type 12 gives 44. These are the values that the command selection elsewhere tests.
     */
    private int getDeviceType() {
        ICBleUScanDeviceModel iCBleUScanDeviceModel = this.self.scanInfo;
        if (iCBleUScanDeviceModel.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return iCBleUScanDeviceModel.deviceSubType | 32;
        }
        return iCBleUScanDeviceModel.deviceSubType | 160;
    }

    /**
     * Acknowledges a scale packet by echoing its package index in command 176. State 0 means
     * accepted and 1 means rejected, the inverse of the boolean argument. Every call in this class
     * passes true.
     */
    private void replyDevice(int i, boolean z) {
        HashMap hashMap = new HashMap();
        hashMap.put("reply_package_index", Integer.valueOf(i));
        hashMap.put("state", Integer.valueOf(!z ? 1 : 0));
        int i2 = this._package_index;
        hashMap.put("package_index", Integer.valueOf(i2));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        List<byte[]> frames = this._protocolHandler.encodeData(hashMap, 176);
        if (frames == null || frames.size() <= 0) {
            return;
        }
        addWriteDatasNoEventID2(frames, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Queues the generic command 189 carrying cmd and param, and returns the package index it
     * used; onSettingCmdEvent uses that index as the key for command 7's reply. Commands 10 and 11
     * also carry len 1, and a null param is sent as an empty string.
     */
    private int sendCMD(int cmd, Object param) {
        int objCmd = this._package_index;
        int curDeviceType = this.getDeviceType();
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", curDeviceType);
        hashMap.put("cmd", cmd);
        if (cmd == 10) {
            hashMap.put("len", 1);
        }

        if (cmd == 11) {
            hashMap.put("len", 1);
        }

        hashMap.put("param", param == null ? "" : param);
        hashMap.put("package_index", objCmd);
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }

        List<byte[]> dataList = this._protocolHandler.encodeData(hashMap, 189);
        addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
        return objCmd;
    }

    /**
     * Queues the file header, command 188. The parameter names do not match the keys: param fills
     * fileType, packFrameCount fills fileSize and maxFrameLength fills originFileSize. checkFile
     * passes the file's byte length for both sizes, and a cancel passes fileType 255 with zeros.
     * The returned value is the counter after it has been advanced, not the index written into the
     * frame.
     */
    private int sendFileInfo(int param, int fileDataType, int packFrameCount, int maxFrameLength, int cs, int userId, int nickNameCS) {
        int itemDeviceType = getDeviceType();
        HashMap hashMap = new HashMap();
        hashMap.put("package_index", Integer.valueOf(_package_index));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        hashMap.put("device_type", Integer.valueOf(itemDeviceType));
        hashMap.put("fileType", Integer.valueOf(param));
        hashMap.put("fileDataType", Integer.valueOf(fileDataType));
        hashMap.put("fileSize", Integer.valueOf(packFrameCount));
        hashMap.put("originFileSize", Integer.valueOf(maxFrameLength));
        hashMap.put("cs", Integer.valueOf(cs));
        hashMap.put("userId", Integer.valueOf(userId));
        hashMap.put("nickNameCS", Integer.valueOf(nickNameCS));
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }

        List<byte[]> dataList = _protocolHandler.encodeData(hashMap, 188);
        if (dataList != null && dataList.size() > 0) {
            addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
        }

        return _package_index;
    }

    /**
     * Second step of the certificate upload, run when the scale accepts the info request. It
     * queues command 209 with the file path for the encoder. A null path or a missing file returns
     * without sending.
     */
    private void sendHttpsCertificateData(String szFilePath) {
        if (szFilePath == null || !new File(szFilePath).exists()) {
            return;
        }
        int objCmd = this._package_index;
        int nObjType = this.getDeviceType();
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", Integer.valueOf(nObjType));
        hashMap.put("cer_filepath", szFilePath);
        hashMap.put("package_index", Integer.valueOf(objCmd));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        List<byte[]> dataList = this._protocolHandler.encodeData(hashMap, 209);
        addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * First step of the certificate upload. It queues command 208 with the version and the path
     * and returns the package index used; the cmd 160 ack must echo that index before the data is
     * sent.
     */
    private int sendHttpsCertificateInfo(int nCertificateInfoVer, String szFilePath) {
        int objCmd = this._package_index;
        int nObjType = this.getDeviceType();
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", Integer.valueOf(nObjType));
        hashMap.put("cer_ver", Integer.valueOf(nCertificateInfoVer));
        hashMap.put("cer_filepath", szFilePath);
        hashMap.put("package_index", Integer.valueOf(objCmd));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        List<byte[]> dataList = this._protocolHandler.encodeData(hashMap, 208);
        addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
        return objCmd;
    }

    /**
     * Queues the height unit as command 182 with type 1, and only when the capability list
     * includes height-unit support. With supportFuns still null, nothing is sent.
     */
    private void setScaleHeightUnit() {
        if (this._deviceInfo.supportFuns != null && this._deviceInfo.supportFuns.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportHeightUnit)) {
            HashMap hashMap = new HashMap();
            hashMap.put("type", 1);
            hashMap.put("unit_height", Integer.valueOf(this.self.userInfo.rulerUnit.getValue()));
            hashMap.put("device_type", Integer.valueOf(getDeviceType()));
            int i = this._package_index;
            hashMap.put("package_index", Integer.valueOf(i));
            hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
            this._package_index++;
            if (this._package_index > 255) {
                this._package_index = 0;
            }
            List<byte[]> frames = this._protocolHandler.encodeData(hashMap, 182);
            if (frames == null || frames.size() <= 0) {
                return;
            }
            addWriteDatasNoEventID2(frames, CHARACTERISTICS_WRITE_UUID);
        }
    }

    /**
     * Queues the server URL. Device type 43 uses command 183 with a package index and the weight
     * unit. All other types use 181 with neither, and the counter is left unchanged for them.
     */
    private void setServerUrl(String str) {
        int i;
        int deviceType = getDeviceType();
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", Integer.valueOf(deviceType));
        hashMap.put("url", str);
        if (deviceType == 43) {
            int i2 = this._package_index;
            hashMap.put("package_index", Integer.valueOf(i2));
            hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
            this._package_index++;
            if (this._package_index > 255) {
                this._package_index = 0;
            }
            i = 183;
        } else {
            i = 181;
        }
        List<byte[]> frames = this._protocolHandler.encodeData(hashMap, i);
        if (frames == null || frames.size() <= 0) {
            return;
        }
        addWriteDatasNoEventID2(frames, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Queues the list of UI item values as command 182. Sub-type 12 adds type 0; the height-unit
     * message on the same command uses type 1.
     */
    private void setUIItems(List<Integer> list) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", Integer.valueOf(getDeviceType()));
        if (this.scanInfo.deviceSubType == 12) {
            hashMap.put("type", 0);
        }
        hashMap.put("items", list);
        int i = this._package_index;
        hashMap.put("package_index", Integer.valueOf(i));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        List<byte[]> frames = this._protocolHandler.encodeData(hashMap, 182);
        if (frames == null || frames.size() <= 0) {
            return;
        }
        addWriteDatasNoEventID2(frames, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Queues the sound settings as command 183, with the two booleans sent as 1 or 0.
     */
    private void updateSoundSetting(ICScaleSoundSettingData iCScaleSoundSettingData) {
        HashMap hashMap = new HashMap();
        hashMap.put("device_type", Integer.valueOf(getDeviceType()));
        hashMap.put("language_code", Integer.valueOf(iCScaleSoundSettingData.soundLanguageCode));
        hashMap.put("volume", Integer.valueOf(iCScaleSoundSettingData.soundVolume));
        hashMap.put("broadcast_enable", Integer.valueOf(iCScaleSoundSettingData.soundBroadcastOn ? 1 : 0));
        hashMap.put("effects_enable", Integer.valueOf(iCScaleSoundSettingData.soundEffectsOn ? 1 : 0));
        int i = this._package_index;
        hashMap.put("package_index", Integer.valueOf(i));
        hashMap.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }
        addWriteDatasNoEventID2(this._protocolHandler.encodeData(hashMap, 183), CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Queues the whole user list as one message. Nicknames are cut to 12 bytes when the scale
     * supports nicknames, but nickNameCS is always computed over the full nickname. Both spellings
     * of the nickname key are filled, and sex is 1 only for the enum constant with ordinal 1.
     */
    private void updateUserList() {
        List<ICUserInfo> list = this.userInfoList;
        ArrayList<Map<String, Object>> arrayList = new ArrayList();
        for (ICUserInfo iCUserInfo : list) {
            String str = iCUserInfo.nickName;
            if (this._isSupportNickName) {
                str = getNicknameShort(iCUserInfo.nickName);
            }

            HashMap hashMap = new HashMap();
            hashMap.put("user_index", iCUserInfo.userIndex);
            hashMap.put("userId", iCUserInfo.userId);
            hashMap.put("height", iCUserInfo.height);
            hashMap.put("weight", iCUserInfo.weight);
            hashMap.put("nickname", str);
            hashMap.put("nickName", str);
            hashMap.put("peopleType", Integer.valueOf(iCUserInfo.peopleType.ordinal()));
            hashMap.put("target_weight", iCUserInfo.targetWeight);
            hashMap.put("start_weight", iCUserInfo.startWeight);
            hashMap.put("nickNameCS", Integer.valueOf(calcNickNameCheckSum(iCUserInfo.nickName)));
            hashMap.put("headIndex", iCUserInfo.headType);
            hashMap.put("headSeq", iCUserInfo.headTypeSequence);
            hashMap.put("sex", Integer.valueOf(iCUserInfo.sex.ordinal() == 1 ? 1 : 0));
            hashMap.put("age", iCUserInfo.age);
            hashMap.put("fun_open_imp", Integer.valueOf(iCUserInfo.enableMeasureImpendence ? 1 : 0));
            hashMap.put("fun_open_banlance", Integer.valueOf(iCUserInfo.enableMeasureBalance ? 1 : 0));
            hashMap.put("fun_open_hr", Integer.valueOf(iCUserInfo.enableMeasureHr ? 1 : 0));
            hashMap.put("fun_open_gravity", Integer.valueOf(iCUserInfo.enableMeasureGravity ? 1 : 0));
            hashMap.put("fun_open_baby_mode", Integer.valueOf(iCUserInfo.enableBabyMode ? 1 : 0));
            hashMap.put("fun_open_small_thing", Integer.valueOf(iCUserInfo.enableSmallThing ? 1 : 0));
            arrayList.add(hashMap);
        }

        int objType = this.getDeviceType();
        HashMap hashMap2 = new HashMap();
        hashMap2.put("users", arrayList);
        hashMap2.put("protocol_ver", 0);
        int i = this._package_index;
        hashMap2.put("package_index", Integer.valueOf(i));
        hashMap2.put("unit", Integer.valueOf(this.self.userInfo.weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }

        // Device type 43 uses 180 and the others 178. Type 40 switches to 187 when the protocol
        // version is 1, using the scale's _protocol_ver2 and falling back to the scan value only
        // while it is -1. Type 44 uses 193 when nicknames are supported without images, otherwise
        // 191. Example: a connected sub-type 12 scale is type 44, so with nickname support but no
        // image support it gets 193.
        int cmdId = objType == 43 ? 180 : 178;
        if (objType == 40) {
            if (this._protocol_ver2 != -1 ? this._protocol_ver2 == 1 : this.self.scanInfo.protocol_ver == 1) {
                cmdId = 187;
            }
        } else if (objType == 44) {
            cmdId = (!this._isSupportNickName || this._isSupportNickNameImg) ? 191 : 193;
        }

        List<byte[]> dataList = this._protocolHandler.encodeData(hashMap2, cmdId);
        if (dataList != null && dataList.size() > 0) {
            // Frames go to the user characteristic when the service has one, otherwise to the main
            // write characteristic. Each characteristic has its own queue.
            if (this._isHasWriteCharacteristicUser) {
                addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_WITHUSER_UUID);
                return;
            } else {
                addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
                return;
            }
        }
    }

    /**
     * Sends the current user's info, then the user list when the scale supports user info and the
     * list is non-empty. It is called both when the notify characteristic is enabled and after
     * each capability reply. It does nothing before notifications are enabled or while
     * isNotUpdateUserByGlobal is set, which initWorker does for sub-type 12.
     */
    private void checkAndWriteUser() {
        if (!this._isAllNotify) {
            ICLoggerHandler.logInfo(this.device.macAddr, "wait notify enable");
            return;
        }
        if (isNotUpdateUserByGlobal) {
            ICLoggerHandler.logInfo(this.device.macAddr, "no auto update");
            return;
        }
        ICUserInfo iCUserInfo = this.self.userInfo;
        updateInfo(iCUserInfo.weightUnit, iCUserInfo.lang);
        if (this._deviceInfo.isSupportUserInfo) {
            if (this.userInfoList != null && this.userInfoList.size() > 0) {
                updateUserList();
            }
        }
    }

    /**
     * Stops and clears both the watchdog and the heartbeat timer before the base cleanup.
     */
    @Override
    public void dealloc() {
        if (this._timer != null) {
            this._timer.stop();
            this._timer = null;
        }
        if (this._timerHeartbeat != null) {
            this._timerHeartbeat.stop();
            this._timerHeartbeat = null;
        }
        super.dealloc();
    }

    /**
     * Resets all per-connection state and starts connecting; the rest of the setup runs from the
     * BLE callbacks. For sub-type 12 it replaces the user info with an empty one that keeps only
     * the weight unit, clears the user list, turns off automatic user updates and creates the
     * protocol handlers with 10 instead of 9. isEnableSettingUser stays false until the capability
     * reply.
     */
    @Override
    public void initWorker() {
        Integer valueOf = 0;
        this._isReceivedFFB2 = false;
        this._cerInfoPackageIndex = -1;
        this._cerFilePath = "";
        this._isSupportNickName = false;
        this._isSupportNickNameImg = false;
        this._cancelSendingEventId = 0;
        this._isNewConfigWifi = false;
        this._protocol_ver2 = -1;
        this._isAllNotify = false;
        this._nHistoryTime = -1;
        this._nLastPackageIndex = -1;
        this._isReady = false;
        this._bWriteUser = false;
        this._bStabilized = false;
        this._isFirstRev = false;
        this._isSupportUploadBodyfat = false;
        this._isCall = false;
        this._temperature = 0.0d;
        this._isWriteWithResp = true;
        this._noDeviceInfo = true;
        this._isFirstCallDevInfo = true;
        this._isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = valueOf;
        this._writeDatasUser = new ArrayList<>();
        this._writeIndexUser = valueOf;
        this._package_index = 0;
        this._nLastState = -1;
        this._curSendingFrameDatas = new ArrayList();
        this._curSendingFrameIndex = 0;
        this._isHasWriteCharacteristicUser = false;
        // Starts from the app's own unit, so the first decoded packet posts a unit event only if
        // the scale reports a different unit.
        this._lastUploadWeight = this.self.userInfo.weightUnit;
        this._settings = new HashMap<>();
        this._deviceInfoUUIDs = new ArrayList<>();
        this._deviceInfoUUIDsReadIndex = 0;
        ICScaleDeviceInfo iCScaleDeviceInfo = new ICScaleDeviceInfo();
        this._deviceInfo = iCScaleDeviceInfo;
        iCScaleDeviceInfo.isSettingUpdateUsers = true;
        if (this.self.scanInfo.deviceSubType == 12) {
            isNotUpdateUserByGlobal = true;
            ICConstant.ICWeightUnit iCWeightUnit = this.self.userInfo.weightUnit;
            this.self.userInfo = new ICUserInfo();
            this.self.userInfo.weightUnit = iCWeightUnit;
            this.self.userInfoList = new ArrayList<>();
        }
        isEnableSettingUser = false;
        if (this.self.scanInfo.deviceSubType == 12) {
            this._protocolHandler = ICBleProtocol.create(10);
            this._protocolHandlerIndicate = ICBleProtocol.create(10);
        } else {
            this._protocolHandler = ICBleProtocol.create(9);
            this._protocolHandlerIndicate = ICBleProtocol.create(9);
        }

        connect();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState iCBleState) {
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState iCDeviceConnectState, Exception exc) {
        if (iCDeviceConnectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            this._bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String str, List<ICBleCharacteristicModel> list, Exception exc) {
        if (exc != null) {
            cancelConnect();
        } else if (str.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            this._deviceInfoUUIDsReadIndex = 0;
            this._deviceInfoUUIDs.clear();
            for (ICBleCharacteristicModel iCBleCharacteristicModel : list) {
                this._deviceInfoUUIDs.add(iCBleCharacteristicModel.characteristic);
            }
            // Reads are chained: with seven characteristics, the index is 1 after this first
            // request and reaches 7 once the seventh read has been issued.
            readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(this._deviceInfoUUIDsReadIndex));
            this._deviceInfoUUIDsReadIndex++;
        } else if (str.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel iCBleCharacteristicModel2 : list) {
                if (iCBleCharacteristicModel2.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    if ((iCBleCharacteristicModel2.property.intValue() & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        this._isWriteWithResp = false;
                    }
                }
                if (iCBleCharacteristicModel2.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_WITHUSER_UUID)) {
                    this._isHasWriteCharacteristicUser = true;
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
        }
    }

    @Override
    public void onDiscoverServices(List<String> list, Exception exc) {
        if (exc != null) {
            cancelConnect();
            return;
        }
        ICDeviceInfo readDeviceInfo = ICDeviceInfoCacheTool.readDeviceInfo(this.device.macAddr);
        if (readDeviceInfo != null) {
            this._deviceInfo.mac = readDeviceInfo.mac;
            this._deviceInfo.model = readDeviceInfo.model;
            this._deviceInfo.sn = readDeviceInfo.sn;
            this._deviceInfo.firmwareVer = readDeviceInfo.firmwareVer;
            this._deviceInfo.softwareVer = readDeviceInfo.softwareVer;
            this._deviceInfo.hardwareVer = readDeviceInfo.hardwareVer;
            this._deviceInfo.manufactureName = readDeviceInfo.manufactureName;
            this._noDeviceInfo = false;
            ICLoggerHandler.logInfo(this.device.macAddr, "read device info 180A by cache");
        }

        // The service list may use upper- or lower-case UUIDs, so both forms are checked.
        if (readDeviceInfo == null && (list.contains(DEVINFO_SERVICE_UUID) || list.contains(DEVINFO_SERVICE_UUID.toLowerCase()))) {
            this._noDeviceInfo = false;
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
        } else if (this.scanInfo.deviceSubType == 12) {
            requestMtu(512);
        } else {
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    @Override
    public void onMtuChanged(Integer mtu, Exception error) {
        super.onMtuChanged(mtu, error);
        this._protocolHandler.mtu = mtu;
        this._protocolHandlerIndicate.mtu = mtu;
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object obj) {
        if (!this._isReady) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit iCWeightUnit = (ICConstant.ICWeightUnit) obj;
            this.self.userInfo.weightUnit = iCWeightUnit;
            this._lastUploadWeight = iCWeightUnit;
            // updateInfo returns the package index its profile message used, so this key matches
            // the reply_package_index of the scale's ack.
            this._settings.put("EVE_ID:" + updateInfo(iCWeightUnit, this.userInfo.lang), eventId);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // Only sub-types 11 and 12 accept Wi-Fi settings. Start-scan and stop-scan wait for
            // the scale's cmd 166 answer; any other mode reports success as soon as it has been
            // handed to configWifi.
            if (this.self.scanInfo.deviceSubType == 11 || this.self.scanInfo.deviceSubType == 12) {
                HashMap hashMap = (HashMap) obj;
                String ssid = hashMap.get("ssid").toString();
                String password = hashMap.get("password").toString();
                int intValue = ((Integer) hashMap.get("method")).intValue();
                ICConstant.ICConfigWifiMode iCConfigWifiMode = (ICConstant.ICConfigWifiMode) hashMap.get("mode");
                configWifi(ssid, password, intValue, iCConfigWifiMode);
                if (iCConfigWifiMode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStartScan) {
                    this._settings.put(EVENT_START_WIFI, eventId);
                } else if (iCConfigWifiMode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStopScan) {
                    this._settings.put(EVENT_STOP_WIFI, eventId);
                } else {
                    this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
            } else {
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleServerUrl) {
            // The server URL, sound settings and UI items report success once queued, without
            // waiting for any reply from the scale.
            setServerUrl(((HashMap) obj).get("server").toString());
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleSoundSetting) {
            updateSoundSetting((ICScaleSoundSettingData) obj);
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUIItem) {
            setUIItems((List) ((HashMap) obj).get("items"));
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSendHttpsCertificateData) {
            Map map = (Map) obj;
            int intValue2 = ((Integer) map.get("cerVersion")).intValue();
            String cerFilePath = map.get("cerFilePath").toString();
            // Requires certificate support in the capability list and an existing file, and fails
            // at once otherwise. The event is stored under one fixed key, so a second upload
            // replaces the first one's callback entry.
            if (this._deviceInfo.getSupportFuns() != null && this._deviceInfo.getSupportFuns().contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportHttpsCertificate)) {
                if (!new File(cerFilePath).exists()) {
                    this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                    return;
                }
                this._settings.put(EVENT_SEND_HTTPS_CERTIFICATE, eventId);
                this._cerFilePath = cerFilePath;
                this._cerInfoPackageIndex = sendHttpsCertificateInfo(intValue2, cerFilePath);
            } else {
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSendData) {
            Map map2 = (Map) obj;
            ICConstant.ICSendDataType iCSendDataType = (ICConstant.ICSendDataType) map2.get("type");
            int intValue3 = ((Integer) map2.get("userId")).intValue();
            // Only one file transfer runs at a time. While one is set, the caller is told to wait
            // until it finishes or is cancelled.
            if (getCurrentFileInfo() != null) {
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeWaitLastTaskOver);
                return;
            }
            int i = eventId.intValue();
            // File sends are keyed by their event id, not by a package index. The cmd 173 handler
            // rebuilds this same key from the file's eventId.
            String str = "EVE_ID:" + i;
            if (iCSendDataType == ICConstant.ICSendDataType.ICSendDataTypeNickName) {
                Object sendObject = map2.get("obj");
                if (sendObject instanceof ICUserInfo) {
                    ICUserInfo iCUserInfo = (ICUserInfo) sendObject;
                    // A nickname object is rendered to an image of its text and converted to
                    // bitmap-font bytes, with the nickname's CRC as its checksum. Raw bytes are
                    // sent as given, with their byte sum. Both use file type 1.
                    byte[] image2BitmapFont = ICTextTool.image2BitmapFont(ICTextTool.text2Image(iCUserInfo.nickName, 36, 48, 248));
                    int calcNickNameCheckSum = calcNickNameCheckSum(iCUserInfo.nickName);
                    this._settings.put(str, eventId);
                    addFile(image2BitmapFont, 1, i, intValue3, calcNickNameCheckSum);
                } else if (sendObject instanceof byte[]) {
                    byte[] bArr = (byte[]) sendObject;
                    int calcCheckSum = calcCheckSum(bArr);
                    this._settings.put(str, eventId);
                    addFile(bArr, 1, i, intValue3, calcCheckSum);
                } else {
                    this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            } else if (iCSendDataType == ICConstant.ICSendDataType.ICSendDataTypePowerOnImg) {
                Object imageObject = map2.get("obj");
                if (imageObject instanceof String) {
                    try {
                        // A file path is decoded into a bitmap and converted by ICLVGLImageConv. A
                        // failure at any step, including an exception, reports Failed. Raw bytes
                        // skip the conversion. Both use file type 2 with a nickname checksum of 0.
                        Bitmap decodeFile = BitmapFactory.decodeFile((String) imageObject);
                        ICLVGLImageConv iCLVGLImageConv = new ICLVGLImageConv();
                        if (iCLVGLImageConv.initWithImage(decodeFile)) {
                            byte[] convert = iCLVGLImageConv.convert(1, false);
                            if (convert == null) {
                                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                                return;
                            } else {
                                this._settings.put(str, eventId);
                                addFile(convert, 2, i, intValue3, 0);
                            }
                        } else {
                            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                    } catch (Exception e) {
                        ICLoggerHandler.logError(this.device.macAddr, "convert bmp error " + e.getMessage());
                        this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }
                } else if (imageObject instanceof byte[]) {
                    byte[] bArr2 = (byte[]) imageObject;
                    this._settings.put(str, eventId);
                    addFile(bArr2, 2, i, intValue3, 0);
                } else {
                    this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            } else {
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
            this._package_index++;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCancelSendData) {
            // A cancel is only possible while a file is set. It sends a header with file type 255,
            // which startWriteDatas lets through because _cancelSendingEventId is now non-zero.
            // The cmd 173 reply with fileType 255 posts the result.
            if (getCurrentFileInfo() == null) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                return;
            }
            this._cancelSendingEventId = eventId.intValue();
            sendFileInfo(255, 0, 0, 0, 0, 0, 0);
            String str2 = "EVE_ID:" + this._cancelSendingEventId;
            this._settings.put(str2, eventId);
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand) {
            Map map3 = (Map) obj;
            int intValue4 = ((Integer) map3.get("cmd")).intValue();
            Object cmdParam = map3.get("param");
            // Command 160 is refused unless the scale reports wake-up support. Only command 7
            // waits for the scale's reply, keyed by the package index that sendCMD returns; all
            // other commands report success once queued.
            if (intValue4 == 160 && (this._deviceInfo.getSupportFuns() == null || !this._deviceInfo.getSupportFuns().contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportWakeUp))) {
                this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            int sendCMD = sendCMD(intValue4, cmdParam);
            if (intValue4 != 7) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            String str3 = "EVE_ID:" + sendCMD;
            this._settings.put(str3, eventId);
        } else {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUpdateNotificationState(String str, ICBleCharacteristicModel iCBleCharacteristicModel, Exception exc) {
        ICLoggerHandler.logInfo(this.device.macAddr, "upload notification state characteristic:%s", iCBleCharacteristicModel.characteristic);
        if (exc != null) {
            if (iCBleCharacteristicModel.characteristic.equals(CHARACTERISTICS_NOTIFY_UUID) && this._isReceivedFFB2) {
                ICLoggerHandler.logInfo(this.device.macAddr, "set notify FFB2 time out but received");
                return;
            } else {
                cancelConnect();
                return;
            }
        }
        if (str.equalsIgnoreCase(SERVICE_UUID)) {
            if (iCBleCharacteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID)) {
                this._timer = ICTimer.create(3000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        ICTimer timer = ICWeightScaleV3Worker.this._timer;
                        if (timer != null) {
                            timer.stop();
                            ICWeightScaleV3Worker.this._timer = null;
                        }
                        ICWeightScaleV3Worker.this.cancelConnect();
                    }
                });
                // Readiness is set before the notify characteristic is confirmed, so setting
                // requests are accepted from this point on.
                this._isReady = true;
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                return;
            }
            if (iCBleCharacteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                ICLoggerHandler.logInfo(this.device.macAddr, "notify enabled");
                this._isAllNotify = true;
                checkAndWriteUser();
            }
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo iCUserInfo, ICUserInfo iCUserInfo2) {
        super.onUpdateUserInfo(iCUserInfo, iCUserInfo2);
        this._lastUploadWeight = iCUserInfo.weightUnit;
        if (!this._isReady) {
            return;
        }
        updateInfo(iCUserInfo.weightUnit, iCUserInfo.lang);
    }

    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> list) {
        if (this._isReady && this._deviceInfo.isSupportUserInfo) {
            updateUserList();
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel mode, Exception exception) {
        if (exception != null) {
            ICLoggerHandler.logInfo(this.device.macAddr, "upload data error," + exception.getMessage());
            cancelConnect();
        } else if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                // The MAC value comes from the connection address, not from the characteristic's
                // data.
                this._deviceInfo.mac = this.device.macAddr;
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                this._deviceInfo.model = ICCommon.byteToString(data);
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                this._deviceInfo.sn = ICCommon.byteToString(data);
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                this._deviceInfo.firmwareVer = ICCommon.byteToString(data);
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                this._deviceInfo.hardwareVer = ICCommon.byteToString(data);
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                this._deviceInfo.softwareVer = ICCommon.byteToString(data);
            } else if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                this._deviceInfo.manufactureName = ICCommon.byteToString(data);
            }
            // Once every characteristic has been read, the cache entry is replaced, so the next
            // connection to this MAC takes the cache branch in onDiscoverServices.
            if (this._deviceInfoUUIDsReadIndex == this._deviceInfoUUIDs.size()) {
                ICDeviceInfoCacheTool.cleanDeviceInfo(this.device.macAddr);
                ICDeviceInfoCacheTool.saveDeviceInfo(this._deviceInfo);
                if (this.scanInfo.deviceSubType == 12) {
                    requestMtu(512);
                } else {
                    discoverCharacteristics(SERVICE_UUID);
                }
            } else {
                readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(this._deviceInfoUUIDsReadIndex));
                this._deviceInfoUUIDsReadIndex++;
            }
        } else {
            if (service.equalsIgnoreCase(SERVICE_UUID)) {
                if (mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                    this._isReceivedFFB2 = true;
                }

                PacketResult result1 = this._protocolHandler.parsePacket(data);
                PacketResult result2 = mode.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID) ? this._protocolHandlerIndicate.parsePacket(data) : null;
                PacketStatus status = PacketStatus.ICBlePacketStatusPerfect;

                if (result2 != null && result2.status == status) {
                    handlePacketData(result2, mode.characteristic);
                } else if (result1 != null && result1.status == status) {
                    handlePacketData(result1, mode.characteristic);
                }
            }
        }
    }

    @Override
    public void onWriteResult(String s, ICBleCharacteristicModel iCBleCharacteristicModel, Exception e) {
        if (!this._isReady) {
            return;
        }
        if (iCBleCharacteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_WITHOUTRESP_UUID)) {
            writeNextFrameData();
        } else {
            writeNext2(e == null, iCBleCharacteristicModel.characteristic);
        }
    }

    @Override
    public void stop() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }
        this._isReady = false;
        if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setNotify(false, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        super.stop();
    }

    /**
     * Decodes one packet into command items and handles each item by its cmd value. 160 resolves
     * acks, 161/170 fill _deviceInfo and finish setup, 162, 163/167 and 164/165 become realtime,
     * stable and history weight events, 166 carries Wi-Fi reports, 173 drives file transfer, and
     * 168 and 169 forward user and page data. A return inside any branch leaves the whole method,
     * so the remaining items of that packet are skipped.
     */
    private void handlePacketData(PacketResult result, String characteristic) {
        if (result.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");
            return;
        }
        if (result.status == PacketStatus.ICBlePacketStatusPerfect) {
            // Created on first use, because every decodeData call is handed this map.
            if (this._deviceInfoDict == null) {
                this._deviceInfoDict = new HashMap();
            }
            List<Map<String, Object>> list = new ArrayList<>();
            List data1 = this._protocolHandler.decodeData(result.data, 0, this._deviceInfoDict);
            if (data1 != null && data1.size() > 0) {
                list.addAll(data1);
            }

            // The indicate characteristic is decoded with its own handler, which takes precedence
            if (characteristic.equals(CHARACTERISTICS_INDICATE_UUID)) {
                List data2 = this._protocolHandlerIndicate.decodeData(result.data, 0, this._deviceInfoDict);
                if (data2 != null && data2.size() > 0) {
                    list.clear();
                    list.addAll(data2);
                }
            }

            for (Map<String, Object> item : list) {
                final Integer package_index = (Integer) item.get("package_index");
                final Integer unit = (Integer) item.get("unit");
                final Integer cmd = (Integer) item.get("cmd");
                // The whole decoded list is logged once for each item.
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));
                // Every item must carry a unit field. When it names a known unit that differs from
                // the last one reported, an upload event of type 1 carries the unit to the app
                // before the item itself is handled.
                final ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.valueOf(unit.intValue());
                if (weightUnit != null && weightUnit != this._lastUploadWeight) {
                    this._lastUploadWeight = weightUnit;
                    HashMap hashMap = new HashMap();
                    hashMap.put("unit", unit);
                    hashMap.put("type", 1);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                }

                // Ack from the scale. A stored key for the echoed package index gets Success for
                // state 0 and Failed otherwise. Failing that, an ack matching the pending
                // certificate info either sends the certificate data or fails the certificate
                // event.
                if (cmd == 160) {
                    this._bStabilized = false;
                    int state = (Integer) item.get("state");
                    int replyPackageIndex = (Integer) item.get("reply_package_index");
                    String str = "EVE_ID:" + replyPackageIndex;
                    if (this._settings.containsKey(str)) {
                        Integer num = this._settings.get(str);
                        if (state == 0) {
                            postFeedBackSettingEvent(num, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        } else {
                            postFeedBackSettingEvent(num, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    } else if (this._cerInfoPackageIndex > 0 && replyPackageIndex == this._cerInfoPackageIndex) {
                        this._cerInfoPackageIndex = -1;
                        if (state == 0) {
                            sendHttpsCertificateData(this._cerFilePath);
                        } else {
                            ICLoggerHandler.logInfo(this.device.macAddr, "send https certificate info error");
                            if (this._settings.containsKey(EVENT_SEND_HTTPS_CERTIFICATE)) {
                                postFeedBackSettingEvent(this._settings.get(EVENT_SEND_HTTPS_CERTIFICATE), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            }
                        }
                    }
                } else if (cmd == 189) {
                    ICLoggerHandler.logInfo(this.device.macAddr, "reply cmd : %d", (Integer) item.get("reply_cmd"));
                } else if (cmd == 175) {
                    // Certificate receive result. Status 0 stores the reported version, and either
                    // outcome resolves the certificate event if one is stored.
                    int receiveStatus = (Integer) item.get("cer_receive_status");
                    int cerVer = (Integer) item.get("cer_ver");
                    if (receiveStatus == 0) {
                        this._deviceInfo.httpsCertificateVer = cerVer;
                    }
                    if (this._settings.containsKey(EVENT_SEND_HTTPS_CERTIFICATE)) {
                        postFeedBackSettingEvent(this._settings.get(EVENT_SEND_HTTPS_CERTIFICATE), receiveStatus == 0 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }
                } else if (cmd == 161 || cmd == 170) {
                    // Capability reply. The item becomes the decoding context and the watchdog is
                    // stopped. Every field read below is cast straight to int and so must be
                    // present; only fun_open_baby_mode, fun_open_small_thing and cer_ver have
                    // defaults.
                    this._bStabilized = false;
                    this._deviceInfoDict = item;
                    if (this._timer != null) {
                        this._timer.stop();
                        this._timer = null;
                    }
                    int kg_scale_division = (int) item.get("kg_division");
                    int lb_scale_division = (int) item.get("lb_division");
                    int supportHr = (int) item.get("supportHr");
                    int supportGravity = (int) item.get("supportGravity");
                    int supportBanlance = (int) item.get("supportBanlance");
                    int supportOTA = (int) item.get("supportOTA");
                    int supportOffline = (int) item.get("supportOffline");
                    int calc_type = (int) item.get("calc_type");
                    int supportUserInfo = (int) item.get("supportUserInfo");
                    int userCount_max = (int) item.get("userCount_max");
                    int unit_support_kg = (int) item.get("unit_support_kg");
                    int unit_support_lb = (int) item.get("unit_support_lb");
                    int unit_support_st = (int) item.get("unit_support_st");
                    int unit_support_jin = (int) item.get("unit_support_jin");
                    int pole = (int) item.get("pole");
                    int freq_count = (int) item.get("freq_count");
                    int fun_open_imp = (int) item.get("fun_open_imp");
                    int fun_open_banlance = (int) item.get("fun_open_banlance");
                    int fun_open_hr = (int) item.get("fun_open_hr");
                    int fun_open_gravity = (int) item.get("fun_open_gravity");
                    int fun_open_baby_mode = item.containsKey("fun_open_baby_mode") ? (int) item.get("fun_open_baby_mode") : 0;
                    int fun_open_small_thing = item.containsKey("fun_open_small_thing") ? (int) item.get("fun_open_small_thing") : 0;
                    int batter_type = (int) item.get("batter_type");
                    int bfaType = (int) item.get("alg_type");
                    int impProperty = (int) item.get("imp_property");
                    int impPrecision = (int) item.get("imp_precision");
                    int impCount = (int) item.get("imp_count");
                    int bfa2Type = (int) item.get("alg_type2");
                    int poleSuppost = (int) item.get("pole_support");
                    int battery = (int) item.get("battery");
                    this._protocol_ver2 = (int) item.get("protocol_ver2");
                    final int wifiTestState = (int) item.get("wifi_test_state");
                    final int soundLanguageCode = (int) item.get("sound_language_code");
                    final int soundVolume = (int) item.get("sound_volume");
                    final int broadcastEnable = (int) item.get("sound_broadcast_enable");
                    final int effectsEnable = (int) item.get("sound_effects_enable");
                    ArrayList<Integer> supportSoundLanguageList = (ArrayList<Integer>) item.get("sound_support_sound_language_list");
                    ArrayList<Integer> arrayList = (ArrayList<Integer>) item.get("support_funs");
                    ArrayList<Integer> arrayList2 = (ArrayList<Integer>) item.get("support_ui_item_list");
                    int httpsCertificateVer = item.containsKey("cer_ver") ? (int) item.get("cer_ver") : 0;
                    this._deviceInfo.kg_scale_division = kg_scale_division;
                    this._deviceInfo.lb_scale_division = lb_scale_division;
                    this._deviceInfo.isSupportHr = supportHr > 0;
                    this._deviceInfo.isSupportBalance = supportBanlance > 0;
                    this._deviceInfo.isSupportGravity = supportGravity > 0;
                    this._deviceInfo.isSupportOTA = supportOTA > 0;
                    this._deviceInfo.isSupportOffline = supportOffline > 0;
                    this._deviceInfo.bfDataCalcType = calc_type;
                    this._deviceInfo.isSupportUserInfo = supportUserInfo > 0;
                    this._deviceInfo.maxUserCount = userCount_max;
                    this._deviceInfo.isSupportUnitKg = unit_support_kg > 0;
                    this._deviceInfo.isSupportUnitLb = unit_support_lb > 0;
                    this._deviceInfo.isSupportUnitStLb = unit_support_st > 0;
                    this._deviceInfo.isSupportUnitJin = unit_support_jin > 0;
                    // Pole code 1 means 8 electrodes; any other value means 4.
                    this._deviceInfo.pole = pole == 1 ? 8 : 4;
                    this._deviceInfo.impendenceType = freq_count;
                    this._deviceInfo.impendenceCount = impCount;
                    this._deviceInfo.impendencePrecision = impPrecision;
                    this._deviceInfo.isSupportChangePole = poleSuppost > 0;
                    this._deviceInfo.enableMeasureBalance = fun_open_banlance > 0;
                    this._deviceInfo.enableMeasureImpendence = fun_open_imp > 0;
                    this._deviceInfo.enableMeasureGravity = fun_open_gravity > 0;
                    this._deviceInfo.enableMeasureHr = fun_open_hr > 0;
                    this._deviceInfo.enableBabyMode = fun_open_baby_mode > 0;
                    this._deviceInfo.enableSmallThing = fun_open_small_thing > 0;
                    this._deviceInfo.batteryType = batter_type;
                    // An algorithm code of 0 maps to Unknown, and measurements then fall back to
                    // the user's algorithm type.
                    this._deviceInfo.bfaType = bfaType == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : ICCommon.getBFAType(bfaType);
                    this._deviceInfo.bfaType2 = bfa2Type == 0 ? ICConstant.ICBFAType.ICBFATypeUnknown : ICCommon.getBFAType(bfa2Type);
                    this._deviceInfo.impendenceProperty = impProperty;
                    this._deviceInfo.httpsCertificateVer = httpsCertificateVer;
                    // The list comes from the item itself, so the additions below also change the
                    // list held in _deviceInfoDict. A missing list is replaced by a new empty one.
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    // Scales whose model string contains one of these names get nickname and
                    // nickname-image support added. The model comes from the device-information
                    // service or the cache, and the check is skipped while it is null.
                    if (this._deviceInfo.model != null && (this._deviceInfo.model.contains("FI2019LB-G") || this._deviceInfo.model.contains("FG2305ULB") || this._deviceInfo.model.contains("FI1914LB-D"))) {
                        arrayList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickName.getValue());
                        arrayList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickNameImg.getValue());
                    }
                    // Sub-type 12 gets the raw function value 20 added if it is missing. Sub-types
                    // 11 and 12 get impedance support added whenever impedance measurement is
                    // switched on.
                    if (this.scanInfo.deviceSubType == 12 && !arrayList.contains(20)) {
                        arrayList.add(20);
                    }

                    if ((this.self.scanInfo.deviceSubType == 11 || this.scanInfo.deviceSubType == 12) && fun_open_imp == 1) {
                        arrayList.add(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportImpedance.getValue());
                    }

                    ArrayList<ICConstant.ICDeviceFunction> arrayList3 = new ArrayList<>();
                    List<Integer> nArrayList = arrayList;
                    Iterator<Integer> it = nArrayList.iterator();
                    while (it.hasNext()) {
                        // Converts the raw values with ICDeviceFunction.valueOf into the
                        // supportFuns list that later capability checks read.
                        arrayList3.add(ICConstant.ICDeviceFunction.valueOf(it.next().intValue()));
                    }

                    this._deviceInfo.supportFuns = arrayList3;
                    ICScaleSoundSettingData iCScaleSoundSettingData = new ICScaleSoundSettingData();
                    iCScaleSoundSettingData.soundLanguageCode = soundLanguageCode;
                    iCScaleSoundSettingData.soundVolume = soundVolume;
                    iCScaleSoundSettingData.soundBroadcastOn = broadcastEnable == 1;
                    iCScaleSoundSettingData.soundEffectsOn = effectsEnable == 1;
                    if (supportSoundLanguageList == null) {
                        supportSoundLanguageList = new ArrayList<>();
                    }
                    iCScaleSoundSettingData.listSoundSupportLanguage = supportSoundLanguageList;
                    this._deviceInfo.icScaleSoundSettingData = iCScaleSoundSettingData;
                    if (arrayList2 != null) {
                        ArrayList<ICConstant.ICScaleUIItem> arrayList4 = new ArrayList<>();
                        Iterator<Integer> it2 = arrayList2.iterator();
                        while (it2.hasNext()) {
                            arrayList4.add(ICConstant.ICScaleUIItem.valueOf(it2.next().intValue()));
                        }
                        this._deviceInfo.listSupportUIItem = arrayList4;
                    }
                    // The reply is acknowledged before the flags are derived and user data is
                    // sent. Because startWriteDatas always empties the main queue before the user
                    // queue, the ack goes out first.
                    replyDevice(package_index, true);
                    if (arrayList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportUploadBodyfat.getValue())) {
                        this._isSupportUploadBodyfat = true;
                    }
                    if (arrayList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionWiFi.getValue()) || arrayList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportScanWiFi.getValue())) {
                        this._isNewConfigWifi = true;
                    }
                    if (arrayList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickName.getValue())) {
                        this._isSupportNickName = true;
                    }
                    if (arrayList.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportNickNameImg.getValue())) {
                        this._isSupportNickNameImg = true;
                    }
                    // Adds the derived body-fat upload flag to the decoding context, so later
                    // decodeData calls receive it.
                    this._deviceInfoDict.put("support_upload_bodyfat", this._isSupportUploadBodyfat ? 1 : 0);
                    // User data is sent after every capability reply once notifications are on.
                    // isEnableSettingUser is switched on only afterwards.
                    checkAndWriteUser();
                    this.isEnableSettingUser = true;
                    // Any earlier heartbeat timer is stopped before a new one is created, so
                    // repeated capability replies leave a single heartbeat.
                    if (this._deviceInfo.supportFuns.contains(ICConstant.ICDeviceFunction.ICDeviceFunctionSupportHeartbeatPacket)) {
                        if (this._timerHeartbeat != null) {
                            this._timerHeartbeat.stop();
                            this._timerHeartbeat = null;
                        }
                        this._timerHeartbeat = ICTimer.create(3000, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {
                                ICLoggerHandler.logInfo(ICWeightScaleV3Worker.this.self.device.macAddr, "send heartbeat packet");
                                ICWeightScaleV3Worker.this.sendCMD(240, null);
                            }
                        });
                        this._timerHeartbeat.start();
                    }
                    if (!this._isFirstRev) {
                        this._isFirstRev = true;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    }
                    // Device info is posted once per worker, and only if it was read from the
                    // service or the cache.
                    if (!this._noDeviceInfo && this._isFirstCallDevInfo) {
                        this._isFirstCallDevInfo = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, this._deviceInfo.clone());
                    }
                    // Battery level is reported as upload type 11, and only for battery types 1
                    // and 2.
                    if (batter_type == 1 || batter_type == 2) {
                        HashMap hashMap2 = new HashMap();
                        hashMap2.put("battery", Integer.valueOf(battery));
                        hashMap2.put("type", 11);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap2);
                    }
                } else if (cmd == 162) {
                    // Realtime weight. A realtime packet arriving after a stable result discards
                    // the finished measurement and starts a new one. The new one takes its
                    // algorithm type from the scale, or from the user when the scale's type is
                    // Unknown.
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap();
                    }
                    this._nLastPackageIndex = -1;
                    if (this._bStabilized) {
                        this._weightData = null;
                    }
                    this._bStabilized = false;
                    int precision_kg = (int) item.get("precision_kg");
                    int precision_lb = (int) item.get("precision_lb");
                    int weight_g = (int) item.get("weight_g");
                    double weight_kg = (double) item.get("weight_kg");
                    double weight_lb = (double) item.get("weight_lb");
                    double weight_st_lb = (double) item.get("weight_st_lb");
                    int weight_st = (int) item.get("weight_st");
                    int state = (int) item.get("state");
                    int hr = (int) item.get("hr");
                    int kg_division = (int) item.get("kg_division");
                    int lb_division = (int) item.get("lb_division");
                    int measure_mode = (int) item.get("measure_mode");
                    if (this._weightData == null) {
                        ICWeightData weightData = new ICWeightData();
                        this._weightData = weightData;
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            weightData.bfa_type = this.userInfo.bfaType;
                        } else {
                            weightData.bfa_type = this._deviceInfo.bfaType;
                        }
                        weightData.measureMode = ICConstant.ICScaleMeasureMode.ICScaleMeasureModeNormal;
                    }
                    // Only a change in grams, state or heart rate refreshes the weight fields and
                    // posts anything. Identical repeats only refresh the HR-support flag and the
                    // measure mode.
                    boolean changed = Math.abs(weight_g - this._weightData.weight_g) > 0 || state != this._weightData.state || hr != this._weightData.hr;
                    this._weightData.isSupportHR = this._deviceInfo.isSupportHr;
                    this._weightData.state = state;
                    this._weightData.hr = hr;
                    this._weightData.measureMode = ICConstant.ICScaleMeasureMode.valueOf(measure_mode);
                    if (changed) {
                        this._weightData.kg_scale_division = kg_division;
                        this._weightData.lb_scale_division = lb_division;
                        this._weightData.electrode = this._deviceInfo.pole;
                        this._weightData.precision_kg = precision_kg;
                        this._weightData.precision_st_lb = precision_lb;
                        this._weightData.precision_lb = precision_lb;
                        this._weightData.weight_g = weight_g;
                        this._weightData.weight_kg = weight_kg;
                        this._weightData.weight_lb = weight_lb;
                        this._weightData.weight_st = weight_st;
                        this._weightData.weight_st_lb = weight_st_lb;
                        this._weightData.time = System.currentTimeMillis() / 1000L;
                        this._weightData.isStabilized = false;
                        this._weightData.impendenceProperty = this._deviceInfo.impendenceProperty;
                        this._weightData.impendenceType = this._deviceInfo.impendenceType;
                        this._weightData.state = state;
                        // State 1 posts every changed weight as measure data. Any other state is
                        // posted once per distinct value and marked stable: states 2 and 3 as ADC
                        // start, state 4 as HR start, and other states post nothing. Example:
                        // states 1, 1, 2, 2, 4 with changing weights post weight, weight, ADC
                        // start, then the second 2 returns from the method, and 4 posts HR start.
                        if (state != 1) {
                            if (this._nLastState == state) {
                                return;
                            }
                            this._nLastState = state;
                            this._weightData.isStabilized = true;
                            if (state == 2) {
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());
                            } else if (state == 3) {
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, this._weightData.clone());
                            } else if (state == 4) {
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepHrStart, this._weightData.clone());
                            }
                        } else {
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, this._weightData.clone());
                        }
                    }
                } else if (cmd == 163 || cmd == 167) {
                    // Stable result. 167 also carries a user id and its own scale divisions, while
                    // 163 uses the divisions from the capability reply. When _weightData is
                    // already stable, the package index is compared with the one recorded the last
                    // time this check ran; a match returns without a reply, otherwise the index is
                    // recorded.
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap();
                    }
                    int precision_kg = (int) item.get("precision_kg");
                    int precision_lb = (int) item.get("precision_lb");
                    int bfaType2 = (int) item.get("bfaType");
                    int weight_g = (int) item.get("weight_g");
                    double weight_kg = (double) item.get("weight_kg");
                    double weight_lb = (double) item.get("weight_lb");
                    double weight_st_lb = (double) item.get("weight_st_lb");
                    int weight_st = (int) item.get("weight_st");
                    int hr = (int) item.get("hr");
                    List<Double> imps = (List<Double>) item.get("imps");
                    // Measurement time is the phone clock in seconds, cast to int.
                    int currentTimeMillis = (int) (System.currentTimeMillis() / 1000);
                    int kg_scale_division2 = this._deviceInfo.kg_scale_division;
                    int lb_scale_division2 = this._deviceInfo.lb_scale_division;
                    int userId = 0;
                    if (cmd == 167) {
                        userId = (int) item.get("userId");
                        kg_scale_division2 = (int) item.get("kg_division");
                        lb_scale_division2 = (int) item.get("lb_division");
                    }
                    if (this._weightData == null) {
                        this._weightData = new ICWeightData();
                    } else if (this._weightData.isStabilized) {
                        if (this._nLastPackageIndex == package_index.intValue()) {
                            return;
                        }
                        this._nLastPackageIndex = package_index.intValue();
                    }
                    // An algorithm code of 0 uses the scale's default type, or the user's when
                    // that is Unknown. Any other code is converted directly.
                    if (bfaType2 == 0) {
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            this._weightData.bfa_type = this.self.userInfo.bfaType;
                        } else {
                            this._weightData.bfa_type = this._deviceInfo.bfaType;
                        }
                    } else {
                        this._weightData.bfa_type = ICCommon.getBFAType(bfaType2);
                    }
                    this._weightData.userId = userId;
                    this._weightData.kg_scale_division = kg_scale_division2;
                    this._weightData.lb_scale_division = lb_scale_division2;
                    this._weightData.electrode = this._deviceInfo.pole;
                    this._weightData.impendenceProperty = this._deviceInfo.impendenceProperty;
                    this._weightData.impendenceType = this._deviceInfo.impendenceType;
                    this._weightData.state = 0;
                    this._weightData.hr = hr;
                    this._weightData.precision_kg = precision_kg;
                    this._weightData.precision_st_lb = precision_lb;
                    this._weightData.precision_lb = precision_lb;
                    this._weightData.weight_g = weight_g;
                    this._weightData.weight_kg = weight_kg;
                    this._weightData.weight_lb = weight_lb;
                    this._weightData.weight_st = weight_st;
                    this._weightData.weight_st_lb = weight_st_lb;
                    this._weightData.isStabilized = true;
                    this._weightData.time = currentTimeMillis;
                    this._weightData.temperature = this._temperature;
                    // Up to five impedances are copied into imp to imp5 in order, and the full
                    // list is kept as impendences.
                    if (imps.size() > 0) {
                        this._weightData.imp = imps.get(0);
                    }
                    if (imps.size() > 1) {
                        this._weightData.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        this._weightData.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        this._weightData.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        this._weightData.imp5 = imps.get(4);
                    }
                    this._weightData.impendences = imps;
                    this._weightData.electrode = this._deviceInfo.pole;
                    final int userheight = this.self.userInfo.height;
                    double weight_kg2 = this._weightData.weight_kg;

                    // Algorithm type 10 with exactly six impedances. If all six are above 10, they
                    // become five values and the electrode count is 8; for example, 300, 900, 500,
                    // 500, 400, 300 give 275, 200, 100, 200, 100. Otherwise, when the last value
                    // is above 10 and pole change is supported, the result becomes a 4-electrode
                    // one: the last value followed by four zeros.
                    if (this._weightData.bfa_type.getValue() == 10) {
                        if (imps.size() == 6) {
                            double imp0 = imps.get(0);
                            double imp1 = imps.get(1);
                            double imp2 = imps.get(2);
                            double imp3 = imps.get(3);
                            double imp4 = imps.get(4);
                            double imp5 = imps.get(5);
                            if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                // Derive five impedance values from the six measured ones
                                double calcImp2 = (imp0 + imp2 - imp4) / 2.0d;
                                double calcImp3 = (imp0 + imp4 - imp2) / 2.0d;
                                double calcImp4 = (imp5 + imp3 - imp4) / 2.0d;
                                double calcImp5 = (imp5 + imp4 - imp3) / 2.0d;
                                double calcImp = (imp1 + imp2 + imp3 + imp4 - imp0 * 2.0d - imp5 * 2.0d) / 4.0d;
                                this._weightData.imp = calcImp;
                                this._weightData.imp2 = calcImp2;
                                this._weightData.imp3 = calcImp3;
                                this._weightData.imp4 = calcImp4;
                                this._weightData.imp5 = calcImp5;
                                this._weightData.electrode = 8;
                                ArrayList<Double> converted = new ArrayList<>();
                                converted.add(Double.valueOf(calcImp));
                                converted.add(Double.valueOf(calcImp2));
                                converted.add(Double.valueOf(calcImp3));
                                converted.add(Double.valueOf(calcImp4));
                                converted.add(Double.valueOf(calcImp5));
                                imps = converted;
                            } else if (imp5 > 10.0d && this._deviceInfo.isSupportChangePole) {
                                this._weightData.imp = imp5;
                                this._weightData.electrode = 4;
                                ArrayList<Double> converted = new ArrayList<>();
                                imps = converted;
                                converted.add(Double.valueOf(imp5));
                                converted.add(Double.valueOf(0.0d));
                                converted.add(Double.valueOf(0.0d));
                                converted.add(Double.valueOf(0.0d));
                                converted.add(Double.valueOf(0.0d));
                            }
                        }
                    } else if (this._weightData.bfa_type.getValue() != 17 && this._deviceInfo.pole == 8) {
                        ArrayList<Double> converted;
                        if (this._weightData.bfa_type.getValue() != 8) {
                            // Lists that are not a non-empty multiple of six are left as received.
                            // Example: twelve values form two groups and give ten results, of
                            // which only the first five fill imp to imp5.
                            if (imps.size() > 0 && imps.size() % 6 == 0) {
                                converted = new ArrayList<>();
                                for (int group = 0; group < imps.size() / 6; group++) {
                                    int offset = group * 6;
                                    double imp0 = imps.get(offset);
                                    double imp1 = imps.get(offset + 1);
                                    double imp2 = imps.get(offset + 2);
                                    double imp3 = imps.get(offset + 3);
                                    double imp4 = imps.get(offset + 4);
                                    double imp5 = imps.get(offset + 5);
                                    if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                        converted.add(Double.valueOf((imp1 + imp2 + imp3 + imp4 - imp0 * 2.0d - imp5 * 2.0d) / 4.0d));
                                        converted.add(Double.valueOf((imp0 + imp2 - imp4) / 2.0d));
                                        converted.add(Double.valueOf((imp0 + imp4 - imp2) / 2.0d));
                                        converted.add(Double.valueOf((imp5 + imp3 - imp4) / 2.0d));
                                        converted.add(Double.valueOf((imp5 + imp4 - imp3) / 2.0d));
                                    } else {
                                        if (this._deviceInfo.isSupportChangePole) {
                                            converted.add(Double.valueOf(imp5));
                                            converted.add(Double.valueOf(0.0d));
                                            converted.add(Double.valueOf(0.0d));
                                            converted.add(Double.valueOf(0.0d));
                                            converted.add(Double.valueOf(0.0d));
                                            break;
                                        }
                                        converted.add(Double.valueOf(0.0d));
                                        converted.add(Double.valueOf(0.0d));
                                        converted.add(Double.valueOf(0.0d));
                                        converted.add(Double.valueOf(0.0d));
                                        converted.add(Double.valueOf(0.0d));
                                    }
                                }
                                this._weightData.imp = converted.get(0).doubleValue();
                                this._weightData.imp2 = converted.get(1).doubleValue();
                                this._weightData.imp3 = converted.get(2).doubleValue();
                                this._weightData.imp4 = converted.get(3).doubleValue();
                                this._weightData.imp5 = converted.get(4).doubleValue();
                                this._weightData.impendences = converted;
                                imps = converted;
                            }
                        } else {
                            // Algorithm type 8 reads six values. If all six are above 10, it is
                            // relabelled type 10 with 8 electrodes and an empty impedance list. If
                            // only the last is above 10, it becomes a 4-electrode result whose
                            // list holds just that value.
                            converted = new ArrayList<>();
                            double imp0 = imps.get(0);
                            double imp1 = imps.get(1);
                            double imp2 = imps.get(2);
                            double imp3 = imps.get(3);
                            double imp4 = imps.get(4);
                            double imp5 = imps.get(5);
                            if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                this._weightData.electrode = 8;
                                this._weightData.bfa_type = ICConstant.ICBFAType.valueOf(10);
                            } else if (imp5 > 10.0d) {
                                this._weightData.imp = imp5;
                                this._weightData.electrode = 4;
                                converted.add(Double.valueOf(imp5));
                            }
                            imps = converted;
                        }
                    }
                    this._weightData.impendences = imps;
                    // ICAlgorithmManager.calc runs with the user info on the finished data before
                    // the ack and the MeasureOver event. Afterwards the measurement counts as
                    // stable and _nLastState is 0, so a following realtime state-0 packet with a
                    // changed weight returns without posting.
                    ICAlgorithmManager.calc(this.userInfo, this._weightData);
                    replyDevice(package_index.intValue(), true);
                    postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, this._weightData.clone());
                    this._bStabilized = true;
                    this._nLastState = 0;
                } else if (cmd == 164 || cmd == 165) {
                    // Stored history record; 165 also carries a user id and its own divisions. A
                    // record with the same timestamp as the previous one is acknowledged again but
                    // not posted. Each record is built in its own object, so history never touches
                    // the live _weightData.
                    if (this._deviceInfoDict == null) {
                        this._deviceInfoDict = new HashMap();
                    }
                    int timestamp = (int) item.get("time");
                    int precision_kg2 = (int) item.get("precision_kg");
                    int precision_lb2 = (int) item.get("precision_lb");
                    int weight_g2 = (int) item.get("weight_g");
                    double weight_kg3 = (double) item.get("weight_kg");
                    double weight_lb2 = (double) item.get("weight_lb");
                    double weight_st_lb2 = (double) item.get("weight_st_lb");
                    int weight_st2 = (int) item.get("weight_st");
                    int bfaType3 = (int) item.get("bfaType");
                    int hr2 = (int) item.get("hr");
                    List<Double> imps = (List<Double>) item.get("imps");
                    int user_id = 0;
                    int kg_scale_division3 = this._deviceInfo.kg_scale_division;
                    int lb_scale_division3 = this._deviceInfo.lb_scale_division;
                    if (cmd == 165) {
                        user_id = (int) item.get("userId");
                        kg_scale_division3 = (int) item.get("kg_division");
                        lb_scale_division3 = (int) item.get("lb_division");
                    }
                    if (this._nHistoryTime == timestamp) {
                        replyDevice(package_index.intValue(), true);
                        return;
                    }
                    this._nHistoryTime = timestamp;
                    ICWeightHistoryData iCWeightHistoryData = new ICWeightHistoryData();
                    if (bfaType3 == 0) {
                        if (this._deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            iCWeightHistoryData.bfa_type = this.self.userInfo.bfaType;
                        } else {
                            iCWeightHistoryData.bfa_type = this._deviceInfo.bfaType;
                        }
                    } else {
                        iCWeightHistoryData.bfa_type = ICCommon.getBFAType(bfaType3);
                    }
                    iCWeightHistoryData.userId = (long) user_id;
                    iCWeightHistoryData.kg_scale_division = kg_scale_division3;
                    iCWeightHistoryData.lb_scale_division = lb_scale_division3;
                    iCWeightHistoryData.electrode = this._deviceInfo.pole;
                    iCWeightHistoryData.impendenceProperty = this._deviceInfo.impendenceProperty;
                    iCWeightHistoryData.impendenceType = this._deviceInfo.impendenceType;
                    iCWeightHistoryData.hr = hr2;
                    iCWeightHistoryData.precision_kg = precision_kg2;
                    iCWeightHistoryData.precision_st_lb = precision_lb2;
                    iCWeightHistoryData.precision_lb = precision_lb2;
                    iCWeightHistoryData.weight_g = weight_g2;
                    iCWeightHistoryData.weight_kg = weight_kg3;
                    iCWeightHistoryData.weight_lb = weight_lb2;
                    iCWeightHistoryData.weight_st = weight_st2;
                    iCWeightHistoryData.weight_st_lb = weight_st_lb2;
                    iCWeightHistoryData.time = timestamp;
                    iCWeightHistoryData.electrode = this._deviceInfo.pole;
                    if (imps.size() > 0) {
                        iCWeightHistoryData.imp = imps.get(0);
                    }
                    if (imps.size() > 1) {
                        iCWeightHistoryData.imp2 = imps.get(1);
                    }
                    if (imps.size() > 2) {
                        iCWeightHistoryData.imp3 = imps.get(2);
                    }
                    if (imps.size() > 3) {
                        iCWeightHistoryData.imp4 = imps.get(3);
                    }
                    if (imps.size() > 4) {
                        iCWeightHistoryData.imp5 = imps.get(4);
                    }
                    iCWeightHistoryData.impendences = imps;
                    // Applies the same impedance conversion as the stable-result path, this time
                    // to the history record.
                    if (iCWeightHistoryData.bfa_type.getValue() == 10) {
                        if (imps.size() == 6) {
                            double imp0 = imps.get(0);
                            double imp1 = imps.get(1);
                            double imp2 = imps.get(2);
                            double imp3 = imps.get(3);
                            double imp4 = imps.get(4);
                            double imp5 = imps.get(5);
                            if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                // Derive five impedance values from the six measured ones
                                double calcImp2 = (imp0 + imp2 - imp4) / 2.0d;
                                double calcImp3 = (imp0 + imp4 - imp2) / 2.0d;
                                double calcImp4 = (imp5 + imp3 - imp4) / 2.0d;
                                double calcImp5 = (imp5 + imp4 - imp3) / 2.0d;
                                double calcImp = iCWeightHistoryData.imp = (imp1 + imp2 + imp3 + imp4 - imp0 * 2.0d - imp5 * 2.0d) / 4.0d;
                                iCWeightHistoryData.imp2 = calcImp2;
                                iCWeightHistoryData.imp3 = calcImp3;
                                iCWeightHistoryData.imp4 = calcImp4;
                                iCWeightHistoryData.imp5 = calcImp5;
                                iCWeightHistoryData.electrode = 8;
                                ArrayList<Double> arrayList5 = new ArrayList<>();
                                arrayList5.add(Double.valueOf(calcImp));
                                arrayList5.add(Double.valueOf(calcImp2));
                                arrayList5.add(Double.valueOf(calcImp3));
                                arrayList5.add(Double.valueOf(calcImp4));
                                arrayList5.add(Double.valueOf(calcImp5));
                                imps = arrayList5;
                            } else if (imp5 > 10.0d && this._deviceInfo.isSupportChangePole) {
                                iCWeightHistoryData.imp = imp5;
                                iCWeightHistoryData.electrode = 4;
                                ArrayList<Double> arrayList5 = new ArrayList<>();
                                imps = arrayList5;
                                arrayList5.add(Double.valueOf(imp5));
                                arrayList5.add(Double.valueOf(0.0d));
                                arrayList5.add(Double.valueOf(0.0d));
                                arrayList5.add(Double.valueOf(0.0d));
                                arrayList5.add(Double.valueOf(0.0d));
                            }
                        }
                    } else if (iCWeightHistoryData.bfa_type.getValue() != 17 && this._deviceInfo.pole == 8) {
                        ArrayList<Double> arrayList6;
                        if (iCWeightHistoryData.bfa_type.getValue() != 8) {
                            if (imps.size() > 0 && imps.size() % 6 == 0) {
                                arrayList6 = new ArrayList<>();
                                for (int group = 0; group < imps.size() / 6; group++) {
                                    int offset = group * 6;
                                    double imp0 = imps.get(offset);
                                    double imp1 = imps.get(offset + 1);
                                    double imp2 = imps.get(offset + 2);
                                    double imp3 = imps.get(offset + 3);
                                    double imp4 = imps.get(offset + 4);
                                    double imp5 = imps.get(offset + 5);
                                    if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                        arrayList6.add(Double.valueOf((imp1 + imp2 + imp3 + imp4 - imp0 * 2.0d - imp5 * 2.0d) / 4.0d));
                                        arrayList6.add(Double.valueOf((imp0 + imp2 - imp4) / 2.0d));
                                        arrayList6.add(Double.valueOf((imp0 + imp4 - imp2) / 2.0d));
                                        arrayList6.add(Double.valueOf((imp5 + imp3 - imp4) / 2.0d));
                                        arrayList6.add(Double.valueOf((imp5 + imp4 - imp3) / 2.0d));
                                    } else {
                                        if (this._deviceInfo.isSupportChangePole) {
                                            arrayList6.add(Double.valueOf(imp5));
                                            arrayList6.add(Double.valueOf(0.0d));
                                            arrayList6.add(Double.valueOf(0.0d));
                                            arrayList6.add(Double.valueOf(0.0d));
                                            arrayList6.add(Double.valueOf(0.0d));
                                            break;
                                        }
                                        arrayList6.add(Double.valueOf(0.0d));
                                        arrayList6.add(Double.valueOf(0.0d));
                                        arrayList6.add(Double.valueOf(0.0d));
                                        arrayList6.add(Double.valueOf(0.0d));
                                        arrayList6.add(Double.valueOf(0.0d));
                                    }
                                }
                                iCWeightHistoryData.imp = arrayList6.get(0).doubleValue();
                                iCWeightHistoryData.imp2 = arrayList6.get(1).doubleValue();
                                iCWeightHistoryData.imp3 = arrayList6.get(2).doubleValue();
                                iCWeightHistoryData.imp4 = arrayList6.get(3).doubleValue();
                                iCWeightHistoryData.imp5 = arrayList6.get(4).doubleValue();
                                iCWeightHistoryData.impendences = arrayList6;
                                imps = arrayList6;
                            }
                        } else {
                            arrayList6 = new ArrayList<>();
                            double imp0 = imps.get(0);
                            double imp1 = imps.get(1);
                            double imp2 = imps.get(2);
                            double imp3 = imps.get(3);
                            double imp4 = imps.get(4);
                            double imp5 = imps.get(5);
                            if (imp0 > 10.0d && imp1 > 10.0d && imp2 > 10.0d && imp3 > 10.0d && imp4 > 10.0d && imp5 > 10.0d) {
                                iCWeightHistoryData.electrode = 8;
                                iCWeightHistoryData.bfa_type = ICConstant.ICBFAType.valueOf(10);
                            } else if (imp5 > 10.0d) {
                                iCWeightHistoryData.imp = imp5;
                                iCWeightHistoryData.electrode = 4;
                                arrayList6.add(Double.valueOf(imp5));
                            }
                            imps = arrayList6;
                        }
                    }

                    iCWeightHistoryData.impendences = imps;
                    // History records are acknowledged and posted without running
                    // ICAlgorithmManager.calc, unlike stable results.
                    replyDevice(package_index.intValue(), true);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, iCWeightHistoryData.clone());
                } else if (cmd == 166) {
                    // Wi-Fi reports by data_type. 1 forwards a state. 2 resolves a setting stored
                    // under EVE_ID:CFGSERVERURL. 3 and 4 resolve scan start and stop. 5 forwards
                    // one scanned network, and 6 forwards the connection status with SSID, signal
                    // and IP. Forwarded reports use upload type 10, and for settings a state of 0
                    // means success.
                    Integer dataType = (Integer) item.get("data_type");
                    int dataTypeValue = dataType;
                    if (dataTypeValue == 1) {
                        Integer wifiState = (Integer) item.get("state");
                        HashMap hashMap = new HashMap();
                        hashMap.put("data_type", dataType);
                        hashMap.put("state", wifiState);
                        hashMap.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                    } else if (dataTypeValue == 2) {
                        int wifiState = (int) item.get("state");
                        ICConstant.ICSettingCallBackCode callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (wifiState != 0) {
                            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (this._settings.containsKey("EVE_ID:CFGSERVERURL")) {
                            postFeedBackSettingEvent(this._settings.get("EVE_ID:CFGSERVERURL"), callbackCode);
                        }
                    } else if (dataTypeValue == 3) {
                        int wifiState = (int) item.get("state");
                        ICConstant.ICSettingCallBackCode callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (wifiState != 0) {
                            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (this._settings.containsKey(EVENT_START_WIFI)) {
                            postFeedBackSettingEvent(this._settings.get(EVENT_START_WIFI), callbackCode);
                        }
                    } else if (dataTypeValue == 4) {
                        int wifiState = (int) item.get("state");
                        ICConstant.ICSettingCallBackCode callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        if (wifiState != 0) {
                            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        if (this._settings.containsKey(EVENT_STOP_WIFI)) {
                            postFeedBackSettingEvent(this._settings.get(EVENT_STOP_WIFI), callbackCode);
                        }
                    } else if (dataTypeValue == 5) {
                        String ssid = (String) item.get("ssid");
                        int rssi = (int) item.get("rssi");
                        int method = (int) item.get("method");
                        ICWifiInfoData wifiInfo = new ICWifiInfoData();
                        wifiInfo.setSsid(ssid);
                        wifiInfo.setRssi(rssi);
                        wifiInfo.setMethod(method);
                        HashMap hashMap = new HashMap();
                        hashMap.put("data_type", dataType);
                        hashMap.put("wifi_info", wifiInfo);
                        hashMap.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                    } else if (dataTypeValue == 6) {
                        int wifiState = (int) item.get("state");
                        String ssid = (String) item.get("ssid");
                        int rssi = (int) item.get("rssi");
                        String ip = (String) item.get("ip");
                        ICWifiInfoData wifiInfo = new ICWifiInfoData();
                        wifiInfo.setStatus(wifiState);
                        wifiInfo.setSsid(ssid);
                        wifiInfo.setRssi(rssi);
                        wifiInfo.setIp(ip);
                        HashMap hashMap = new HashMap();
                        hashMap.put("data_type", dataType);
                        hashMap.put("wifi_info", wifiInfo);
                        hashMap.put("type", 10);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                    }
                } else if (cmd == 173) {
                    // File-transfer replies. For a normal file type, status 0 carries the frame
                    // limits, 1 acknowledges a window and 4 ends the transfer; any other status is
                    // ignored. A fileType of 255 confirms a cancel. Every branch does nothing when
                    // no file is current.
                    final int fileStatus = (int) item.get("status");
                    final int fileType = (int) item.get("fileType");
                    final Map dataDict = (Map) item.get("data");
                    ICWeightScaleV3WorkerFileInfo currentFileInfo = getCurrentFileInfo();

                    if (fileType != 255) {
                        if (fileStatus == 0) {
                            final int newPackageFrameCount = ((Integer) dataDict.get("totalFrame")).intValue();
                            final int newMaxFrameLength = ((Integer) dataDict.get("maxFrameLength")).intValue();

                            if (currentFileInfo == null) {
                                return;
                            }
                            // A limit below 2 would give frames with no data, and the split loop
                            // below would never advance. The transfer is therefore dropped as
                            // failed and the queues resume.
                            if (newMaxFrameLength < 2) {
                                ICLoggerHandler.logWarn(this.self.device.macAddr, "invalid max frame length " + newMaxFrameLength);
                                String invalidEventKey = "EVE_ID:" + currentFileInfo.eventId;
                                this._sendingFile = null;
                                if (this._settings.containsKey(invalidEventKey)) {
                                    postFeedBackSettingEvent(this._settings.get(invalidEventKey), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                                }
                                startWriteDatas(true);
                                return;
                            }
                            currentFileInfo.maxFrameLength = newMaxFrameLength;
                            currentFileInfo.packageFrameCount = newPackageFrameCount;
                            byte[] allDatas = currentFileInfo.fileData;
                            final int fileDataLength = allDatas.length;
                            List<byte[]> frameData = new ArrayList<>();
                            int curPosition = 0;
                            // Splits the file into chunks of maxFrameLength - 1 bytes, with a
                            // shorter last chunk. Example: 10 bytes with a limit of 4 give chunks
                            // of 3, 3, 3 and 1.
                            while (curPosition < fileDataLength) {
                                int maxBufferLength = currentFileInfo.maxFrameLength - 1;
                                if (curPosition + newMaxFrameLength > fileDataLength) {
                                    maxBufferLength = fileDataLength - curPosition;
                                }
                                byte[] dataBuffer = new byte[maxBufferLength];
                                System.arraycopy(allDatas, curPosition, dataBuffer, 0, maxBufferLength);
                                curPosition += maxBufferLength;
                                frameData.add(dataBuffer);
                            }
                            currentFileInfo.frameDatas = frameData;
                            handleSendFile();
                        } else if (fileStatus == 1) {
                            final int sendStatus2 = ((Integer) dataDict.get("sendStatus")).intValue();
                            final int sendPercent = ((Integer) dataDict.get("percent")).intValue();

                            if (currentFileInfo == null) {
                                return;
                            }

                            // A non-zero send status rewinds to the start of the window just sent,
                            // so it is sent again; zero moves on. Example: 10 frames in windows of
                            // 4, with the last window of 2 rejected, move curSendIndex from 10
                            // back to 8.
                            if (sendStatus2 != 0) {
                                currentFileInfo.curSendIndex -= currentFileInfo.curSendFrameCount;
                            }
                            // After the last window, handleSendFile finds no frames and sends
                            // nothing, so only a status-4 reply moves the transfer on.
                            handleSendFile();
                        } else if (fileStatus != 2 && fileStatus == 4) {
                            int sendResult2 = (Integer) dataDict.get("sendStatus");
                            if (currentFileInfo == null) {
                                ICLoggerHandler.logWarn(this.self.device.macAddr, "Repeat upload Send Result " + sendResult2);
                                return;
                            }
                            String eventKey = String.format("EVE_ID:%d", Integer.valueOf(currentFileInfo.eventId));
                            ICLoggerHandler.logInfo(this.self.device.macAddr, "Send Result " + eventKey + "    " + sendResult2);

                            ICConstant.ICSettingCallBackCode callbackCode2 = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                            // Clearing the file before startWriteDatas lets the held-back queue
                            // writes go out again.
                            this._sendingFile = null;
                            this._cancelSendingEventId = 0;
                            if (sendResult2 != 0) {
                                callbackCode2 = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                            }

                            if (this._settings.containsKey(eventKey)) {
                                postFeedBackSettingEvent(this._settings.get(eventKey), callbackCode2);
                            }
                            startWriteDatas(true);
                        }
                    } else {
                        // Cancel confirmed: the file and the cancel id are cleared, and the cancel
                        // request's callback gets Success.
                        if (currentFileInfo == null) {
                            return;
                        }
                        String str4 = "EVE_ID:" + this._cancelSendingEventId;
                        ICConstant.ICSettingCallBackCode callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                        ICLoggerHandler.logError(this.self.device.macAddr, "cancel file send success");
                        this._sendingFile = null;
                        this._cancelSendingEventId = 0;
                        if (this._settings.containsKey(str4)) {
                            postFeedBackSettingEvent(this._settings.get(str4), callbackCode);
                        }
                    }
                } else if (cmd == 168) {
                    // User-list report with type 0. Each entry's user id, head sequence, head
                    // index and nickname checksum go to the app as upload type 250.
                    if ((Integer) item.get("type") == 0) {
                        List<Map> userList = (List<Map>) item.get("userlist");
                        ArrayList<ICUserInfo> users = new ArrayList<>();
                        for (Map userMap : userList) {
                            int userId = (Integer) userMap.get("userId");
                            int headSeq = (Integer) userMap.get("headSeq");
                            int headIndex = (Integer) userMap.get("headIndex");
                            int nickNameCS = (Integer) userMap.get("nickNameCS");

                            ICUserInfo user = new ICUserInfo();
                            user.userId = userId;
                            user.headTypeSequence = headSeq;
                            user.headType = headIndex;
                            user.nickNameCS = nickNameCS;
                            users.add(user);
                        }

                        HashMap hashMap = new HashMap();
                        hashMap.put("type", 250);
                        hashMap.put("users", users);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                    }
                } else if (cmd == 169 && (Integer) item.get("type") == 1) {
                    Integer pageId = (Integer) item.get("pageId");
                    HashMap hashMap = new HashMap();
                    hashMap.put("type", 64169);
                    hashMap.put("pageId", pageId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, hashMap);
                }
            }
            // Logs the raw bytes when neither handler decoded any item.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
            }
        } else if (result.status == PacketStatus.ICBlePacketStatusImperfect) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "data imperfect");
        } else if (result.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Wraps a measurement step and its model into an UploadDataEx event.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object model) {
        ICWUUploadDataExModel uploadModel = new ICWUUploadDataExModel();
        uploadModel.step = step;
        uploadModel.model = model;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, uploadModel);
    }

    /**
     * Takes the next window of at most packageFrameCount frames starting at curSendIndex, records
     * its size, advances curSendIndex past it, and starts writing with frame index 0. Example: 10
     * frames in windows of 4 go out as 0–3, then 4–7, then 8–9 with curSendFrameCount 2. It
     * expects a current file whose frames have already been cut.
     */
    private void handleSendFile() {
        int endIndex;
        ICWeightScaleV3WorkerFileInfo currentFileInfo = getCurrentFileInfo();
        int endIndex2 = currentFileInfo.curSendIndex + currentFileInfo.packageFrameCount;
        if (endIndex2 > currentFileInfo.frameDatas.size()) {
            endIndex = currentFileInfo.frameDatas.size();
        } else {
            endIndex = endIndex2;
        }
        this._curSendingFrameDatas.clear();
        for (int i = currentFileInfo.curSendIndex; i < endIndex; i++) {
            this._curSendingFrameDatas.add(currentFileInfo.frameDatas.get(i));
        }
        currentFileInfo.curSendFrameCount = endIndex - currentFileInfo.curSendIndex;
        currentFileInfo.curSendIndex += currentFileInfo.curSendFrameCount;
        this._curSendingFrameIndex = 0;
        writeNextFrameData();
    }

    /**
     * Writes one frame without response on the file characteristic. Its write result comes back
     * through onWriteResult and sends the next frame.
     */
    public void writeFrameData(byte[] data) {
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_WITHOUTRESP_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Writes each frame in order, without waiting for any results.
     */
    public void writeFrameDatas(List<byte[]> datas) {
        for (byte[] arr : datas) {
            writeData(arr, SERVICE_UUID, CHARACTERISTICS_WRITE_WITHOUTRESP_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Queues the header for the current file exactly once. isStart then holds back the normal
     * queues until the transfer ends or is cancelled.
     */
    private void checkFile() {
        ICWeightScaleV3WorkerFileInfo currentFileInfo = getCurrentFileInfo();
        if (currentFileInfo == null || currentFileInfo.isStart) {
            return;
        }
        sendFileInfo(currentFileInfo.type, 0, currentFileInfo.fileData.length, currentFileInfo.fileData.length, currentFileInfo.cs, currentFileInfo.userId, currentFileInfo.nickNameCS);
        currentFileInfo.isStart = true;
    }

    /**
     * Makes the given data the current file, replacing any earlier one, with its byte-sum
     * checksum. The header goes out at once unless a write is outstanding; in that case
     * startWriteDatas sends it once both queues are empty.
     */
    public void addFile(byte[] bFileData, int nType, int eventId, int userId, int nickNameCS) {
        ICWeightScaleV3WorkerFileInfo iCWeightScaleV3WorkerFileInfo = new ICWeightScaleV3WorkerFileInfo();
        iCWeightScaleV3WorkerFileInfo.fileData = bFileData;
        iCWeightScaleV3WorkerFileInfo.curSendIndex = 0;
        iCWeightScaleV3WorkerFileInfo.eventId = eventId;
        iCWeightScaleV3WorkerFileInfo.type = nType;
        iCWeightScaleV3WorkerFileInfo.userId = userId;
        iCWeightScaleV3WorkerFileInfo.nickNameCS = nickNameCS;
        iCWeightScaleV3WorkerFileInfo.cs = calcCheckSum(bFileData);
        this._sendingFile = iCWeightScaleV3WorkerFileInfo;
        if (this._isWriting) {
            return;
        }
        checkFile();
    }

    /**
     * Removes the head frame, wraps it as space-free hex text with its frame index in command
     * 65440, and writes the first encoded frame. The index counts from 0 within each window. An
     * empty window returns without writing, which ends the chain.
     */
    private void writeNextFrameData() {
        if (this._curSendingFrameDatas == null || this._curSendingFrameDatas.size() == 0) {
            return;
        }
        byte[] bArr = this._curSendingFrameDatas.get(0);
        this._curSendingFrameDatas.remove(0);
        HashMap hashMap = new HashMap();
        hashMap.put("data", ICCommon.byte2hex(bArr).replace(" ", ""));
        hashMap.put("frame_index", Integer.valueOf(this._curSendingFrameIndex));
        this._curSendingFrameIndex = this._curSendingFrameIndex + 1;
        List<byte[]> frames = this._protocolHandler.encodeData(hashMap, 65440);
        writeFrameData(frames.get(0));
    }

    /**
     * ICCrc.crc_modbus over the nickname's default-charset bytes, or 0 for a null or empty name.
     */
    private int calcNickNameCheckSum(String nickName) {
        if (nickName != null && nickName.length() != 0) {
            return ICCrc.crc_modbus(nickName.getBytes());
        }
        return 0;
    }

    /**
     * Adds all bytes read as unsigned values and keeps the low 16 bits. Examples: 0xFF and 0x01
     * give 256; 300 bytes of 0xFF give 76500 & 65535 = 10964. If the int sum wraps on a huge
     * input, its low 16 bits are still the same.
     */
    private int calcCheckSum(byte[] fileData) {
        int nCheckSum = 0;
        for (int i = 0; i < fileData.length; i++) {
            nCheckSum += fileData[i] & 255;
        }
        return nCheckSum & 65535;
    }

    private ICWeightScaleV3WorkerFileInfo getCurrentFileInfo() {
        return this._sendingFile;
    }

    /**
     * Writes the next queued frame. Nothing goes out while a started file transfer is not being
     * cancelled. The main queue comes before the user queue, and when both are empty the pending
     * file, if any, is started. In with-response mode a frame is written only when nothing is
     * outstanding and bNext is set, and writeNext2 continues from there. In without-response mode
     * the current frame is written immediately.
     */
    private void startWriteDatas(boolean bNext) {
        if (this._sendingFile != null && this._sendingFile.isStart && this._cancelSendingEventId == 0) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(this._writeDatas);
        arrayList.add(this._writeDatasUser);
        ArrayList arrayList2 = new ArrayList();
        arrayList2.add(this._writeIndex);
        arrayList2.add(this._writeIndexUser);
        ArrayList arrayList3 = null;
        Integer num = null;
        // Picks the first non-empty queue in this order, along with its frame index.
        for (int i = 0; i < arrayList.size(); i++) {
            if (((ArrayList) arrayList.get(i)).size() > 0) {
                arrayList3 = (ArrayList) arrayList.get(i);
                num = (Integer) arrayList2.get(i);
            }
            if (arrayList3 != null) {
                break;
            }
        }
        if (arrayList3 == null || num == null) {
            checkFile();
        } else if (this._isWriteWithResp && !this._isWriting && bNext) {
            ICBleWriteDataObject iCBleWriteDataObject = (ICBleWriteDataObject) arrayList3.get(0);
            byte[] bArr = (byte[]) iCBleWriteDataObject.datas.get(num.intValue());
            this._isWriting = true;
            writeData(bArr, SERVICE_UUID, iCBleWriteDataObject.character, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!this._isWriteWithResp) {
            ICBleWriteDataObject iCBleWriteDataObject2 = (ICBleWriteDataObject) arrayList3.get(0);
            writeData(iCBleWriteDataObject2.datas.get(num.intValue()), SERVICE_UUID, iCBleWriteDataObject2.character, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Handles a with-response result for the main or user characteristic. A failure writes the
     * same frame again. A success advances the index; after the last frame of the head command,
     * that command is dropped and the index reset to 0 before writing continues. Example: a
     * 3-frame command moves the index 0, 1, 2 and then back to 0 with the command removed.
     */
    private void writeNext2(boolean success, String character) {
        List<ICBleWriteDataObject> dataObject;
        Integer writeIndex;
        if (CHARACTERISTICS_WRITE_UUID.equalsIgnoreCase(character)) {
            dataObject = this._writeDatas;
            writeIndex = this._writeIndex;
        } else if (CHARACTERISTICS_WRITE_WITHUSER_UUID.equalsIgnoreCase(character)) {
            dataObject = this._writeDatasUser;
            writeIndex = this._writeIndexUser;
        } else {
            dataObject = null;
            writeIndex = null;
        }
        if (dataObject == null) {
            return;
        }
        if (!success) {
            this._isWriting = false;
            ICBleWriteDataObject iCBleWriteDataObject = dataObject.get(0);
            writeData(iCBleWriteDataObject.datas.get(writeIndex), SERVICE_UUID, iCBleWriteDataObject.character, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            this._isWriting = true;
            return;
        }
        Integer num = writeIndex + 1;
        this._isWriting = false;
        if (num >= dataObject.get(0).datas.size()) {
            num = 0;
            dataObject.remove(0);
        }
        if (CHARACTERISTICS_WRITE_UUID.equalsIgnoreCase(character)) {
            this._writeIndex = num;
        } else if (CHARACTERISTICS_WRITE_WITHUSER_UUID.equalsIgnoreCase(character)) {
            this._writeIndexUser = num;
        }
        startWriteDatas(true);
    }

    // Longest prefix of the nickname that fits into 12 bytes
    private String getNicknameShort(String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            return nickName;
        }

        // Grows the prefix one character at a time and stops at the first one that exceeds 12
        // bytes in the default charset. Example with UTF-8: a name of five 3-byte characters keeps
        // four of them (12 bytes), and a 14-letter ASCII name keeps 12 letters. Null or empty
        // input is returned unchanged.
        int length = 1;
        String value = "";

        while (true) {
            if (length < nickName.length() + 1) {
                String shortNickName = nickName.substring(0, length);
                if (shortNickName.getBytes().length > 12) {
                    break;
                }

                value = shortNickName;
                length++;
                continue;
            }
            break;
        }
        return value;
    }

    /**
     * Adds a command to the queue for its characteristic. Only the main and user characteristics
     * are accepted, and commands with no frames are dropped. A queue that was empty before the add
     * gets its frame index reset to 0. startWriteDatas is then called with bNext true when either
     * queue was empty before the add.
     */
    private void addWriteDatas2(ICBleWriteDataObject iCBleWriteDataObject) {
        boolean z;
        if (iCBleWriteDataObject == null || iCBleWriteDataObject.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }
        boolean z2 = true;
        if (this._writeDatas.size() == 0) {
            z = true;
        } else {
            z = false;
        }
        if (this._writeDatasUser.size() != 0) {
            z2 = false;
        }
        if ("0000FFB1-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(iCBleWriteDataObject.character)) {
            this._writeDatas.add(iCBleWriteDataObject);
        } else if ("0000FFB5-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(iCBleWriteDataObject.character)) {
            this._writeDatasUser.add(iCBleWriteDataObject);
        } else {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is not right character");
            return;
        }
        if (z) {
            this._writeIndex = 0;
        }
        if (z2) {
            this._writeIndexUser = 0;
        }

        startWriteDatas(z || z2);
    }

    /**
     * Wraps encoded frames as a queue entry with event id 0 for the given characteristic.
     */
    private void addWriteDatasNoEventID2(List<byte[]> list, String character) {
        ICBleWriteDataObject iCBleWriteDataObject = new ICBleWriteDataObject();
        iCBleWriteDataObject.eventId = 0;
        iCBleWriteDataObject.datas = list;
        iCBleWriteDataObject.character = character;
        addWriteDatas2(iCBleWriteDataObject);
    }

    /**
     * Queues the current user's profile with the given unit and language, the phone time in
     * seconds and the raw UTC offset in seconds, then queues the height unit. getRawOffset ignores
     * daylight saving, so UTC+8 gives 28800. Returns the package index used by the profile
     * message, which a unit setting stores so it can match the ack.
     */
    private int updateInfo(ICConstant.ICWeightUnit weightUnit, int language) {
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        int utc_offset = TimeZone.getDefault().getRawOffset() / 1000;
        HashMap hashMap = new HashMap();
        int i = this._package_index;
        hashMap.put("package_index", Integer.valueOf(i));
        hashMap.put("unit", Integer.valueOf(weightUnit.getValue()));
        this._package_index++;
        if (this._package_index > 255) {
            this._package_index = 0;
        }

        // The nickname is cut to 12 bytes for nickname-capable scales, while nickNameCS is
        // computed over the full name.
        String str = this.self.userInfo.nickName;
        if (_isSupportNickName) {
            str = getNicknameShort(str);
        }

        hashMap.put("time", timestamp);
        hashMap.put("utc_offset", utc_offset);
        hashMap.put("user_index", this.self.userInfo.userIndex);
        hashMap.put("height", this.self.userInfo.height);
        hashMap.put("weight", this.self.userInfo.weight);
        hashMap.put("nickname", str);
        hashMap.put("nickName", str);
        hashMap.put("nickNameCS", Integer.valueOf(calcNickNameCheckSum(this.userInfo.nickName)));
        hashMap.put("headIndex", this.self.userInfo.headType);
        hashMap.put("headSeq", this.self.userInfo.headTypeSequence);
        hashMap.put("peopleType", Integer.valueOf(this.self.userInfo.peopleType.ordinal()));
        hashMap.put("target_weight", this.self.userInfo.targetWeight);
        hashMap.put("start_weight", this.self.userInfo.startWeight);
        hashMap.put("sex", Integer.valueOf(this.self.userInfo.sex.ordinal() == 1 ? 1 : 0));
        hashMap.put("age", this.self.userInfo.age);
        hashMap.put("userId", this.self.userInfo.userId);
        hashMap.put("fun_open_imp", Integer.valueOf(this.self.userInfo.enableMeasureImpendence ? 1 : 0));
        hashMap.put("fun_open_banlance", Integer.valueOf(this.self.userInfo.enableMeasureBalance ? 1 : 0));
        hashMap.put("fun_open_hr", Integer.valueOf(this.self.userInfo.enableMeasureHr ? 1 : 0));
        hashMap.put("fun_open_gravity", Integer.valueOf(this.self.userInfo.enableMeasureGravity ? 1 : 0));
        hashMap.put("fun_open_baby_mode", Integer.valueOf(this.self.userInfo.enableBabyMode ? 1 : 0));
        hashMap.put("fun_open_small_thing", Integer.valueOf(this.self.userInfo.enableSmallThing ? 1 : 0));
        hashMap.put("lang", Integer.valueOf(language));

        int curDeviceType = this.getDeviceType();
        // Same choice as in updateUserList: type 43 uses 184 and the others 177; type 40 with
        // protocol version 1 uses 186; type 44 uses 192 when nicknames are supported without
        // images, otherwise 190.
        int cmd = curDeviceType == 43 ? 184 : 177;
        if (curDeviceType == 40) {
            if (_protocol_ver2 != -1 ? _protocol_ver2 == 1 : this.self.scanInfo.protocol_ver == 1) {
                cmd = 186;
            }
        } else if (curDeviceType == 44) {
            cmd = (!_isSupportNickName || _isSupportNickNameImg) ? 190 : 192;
        }

        List<byte[]> dataList = _protocolHandler.encodeData(hashMap, cmd);
        if (dataList != null && dataList.size() > 0) {
            if (_isHasWriteCharacteristicUser) {
                addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_WITHUSER_UUID);
            } else {
                addWriteDatasNoEventID2(dataList, CHARACTERISTICS_WRITE_UUID);
            }
        }

        // setScaleHeightUnit takes the next package index, so the height message never uses the
        // index returned here.
        setScaleHeightUnit();
        return i;
    }
}
