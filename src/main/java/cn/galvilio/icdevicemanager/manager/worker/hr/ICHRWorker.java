/*
 * Runs a heart-rate device over GATT as a chain of callbacks: initWorker connects, a connection
 * starts service discovery, found services lead to characteristic discovery on SERVICE_UUID, and
 * that turns on notifications. The first successful notification enable marks the worker connected
 * and posts a Connected event; each notification from SERVICE_UUID then becomes an upload event
 * with the heart rate. A failure at any discovery or notification step cancels the connection,
 * while a disconnect, a Bluetooth state change or a broadcast-mode stop ends the worker. Setting
 * commands never succeed.
 */
package cn.galvilio.icdevicemanager.manager.worker.hr;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICHRWorker extends ICBaseWorker {
    /**
     * 0000180D and 00002A37 are the Bluetooth SIG Heart Rate service and Heart Rate Measurement
     * characteristic in full 128-bit form.
     */
    private static final String SERVICE_UUID = "0000180D-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "00002A37-0000-1000-8000-00805F9B34FB";

    /**
     * Set once notifications are on; it gates setting commands and keeps the Connected event to a
     * single post.
     */
    boolean _isConnected;
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private ICTimer _delayTimer;

    @Override
    public void dealloc() {
        // Stops and drops the delay timer, if any, before the base teardown.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    @Override
    public void initWorker() {
        // Flags and queue are reset before connect() so the callbacks it triggers start from a
        // not-connected state.
        _isConnected = false;
        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        connect();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change, whatever the new state, ends the worker.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception err) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            // Being connected only starts discovery; Connected is not reported until notifications
            // are enabled.
            discoverServices();
        } else {
            // Every state other than Connected counts as a loss: the timer stops, the worker ends
            // and Disconnected is posted.
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> list, Exception error) {
        // A characteristic discovery error aborts the connection; otherwise notifications are
        // enabled on the measurement characteristic.
        if (error != null) {
            cancelConnect();
        } else {
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
    }

    @Override
    public void onDiscoverServices(List<String> list, Exception err) {
        // A null list is treated like an error; otherwise characteristics are discovered only for
        // SERVICE_UUID.
        if (err != null || list == null) {
            cancelConnect();
        } else {
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer number, ICSettingPublishEvent.ICSettingPublishCode cmd, Object obj) {
        // When not connected the command fails; when connected it is answered as unsupported, so
        // no setting ever takes effect.
        if (!_isConnected) {
            postFeedBackSettingEvent(number, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        self.postFeedBackSettingEvent(number, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception e) {
        // The base handler runs first, even when enabling failed.
        super.onUpdateNotificationState(service, characteristic, e);
        if (e != null) {
            cancelConnect();
            return;
        }
        // Later notification-state updates return here, so a second success posts no second
        // Connected event.
        if (_isConnected) {
            return;
        }
        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
    }
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception err) {
        // Data from other services is dropped, and err is not consulted.
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            handlePacketData(data, characteristic.characteristic);
        }
    }

    @Override
    public void onWriteResult(String s, ICBleCharacteristicModel characteristicModel, Exception e) {
    }

    @Override
    public void stop() {
        // In broadcast mode the worker ends by stopping the scan and posting worker-over itself,
        // without calling super.stop().
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            // Notifications are turned off only while connected; the 150 ms sleep then blocks the
            // calling thread before the base stop runs.
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.stop();
        }
    }


    private void handlePacketData(byte[] data, String characteristic) {
        // The heart rate is byte 1 when there are two or more bytes, byte 0 for a single byte, and
        // 0 for empty data; & 0xff keeps it in 0..255, e.g. {0x16, 0x48} gives 72.
        int type;
        if (data.length == 1) {
            type = data[0] & 0xff;
        } else if (data.length >= 2) {
            type = data[1] & 0xff;
        }else {
            type = 0;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // The map carries the fixed code 6157 under type and the heart rate under hr.
        map.put("type", 6157);
        map.put("hr", type);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
    }


    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject d = new ICBleWriteDataObject();
        d.eventId = 0;
        d.datas = datas;
        addWriteDatas(d);
    }

    private void addWriteDatas(ICBleWriteDataObject d) {
        if (d == null || d.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int wc = _writeDatas.size();
        _writeDatas.add(d);
        if (!_isWriting) {
            if (wc == 0) {
                _writeIndex = 0;
                List<byte[]> write_datas = _writeDatas.get(0).datas;
                _isWriting = true;
                writeData(write_datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }

    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex = _writeIndex + 1;
        _isWriting = false;
        List<byte[]> write_datas = _writeDatas.get(0).datas;
        if (_writeIndex >= write_datas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                write_datas = _writeDatas.get(0).datas;
            } else {
                write_datas = null;
            }
        }
        if (write_datas != null) {
            _isWriting = true;
            writeData(write_datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
