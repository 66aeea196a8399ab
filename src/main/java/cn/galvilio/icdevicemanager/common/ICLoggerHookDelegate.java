/*
 * Callback set through ICLoggerHandler.setHook, receiving each log call's formatted message and
 * its level ordinal.
 */
package cn.galvilio.icdevicemanager.common;

public interface ICLoggerHookDelegate {
    void onReceiveHookLog(String hookTag, String tag, String threadName, int level, String fileName, String methodName, Integer line, String message);
}
