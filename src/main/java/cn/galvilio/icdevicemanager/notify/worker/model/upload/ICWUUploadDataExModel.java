/*
 * Pairs a measurement step with an untyped payload; model is an Object, so its class has to be
 * known from step.
 */
package cn.galvilio.icdevicemanager.notify.worker.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * Payload of an UploadDataEx worker event: a measurement step and its data.
 */
public class ICWUUploadDataExModel {
    public ICConstant.ICMeasureStep step;
    public Object model;
}
