package cn.galvilio.icdevicemanager.notify.worker.model.publish;

/**
 * Base of the models sent to workers' manager.
 */
public class ICWPBaseModel {
}
