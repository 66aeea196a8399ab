/* Stand-in for the logger library's level type (not to be had here): the levels ICLoggerHandler passes. */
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
