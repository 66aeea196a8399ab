/*
 * Lazily creates one shared instance that recalculates body composition for a weight record by
 * handing the user profile and data to ICAlgorithmManager.calc; deInit drops the instance so the
 * next shared() call builds a new one.
 */
package cn.galvilio.icdevicemanager.manager.algorithms;

import cn.galvilio.icdevicemanager.ICBodyFatAlgorithmsManager;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

public class ICBodyFatAlgorithmsImpl implements ICBodyFatAlgorithmsManager {
    static private final Integer lock = 1;
    static private ICBodyFatAlgorithmsImpl sharedInstance = null;



    static public void deInit() {
        sharedInstance = null;
    }

    static public ICBodyFatAlgorithmsImpl shared() {
        synchronized (lock) {
            if (sharedInstance == null) {
                sharedInstance = new ICBodyFatAlgorithmsImpl();
            }
        }
        return sharedInstance;
    }

    @Override
    public ICWeightData reCalcBodyFatWithWeightData(ICWeightData data, ICUserInfo userInfo) {
        // Either input missing yields null instead of a calculation.
        if (data == null || userInfo == null) {
            return null;
        }
        return ICAlgorithmManager.calc(userInfo, data);
    }
}
