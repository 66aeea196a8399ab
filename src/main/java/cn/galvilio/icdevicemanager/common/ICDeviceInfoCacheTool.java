/*
 * Caches device information in ICCacheManager as a list of plain maps under one key, each stamped
 * with its save time in seconds. saveDeviceInfo appends a record. readDeviceInfo turns the first
 * record with a matching MAC back into an ICDeviceInfo, provided that record is at most four hours
 * old. cleanDeviceInfo removes the first matching record. Each call fetches the list from the
 * cache, and the two methods that change it write it back, so the cache is the only state they
 * share.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ICDeviceInfoCacheTool {
    private static final String CACHE_DEVICE_NAME = "ICDEVICEINFO";
    private static final String CACHE_TIME_NAME = "CACHETIME";
    // 设备信息缓存时间（秒）
    private static final int DURATION_REFRESH = 60 * 60 * 4;

    static public void saveDeviceInfo(ICDeviceInfo info) {
        if (info == null)
            return;

        // Earlier records for the same MAC are not removed, so repeated saves add further entries.
        List<Object> temp = (List<Object>) ICCacheManager.shared().getArrayValue(CACHE_DEVICE_NAME);
        Map<String, Object> param = new HashMap<>();
        param.put("mac", info.mac);
        param.put("model", info.model);
        param.put("sn", info.sn);
        param.put("firmwareVer", info.firmwareVer);
        param.put("softwareVer", info.softwareVer);
        param.put("hardwareVer", info.hardwareVer);
        param.put("manufactureName", info.manufactureName);
        // Stored as an int, which Integer.parseInt reads back in readDeviceInfo.
        param.put(CACHE_TIME_NAME, (int) ICCommon.getTimestamp());
        temp.add(param);
        ICCacheManager.shared().setArrayValue(CACHE_DEVICE_NAME, temp);
    }

    static public ICDeviceInfo readDeviceInfo(String mac) {
        if (mac == null)
            return null;

        List<Map> temp = (List<Map>) (List) ICCacheManager.shared().getArrayValue(CACHE_DEVICE_NAME);
        for (Map param : temp) {
            Object macTemp = param.get("mac");
            String macTemp_str = null;
            if (macTemp instanceof String)
                macTemp_str = macTemp.toString();

            // MACs match ignoring case; a record whose mac is not a String leaves macTemp_str null
            // and never matches.
            if (mac.equalsIgnoreCase(macTemp_str)) {
                // Saved at T and read at T + 14401 seconds, the age exceeds DURATION_REFRESH
                // (14400), so the loop stops and null is returned without examining later records.
                int ts = Integer.parseInt(param.get(CACHE_TIME_NAME).toString());
                // 240分钟更新一次
                if (ICCommon.getTimestamp() - ts > DURATION_REFRESH)
                    break;

                ICDeviceInfo info = new ICDeviceInfo();
                info.mac = macTemp_str;
                // Missing or null fields are read back as null.
                info.model = Objects.toString(param.get("model"), null);
                info.sn = Objects.toString(param.get("sn"), null);
                info.firmwareVer = Objects.toString(param.get("firmwareVer"), null);
                info.softwareVer = Objects.toString(param.get("softwareVer"), null);
                info.hardwareVer = Objects.toString(param.get("hardwareVer"), null);
                info.manufactureName = Objects.toString(param.get("manufactureName"), null);
                return info;
            }
        }

        return null;
    }

    /**
     * A null mac does nothing.
     */
    static public void cleanDeviceInfo(String mac) {
        if (mac!=null) {
            List<Object> temp = (List<Object>) ICCacheManager.shared().getArrayValue(CACHE_DEVICE_NAME);
            Iterator i = temp.iterator();
            while (i.hasNext()) {
                Object jsonObj = i.next();
                Map param = (Map) jsonObj;
                Object macTemp = param.get("mac");
                if (macTemp instanceof String) {
                    if(mac.equalsIgnoreCase(macTemp.toString())){
                        // Removal goes through the list rather than the iterator, so the loop
                        // breaks straight after it and writes the list back, with no further
                        // iteration over the changed list.
                        temp.remove(jsonObj);
                        ICCacheManager.shared().setArrayValue(CACHE_DEVICE_NAME,temp);
                        break;
                    }

                }
            }
        }

    }

}
