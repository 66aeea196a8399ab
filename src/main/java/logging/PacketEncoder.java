package logging;

/**
 * Log levels of ICLogger, from most to least verbose.
 */
public enum PacketEncoder {
    kLogLevelVerbose,
    kLogLevelDebug,
    kLogLevelInfo,
    kLogLevelWarn,
    kLogLevelError,
    kLogLevelFatal,
}
