/*
 * Runs a BLE firmware upgrade of a device over one GATT service. It loads a firmware file through
 * the protocol handler, connects, enables notifications, and then moves forward one step at a
 * time, with each step started by the device's notified reply. After notifications are enabled it
 * writes a base-address query. A reply with command 0 leads to an MTU request, whose result sets
 * the chunk size; the base-address reply starts erasing 4096-byte pages, then firmware chunks are
 * written, then a final command, and a reboot reply ends the run. Shared fields hold the erase and
 * send cursors, a watchdog timer and the progress percent.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBaseSTOTAWorker extends ICBaseOTAWorker {


    /**
     * The worker accepts only this service; notifications arrive on the FF02 characteristic and
     * every command is written to FF01.
     */
    private static final String SERVICE_UUID = "02F00000-0000-0000-0000-00000000FE00";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "02F00000-0000-0000-0000-00000000FF02";
    private static final String CHARACTERISTICS_WRITE_UUID = "02F00000-0000-0000-0000-00000000FF01";

    /**
     * Command bytes compared with the second byte of each device reply in handlePacketData.
     */
    private static final int OTA_CMD_GET_STR_BASE = 0x01;
    private static final int OTA_CMD_NVDS_TYPE = 0x00;
    private static final int OTA_CMD_PAGE_ERASE = 0x03;
    private static final int OTA_CMD_CHIP_ERASE = 0x04;
    private static final int OTA_CMD_WRITE_DATA = 0x05;
    private static final int OTA_CMD_READ_DATA = 0x06;
    private static final int OTA_CMD_WRITE_MEM = 0x07;
    private static final int OTA_CMD_READ_MEM = 0x08;
    private static final int OTA_CMD_REBOOT = 0x09;
    private static final int OTA_CMD_NULL = 0x0A;
    /**
     * Encodes outgoing packets from parameter maps and loads the firmware file; it is created in
     * initWorker, so every send depends on initWorker having run first.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Payload bytes per firmware write: 500 until the MTU is negotiated, then MTU minus 9.
     */
    int _otaPacketSize;
    /**
     * Offset of the next chunk from _baseAddr; it grows by _otaPacketSize even after a short final
     * chunk, so it can end above _file_size.
     */
    int _otaSentSize;
    /**
     * Erase cursor and the number of 4096-byte pages to erase.
     */
    int _erase_index;
    int _erase_count;
    /**
     * Time of the last notification from the service, read by the watchdog callback.
     */
    long _lastUploadTime;
    ICTimer _checkUploadTimer;
    boolean _is_re_upgrade;
    /**
     * Set on any reboot reply, success or failure, so the disconnect that follows ends the worker
     * instead of reconnecting.
     */
    boolean _is_ota_success;
    /**
     * Last percent posted; keeps upgrading progress from being posted twice or going backwards.
     */
    int _percent;
    int _file_size;
    int _already_sent_size;
    String _bin_path;
    boolean _writing = false;
    int _curOp;
    /**
     * Flash start address reported by the device; every erase and write address is an offset from
     * it.
     */
    int _baseAddr;


    /**
     * Erases the page at _erase_index; with _baseAddr 0x10000 and index 2 the address is 0x10000 +
     * 8192 = 0x12000. The device's reply re-enters handlePacketData as OTA_CMD_PAGE_ERASE, and
     * only the first encoded packet is written.
     */
    private void page_erase_next() {
        int offset = _erase_index * 4096;
        int addr = _baseAddr + offset;
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", _bin_path);
        params.put("addr", addr);
        List<byte[]> packet = _protocolHandler.encodeData(params, OTA_CMD_PAGE_ERASE);
        write(packet.get(0));
    }

    /**
     * Drops the watchdog and disconnects; with _is_ota_success still false, onConnectState then
     * calls postReConnect unless bStop is set.
     */
    private void reUpgrade() {
        if(_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        cancelConnect();
    }

    /**
     * Writes the chunk at _otaSentSize, shortened to the remaining bytes when fewer than
     * _otaPacketSize are left; a 1200-byte file with 503-byte packets gives chunks of 503, 503 and
     * 194 at offsets 0, 503 and 1006. A resend reuses the same offset, because _otaSentSize only
     * moves on a status-0 reply.
     */
    private void send_firmware_next() {
        int addr = _baseAddr + _otaSentSize;
        int packet_size = 0;
        if(_file_size - _otaSentSize >=  _otaPacketSize) {
            packet_size = _otaPacketSize;
        } else {
            packet_size = _file_size - _otaSentSize;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", _bin_path);
        params.put("addr", addr);
        params.put("sentSize", _otaSentSize);
        params.put("size", packet_size);


        // The device's reply to this write is handled under OTA_CMD_WRITE_DATA in
        // handlePacketData.
        List<byte[]> packet = _protocolHandler.encodeData(params, 4);
        write(packet.get(0));
    }

    /**
     * Sent after the last chunk is acknowledged, with only the file path as a parameter; the only
     * later step handlePacketData takes is on an OTA_CMD_REBOOT reply.
     */
    private void send_root() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", _bin_path);
        List<byte[]> packet = _protocolHandler.encodeData(params, 2);
        write(packet.get(0));
    }


    @Override
    public void dealloc() {
        // Stops the watchdog so its callback cannot call reUpgrade on a released worker, then
        // releases the handler's file resources.
        super.dealloc();

        if(_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        releaseResource();
    }

    // handle a response packet from the device
    public void handlePacketData(byte[] listData, String character) {

        // Replies are read big-endian as a status byte, a command byte, then command-specific
        // fields; a status of 1 marks an error for that step.
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(listData);
        streamBuffer.SetLittleEndian(false);


        int status = streamBuffer.ReadByte();
        int command = streamBuffer.ReadByte();

        // A command-0 reply leads to the MTU request; the one-second sleep blocks the calling
        // thread before asking for 512 bytes.
        if(command == OTA_CMD_NVDS_TYPE) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestMtu(512);
            return;
        }

        if( command == OTA_CMD_GET_STR_BASE ) {
            if(status == 1) {
                ICLoggerHandler.logWarn(self.device.macAddr, "获取地址错误");
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                return;
            }

            // Nothing has been sent yet, so the computed percent is 0; with _percent also at 0,
            // nothing is posted on a fresh run.
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);

            // page size, not used
            streamBuffer.ReadShort();
            // Only the 4-byte base address that follows the 2-byte page size is kept.
            int base_addr = streamBuffer.ReadInt();

            ICLoggerHandler.logWarn(self.device.macAddr, "base_addr=" + base_addr);


            _baseAddr = base_addr;

            // The page count is the file size divided by 4096, rounded up: 10000 bytes gives 2
            // full pages plus 1808 bytes, so 3 pages.
            int erase_count = 0;
            if (_file_size % 4096 == 0) {
                erase_count = _file_size / 4096;
            } else {
                erase_count = _file_size / 4096 + 1;
            }

            _erase_count = erase_count;
            // The cursors are reset here, so a reconnect that reaches this reply again restarts
            // erasing and sending from the beginning.
            _erase_index = 0;
            _otaSentSize = 0;
            _curOp = OTA_CMD_PAGE_ERASE;
            page_erase_next();
        } else if (command == OTA_CMD_PAGE_ERASE) {
            // Status 1 repeats the same page with no retry limit; status 0 moves to the next page,
            // and after the last page the first firmware chunk is written.
            if(status == 1) {
                page_erase_next();
            } else {
                _erase_index += 1;
                if (_erase_index >= _erase_count) {
                    send_firmware_next();
                    return;
                }

                page_erase_next();
            }
        } else if (command == OTA_CMD_WRITE_DATA) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            if(status == 1) {
                ICLoggerHandler.logWarn(self.device.macAddr, "resend file data");
                send_firmware_next();
            } else {
                // Advances by the full packet size, not by the bytes actually sent; the >= test
                // below still detects the end after a short last chunk (1509 >= 1200 in the
                // example above).
                _otaSentSize += _otaPacketSize;
                _already_sent_size = _otaSentSize;
                if(_otaSentSize >= _file_size) {
                    // send root
                    ICLoggerHandler.logInfo(self.device.macAddr, "send file finish");
                    send_root();
                } else {
                    send_firmware_next();
                }
            }
        } else if (command == OTA_CMD_REBOOT) {
            // Both outcomes finish the same way and differ only in the posted status; setting
            // _is_ota_success stops onConnectState from reconnecting.
            if (status == 0) {
                // success
                _is_ota_success = true;
                if(_checkUploadTimer != null) {
                    _checkUploadTimer.stop();
                    _checkUploadTimer = null;
                }

                ICLoggerHandler.logInfo(self.device.macAddr, "upgrade success");
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                cancelConnect();
            } else {
                // fail
                _is_ota_success = true;
                if(_checkUploadTimer != null) {
                    _checkUploadTimer.stop();
                    _checkUploadTimer = null;
                }

                ICLoggerHandler.logInfo(self.device.macAddr, "upgrade fail");
                postUpgradePercent( ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                cancelConnect();
            }
        } else {
            // Other commands are only logged, and no next step is written.
            ICLoggerHandler.logInfo(self.device.macAddr, "unknown command");
        }
    }
    @Override
    public void initWorker() {
        // Resets all progress state on each start; the firmware path comes from self.otaFilePath.
        _otaPacketSize = 500;
        _otaSentSize = 0;
        _erase_index = 0;
        _erase_count = 0;
        _lastUploadTime = 0;
        _checkUploadTimer = null;
        _is_re_upgrade = false;
        _is_ota_success = false;
        _percent = 0;
        _file_size = 0;
        _already_sent_size = 0;
        _bin_path = self.otaFilePath;

        // Decoding a one-byte buffer together with the file path loads the file; the first result
        // map carries "code", which is 0 on success, and "file_size".
        _protocolHandler = ICBleProtocol.create(26);
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", _bin_path);

        byte[] data = new byte[1];
        List<Map<String, Object>> hashMapList = _protocolHandler.decodeData(data, data.length, params);
        if (hashMapList == null || hashMapList.size() <= 0) {
            ICLoggerHandler.logInfo(self.device.macAddr, "load file fail, " + self.otaFilePath);
            // Failures are posted on the work thread, so initWorker returns before the worker is
            // reported as over.
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
        } else {
            Map<String, Object> result = hashMapList.get(0);
            int code = (int) result.get("code");
            ICLoggerHandler.logInfo(self.device.macAddr, "load file: " + code);
            if (code != 0) {
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
            } else {
                int file_size = (int) result.get("file_size");
                _file_size = file_size;
                // The rest of the upgrade proceeds from connection callbacks.
                connect();
            }
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {

        // Any adapter state change aborts the run: the watchdog stops and the worker ends without
        // posting an upgrade status.
        if(_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // A connected state reported with an error is treated as a failed connection and torn
        // down; the disconnect that follows decides the next step.
        if (e != null && state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                try {
                    // Waits 600 ms on the callback thread before service discovery.
                    Thread.sleep(600);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                discoverServices();
            } else {
                if(_checkUploadTimer != null) {
                    _checkUploadTimer.stop();
                    _checkUploadTimer = null;
                }

                // On disconnect, an explicit stop or a finished run ends the worker, and a
                // finished run also posts a disconnected event. Any other disconnect, including
                // one from reUpgrade or from an error, requests a reconnect.
                if (bStop) {
                    postWorkerOver();
                } else {

                    if(_is_ota_success) {
                        postWorkerOver();
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
                    } else {
                        postReConnect();
                    }
                }
            }
        }
    }

    @Override
    public void onDiscoverServices(List<String> list, Exception e) {
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
        } else {
            // Any matching entry, compared case-insensitively, is enough; a device without the
            // service is reported as not supported and stopped rather than retried.
            boolean isFind = false;
            for (String s : list) {
                if (s.equalsIgnoreCase(SERVICE_UUID)) {
                    isFind = true;
                }
            }

            if (isFind == false) {
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                stop();
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    @Override
    public void onMtuChanged(Integer integer, Exception e) {
        if (e != null) {
            cancelConnect();
        } else {
            // Reserves 9 bytes of the MTU for each packet; an MTU of 512 gives 503-byte chunks.
            _otaPacketSize = integer-9;

            HashMap<String, Object> params = new HashMap<>();
            // Written with an empty parameter map once the chunk size is set; erasing starts only
            // when an OTA_CMD_GET_STR_BASE reply arrives.
            List<byte[]> packet = _protocolHandler.encodeData(params, 5);
            write(packet.get(0));
        }
    }

    @Override
    public void onDiscoverCharacteristics(String s, List<ICBleCharacteristicModel> list, Exception e) {
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
        } else {
            // Notifications are enabled only for the upgrade service, and the connected event is
            // posted without waiting for that to finish.
            if(s.equalsIgnoreCase(SERVICE_UUID)) {
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            }
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception e) {
        if(serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // On success, creates the watchdog and then writes the base-address query that starts
            // the device's reply chain.
            if (e != null) {
                ICLoggerHandler.logInfo(self.device.macAddr, "set notify error: %s", e);
                cancelConnect();
            } else {
                // The callback restarts the connection when more than 6000 ms pass with no
                // notification; it clears its own field first, so reUpgrade finds it null and does
                // not stop it a second time.
                _checkUploadTimer = ICTimer.create(10000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        long dis = System.currentTimeMillis() - _lastUploadTime;
                        if (dis > 6000) {
                            // over time
                            ICLoggerHandler.logWarn(device.macAddr, "upload timeout, re-upgrade");
                            _checkUploadTimer.stop();
                            _checkUploadTimer = null;
                            reUpgrade();
                        }
                    }
                });

                HashMap<String, Object> params = new HashMap<>();
                List<byte[]> packet = _protocolHandler.encodeData(params, OTA_CMD_GET_STR_BASE);
                write(packet.get(0));
            }
        }
    }

    /**
     * Nothing is done per write; every write is without response, and progress is driven only by
     * notifications.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception e) {
    }




    /**
     * Only data from the upgrade service is handled; each notification refreshes the watchdog's
     * timestamp before it is parsed.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception e) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            _lastUploadTime = System.currentTimeMillis();
            handlePacketData(data, characteristicModel.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo newUser, ICUserInfo oldUser) {
        super.onUpdateUserInfo(newUser, oldUser);
    }

    /**
     * Every setting command is answered as not supported.
     */
    @Override
    public void onSettingCmdEvent(Integer cmd, ICSettingPublishEvent.ICSettingPublishCode code, Object buser) {
        self.postFeedBackSettingEvent(cmd, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * Progress is sent bytes divided by file size, times 100, truncated: 1006 of 1200 bytes gives
     * 83. An upgrading status is posted only when this value exceeds the last one posted. Success
     * always reports 100 and also clears cached data for this identifier, and any other status
     * reports 0.
     */
    public void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        int p = 0;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            int curP = (int)((_already_sent_size /((_file_size + 0.0)))*100);
            if (_percent >= curP) {
                return;
            }
            p = curP;
            _percent = p;
        } else if(status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            p = 100;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", p);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);

        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            HashMap<String, Object> temp = new HashMap<>();
            temp.put("identifier", this.identifier);
            postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache, temp);
        }
    }

    /**
     * Passes the file path to the handler with operation 255; called from dealloc.
     */
    public void releaseResource() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", _bin_path);
        _protocolHandler.encodeData(params, 255);
    }


    /**
     * Holds a list of packets with a write cursor that starts at 0, plus a delay and a write type.
     */
    public static class ICWriteDataObject {
        int writeIndex;
        List<byte[]> datas;
        int delay;
        ICBlePWriteDataModel.ICBlePWriteDataType type;

        public static ICWriteDataObject create(List<byte[]> datas, int delay, ICBlePWriteDataModel.ICBlePWriteDataType type) {
            ICWriteDataObject object = new ICWriteDataObject();
            object.writeIndex = 0;
            object.datas = datas;
            object.delay = delay;
            object.type = type;
            return object;
        }
    }



    /**
     * Every command goes to the write characteristic as write-without-response, and replies come
     * back as notifications.
     */
    public void write(byte[] data) {
        writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
    }

}
