package cn.galvilio.icdevicemanager.model.device;

public class ICNutritionFact {

    /**
     * 类型
     */
    public int type = 0;

    /**
     * 值
     */
    public float value = 0;

    /**
     * No check is made on type or value; both are stored exactly as given.
     */
    public static ICNutritionFact create(int type, float value){
        ICNutritionFact nutritionFact = new ICNutritionFact();
        nutritionFact.type = type;
        nutritionFact.value = value;
        return nutritionFact;
    }

    @Override
    public String toString() {
        return "ICNutritionFact{" +
                "type=" + type +
                ", value=" + value +
                '}';
    }
}
