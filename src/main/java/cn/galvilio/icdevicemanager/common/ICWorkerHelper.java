/*
 * Stateless static helpers for the workers: building command parameter maps, with or without a log
 * line, and the linear formula applied to large impedance values.
 */
package cn.galvilio.icdevicemanager.common;

import java.util.HashMap;

/**
 * Small helpers the workers share: command parameter maps and the impedance remap.
 */
public class ICWorkerHelper {

    /**
     * Logs the formatted message at info level under tag and returns a new, empty parameter map
     * for the command it announces.
     */
    public static HashMap<String, Object> newParams(String tag, String format, Object[] args) {
        // The log line is written before the map is created, so every announced command is logged
        // even if the caller never fills the map.
        ICLoggerHandler.logInfo(tag, format, args);
        return new HashMap<>();
    }

    /**
     * The linear remap that a raw impedance of 1500 or more goes through, as ICWeightScaleNewWorker
     * writes it out: (x - x0) * kx + y * ky + offset. remapImpedance(70, 10, -0.4, 600, 0.6, 10)
     * gives 346.
     */
    public static double remapImpedance(double x, double x0, double kx, double y, double ky, double offset) {
        // kx scales the distance of x from x0 and ky weights y; with a negative kx, a larger x
        // lowers the result.
        return (x - x0) * kx + y * ky + offset;
    }

    /**
     * Builds a map from alternating keys and values: params("unit", 1, "type", 2).
     */
    public static HashMap<String, Object> params(Object... keysAndValues) {
        // Pairs are read two at a time; with an odd count the last key has no value and is
        // skipped, e.g. params("a", 1, "b") gives {a=1}. A key that is not a String makes the cast
        // throw ClassCastException; a repeated key keeps its last value.
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
