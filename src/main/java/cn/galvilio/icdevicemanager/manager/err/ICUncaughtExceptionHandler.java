package cn.galvilio.icdevicemanager.manager.err;

/**
 * The SDK's default handler for exceptions no thread caught.
 */
public interface ICUncaughtExceptionHandler extends Thread.UncaughtExceptionHandler {
}
