package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

/**
 * Body composition from a reading and a user's profile; ICDeviceManager.getBodyFatAlgorithmsManager
 * hands it out.
 */
public interface ICBodyFatAlgorithmsManager {
    /**
     * Returns the reading with its body composition computed again for the user.
     */
    ICWeightData reCalcBodyFatWithWeightData(ICWeightData data, ICUserInfo userInfo);
}
