/*
 * Exposes a Bluetooth body-composition scale SDK to the web layer as the Capacitor plugin
 * "PrecisionFit". JavaScript calls init, the scan methods, connect, setUserInfo and disconnect,
 * and the SDK's delegate callbacks come back as named listener events. init is meant to run first,
 * because it makes this object the shared manager's delegate and configures that manager. Devices
 * are kept in activeDevices, keyed by upper-cased MAC; connect fills it, and disconnect and
 * setUserInfo read it. The profile from setUserInfo is also kept in lastUser, so a weight reading
 * that has impedance but no body-fat value can be recalculated before it goes out as a weightData
 * event.
 */
package com.ellator.rd545;

import android.util.Log;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICFoodInfo;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightExtData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "PrecisionFit")
public class PrecisionFitPlugin extends Plugin implements ICDeviceManagerDelegate, ICScanDeviceDelegate {

    private static final String TAG = "PrecisionFit";

    /**
     * Set only after initMgrWithConfig returns without throwing, and never reset, so later init
     * calls resolve at once without configuring the manager again.
     */
    private boolean sdkInitialized = false;
    /**
     * Devices handed to the SDK by connect, keyed by upper-cased MAC so that "aa:bb:cc:dd:ee:ff"
     * and "AA:BB:CC:DD:EE:FF" from JavaScript find the same entry.
     */
    private final Map<String, ICDevice> activeDevices = new HashMap<>();

    /**
     * Single profile shared by every device; stays null until setUserInfo gets past validation,
     * and while it is null emitWeightData skips body-fat recalculation.
     */
    private ICUserInfo lastUser = null;

    /**
     * Resolves {ready: true} on success. The delegate is set before initMgrWithConfig so that
     * callbacks raised during setup, such as onInitFinish, reach this object. If anything throws,
     * sdkInitialized stays false and the next init call retries the whole setup.
     */
    @PluginMethod
    public void init(PluginCall call) {
        if (sdkInitialized) {
            JSObject ret = new JSObject();
            ret.put("ready", true);
            call.resolve(ret);
            return;
        }
        try {
            ICDeviceManager manager = ICDeviceManager.shared();
            manager.setDelegate(this);

            ICDeviceManagerConfig config = new ICDeviceManagerConfig();
            // Uses the application context rather than the activity, so whatever the SDK keeps
            // from the config is not tied to the activity lifecycle.
            config.context = getContext().getApplicationContext();
            config.is_fill_adc = true;
            manager.initMgrWithConfig(config);

            sdkInitialized = true;
            JSObject ret = new JSObject();
            ret.put("ready", true);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.e(TAG, "init failed", t);
            call.reject("init failed: " + t.getMessage());
        }
    }

    /**
     * Passes this object as the scan delegate, so each device found comes back through
     * onScanResult. The promise resolves as soon as scanDevice returns; results arrive only as
     * scanResult events.
     */
    @PluginMethod
    public void startScan(PluginCall call) {
        try {
            ICDeviceManager.shared().scanDevice(this);
            call.resolve();
        } catch (Throwable t) {
            call.reject("startScan failed: " + t.getMessage());
        }
    }

    /**
     * connect also calls stopScan, so JavaScript does not need to stop scanning before it
     * connects.
     */
    @PluginMethod
    public void stopScan(PluginCall call) {
        try {
            ICDeviceManager.shared().stopScan();
            call.resolve();
        } catch (Throwable t) {
            call.reject("stopScan failed: " + t.getMessage());
        }
    }

    /**
     * Builds a bare ICDevice from the MAC alone and registers it both locally and with the SDK.
     * The promise resolves once addDevice returns. The SDK's result code is only logged by
     * addDeviceResult, and the real link state arrives later as a connectionChanged event.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        String mac = call.getString("mac");
        if (mac == null || mac.isEmpty()) { call.reject("mac required"); return; }
        try {
            ICDeviceManager.shared().stopScan();
            ICDevice dev = new ICDevice();
            dev.setMacAddr(mac);
            // Stored before addDevice so setUserInfo and disconnect can find the device at once. A
            // second connect with the same MAC replaces the earlier entry. The SDK device keeps
            // the MAC in its original case.
            activeDevices.put(mac.toUpperCase(), dev);
            ICDeviceManager.shared().addDevice(dev, (device, code) -> addDeviceResult(device, code));
            call.resolve();
        } catch (Throwable t) {
            call.reject("connect failed: " + t.getMessage());
        }
    }

    /**
     * Unlike connect, an empty MAC is not rejected; it finds no entry because connect never stores
     * one.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        String mac = call.getString("mac");
        if (mac == null) { call.reject("mac required"); return; }
        ICDevice dev = activeDevices.get(mac.toUpperCase());
        // An unknown or already removed MAC resolves without error, so calling disconnect twice is
        // harmless.
        if (dev == null) { call.resolve(); return; }
        try {
            ICDeviceManager.shared().removeDevice(dev, (device, code) -> removeDeviceResult(device, code));
            // The entry is dropped as soon as removeDevice returns, before the SDK reports its
            // result code, which removeDeviceResult only logs.
            activeDevices.remove(mac.toUpperCase());
            call.resolve();
        } catch (Throwable t) {
            call.reject("disconnect failed: " + t.getMessage());
        }
    }

    /**
     * male defaults to true and userIndex to 0. The device must already be in activeDevices,
     * otherwise the call rejects. The profile goes both to the manager and to the device; the
     * device-side result is only logged, and the promise resolves without waiting for it.
     */
    @PluginMethod
    public void setUserInfo(PluginCall call) {
        String mac = call.getString("mac");
        Integer age = call.getInt("age");
        Integer heightCm = call.getInt("heightCm");
        Boolean male = call.getBoolean("male", true);
        Integer userIndex = call.getInt("userIndex", 0);
        // getInt yields null for a missing or non-integer value, which leads to this rejection. No
        // range check is made, so 0 or negative values are passed on to the SDK.
        if (mac == null || age == null || heightCm == null) {
            call.reject("mac, age, heightCm required");
            return;
        }
        ICDevice dev = activeDevices.get(mac.toUpperCase());
        if (dev == null) {
            call.reject("device not connected: " + mac);
            return;
        }
        try {
            ICUserInfo info = new ICUserInfo();
            info.age = age;
            info.height = heightCm;
            info.sex = male ? ICConstant.ICSexType.ICSexTypeMale : ICConstant.ICSexType.ICSexTypeFemal;
            info.peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;
            // All optional measurement flags are turned on whatever the caller sends.
            info.enableMeasureImpendence = true;
            info.enableMeasureHr = true;
            info.enableMeasureBalance = true;
            info.enableMeasureGravity = true;
            info.enableGirth = true;
            info.userIndex = userIndex;
            // Both the algorithm type and the locked type are fixed to ICBFATypeWLA37; the caller
            // cannot choose them.
            info.bfaType = ICConstant.ICBFAType.ICBFATypeWLA37;
            info.lockBfaType = ICConstant.ICBFAType.ICBFATypeWLA37;

            // Saved before the SDK calls, so recalculation can use it even if the device-side
            // setting later fails. A profile set for one MAC is used for readings from every
            // scale.
            lastUser = info;
            ICDeviceManager.shared().updateUserInfo(info);

            ICDeviceManager.shared().getSettingManager().setUserInfo(dev, info, code -> setUserInfoResult(code));
            call.resolve();
        } catch (Throwable t) {
            call.reject("setUserInfo failed: " + t.getMessage());
        }
    }

    /**
     * Reports the SDK's own success flag as sdkReady. This event does not depend on init's
     * promise, which resolves when initMgrWithConfig returns.
     */
    @Override
    public void onInitFinish(boolean bSuccess) {
        JSObject ret = new JSObject();
        ret.put("success", bSuccess);
        notifyListeners("sdkReady", ret);
    }

    /**
     * on is true only for ICBleStatePoweredOn; every other state reads as false.
     */
    @Override
    public void onBleState(ICConstant.ICBleState state) {
        JSObject ret = new JSObject();
        ret.put("state", state.toString());
        ret.put("on", state == ICConstant.ICBleState.ICBleStatePoweredOn);
        notifyListeners("bleState", ret);
    }

    /**
     * A null name becomes "" and a missing rssi becomes 0. The MAC is passed as the SDK reports
     * it, without upper-casing, so JavaScript should normalise it before comparing.
     */
    @Override
    public void onScanResult(ICScanDeviceInfo scanResult) {
        JSObject ret = new JSObject();
        ret.put("name", scanResult.name == null ? "" : scanResult.name);
        ret.put("mac", scanResult.macAddr);
        ret.put("rssi", scanResult.rssi != null ? scanResult.rssi.intValue() : 0);
        notifyListeners("scanResult", ret);
    }

    /**
     * activeDevices is not touched here, so a scale that drops the link stays registered until
     * disconnect is called.
     */
    @Override
    public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state) {
        JSObject ret = new JSObject();
        ret.put("mac", device.getMacAddr());
        ret.put("state", state.toString());
        ret.put("connected", state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected);
        notifyListeners("connectionChanged", ret);
    }

    /**
     * Every step is reported as measureStep. Only the weight-data and measure-over steps with an
     * ICWeightData payload go on to emitWeightData, so for those steps a weightData event follows
     * the measureStep event.
     */
    @Override
    public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) {
        JSObject ev = new JSObject();
        ev.put("mac", device.getMacAddr());
        ev.put("step", step.toString());
        notifyListeners("measureStep", ev);

        if (step != ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData
                && step != ICConstant.ICMeasureStep.ICMeasureStepMeasureOver) return;
        // instanceof is false for null, so a step without a payload emits only measureStep.
        if (!(data instanceof ICWeightData)) return;
        emitWeightData(device, (ICWeightData) data);
    }

    /**
     * Readings pushed directly by the SDK go through the same conversion as step payloads.
     */
    @Override
    public void onReceiveWeightData(ICDevice device, ICWeightData data) {
        emitWeightData(device, data);
    }

    /**
     * Turns one reading into a weightData event, possibly swapping it first for an
     * SDK-recalculated copy, and logs stabilized readings in detail. Body-composition fields are
     * sent flat, with a nested segments object when extData exists. Values go out as given, except
     * physicalAge, which is cast to int, and the balance fields and measure mode, which are sent
     * as strings.
     */
    private void emitWeightData(ICDevice device, ICWeightData data) {
        // Recalcula a gordura corporal pelo SDK quando só a impedância veio medida
        try {
            // Recalculation needs all three conditions. For example, imp 500 with bodyFatPercent 0
            // after setUserInfo triggers it, while imp 0, a nonzero fat value, or no prior
            // setUserInfo keeps the reading as it is.
            if (data.imp > 0 && data.bodyFatPercent == 0 && lastUser != null) {
                ICWeightData recalc = ICDeviceManager.shared().getBodyFatAlgorithmsManager()
                    .reCalcBodyFatWithWeightData(data, lastUser);
                // A null result keeps the original reading. An exception is only logged, and the
                // event still goes out with the data as it was.
                if (recalc != null) data = recalc;
            }
        } catch (Throwable t) {
            android.util.Log.w("PrecisionFit", "reCalc failed: " + t.getMessage());
        }

        // ---- DIAGNÓSTICO: registra os campos no logcat ----
        if (data.isStabilized) {
            // Campo extData: dados por segmento (left_arm, left_arm_kg, left_arm_muscle, left_arm_muscle_kg, etc.)
            ICWeightExtData ext = data.extData;
            // Logging runs only for stabilized readings, and a null extData is reported in the log
            // instead of being dereferenced.
            if (ext != null) {
                android.util.Log.d(TAG, "=== SEGMENTAL DATA (ICWeightExtData) ===");
                android.util.Log.d(TAG, "LEFT_ARM:  ratio=" + ext.left_arm  + " kg=" + ext.left_arm_kg  + " muscle%=" + ext.left_arm_muscle  + " muscle_kg=" + ext.left_arm_muscle_kg);
                android.util.Log.d(TAG, "RIGHT_ARM: ratio=" + ext.right_arm + " kg=" + ext.right_arm_kg + " muscle%=" + ext.right_arm_muscle + " muscle_kg=" + ext.right_arm_muscle_kg);
                android.util.Log.d(TAG, "LEFT_LEG:  ratio=" + ext.left_leg  + " kg=" + ext.left_leg_kg  + " muscle%=" + ext.left_leg_muscle  + " muscle_kg=" + ext.left_leg_muscle_kg);
                android.util.Log.d(TAG, "RIGHT_LEG: ratio=" + ext.right_leg + " kg=" + ext.right_leg_kg + " muscle%=" + ext.right_leg_muscle + " muscle_kg=" + ext.right_leg_muscle_kg);
                android.util.Log.d(TAG, "ALL_BODY:  ratio=" + ext.all_body  + " kg=" + ext.all_body_kg  + " muscle%=" + ext.all_body_muscle  + " muscle_kg=" + ext.all_body_muscle_kg);
                android.util.Log.d(TAG, "==========================================");
            } else {
                android.util.Log.d(TAG, "extData IS NULL — sem dados segmentais!");
            }

            // Campos do ICWeightData
            android.util.Log.d(TAG, "=== STABILIZED WEIGHT DATA (Welland/PrecisionFit) ===");
            android.util.Log.d(TAG, "weight_kg=" + data.weight_kg + " bmi=" + data.bmi);
            android.util.Log.d(TAG, "bodyFat%=" + data.bodyFatPercent  + " subFat%=" + data.subcutaneousFatPercent + " visceral=" + data.visceralFat);
            android.util.Log.d(TAG, "muscle%=" + data.musclePercent + " smPercent=" + data.smPercent + " proteinPct=" + data.proteinPercent);
            android.util.Log.d(TAG, "water%=" + data.moisturePercent + " boneMass=" + data.boneMass + " bmr=" + data.bmr);
            android.util.Log.d(TAG, "physicalAge=" + data.physicalAge + " bodyScore=" + data.bodyScore + " hr=" + data.hr);
            android.util.Log.d(TAG, "impedance=" + data.imp + " electrode=" + data.electrode + " temperature=" + data.temperature);
            // Girth / body measurements
            android.util.Log.d(TAG, "BODY MEASUREMENTS: waist=" + data.waist + " hip=" + data.hip + " chest=" + data.chest);
            android.util.Log.d(TAG, "                   arm=" + data.arm + " thigh=" + data.thigh + " neck=" + data.neck);
            android.util.Log.d(TAG, "                   whr=" + data.whr + " bodyType=" + data.bodyType);
            // Campos de equilíbrio podem faltar na versão do SDK em uso
            try {
                // Catching Throwable matters here: a field missing at run time surfaces as
                // NoSuchFieldError, which is an Error and not an Exception.
                android.util.Log.d(TAG, "BALANCE: armBalance=" + data.armBalance + " legBalance=" + data.legBalance + " armAndLegBalance=" + data.armAndLegBalance);
                android.util.Log.d(TAG, "measureMode=" + data.getMeasureMode());
            } catch (Throwable t) {
                android.util.Log.w(TAG, "balance fields not present: " + t.getMessage());
            }
            android.util.Log.d(TAG, "=================================================");
        }

        // Built for every reading, stabilized or not, so JavaScript must check stabilized to tell
        // final values from live ones.
        JSObject ret = new JSObject();
        ret.put("mac", device.getMacAddr());
        ret.put("weightKg", data.weight_kg);
        ret.put("bmi", data.bmi);
        ret.put("bodyFatPercent", data.bodyFatPercent);
        ret.put("subcutaneousFatPercent", data.subcutaneousFatPercent);
        ret.put("musclePercent", data.musclePercent);
        ret.put("skeletalMusclePercent", data.smPercent);
        ret.put("waterPercent", data.moisturePercent);
        ret.put("boneMassKg", data.boneMass);
        ret.put("proteinPercent", data.proteinPercent);
        ret.put("bmr", data.bmr);
        ret.put("visceralFat", data.visceralFat);
        ret.put("bodyScore", data.bodyScore);
        // Narrowed to int; if physicalAge is a floating type, the fraction is dropped, so 31.8
        // becomes 31.
        ret.put("physicalAge", (int) data.physicalAge);
        ret.put("heartRate", data.hr);
        ret.put("impedance", data.imp);
        ret.put("stabilized", data.isStabilized);
        ret.put("electrode", data.electrode);
        ret.put("waist", data.waist);
        ret.put("hip", data.hip);
        ret.put("chest", data.chest);
        ret.put("arm", data.arm);
        ret.put("thigh", data.thigh);
        ret.put("neck", data.neck);
        ret.put("whr", data.whr);
        // Balance fields; skipped if the SDK does not provide them
        try {
            // String.valueOf sends each value in its string form. If a later lookup throws, the
            // keys already put stay and only the rest are omitted.
            ret.put("armBalance", String.valueOf(data.armBalance));
            ret.put("legBalance", String.valueOf(data.legBalance));
            ret.put("armAndLegBalance", String.valueOf(data.armAndLegBalance));
            ret.put("measureMode", String.valueOf(data.getMeasureMode()));
        } catch (Throwable t) {
        }

        // Segmental data (ICWeightExtData)
        ICWeightExtData ext = data.extData;
        // segments is left out entirely when extData is null, so JavaScript must test for it
        // before reading it.
        if (ext != null) {
            JSObject seg = new JSObject();
            seg.put("leftArmFatRatio", ext.left_arm);
            seg.put("leftArmFatKg", ext.left_arm_kg);
            seg.put("leftArmMuscleRatio", ext.left_arm_muscle);
            seg.put("leftArmMuscleKg", ext.left_arm_muscle_kg);
            seg.put("rightArmFatRatio", ext.right_arm);
            seg.put("rightArmFatKg", ext.right_arm_kg);
            seg.put("rightArmMuscleRatio", ext.right_arm_muscle);
            seg.put("rightArmMuscleKg", ext.right_arm_muscle_kg);
            seg.put("leftLegFatRatio", ext.left_leg);
            seg.put("leftLegFatKg", ext.left_leg_kg);
            seg.put("leftLegMuscleRatio", ext.left_leg_muscle);
            seg.put("leftLegMuscleKg", ext.left_leg_muscle_kg);
            seg.put("rightLegFatRatio", ext.right_leg);
            seg.put("rightLegFatKg", ext.right_leg_kg);
            seg.put("rightLegMuscleRatio", ext.right_leg_muscle);
            seg.put("rightLegMuscleKg", ext.right_leg_muscle_kg);
            // The all_body fields are exposed under trunk* keys.
            seg.put("trunkFatRatio", ext.all_body);
            seg.put("trunkFatKg", ext.all_body_kg);
            seg.put("trunkMuscleRatio", ext.all_body_muscle);
            seg.put("trunkMuscleKg", ext.all_body_muscle_kg);
            ret.put("segments", seg);
        }

        notifyListeners("weightData", ret);
    }

    /**
     * Sends the left/right weight split as weightCenter for every reading and logs only stabilized
     * ones. Only the mac links it to the matching weightData event.
     */
    @Override
    public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) {
        // Distribuição de peso L/R registrada para diagnóstico
        if (data.isStabilized) {
            android.util.Log.d(TAG, "=== WEIGHT CENTER (L/R distribution) ===");
            android.util.Log.d(TAG, "leftPercent=" + data.leftPercent + " rightPercent=" + data.rightPercent);
            android.util.Log.d(TAG, "left_kg=" + data.left_weight_kg + " right_kg=" + data.right_weight_kg);
            android.util.Log.d(TAG, "========================================");
        }

        JSObject ret = new JSObject();
        ret.put("mac", device.getMacAddr());
        ret.put("leftPercent", data.leftPercent);
        ret.put("rightPercent", data.rightPercent);
        ret.put("leftKg", data.left_weight_kg);
        ret.put("rightKg", data.right_weight_kg);
        ret.put("stabilized", data.isStabilized);
        notifyListeners("weightCenter", ret);
    }

    /**
     * Receives the SDK's asynchronous add result. It only logs the code, so a failed add never
     * reaches JavaScript.
     */
    private static void addDeviceResult(ICDevice device, ICConstant.ICAddDeviceCallBackCode code) {
        Log.d(TAG, "addDevice result code=" + code);
    }
    /**
     * Removal result; only logged, after disconnect has already dropped the map entry.
     */
    private static void removeDeviceResult(ICDevice device, ICConstant.ICRemoveDeviceCallBackCode code) {
        Log.d(TAG, "removeDevice code=" + code);
    }

    /**
     * Device-side profile result; only logged, after setUserInfo's promise has already resolved.
     */
    private static void setUserInfoResult(ICConstant.ICSettingCallBackCode code) {
        Log.d(TAG, "setUserInfo result code=" + code);
    }

    /**
     * The remaining delegate methods are required by the interfaces but do nothing, so battery,
     * history, RSSI, unit changes and data from other device kinds never reach JavaScript.
     */
    @Override public void onNodeConnectionChanged(ICDevice d, int nodeId, ICConstant.ICDeviceConnectState s) {}
    @Override public void onReceiveBattery(ICDevice d, int b, Object o) {}
    @Override public void onReceiveCoordData(ICDevice d, ICCoordData data) {}
    @Override public void onReceiveCurrentPage(ICDevice d, Integer page) {}
    @Override public void onReceiveDebugData(ICDevice d, int code, Object data) {}
    @Override public void onReceiveDeviceInfo(ICDevice d, ICDeviceInfo info) {}
    @Override public void onReceiveDeviceLightSetting(ICDevice d, Object o) {}
    @Override public void onReceiveHistorySkipData(ICDevice d, ICSkipData s) {}
    /**
     * Ignored; heart rate reaches JavaScript only as the heartRate field of weightData.
     */
    @Override public void onReceiveHR(ICDevice d, int hr) {}
    @Override public void onReceiveRSSI(ICDevice d, int rssi) {}
    @Override public void onReceiveScanWifiInfo_W(ICDevice d, String ssid, Integer a, Integer b) {}
    @Override public void onReceiveSkipData(ICDevice d, ICSkipData s) {}
    @Override public void onReceiveUserInfo(ICDevice d, ICUserInfo info) {}
    @Override public void onReceiveUpgradePercent(ICDevice d, ICConstant.ICUpgradeStatus state, int i) {}
    @Override public void onReceiveUserInfoList(ICDevice d, List<ICUserInfo> list) {}
    @Override public void onReceiveWeightHistoryData(ICDevice d, ICWeightHistoryData history) {}
    @Override public void onReceiveWeightUnitChanged(ICDevice d, ICConstant.ICWeightUnit unit) {}
    @Override public void onReceiveBindState_W(ICDevice d, Integer status) {}
    @Override public void onReceiveConfigWifiResult(ICDevice d, ICConstant.ICConfigWifiResultType t, Object i) {}
    @Override public void onReceiveCurrentWifiInfo_W(ICDevice d, Integer status, String ssid, String mac, Integer a) {}
    @Override public void onReceiveRulerData(ICDevice d, ICRulerData data) {}
    @Override public void onReceiveRulerUnitChanged(ICDevice d, ICConstant.ICRulerUnit unit) {}
    @Override public void onReceiveRulerMeasureModeChanged(ICDevice d, ICConstant.ICRulerMeasureMode mode) {}
    @Override public void onReceiveRulerHistoryData(ICDevice d, ICRulerData data) {}
    @Override public void onReceiveKitchenScaleData(ICDevice d, ICKitchenScaleData data) {}
    @Override public void onReceiveKitchenScaleHistoryData(ICDevice d, List<ICKitchenScaleData> list) {}
    @Override public void onReceiveKitchenScaleCommonFoods(ICDevice d, List<ICFoodInfo> list) {}
    @Override public void onReceiveKitchenScaleUnitChanged(ICDevice d, ICConstant.ICKitchenScaleUnit unit) {}
}
