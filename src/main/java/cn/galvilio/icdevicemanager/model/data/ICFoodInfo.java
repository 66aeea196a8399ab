/*
 * Pairs a food's id with its index on a kitchen scale; both are public ints with no checks.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * A food stored on a kitchen scale.
 */
public class ICFoodInfo {
    public int foodId;
    public int foodIndex;
}
