package cn.galvilio.icdevicemanager.model.other;

/**
 * Plain holder describing one device kind by product id. No field is validated, and unset fields
 * stay null or 0.
 */
public class ICDeviceMangerMIDeviceMap {
    public ICConstant.ICDeviceType type;
    public ICConstant.ICDeviceCommunicationType communicationType;
    public int subType;
    public int otherFlag;
    public int productId;

    public ICConstant.ICDeviceType getType() {
        return type;
    }

    public void setType(ICConstant.ICDeviceType type) {
        this.type = type;
    }

    public ICConstant.ICDeviceCommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(ICConstant.ICDeviceCommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getOtherFlag() {
        return otherFlag;
    }

    public void setOtherFlag(int otherFlag) {
        this.otherFlag = otherFlag;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Changing this after addMIDevice does not move the entry. ICDeviceManagerConfig still finds
     * it under the old id.
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }
}
