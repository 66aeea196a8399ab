package cn.galvilio.icdevicemanager.model.data;

/**
 * A skip-rope reading. No worker of this project produces one.
 */
public class ICSkipData {
}
