/*
 * Runs one scale session over BLE: callbacks carry the link through service discovery, sequential
 * Device Information reads, an MTU request and notification setup, and then command packets flow
 * through an ICBleProtocol handler. Senders put the rolling package index and the current encrypt
 * key into a parameter map, encode it into chunks and queue them; writeNext then sends the queue
 * chunk by chunk as write results arrive. onUploadData parses notifications, and handlePacketData
 * dispatches them by cmd into weight, history, user, Wi-Fi and status uploads. Setting requests
 * store their event id in _settings so that a later reply can post feedback for them.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icdevicemanager.common.ICWorkerHelper;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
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
 * State is set up in initWorker rather than a constructor, and connect() is called only at its
 * end. The fields initWorker does not touch (_encrypt_key, _deviceType, _weightData) keep whatever
 * values they already hold.
 */
public class ICWeightScaleWyzeWorker extends ICBaseWorker {

    /**
     * Device Information characteristics. onUploadData compares each read result against these to
     * fill _deviceInfo; reads happen in the order discovery lists them, not in the order declared
     * here.
     */
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";

    /**
     * CHARACTERISTICS_INDICATE_UUID and CHARACTERISTICS_WRITE_UUID hold the same value, so
     * notifications and command writes both use this one characteristic of SERVICE_UUID.
     */
    private static final String CHARACTERISTICS_INDICATE_UUID = "00000001-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";

    private static final String CHARACTERISTICS_WRITE_UUID = "00000001-0000-1000-8000-00805F9B34FB";

    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";

    /**
     * Keys into _settings. Each key names a kind of setting request and maps to the event id of
     * the latest request of that kind, which a device reply is later reported against.
     */
    private static final String EVENT_BIND = "EVENT_ID:BIND";
    private static final String EVENT_CFG_WIFI = "EVENT_ID:CFG_WIFI";
    private static final String EVENT_CURRENT_USER = "EVENT_ID:CUR_USER";
    private static final String EVENT_DEL_ALLUSER = "EVENT_ID:DEL_ALLUSER";
    private static final String EVENT_DEL_USER = "EVENT_ID:DEL_USER";
    private static final String EVENT_HELLO = "EVENT_ID:CFG_HELLO";
    private static final String EVENT_PAGE = "EVENT_ID:CFG_PAGE";
    private static final String EVENT_POWER = "EVENT_ID:CFG_POWER";
    private static final String EVENT_SCREEN_TIME = "EVENT_ID:SCREEN_TIME";
    private static final String EVENT_SET_URL = "EVENT_ID:EVENT_SET_URL";
    private static final String EVENT_START_UPGRADE = "EVENT_ID:START_UPGRADE";
    private static final String EVENT_START_WIFI = "EVENT_ID:START_WIFI";
    private static final String EVENT_STOP_WIFI = "EVENT_ID:STOP_WIFI";
    private static final String EVENT_UNIT = "EVENT_ID:UNIT";
    private static final String EVENT_UPDATE_USER = "EVENT_ID:UPDATE_USER";
    private static final String EVENT_WAKEUP = "EVENT_ID:WAKEUP";
    private static final String SERVICE_UUID = "0000FD7B-0000-1000-8000-00805F9B34FB";
    /**
     * Unit last reported upward as a type 1 upload. A measurement packet posts a unit change only
     * when its unit differs from this value, so setting it ahead of time suppresses that post.
     */
    ICConstant.ICWeightUnit _lastUploadWeight;
    int _nHistoryTime;
    int _nLastPackageIndex;
    /**
     * Event ids per EVENT_ key. Each put replaces the earlier id of the same kind, so only the
     * most recent request of each kind can receive feedback.
     */
    HashMap<String, Integer> _settings;
    /**
     * Measurement being assembled from live packets. It is replaced by a fresh object on the first
     * packet after a final result, and each post sends a clone of it.
     */
    ICWeightData _weightData;
    /**
     * Last battery level posted. It starts at 0, so the first packet with a non-zero level posts a
     * type 11 upload, and repeats of the same level post nothing.
     */
    int _battery;
    ICTimer _timer;
    boolean _isReady,_bStabilized, _isSupportSmallThing, _isInitSendSmallThing,
            _isSupportNickName, _isSupportNickNameImg, _isAllNotify, _isNewConfigWifi,
            _isFirstRev, _isSupportUploadBodyfat, _isCall, _isFirstCallDevInfo, _isWriteWithResp, _noDeviceInfo,
            _isReceiveUpgradeResult;
    /**
     * True while a chunk has been sent and its write result is still pending. addWriteDatas starts
     * a new chain only when this is false; otherwise the new entry waits for writeNext.
     */
    private boolean _isWriting;
    int _protocol_ver2 = -1;
    double _temperature;
    /**
     * Null until a cmd 240 packet supplies it. Until then every encode and parse passes an empty
     * string in its place.
     */
    String _encrypt_key;
    /**
     * Characteristics of the Device Information service, plus the index of the next one to read.
     * Reads are chained one per onUploadData callback, never issued in parallel.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    private ICScaleDeviceInfo _deviceInfo;
    private Map _deviceInfoDict;
    /**
     * FIFO of outgoing commands, each a list of encoded chunks. _writeIndex points at the chunk of
     * the head entry currently in flight, and the head is removed only after its last chunk
     * succeeds.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    /**
     * Last terminal measurement state handled. It is -1 when fresh and set to 0 after a final
     * upload; a live packet whose state equals it is dropped.
     */
    private int _nLastState;
    /**
     * Rolling sequence number put into outgoing packets. initWorker sets it to 0, and most senders
     * wrap it from 15 back to 1, so the sequence runs 0, 1 … 15, 1, 2, and 0 appears only on the
     * first packet.
     */
    private int _package_index;
    private ICBleProtocol _protocolHandler;
    /**
     * Value of dtype from a cmd 43009 packet, and 0 before that arrives. Any positive value sets
     * is_ext in the decode extras, and exactly 2 switches changeCurUserInfo, getUserList and
     * updateInfo to their alternate command codes.
     */
    int _deviceType;

    /**
     * Queues one encoded command and starts sending if the line is idle. In the with-response
     * mode, the first chunk of the head entry, which may be an older entry rather than the one
     * just added, is written, and writeNext continues from there. In the without-response mode,
     * the head's first chunk is written on each call. Null or empty data is logged and dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int oldSize = _writeDatas.size();
        _writeDatas.add(data);
        // A chain is started only when none is pending. Otherwise onWriteResult reaches this entry
        // after the entries ahead of it have gone out.
        if (this._isWriteWithResp && !this._isWriting) {
            this._writeIndex = 0;
            List<byte[]> array = this._writeDatas.get(0).datas;
            this._isWriting = true;
            this.writeData(array.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            return;
        }
        if (!this._isWriteWithResp) {
            this.writeData(this._writeDatas.get(0).datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Wraps encoded chunks with event id 0. Every sender in this class goes through this method,
     * so no queue entry is tied to a setting event.
     */
    private void addWriteDatasNoEventId(List<byte[]> array) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = array;
        addWriteDatas(obj);
    }

    /**
     * Handles one parsed notification. Only a perfect packet is decoded; imperfect, verify-error
     * and error packets are just logged. A decode can return several dicts, and each one is
     * handled by its cmd. characterUUID is not consulted.
     */
    private void handlePacketData(PacketResult result, String characterUUID) {
        if (result.status == PacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        }

      if (result.status == PacketStatus.ICBlePacketStatusPerfect) {

          if (this._deviceInfoDict == null) {
              this._deviceInfoDict = new HashMap();
          }
          // Decode extras are the key (an empty string until cmd 240 arrives) and is_ext, which
          // becomes 1 once _deviceType is positive.
          HashMap<String, Object> extra = new HashMap();
          String str = this._encrypt_key;
          if (str == null) {
              str = "";
          }
          extra.put("encrypt_key", str);
          extra.put("is_ext", this._deviceType > 0 ? 1 : 0);
          ICLoggerHandler.logInfo(device.macAddr, "decrypt data:%s", ICCommon.byte2hex(result.data));
          List<Map<String, Object>> array = this._protocolHandler.decodeData(result.data, 0, extra);
          // Each decoded dict must carry an Integer under cmd, because the comparisons below unbox
          // it. The status, rssi and similar fields read by each branch must be present for the
          // same reason.
          for (Map<String, Object> dict : array) {
              Integer package_index = (Integer) dict.get("package_index");
              Integer cmd = (Integer) dict.get("cmd");
              ICLoggerHandler.logInfo(device.macAddr, "decode data:%s", ICCommon.convertArrayToString(array));
              // Stores the key carried by this packet, which every later encode and parse uses.
              // updateTime is queued right afterwards, so it already carries the new key.
              if (cmd == 240) {
                  this._encrypt_key = (String) dict.get("encrypt_key");
                  updateTime();
              } else if (cmd == 137) {
                  Integer status = (Integer) dict.get("status");
                  HashMap<String,Object> data = new HashMap<>();
                  data.put("type",43020);
                  data.put("state",status==0?1:0);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,data);
              }else if (cmd==65520){
                  Integer status=(Integer)dict.get("status");
                  ICConstant.ICSettingCallBackCode code= ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                  int event= _settings.containsKey(EVENT_SET_URL)?_settings.get(EVENT_SET_URL):0;
                  if (status!=0) code= ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                  this.postFeedBackSettingEvent(event,code);
              }else if (cmd == 43009) {
                  this._deviceType = (Integer) dict.get("dtype");
                  this._isReady = true;
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, this._deviceInfo);
              } else if (cmd == 43020) {
                  int status = (Integer) dict.get("status");
                  HashMap<String, Object> body = new HashMap();
                  body.put("type", 43020);
                  body.put("state", status);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
              } else if (cmd == 43027) {
                  int status = (Integer) dict.get("status");
                  ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                  int event = 0;
                  if (status == 3) {
                      if (this._settings.containsKey(EVENT_STOP_WIFI)) {
                          event = this._settings.get(EVENT_STOP_WIFI);
                      }
                  } else if (status == 4) {
                      if (this._settings.containsKey(EVENT_STOP_WIFI)) {
                          event = this._settings.get(EVENT_STOP_WIFI);
                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                      }
                  } else if (this._settings.containsKey(EVENT_START_WIFI)) {
                      event = this._settings.get(EVENT_START_WIFI);
                      if (status != 1) {
                          code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                      }
                  }
                  this.postFeedBackSettingEvent(event, code);
              } else if (cmd == 43030) {
                  int code = (Integer) dict.get("status");
                  int scanState = (Integer) dict.get("rssi");
                  String ip = (String) dict.get("ip");
                  String ssid = (String) dict.get("ssid");
                  HashMap<String, Object> body = new HashMap();
                  HashMap<String, Object> data = new HashMap();
                  if (ssid == null) {
                      ssid = "";
                  }
                  data.put("ssid", ssid);
                  data.put("state", code);
                  data.put("rssi", scanState);
                  if (ip == null) {
                      ip = "";
                  }
                  data.put("ip", ip);
                  body.put("type", 43030);
                  body.put("data", data);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
              } else if (cmd == 43029) {
                 int code = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_CFG_WIFI)) {
                      int event = this._settings.get(EVENT_CFG_WIFI);

                      if (code == 3) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else if ( code != 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43028) {
                  int index = (Integer) dict.get("index");
                  int rssi = (Integer) dict.get("rssi");
                  int method = (Integer) dict.get("method");
                  String ssid = (String) dict.get("ssid");
                  HashMap<String, Object> body = new HashMap();
                  HashMap<String, Object> data = new HashMap();
                  if (ssid == null) {
                      ssid = "";
                  }
                  data.put("ssid", ssid);
                  data.put("index", index);
                  data.put("rssi", rssi);
                  data.put("method", method);
                  body.put("type", 43028);
                  body.put("data", data);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
                  replyDevice(43028, 0);
              } else if (cmd == 43019) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_DEL_USER)) {
                      int event = this._settings.get(EVENT_DEL_USER);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43023) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_DEL_ALLUSER)) {
                      int event = this._settings.get(EVENT_DEL_ALLUSER);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43031) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_PAGE)) {
                      int event = this._settings.get(EVENT_PAGE);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43038) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_WAKEUP)) {
                      int event = this._settings.get(EVENT_WAKEUP);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43036) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_SCREEN_TIME)) {
                      int event = this._settings.get(EVENT_SCREEN_TIME);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43034 || cmd == 43046) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_UPDATE_USER)) {
                      int event = this._settings.get(EVENT_UPDATE_USER);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43033 || cmd == 43042) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_CURRENT_USER)) {
                      int event = this._settings.get(EVENT_CURRENT_USER);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43015) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_POWER)) {
                      int event = this._settings.get(EVENT_POWER);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43013) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_HELLO)) {
                      int event = this._settings.get(EVENT_HELLO);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43012) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_UNIT)) {
                      int event = this._settings.get(EVENT_UNIT);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43040) {
                  int status = (Integer) dict.get("status");
                  if (this._settings.containsKey(EVENT_START_UPGRADE)) {
                      int event = this._settings.get(EVENT_START_UPGRADE);
                      if (status == 0) {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                      } else {
                          this.postFeedBackSettingEvent(event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                      }
                  }
              } else if (cmd == 43041) {
                  int status = (Integer) dict.get("status");
                  ICLoggerHandler.logWarn(device.getMacAddr(), "upgrade status:%d", status);
                  replyDevice(43041, 0);
                  if (!this._isReceiveUpgradeResult) {
                      return;
                  }
                  this._isReceiveUpgradeResult = false;
                  ICLoggerHandler.logWarn(device.getMacAddr(), "upgrade status output:%d", status);
                  HashMap<String, Object> body = new HashMap();
                  body.put("type", 43041);
                  body.put("state", status);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
              } else if (cmd == 63522) {
                  int status = (Integer) dict.get("status");
                  if (status == 0) {
                      ICLoggerHandler.logWarn(device.getMacAddr(), "set function success");
                  } else {
                      ICLoggerHandler.logWarn(device.getMacAddr(), "set function fail");
                  }
              } else if (cmd == 43032 || cmd == 43043) {
                  List<Map<String, Object>> userArray = (List<Map<String, Object>>)dict.get("userlist");
                  ArrayList<ICUserInfo> userList = new ArrayList();
                  for (Map<String, Object> userDic : userArray) {
                      Long userId = (Long)userDic.get("userId");
                      Integer headSeq = (Integer)userDic.get("headSeq");
                      Integer headIndex = (Integer)userDic.get("headIndex");
                      Double weight = (Double)userDic.get("weight");
                      Integer height = (Integer)userDic.get("height");
                      Integer age = (Integer)userDic.get("age");
                      Integer sex = (Integer)userDic.get("sex");
                      Integer peopleType = (Integer)userDic.get("ahleteMode");
                      Integer onlyWeight = (Integer)userDic.get("onlyWeight");
                      // lastImp is the only user field read with a presence check; it defaults to
                      // 0 when absent.
                      double lastImpedance = 0;
                      if (userDic.containsKey("lastImp")) {
                          lastImpedance = (Double) userDic.get("lastImp");
                      }
                      Integer targetType = (Integer)userDic.get("targetType");
                      Double startTarget = (Double)userDic.get("targetStartValue");
                      Double endTarget = (Double)userDic.get("targetEndValue");
                      String nickName = (String)userDic.get("nickname");
                      ICUserInfo userInfo = new ICUserInfo();
                      userInfo.userId = userId;
                      userInfo.headTypeSequence = headSeq;
                      userInfo.headType = headIndex;
                      userInfo.weight = weight;
                      userInfo.height = height;
                      userInfo.sex = (sex == 1) ? ICConstant.ICSexType.ICSexTypeMale: ICConstant.ICSexType.ICSexTypeFemal;
                      userInfo.age = age;
                      userInfo.lastImpedance = lastImpedance;
                      userInfo.targetType = targetType;
                      userInfo.startWeight = startTarget;
                      userInfo.targetWeight = endTarget;
                      userInfo.enableMeasureImpendence = (onlyWeight == 0);
                      userInfo.peopleType = (peopleType == 1) ? ICConstant.ICPeopleType.ICPeopleTypeSportman: ICConstant.ICPeopleType.ICPeopleTypeNormal;
                      userInfo.nickName = nickName;
                      userList.add(userInfo);
                  }
                  HashMap<String, Object> body = new HashMap();
                  body.put("type", 250);
                  body.put("users", userList);
                  this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
              } else if (cmd == 43016 || cmd == 43044) {
                  // Only reset here; no code in this class reads it back.
                  this._nLastPackageIndex =  -1;
                  int precision_kg = (Integer) dict.get("precision_kg");
                  int precision_lb = (Integer) dict.get("precision_lb");
                  int unit = (Integer) dict.get("unit");
                  int weight_g = (Integer) dict.get("weight_g");
                  double weight_kg = (Double) dict.get("weight_kg");
                  double weight_lb = (Double) dict.get("weight_lb");
                  double weight_st_lb = (Double) dict.get("weight_st_lb");
                  int weight_st = (Integer) dict.get("weight_st");
                  int state = (Integer) dict.get("state");
                  int kg_division = (Integer) dict.get("kg_division");
                  int lb_division = (Integer) dict.get("lb_division");
                  Long userId = (Long) dict.get("userId");
                  int sex = (Integer) dict.get("sex");
                  int age = (Integer) dict.get("age");
                  int height = (Integer) dict.get("height");
                  int peopleType = (Integer) dict.get("ahleteMode");
                  int onlyWeight = (Integer) dict.get("onlyWeight");
                  double bfp = (Double) dict.get("bfp");
                  int fun_open_small_thing = (Integer) dict.get("fun_open_small_thing");
                  int support_small_thing = (Integer) dict.get("support_small_thing");
                  List<Double> impendences = new ArrayList();
                  // The imps list from the packet is used as it is. Reading element 0 means the
                  // list must not be empty.
                  if (cmd == 43044) {
                      impendences = (List<Double>) dict.get("imps");
                      double impendence = ((Double) impendences.get(0));
                  } else {
                      double impendence = (Double) dict.get("imp");
                    impendences.add(impendence);
                  }
                  // The small-thing preference of the local user is pushed once per worker, on the
                  // first packet that reports support. changeCurUserInfo sets the same guard when
                  // it pushes on a user change.
                  if (support_small_thing == 1) {
                      this._isSupportSmallThing = true;
                      if (!this._isInitSendSmallThing) {
                          this._isInitSendSmallThing = true;
                          setSmallThing(this.self.userInfo.enableSmallThing);
                      }
                  }
                  int battery = (Integer) dict.get("battery");
                  if (battery != this._battery) {
                      this._battery = battery;
                      HashMap<String, Object> body = new HashMap();
                      body.put("type", 11);
                      body.put("battery", battery);
                      this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
                  }
                  // Device unit codes are 1 kg, 2 lb, 3 st and 4 jin, and any other positive value
                  // falls back to kg. Zero or a negative value leaves the unit untouched. For
                  // example, unit 2 after a kg report posts one type 1 upload with the lb ordinal,
                  // then nothing while the unit stays 2.
                  if (unit > 0) {
                      ICConstant.ICWeightUnit state2 = ICConstant.ICWeightUnit.ICWeightUnitKg;
                      if (unit != 1) {
                          if (unit != 2) {
                              if (unit != 3) {
                                  if (unit == 4) {
                                      state2 = ICConstant.ICWeightUnit.ICWeightUnitJin;
                                  }
                              } else {
                                  state2 = ICConstant.ICWeightUnit.ICWeightUnitSt;
                              }
                          } else {
                              state2 = ICConstant.ICWeightUnit.ICWeightUnitLb;
                          }
                      }
                      if (state2 != this._lastUploadWeight) {
                          this._lastUploadWeight = state2;
                          HashMap<String, Object> body = new HashMap();
                          body.put("type", 1);
                          body.put("unit", this._lastUploadWeight.ordinal());
                          this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, body);
                      }
                  }
                  // A previous packet ended a measurement, so the next one starts from a new
                  // object and forgets the last terminal state.
                  if (this._bStabilized) {
                      this._nLastState = -1;
                      this._weightData = null;
                  }
                  // A fresh object takes the device's body-fat algorithm type, or the user's type
                  // when the device reports unknown. Whenever values change, the update block
                  // below overwrites it by cmd.
                  if (this._weightData == null) {
                      this._weightData = new ICWeightData();
                      ICConstant.ICBFAType bfaType = this._deviceInfo.bfaType;
                      if (bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                          this._weightData.bfa_type=this.userInfo.bfaType;
                      }else {
                          this._weightData.bfa_type=bfaType;
                      }
                  }
                  this._bStabilized = false;
                  boolean updateValue = false;
                  // Values are rewritten and posted only when weight_g or state differs from the
                  // stored measurement, because hr is forced to 0 just below. For example, two
                  // packets of 65000 g in state 0 post once, while 65000 then 65100 post twice.
                  if (Math.abs(weight_g - this._weightData.weight_g) <= 0 && state == this._weightData.state && this._weightData.hr == 0) {
                      updateValue = false;
                  } else {
                      updateValue = true;
                  }
                  this._weightData.isSupportHR=false;
                  this._weightData.state=state;
                  this._weightData.hr=0;
                  if (updateValue) {
                      this._weightData.kg_scale_division=kg_division;
                      this._weightData.lb_scale_division=lb_division;
                      this._weightData.electrode=4;
                      this._weightData.precision_kg=precision_kg;
                      this._weightData.precision_st_lb=precision_lb;
                      this._weightData.precision_lb=precision_lb;
                      this._weightData.weight_g=weight_g;
                      this._weightData.weight_kg=weight_kg;
                      this._weightData.weight_lb=weight_lb;
                      this._weightData.weight_st=weight_st;
                      this._weightData.weight_st_lb=weight_st_lb;
                      // The local timestamp is taken when the values change, not when the
                      // measurement started.
                      this._weightData.time= ICCommon.getTimestamp();
                      this._weightData.isStabilized=false;
                      if (impendences.size() > 0) {
                          this._weightData.imp=impendences.get(0);
                      }
                      if (impendences.size() > 1) {
                          this._weightData.imp2=impendences.get(1);
                      }
                      if (impendences.size() > 2) {
                          this._weightData.imp3=impendences.get(2);
                      }
                      if (impendences.size() > 3) {
                          this._weightData.imp4=impendences.get(3);
                      }
                      if (impendences.size() > 4) {
                          this._weightData.imp5=impendences.get(4);
                      }
                      this._weightData.impendences = impendences;
                      // The electrode count and algorithm type follow the packet format: 8
                      // electrodes with WLA37 for 43044, and 4 electrodes with WLA36 otherwise.
                      if (cmd == 43044) {
                          this._weightData.electrode = 8;
                          this._weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA37;
                      } else {
                          this._weightData.electrode = 4;
                          this._weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                      }
                      // States 0 and 1 are intermediate and may be posted repeatedly. Any other
                      // state is treated as terminal.
                      if (state ==0 || state ==1) {
                          if (state ==1) {
                              this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart,this._weightData.clone());
                          }else{
                              this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData,this._weightData.clone());
                          }
                      }else {
                          // A state equal to _nLastState is dropped, and this return exits
                          // handlePacketData, skipping any remaining dicts of the packet.
                          if (this._nLastState==state) return;
                          // Body composition uses a clone of the local user, overridden with the
                          // profile the scale sent in this packet. Height comes from the packet
                          // except in state 3, where the local height is kept; sex, age and
                          // athlete mode also come from the packet. Terminal states outside 2 to 4
                          // post MeasureOver without this calculation.
                          ICUserInfo curInfo = this.userInfo.clone();
                          if (state == 2 || state == 3 || state == 4) {
                              curInfo.height = (state == 3) ? this.userInfo.height : height;
                              curInfo.sex = (sex == 1) ? ICConstant.ICSexType.ICSexTypeMale: ICConstant.ICSexType.ICSexTypeFemal;
                              curInfo.age = age;
                              curInfo.peopleType = (peopleType == 1) ? ICConstant.ICPeopleType.ICPeopleTypeSportman: ICConstant.ICPeopleType.ICPeopleTypeNormal;
                              this._weightData.userId = userId;
                              this._weightData.isStabilized = true;
                              ICAlgorithmManager.calc(curInfo, this._weightData);
                          }
                          // After the final upload, the measurement is marked stabilized so the
                          // next packet starts fresh, and the device is acknowledged with the same
                          // cmd and status 0.
                          this.postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver,this._weightData.clone());
                          this._bStabilized = true;
                          this._nLastState = 0;
                          replyDevice(cmd, 0);
                      }
                  }
              } else if (cmd == 43017 || cmd == 43045) {
                  // stored measurements kept by the scale
                  List<Map<String, Object>> weights = (List<Map<String, Object>>) dict.get("weights");
                  // Each entry becomes an ICWeightHistoryData carrying the entry's own time and is
                  // posted immediately. One acknowledgment follows after all entries, not one per
                  // entry.
                  for (Map<String, Object> weightDic : weights) {
                      int precision_kg = (Integer) weightDic.get("precision_kg");
                      int precision_lb = (Integer) weightDic.get("precision_lb");
                      int weight_g = (Integer) weightDic.get("weight_g");
                      double weight_kg = (Double) weightDic.get("weight_kg");
                      double weight_lb = (Double) weightDic.get("weight_lb");
                      double weight_st_lb = (Double) weightDic.get("weight_st_lb");
                      int weight_st = (Integer) weightDic.get("weight_st");
                      int kg_division = (Integer) weightDic.get("kg_division");
                      int lb_division = (Integer) weightDic.get("lb_division");
                      Long userId = (Long) weightDic.get("userId");
                      int sex = (Integer) weightDic.get("sex");
                      int age = (Integer) weightDic.get("age");
                      int height = (Integer) weightDic.get("height");
                      int peopleType = (Integer) weightDic.get("ahleteMode");
                      int onlyWeight = (Integer) weightDic.get("onlyWeight");
                      int time = (Integer) weightDic.get("time");
                      double bfp = (Double) weightDic.get("bfp");
                      List<Double> impendences = new ArrayList();
                      // 43045 entries carry an impedance list and 8 electrodes with WLA37; 43017
                      // entries carry one impedance and 4 electrodes with WLA36.
                      if (cmd == 43045) {
                          impendences = (List<Double>) weightDic.get("imps");
                      } else {
                          double impendence = (Double) weightDic.get("imp");
                          impendences.add(impendence);
                      }
                      ICWeightHistoryData historyData = new ICWeightHistoryData();
                      historyData.userId = userId;
                      historyData.hr = 0;
                      historyData.kg_scale_division = kg_division;
                      historyData.lb_scale_division = lb_division;
                      if (cmd == 43045) {
                          historyData.electrode = 8;
                      } else {
                          historyData.electrode = 4;
                      }
                      historyData.precision_kg = precision_kg;
                      historyData.precision_st_lb = precision_lb;
                      historyData.precision_lb = precision_lb;
                      historyData.weight_g = weight_g;
                      historyData.weight_kg = weight_kg;
                      historyData.weight_lb = weight_lb;
                      historyData.weight_st = weight_st;
                      historyData.weight_st_lb = weight_st_lb;
                      historyData.time = time;
                      if (impendences.size() > 0) {
                          historyData.imp = impendences.get(0);
                      }
                      if (impendences.size() > 1) {
                          historyData.imp2 = impendences.get(1);
                      }
                      if (impendences.size() > 2) {
                          historyData.imp3 = impendences.get(2);
                      }
                      if (impendences.size() > 3) {
                          historyData.imp4 = impendences.get(3);
                      }
                      if (impendences.size() > 4) {
                          historyData.imp5 = impendences.get(4);
                      }
                      historyData.impendences = impendences;
                      if (cmd == 43045) {
                          historyData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA37;
                      } else {
                          historyData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                      }
                      this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, historyData);
                  }
                  replyDevice(cmd, 0);
              }
          }
            // This check runs after the loop, so an empty decode result is only logged, since no
            // branch above ran for it.
            if (array.size() == 0) {
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(result.data));
                return;
            }
        } else if (result.status == PacketStatus.ICBlePacketStatusImperfect) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "data imperfect");
        } else if (result.status == PacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Wraps a measurement step and its payload in an ICWUUploadDataExModel and posts it as an
     * UploadDataEx event; the live-weight branch sends all of its steps through here.
     */
    private void postUploadData(ICConstant.ICMeasureStep step, Object data) {
        ICWUUploadDataExModel model = new ICWUUploadDataExModel();
        model.step=step;
        model.model = data;
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx, model);
    }

    /**
     * Advances the chunk queue after each write result. A success moves to the next chunk of the
     * head entry, or removes the head and starts the next entry at chunk 0. For example, with head
     * chunks A and B followed by entry C: A succeeds, so B is written; B succeeds, the index
     * reaches 2, which is at least 2, so the head is removed and C's chunk 0 is written; C
     * succeeds and the queue is empty. A failure resends the same chunk.
     */
    private void writeNext(boolean bSuccess) {
        List<byte[]> _writeData;
        if (!bSuccess) {
            this._isWriting = false;
            this.writeData(this._writeDatas.get(0).datas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            this._isWriting = true;
        } else if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
        } else {
            this._writeIndex = this._writeIndex + 1;
            this._isWriting = false;
            List<byte[]> _writeData2 = this._writeDatas.get(0).datas;
            if (this._writeIndex >= _writeData2.size()) {
                this._writeIndex = 0;
                this._writeDatas.remove(0);
                if (this._writeDatas.size() != 0) {
                    _writeData = this._writeDatas.get(0).datas;
                } else {
                    _writeData = null;
                }
            } else {
                _writeData = _writeData2;
            }
            if (_writeData != null) {
                this._isWriting = true;
                this.writeData(_writeData.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    /**
     * Queues the bind command with only the index and key. onSettingCmdEvent reports success as
     * soon as it is queued rather than when the scale answers.
     */
    public void bind() {


        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0x88);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Sends the full profile of the user to make current on the scale, using the alternate code
     * when _deviceType is 2. The local index copy is taken before the field is bumped, so the
     * packet carries the pre-increment value, like the other senders. The nickname comes from the
     * worker's own user, and enableSmallThing is copied onto that user first.
     */
    public void changeCurUserInfo(ICUserInfo userInfo) {
        int time = (int) (ICCommon.getTimestamp());
        TimeZone zone = TimeZone.getDefault();
        // The raw offset leaves out daylight saving, and the division turns milliseconds into
        // seconds; UTC+8 gives 28800000 / 1000 = 28800.
        int utc_offset = zone.getRawOffset() / 1000;
        int _package_index = this._package_index;
        String nickname = self.userInfo.nickName;
        self.userInfo.enableSmallThing = userInfo.enableSmallThing;

        int cmd = this._deviceType == 2 ? 0xA822 : 0xA819;
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("encrypt_key", _encrypt_key == null ? "" : this._encrypt_key);
        priData.put("package_index", _package_index);
        priData.put("time", time);
        priData.put("utc_offset", utc_offset);

        priData.put("user_index", userInfo.userIndex);
        priData.put("userId", userInfo.userId);
        priData.put("height", userInfo.height);
        priData.put("target_type", userInfo.targetType);
        priData.put("targetStartValue", userInfo.startWeight);
        priData.put("weight", userInfo.weight);
        priData.put("nickname", nickname);
        priData.put("headIndex", userInfo.headType);
        priData.put("headSeq", userInfo.headTypeSequence);
        priData.put("ahleetMode", userInfo.peopleType.ordinal());
        priData.put("targetEndValue", userInfo.targetWeight);
        // sex is 1 only for the constant at ordinal 1. onlyWeight is the inverse of
        // enableMeasureImpendence.
        priData.put("sex", userInfo.sex.ordinal() == 1 ? 1 : 0);
        priData.put("age", userInfo.age);
        priData.put("lastImp", userInfo.lastImpedance);
        priData.put("onlyWeight", userInfo.enableMeasureImpendence ? 0 : 1);
        this._package_index++;
        if (this._package_index > 15) {
            this._package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, cmd);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
        // Once the scale has reported small-thing support, the new user's preference is pushed as
        // well and marked as sent, so the first measurement packet does not send it again.
        if (this._isSupportSmallThing) {
            this._isInitSendSmallThing = true;
            setSmallThing(userInfo.enableSmallThing);
        }
    }

    /**
     * Queues the SSID, password and security method in one command. The outcome arrives later
     * through the cmd 43029 branch under EVENT_CFG_WIFI.
     */
    public void configWifi(String ssid, String password, int method) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        priData.put("ssid", ssid);
        priData.put("password", password);
        priData.put("method", method);
        _package_index++;
        if (_package_index > 255) {
            _package_index = 0;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA815);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }


    }

    /**
     * Stops and clears the timer, if one exists, before the base class cleans up.
     */
    @Override
    public void dealloc() {
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();

    }

    /**
     * Queues the delete-all command. Its result is reported through the cmd 43023 branch under
     * EVENT_DEL_ALLUSER.
     */
    public void delAllUser() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA80F);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * Queues the delete command for one userId. Its result is reported through the cmd 43019
     * branch under EVENT_DEL_USER.
     */
    public void deleteUser(Long userId) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("userId", userId);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA80B);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * onSettingCmdEvent records no event id for this request, so no feedback is posted for it.
     */
    public void getBindStatus() {

        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA80C);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * The user-list request code depends on _deviceType, so a cmd 43009 packet must have arrived
     * first for type 2 devices to get their alternate code.
     */
    public void getUserList() {

        int cmd = this._deviceType == 2 ? 0xA823 : 0xA818;
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, cmd);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Resets per-connection state, creates the protocol handler and starts connecting; each later
     * handshake step is driven by callbacks. The write queue and _settings must exist before any
     * sender or setting request runs. _lastUploadWeight starts at the user's configured unit, so a
     * first packet reporting that unit posts no change.
     */
    @Override
    public void initWorker(
    ) {
        _isReceiveUpgradeResult = true;
        _isSupportNickName = false;
        _isSupportNickNameImg = false;
        _isSupportSmallThing = false;
        _isInitSendSmallThing = false;
        _isNewConfigWifi = false;
        _protocol_ver2 = -1;
        _isAllNotify = false;
        _nHistoryTime = -1;
        _nLastPackageIndex = -1;
        _isReady = false;
        _bStabilized = false;
        _isFirstRev = false;
        _isSupportUploadBodyfat = false;
        _isCall = false;
        _temperature = 0;
        _isWriteWithResp = true;
        _noDeviceInfo = true;
        _isFirstCallDevInfo = true;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _package_index = 0;
        _nLastState = -1;
        _battery = 0;
        _lastUploadWeight = self.userInfo.weightUnit;
        _settings = new HashMap<>();
        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDsReadIndex = 0;

        _deviceInfo = new ICScaleDeviceInfo();
        _protocolHandler = ICBleProtocol.create(14);
        connect();
    }

    /**
     * Any change of adapter state ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    /**
     * Stopping when the adapter turns off takes the same path as an explicit stop().
     */
    @Override
    public void onBleStateTurningOff(ICConstant.ICBleState state) {
        ICLoggerHandler.logInfo(device.macAddr, "onBleStateTurningOff");
        stop();
    }

    /**
     * A connection leads to service discovery. Any other state clears the stabilized flag, ends
     * the worker and reports a disconnect.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {

        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            _bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Called twice during the handshake. For the Device Information service, it lists the
     * characteristics and reads element 0, chaining the rest through onUploadData, so the service
     * must expose at least one characteristic. For the scale service, it inspects the write
     * property and enables notifications.
     */
    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (error != null) {
            cancelConnect();
        } else if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            _deviceInfoUUIDsReadIndex = 0;
            this._deviceInfoUUIDs.clear();
            for (ICBleCharacteristicModel characteristic : characteristics) {
                this._deviceInfoUUIDs.add(characteristic.characteristic);
            }
            readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID) && (model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    _isWriteWithResp = false;
                }
            }
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
        }
    }

    /**
     * The discovered list is not inspected; discovery always continues with the Device Information
     * service.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null) {
            cancelConnect();
        } else {
            _noDeviceInfo = false;
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
        }
    }

    /**
     * Hands the negotiated MTU to the protocol handler before anything is encoded, then moves on
     * to the scale's own service.
     */
    @Override
    public void onMtuChanged(Integer realMtuSize, Exception error) {
        super.onMtuChanged(realMtuSize, error);
        _protocolHandler.mtu = realMtuSize;
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * Entry point for app setting requests. Until cmd 43009 marks the session ready, each request
     * fails at once, and broadcast devices get FunctionIsNotSupport. Otherwise the event id is
     * stored under the request's EVENT_ key and the command is queued, and handlePacketData posts
     * the feedback later.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode cmdCode, Object info) {
        if (!this._isReady) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            // Recording the unit before sending means a later measurement packet reporting that
            // unit posts no unit change.
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) info;
            this._lastUploadWeight = unit;
            this.self.userInfo.weightUnit = unit;
            this._settings.put(EVENT_UNIT, eventId);
            setScaleUnit(unit);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeScreenTime) {
            Integer info2 = (Integer) info;
            this._settings.put(EVENT_SCREEN_TIME, eventId);
            setScreenTime(info2);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeQueryBind) {
            getBindStatus();
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeDelAllUser) {
            this._settings.put(EVENT_DEL_ALLUSER, eventId);
            delAllUser();
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeBind) {
            this._settings.put(EVENT_SCREEN_TIME, eventId);
            bind();
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeWakeUp) {
            this._settings.put(EVENT_WAKEUP, eventId);
            wakeupDevice();
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStopScanWiFi) {
            this._settings.put(EVENT_STOP_WIFI, eventId);
            stopScanWifi();
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStartScanWiFi) {
            this._settings.put(EVENT_START_WIFI, eventId);
            startScanWifi();
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeConfigWiFi) {
            HashMap<String, Object> obj = (HashMap<String, Object>) info;
            String ssid = (String) obj.get("ssid");
            String password = (String) obj.get("password");
            // The cast unboxes an Integer, so method must be present in the map.
            int method = (int) obj.get("method");
            this._settings.put(EVENT_CFG_WIFI, eventId);
            configWifi(ssid, password, method);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeUpdateUser) {
            ICUserInfo info3 = (ICUserInfo) info;
            this._settings.put(EVENT_UPDATE_USER, eventId);
            updateInfo(info3);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeChangeUser) {
            ICUserInfo info4 = (ICUserInfo) info;
            this._settings.put(EVENT_CURRENT_USER, eventId);
            changeCurUserInfo(info4);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeDeleteUser) {
            Long info5 = (Long) info;
            this._settings.put(EVENT_DEL_USER, eventId);
            deleteUser(info5);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeHello) {
            Boolean info6 = (Boolean) info;
            this._settings.put(EVENT_HELLO, eventId);
            setHello(info6);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzePower) {
            Boolean info7 = (Boolean) info;
            this._settings.put(EVENT_POWER, eventId);
            setPowerMode(info7);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeShowPages) {
            List<Integer> info8 = (List<Integer>) info;
            this._settings.put(EVENT_PAGE, eventId);
            setPages(info8);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeReset) {
            // Reset is reported successful as soon as it is queued.
            reset();
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStartUpgrade) {
            // Versions are dotted triples such as "1.2.3". A version that splits into any other
            // number of parts, such as "1.2", or a part that converts below zero, is answered
            // InvalidParameter and nothing is sent. On success, the upgrade-report flag is
            // re-armed so the next cmd 43041 report is uploaded.
            HashMap<String, Object> obj2 = (HashMap<String, Object>) info;
            String currentVersion = (String) obj2.get("currentVersion");
            String newVersion = (String) obj2.get("newVersion");
            int[] ready2 = new int[3];
            int[] hello2 = new int[3];
            String[] t1 = currentVersion.split("\\.");
            String[] t2 = newVersion.split("\\.");
            if (t1.length != 3 || t2.length != 3) {
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }
            boolean isScucess = true;
            for (int i = 0; i < 3; i++) {
                ready2[i] = ICCommon.convertInt(t1[i]);
                hello2[i] = ICCommon.convertInt(t2[i]);
                if (ready2[i] < 0 || hello2[i] < 0) {
                    isScucess = false;
                }
            }
            if (isScucess) {
                this._isReceiveUpgradeResult = true;
                this._settings.put(EVENT_START_UPGRADE, eventId);
                startUpgrade(ready2, hello2);
                return;
            }
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
        } else if (cmdCode == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand) {
            // Numbered generic commands: 9 queues a user-list request and 3 queues a reset, both
            // reported successful right away. 7 sends the server URL, whose feedback comes from
            // the cmd 65520 branch. Any other number gets no feedback.
            Map<String, Object> params = ((Map<String, Object>) info);
            Integer cmd = (Integer) params.get("cmd");
            String param = (String) params.get("param");
            if (cmd == 9) {
                getUserList();
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            if (cmd == 3) {
                reset();
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            if (cmd == 7) {
                this._settings.put(EVENT_SET_URL, eventId);
                setServerUrl(param);
            }
        }
        else {
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Once notifications on the scale characteristic are on, sendExKey is queued, and it is the
     * only sender without an encrypt_key entry. A failure to enable notifications drops the
     * connection.
     */
    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID) && model.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID)) {
            if (error != null) {
                cancelConnect();
            } else {
                _isAllNotify = true;
                sendExKey();
            }
        }
    }

    /**
     * Intentionally inert here: user lists are driven by explicit commands, not by this callback.
     */
    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> userList) {
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
    }

    /**
     * Both characteristic reads and notifications arrive here. Device Information reads fill
     * _deviceInfo and chain the next read; once the index reaches the list size, the MTU request
     * follows. With three characteristics, for example, reads go 0, 1, 2, and the third result
     * finds index 3 equal to size 3. Scale-service data is parsed with the current key and
     * dispatched, and any error drops the connection.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        if (error != null) {
            ICLoggerHandler.logInfo(device.macAddr, "upload data error," + error.getMessage());
            cancelConnect();
            return;
        }
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                // The MAC comes from the device address; the bytes read from this characteristic
                // are not used.
                _deviceInfo.mac = device.macAddr;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.model = str;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.sn = str;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.firmwareVer = str;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.hardwareVer = str;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.softwareVer = str;
            } else if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                String str = ICCommon.byteToString(data);
                _deviceInfo.manufactureName = str;
            }

            // The index was already advanced past the last read issued, so equality with the size
            // means every characteristic has been read.
            if (_deviceInfoUUIDsReadIndex == this._deviceInfoUUIDs.size()) {
                requestMtu(512);
            } else {
                readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }

        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            HashMap<String, Object> extraParams = new HashMap<>();
            extraParams.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
            PacketResult receiveResult = _protocolHandler.parsePacket(data, extraParams);
            handlePacketData(receiveResult, model.characteristic);
        }
    }

    /**
     * Every write result advances the queue, and an exception makes writeNext resend the current
     * chunk.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        boolean scucess = true;
        if (error != null) {
            scucess = false;
        }
        writeNext(scucess);
    }

    /**
     * Acknowledges a device packet, echoing its cmd with a status, through the same queue as other
     * commands, so it waits behind any pending writes.
     */
    public void replyDevice(int cmd, int status) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("status", status);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, cmd);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    public void reset() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA806);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Encoded without encrypt_key, so it can go out before any key is known.
     */
    public void sendExKey() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0x00F0);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * show becomes 1 or 0. The result is reported through the cmd 43013 branch under EVENT_HELLO.
     */
    public void setHello(boolean show) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("show", show ? 1 : 0);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA805);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    public void setPages(List<Integer> array) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("screen", array);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA817);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * The value is inverted: sleep true sends state 0 and false sends state 1. The result is
     * reported through the cmd 43015 branch under EVENT_POWER.
     */
    public void setPowerMode(boolean sleep) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("state", sleep ? 0 : 1);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA807);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * The outgoing unit codes are lb 1, st 2 and jin 3, with kg and any unlisted unit sent as 0.
     * Incoming packets use 1 to 4 in the live-weight branch.
     */
    public void setScaleUnit(ICConstant.ICWeightUnit unit) {

        int unitTmp = 0;
        switch (unit) {
            case ICWeightUnitLb:
                unitTmp = 1;
                break;
            case ICWeightUnitSt:
                unitTmp = 2;
                break;
            case ICWeightUnitJin:
                unitTmp = 3;
                break;
        }
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("unit", unitTmp);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA804);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Sends the time value as given. The result is reported through the cmd 43036 branch under
     * EVENT_SCREEN_TIME.
     */
    public void setScreenTime(Integer time) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("time", time);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA81C);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Only the URL varies; the certificate update flag is fixed at 0 and the certificate path at
     * an empty string.
     */
    public void setServerUrl(String url) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("url", url);
        priData.put("isUpdateCer", 0);
        priData.put("cerPath", "");
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xFFF0);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Starts from the map returned by ICWorkerHelper.newParams for this device and label, then
     * adds the index, key and the flag as 1 or 0.
     */
    public void setSmallThing(boolean fun_open_small_thing) {
        HashMap<String, Object> priData = ICWorkerHelper.newParams(this.device.macAddr, "setSmallThing:" + fun_open_small_thing, new Object[0]);
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        priData.put("fun_open_small_thing", fun_open_small_thing ? 1 : 0);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xf822);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Shares its command code with stopScanWifi; cmd 0 starts the scan and 1 stops it. Scanned
     * networks arrive one per cmd 43028 packet.
     */
    public void startScanWifi() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("cmd", 0);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA813);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * Both arrays must hold at least three parts, as onSettingCmdEvent guarantees after parsing.
     */
    public void startUpgrade(int[] current_version, int[] new_version) {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("current_ver_1", current_version[0]);
        priData.put("current_ver_2", current_version[1]);
        priData.put("current_ver_3", current_version[2]);
        priData.put("new_ver_1", new_version[0]);
        priData.put("new_ver_2", new_version[1]);
        priData.put("new_ver_3", new_version[2]);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA820);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * A broadcast device only stops scanning. A connected device has notifications turned off, and
     * the calling thread then blocks for 100 ms before the base stop runs. _isReady is cleared
     * first, so setting requests fail from this point on.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            _isReady = false;
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            super.stop();
        }
    }

    /**
     * Same command code as startScanWifi, with cmd 1. Its answer is the status 3 or 4 case of the
     * cmd 43027 branch.
     */
    public void stopScanWifi() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("cmd", 1);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA813);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

    /**
     * Same payload as changeCurUserInfo, but the nickname comes from the argument and no
     * small-thing step follows. The code depends on _deviceType. The result is reported through
     * the 43034 or 43046 branch under EVENT_UPDATE_USER.
     */
    public void updateInfo(ICUserInfo userInfo) {
        int time = (int) (ICCommon.getTimestamp());
        TimeZone zone = TimeZone.getDefault();
        int utc_offset = zone.getRawOffset() / 1000;
        int _package_index = this._package_index;
        String nickname = userInfo.nickName;
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("encrypt_key", _encrypt_key == null ? "" : this._encrypt_key);
        priData.put("package_index", _package_index);
        priData.put("time", time);
        priData.put("utc_offset", utc_offset);

        priData.put("user_index", userInfo.userIndex);
        priData.put("userId", userInfo.userId);
        priData.put("height", userInfo.height);
        priData.put("target_type", userInfo.targetType);
        priData.put("targetStartValue", userInfo.startWeight);
        priData.put("weight", userInfo.weight);
        priData.put("nickname", nickname);
        priData.put("headIndex", userInfo.headType);
        priData.put("headSeq", userInfo.headTypeSequence);
        priData.put("ahleetMode", userInfo.peopleType.ordinal());
        priData.put("targetEndValue", userInfo.targetWeight);
        priData.put("sex", userInfo.sex.ordinal() == 1 ? 1 : 0);
        priData.put("age", userInfo.age);
        priData.put("lastImp", userInfo.lastImpedance);
        priData.put("onlyWeight", userInfo.enableMeasureImpendence ? 0 : 1);

        this._package_index++;
        if (this._package_index > 15) {
            this._package_index = 1;
        }
        int cmd = this._deviceType == 2 ? 0xA826 : 0xA81A;
        List<byte[]> obj = _protocolHandler.encodeData(priData, cmd);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Queued whenever a cmd 240 packet sets the key. The timestamp is truncated to an int, and os
     * is fixed at 0.
     */
    public void updateTime() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        priData.put("time", (int) (ICCommon.getTimestamp()));
        priData.put("os", 0);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA801);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }
    }

    /**
     * Carries only the index and key. The result is reported through the cmd 43038 branch under
     * EVENT_WAKEUP.
     */
    public void wakeupDevice() {
        HashMap<String, Object> priData = new HashMap<>();
        priData.put("package_index", _package_index);
        priData.put("encrypt_key", _encrypt_key == null ? "" : _encrypt_key);
        _package_index++;
        if (_package_index > 15) {
            _package_index = 1;
        }
        List<byte[]> obj = _protocolHandler.encodeData(priData, 0xA81E);
        if (obj != null && obj.size() > 0) {
            addWriteDatasNoEventId(obj);
        }

    }

}
