/*
 * Collects one stored measurement record: a user id, the weight in several unit fields, precision
 * and scale-division settings, a time and an hr value, an electrode value, five imp values plus a
 * list, a centre-data object, and calculation-type markers. Every accessor is a plain
 * pass-through, so the object keeps no invariant between related fields such as weight_kg and
 * weight_lb; the producer must fill them consistently. toString dumps every field. clone copies
 * the record shallowly, so reference fields stay shared with the source.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

public class ICWeightHistoryData implements Cloneable{
/**
 * This is a boxed Long, so it defaults to null rather than 0 and can express an absent user.
 * Unboxing it into a long without a null check throws NullPointerException.
 */
public Long userId;

/**
 * weight_g and weight_st are ints while the other weight fields are doubles. Nothing here converts
 * between them, so each field must be set on its own.
 */
public int weight_g;
public double weight_kg;
public double weight_lb;
public int weight_st;
public double weight_st_lb;

/**
 * These are plain ints stored as given. No code in this class reads them to round or format the
 * weight fields.
 */
public int precision_kg;
public int precision_lb;
public int precision_st_lb;
public int kg_scale_division;
public int lb_scale_division;


public int time;
public int hr;

public int electrode;
/**
 * The five imp values are independent doubles that default to 0.0, so a zero cannot be told apart
 * from a slot that was never set.
 */
public double imp;
public double imp2;
public double imp3;
public double imp4;
public double imp5;
/**
 * This is a reference field. Neither the setter nor clone copies the object, so later changes to
 * it show up in every record that holds it.
 */
public ICWeightCenterData centerData;

public int data_calc_type;
/**
 * This enum field defaults to null. toString prints it by its constant name, or as null when it is
 * unset.
 */
public ICConstant.ICBFAType bfa_type;

public int impendenceType;
public int impendenceProperty;

/**
 * The list is stored by reference because setImpendences does not copy it. A caller that later
 * changes its own list also changes this record.
 */
public List<Double> impendences;


public Long getUserId() {
    return userId;
}

public int getWeight_g() {
    return weight_g;
}

public double getWeight_kg() {
    return weight_kg;
}

public double getWeight_lb() {
    return weight_lb;
}

public int getWeight_st() {
    return weight_st;
}

public double getWeight_st_lb() {
    return weight_st_lb;
}

public int getPrecision_kg() {
    return precision_kg;
}

public int getPrecision_lb() {
    return precision_lb;
}

public int getPrecision_st_lb() {
    return precision_st_lb;
}

public int getKg_scale_division() {
    return kg_scale_division;
}

public int getLb_scale_division() {
    return lb_scale_division;
}

public int getTime() {
    return time;
}

public int getHr() {
    return hr;
}

public int getElectrode() {
    return electrode;
}

public double getImp() {
    return imp;
}

public double getImp2() {
    return imp2;
}

public double getImp3() {
    return imp3;
}

public double getImp4() {
    return imp4;
}

public double getImp5() {
    return imp5;
}

public ICWeightCenterData getCenterData() {
    return centerData;
}

public int getData_calc_type() {
    return data_calc_type;
}

public ICConstant.ICBFAType getBfa_type() {
    return bfa_type;
}

public int getImpendenceType() {
    return impendenceType;
}

public int getImpendenceProperty() {
    return impendenceProperty;
}

/**
 * Returns the live list rather than a copy, so edits made through the returned list alter this
 * record and any clone of it.
 */
public List<Double> getImpendences() {
    return impendences;
}

public void setUserId(Long userId) {
    this.userId = userId;
}

public void setWeight_g(int weight_g) {
    this.weight_g = weight_g;
}

public void setWeight_kg(double weight_kg) {
    this.weight_kg = weight_kg;
}

public void setWeight_lb(double weight_lb) {
    this.weight_lb = weight_lb;
}

public void setWeight_st(int weight_st) {
    this.weight_st = weight_st;
}

public void setWeight_st_lb(double weight_st_lb) {
    this.weight_st_lb = weight_st_lb;
}

public void setPrecision_kg(int precision_kg) {
    this.precision_kg = precision_kg;
}

public void setPrecision_lb(int precision_lb) {
    this.precision_lb = precision_lb;
}

public void setPrecision_st_lb(int precision_st_lb) {
    this.precision_st_lb = precision_st_lb;
}

public void setKg_scale_division(int kg_scale_division) {
    this.kg_scale_division = kg_scale_division;
}

public void setLb_scale_division(int lb_scale_division) {
    this.lb_scale_division = lb_scale_division;
}

public void setTime(int time) {
    this.time = time;
}

public void setHr(int hr) {
    this.hr = hr;
}

public void setElectrode(int electrode) {
    this.electrode = electrode;
}

public void setImp(double imp) {
    this.imp = imp;
}

public void setImp2(double imp2) {
    this.imp2 = imp2;
}

public void setImp3(double imp3) {
    this.imp3 = imp3;
}

public void setImp4(double imp4) {
    this.imp4 = imp4;
}

public void setImp5(double imp5) {
    this.imp5 = imp5;
}

public void setCenterData(ICWeightCenterData centerData) {
    this.centerData = centerData;
}

public void setData_calc_type(int data_calc_type) {
    this.data_calc_type = data_calc_type;
}

public void setBfa_type(ICConstant.ICBFAType bfa_type) {
    this.bfa_type = bfa_type;
}

public void setImpendenceType(int impendenceType) {
    this.impendenceType = impendenceType;
}

public void setImpendenceProperty(int impendenceProperty) {
    this.impendenceProperty = impendenceProperty;
}

public void setImpendences(List<Double> impendences) {
    this.impendences = impendences;
}

@Override
public String toString() {
    // String concatenation turns null references (userId, centerData, bfa_type, impendences) into
    // the text null, so toString works on a partly filled record. centerData and the list
    // contribute their own toString output.
    return "ICWeightHistoryData{" +
            "userId=" + userId +
            ", weight_g=" + weight_g +
            ", weight_kg=" + weight_kg +
            ", weight_lb=" + weight_lb +
            ", weight_st=" + weight_st +
            ", weight_st_lb=" + weight_st_lb +
            ", precision_kg=" + precision_kg +
            ", precision_lb=" + precision_lb +
            ", precision_st_lb=" + precision_st_lb +
            ", kg_scale_division=" + kg_scale_division +
            ", lb_scale_division=" + lb_scale_division +
            ", time=" + time +
            ", hr=" + hr +
            ", electrode=" + electrode +
            ", imp=" + imp +
            ", imp2=" + imp2 +
            ", imp3=" + imp3 +
            ", imp4=" + imp4 +
            ", imp5=" + imp5 +
            ", centerData=" + centerData +
            ", data_calc_type=" + data_calc_type +
            ", bfa_type=" + bfa_type +
            ", impendenceType=" + impendenceType +
            ", impendenceProperty=" + impendenceProperty +
            ", impendences=" + impendences +
            '}';
}

/**
 * Object.clone copies the primitive fields, but centerData and impendences still point at the same
 * objects as the source. Changing the list or the centre data through one record therefore shows
 * up in the other. userId and bfa_type are shared too, but both are immutable.
 */
@Override
public ICWeightHistoryData clone() {
    try {
      return (ICWeightHistoryData) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }
}
